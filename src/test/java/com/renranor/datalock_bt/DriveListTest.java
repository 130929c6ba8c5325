/*
 * Robolectric tests that drive the drive list screen the way a user would. Each test saves drives
 * through AppTest helpers, starts AndroidHost, makes drives advertise, opens the list as the
 * launcher does and waits with runUntil for rows or dialogs to appear. Screens the list starts are
 * built by hand from the intents it started. Their results are fed back with receiveResult between
 * pausing and stopping the list and restarting and resuming it, in the order the system would use.
 * Assertions check the visible rows and dialogs, the list saved through SharedPrefsUtils, and the
 * state the drive itself reports.
 */
package com.renranor.datalock_bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.renranor.datalock_bt.host.AndroidHost;
import com.renranor.datalock_bt.host.CameraStandIn;
import com.renranor.datalock_bt.host.StandInDrive;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.utils.BarcodeScanActivity;
import com.renranor.datalock_resources.utils.DriveType;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DriveListTest extends AppTest {

    @Test
    public void withBluetoothOffTheAppAsksToTurnItOnAndThenScans() {
        saveDrive();
        AndroidHost.start();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth is switched off before the list opens, so the list has to ask for it at start.
        shadowOf(adapter).setEnabled(false);
        DeviceScanActivity list = openDriveList().get();

        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Bluetooth is turned on before the RESULT_OK is delivered, so the list finds the adapter
        // enabled when it handles the reply.
        shadowOf(adapter).setEnabled(true);
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one registered scan callback shows the scan started once after the reply.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void searchListsTheDriveAndATapAddsItWithASecureConnection() {
        AndroidHost.start();
        drive.advertise();
        ActivityController<DeviceScanActivity> list = openDriveList();
        // No drive is saved, so the dialog that opens with the list offers the normal search.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNormalSearch).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        // The list is paused and stopped as it would be while the search screen covers it.
        list.pause().stop();

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, search).setup().get();
        runUntil(() -> row(scan, 0) != null);
        assertEquals(drive.name(), text(row(scan, 0), R.id.tv_DeviceName));
        row(scan, 0).findViewById(R.id.ll_cv).performClick();
        assertTrue(scan.isFinishing());
        // restart, receiveResult, then resume follows the order the system uses when returning
        // from a started screen.
        list.restart();
        shadowOf(list.get()).receiveResult(search, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        list.resume();
        // Adding a drive from the search must not start another screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        runUntil(() -> serialShown(list.get()));
        assertEquals("Serial No.: SN0001", text(row(list.get(), 0), R.id.tv_new_serial_no));
        // The version code passed here only tags the stored list; any value reads the same
        // entries.
        assertEquals(1, SharedPrefsUtils.getArraylistDevicePreference(app, "DeviceList", 80).size());
        // The drive received the 0x29 command exactly once, so the connection was not started
        // twice.
        assertEquals(1, Collections.frequency(drive.commands(), 0x29));
    }

    @Test
    public void qrCodeOfADriveAddsItAndTheAppConnectsToTheDriveOfThatId() {
        drive = new StandInDrive("Office", "C0:FF:EE:00:00:01", "SN0001", "ID123456", StandInDrive.Type.SED, "secret");
        AndroidHost.start();
        drive.advertise();
        ActivityController<DeviceScanActivity> list = openDriveList();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sed_continue).performClick();
        // The SED button first asks for the camera permission, with request code 1596.
        assertEquals(1596, shadowOf(list.get()).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The test grants the permission and then calls the result handler itself with the same
        // request code.
        list.get().onRequestPermissionsResult(1596, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scanIntent = shadowOf(app).getNextStartedActivity();
        // A QR code of plain text names no drive, so the search opens instead.
        shadowOf(list.get()).receiveResult(scanIntent, Activity.RESULT_OK, new Intent()
                .putExtra("barcode_scan_result", "Office: SN0001").putExtra("barcode_type", "QR_CODE"));
        assertEquals(ScanActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        list.pause().stop();

        // The scan screen is built from the intent the list started, after the list was stopped.
        BarcodeScanActivity scan = Robolectric.buildActivity(BarcodeScanActivity.class, scanIntent).setup().get();
        // BarcodeScanActivity starts its preview only after surfaceCreated, so surfaces must exist
        // before a frame with a code can arrive.
        AndroidHost.createSurfaces(scan);
        // The code's text carries the name, serial and ID of the advertising drive, unlike the
        // plain text used above.
        CameraStandIn.showQrCode("https://encrypted.vendor.example/drive?name=Office&SN=SN0001&ID=ID123456");
        shadowOf(Looper.getMainLooper()).idle();
        // A finishing scan screen means a frame was decoded and deliverResult ran.
        assertTrue(scan.isFinishing());
        list.restart();
        shadowOf(list.get()).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        list.resume();
        // The serial saved for the drive comes from the scanned code, before any connection.
        assertEquals("SN0001", SharedPrefsUtils.getArraylistDevicePreference(app, "DeviceList", 80).get(0).getSerialNumber());

        runUntil(() -> serialShown(list.get()));
        assertEquals("Serial No.: SN0001", text(row(list.get(), 0), R.id.tv_new_serial_no));
        // A session with the drive shows the app connected to the drive with the scanned ID.
        assertTrue(drive.hasSecureSession());
    }

    @Test
    public void onlyTheRowOfADriveNotFoundYetShowsTheAnimationWhenRowsAreReused() {
        saveDrive();
        AndroidHost.start();
        DeviceScanActivity list = openDriveList().get();
        // The list is given a scan result directly, without running the scan screen.
        Intent scanIntent = new Intent(list, BarcodeScanActivity.class);
        list.startActivityForResult(scanIntent, 101);
        shadowOf(list).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("barcode_type", "QR_CODE")
                .putExtra("barcode_scan_result", "https://consumer.vendor.example/drive?name=Pocket&SN=SN0004&ID=ID444444"));
        // Row 1 is the drive named in the code; it does not advertise, so it is still not found
        // and shows the animation.
        runUntil(() -> row(list, 1) != null);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.animated_view).getVisibility());

        // The same row bound again for the saved drive, disconnected and with its address.
        RecyclerView rows = list.findViewById(R.id.rv_deviceList);
        RecyclerView.ViewHolder reused = rows.findViewHolderForAdapterPosition(1);
        // Binding position 0 into the holder of row 1 checks that binding resets the row's views
        // instead of keeping the earlier row's animation.
        rows.getAdapter().bindViewHolder(reused, 0);
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.animated_view).getVisibility());
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.normal_view).getVisibility());
    }

    @Test
    public void savedDriveInRangeConnectsAndItsRowShowsSerialAndStatus() {
        saveDrive();
        AndroidHost.start();
        drive.advertise();
        DeviceScanActivity list = openDriveList().get();

        runUntil(() -> serialShown(list));
        assertEquals("Serial No.: SN0001", text(row(list, 0), R.id.tv_new_serial_no));
        // With no unlock password saved, the connected drive is expected to report locked.
        assertEquals(app.getString(R.string.Status_Locked), text(row(list, 0), R.id.tv_Status));
        assertTrue(drive.hasSecureSession());
    }

    @Test
    public void keypadDriveShowsItsPinAndPairsWhenThePinIsTypedOnTheDrive() {
        drive = new StandInDrive("Keypad", "C0:FF:EE:00:00:02", "SN0002", "ID654321",
                StandInDrive.Type.CONSUMER_KEYPAD, "secret").pairingPin("4711");
        saveDrive(DriveType.CONSUMER_KEYPAD);
        AndroidHost.start();
        drive.advertise();
        DeviceScanActivity list = openDriveList().get();

        // The drive's pairing PIN must appear in the dialog the app shows.
        runUntil(() -> message(ShadowDialog.getLatestDialog()).contains("4711"));
        assertEquals("Enter following PIN to pair device\n4711", message(ShadowDialog.getLatestDialog()));
        // A wrong PIN typed on the drive must produce the incorrect-PIN message before the right
        // one is tried.
        drive.enterPairingPin("1111");
        runUntil(() -> message(ShadowDialog.getLatestDialog()).startsWith("Entered PIN Incorrect"));
        drive.enterPairingPin("4711");
        runUntil(() -> message(ShadowDialog.getLatestDialog()).endsWith("paired successfully"));
        AlertDialog paired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Device with ID ID654321 paired successfully", message(paired));
        paired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        runUntil(() -> serialShown(list));
        assertEquals("Serial No.: SN0002", text(row(list, 0), R.id.tv_new_serial_no));
        assertTrue(drive.isPaired());
        // Two 0x29 commands reach a keypad drive that pairs, against one in the normal search
        // test.
        assertEquals(2, Collections.frequency(drive.commands(), 0x29));
        assertTrue(drive.hasSecureSession());
    }

    @Test
    public void lockOnTheRowOfAnUnlockedDriveLocksIt() {
        saveDrive();
        // With a password saved under this key built from the serial, the test expects the drive
        // to reach unlocked after connecting.
        Preferences.setValue(app, "COMMAND_SED_PASS" + "SN0001", "secret");
        AndroidHost.start();
        drive.advertise();
        DeviceScanActivity list = openDriveList().get();
        runUntil(() -> !drive.isLocked() && status(list).equals(app.getString(R.string.Status_Unlocked)));

        ((SwipeLayout) row(list, 0).findViewById(R.id.sl_SwipeLayout)).open(false);
        // The row is swiped open first so the lock button is laid out and can be clicked.
        row(list, 0).findViewById(R.id.fl_LockDevice).performClick();
        runUntil(() -> drive.isLocked() && status(list).equals(app.getString(R.string.Status_Locked)));
    }

    @Test
    public void removeOnTheRowAsksAndThenDropsOnlyThatDriveFromTheListAndTheSavedList() {
        StandInDrive lab = new StandInDrive("Lab", "C0:FF:EE:00:00:03", "SN0003", "ID333333",
                StandInDrive.Type.NORMAL, "secret");
        saveDrive(DriveType.NORMAL, lab);
        AndroidHost.start();
        drive.advertise();
        lab.advertise();
        DeviceScanActivity list = openDriveList().get();
        // The test waits until both drives are connected and each row shows its serial.
        runUntil(() -> serialShown(list) && row(list, 1) != null && text(row(list, 1), R.id.tv_new_serial_no).endsWith("SN0003"));

        ((SwipeLayout) row(list, 0).findViewById(R.id.sl_SwipeLayout)).open(false);
        row(list, 0).findViewById(R.id.fl_DeleteDevice).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the drive of the swiped row.
        assertEquals(app.getString(R.string.Alert_Remove_From_List, "Office"), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the Office row is gone; the adapter keeps the other drive.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.rv_deviceList)).getAdapter().getItemCount());
        assertEquals("Lab", SharedPrefsUtils.getArraylistDevicePreference(app, "DeviceList", 80).get(0).getDeviceName());
        // The removed drive is also disconnected, and Lab moves up to row 0.
        runUntil(() -> !drive.isConnected() && row(list, 0) != null);
        assertEquals("Serial No.: SN0003", text(row(list, 0), R.id.tv_new_serial_no));
        // Settings for the remaining drive, looked up by its address, still hold its serial.
        assertEquals("SN0003", SettingsDataManager.getInstance(app, lab.address()).getDeviceSerialNumber());
    }

    private static String status(Activity list) {
        // Returns "" while the row is not bound, so the runUntil checks never dereference null.
        return (row(list, 0) == null) ? "" : text(row(list, 0), R.id.tv_Status);
    }

    private static String message(Dialog dialog) {
        // Returns "" when no dialog or no message view exists, so contains, startsWith and
        // endsWith in runUntil never meet null.
        TextView message = (dialog == null) ? null : dialog.findViewById(android.R.id.message);
        return (message == null) ? "" : message.getText().toString();
    }
}
