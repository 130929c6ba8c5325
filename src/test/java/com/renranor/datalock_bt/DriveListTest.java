package com.renranor.datalock_bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_bt.host.AndroidHost;
import com.renranor.datalock_bt.host.StandInDrive;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.DriveType;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DriveListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInDrive drive = new StandInDrive("Office", "C0:FF:EE:00:00:01", "SN0001", "ID123456",
            StandInDrive.Type.NORMAL, "secret");

    @Test
    public void withBluetoothOffTheAppAsksToTurnItOnAndThenScans() {
        saveDrive();
        AndroidHost.start();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        DeviceScanActivity list = openDriveList().get();

        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void searchListsTheDriveAndATapAddsItWithASecureConnection() {
        AndroidHost.start();
        drive.advertise();
        ActivityController<DeviceScanActivity> list = openDriveList();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNormalSearch).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        list.pause().stop();

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, search).setup().get();
        runUntil(() -> row(scan, 0) != null);
        assertEquals(drive.name(), text(row(scan, 0), R.id.tv_DeviceName));
        row(scan, 0).findViewById(R.id.ll_cv).performClick();
        assertTrue(scan.isFinishing());
        list.restart();
        shadowOf(list.get()).receiveResult(search, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        list.resume();
        assertNull(shadowOf(app).getNextStartedActivity());

        runUntil(() -> serialShown(list.get()));
        assertEquals("Serial No.: SN0001", text(row(list.get(), 0), R.id.tv_new_serial_no));
        assertEquals(1, SharedPrefsUtils.getArraylistDevicePreference(app, "DeviceList", 80).size());
        assertEquals(1, Collections.frequency(drive.commands(), 0x29));
    }

    @Test
    public void savedDriveInRangeConnectsAndItsRowShowsSerialAndStatus() {
        saveDrive();
        AndroidHost.start();
        drive.advertise();
        DeviceScanActivity list = openDriveList().get();

        runUntil(() -> serialShown(list));
        assertEquals("Serial No.: SN0001", text(row(list, 0), R.id.tv_new_serial_no));
        assertEquals(app.getString(R.string.Status_Locked), text(row(list, 0), R.id.tv_Status));
        assertTrue(drive.hasSecureSession());
    }

    /** Puts the drive in the saved list, as adding it once did. */
    private void saveDrive() {
        DeviceData saved = new DeviceData();
        saved.setDeviceName(drive.name());
        saved.setDeviceAddress(drive.address());
        saved.setDriveType(DriveType.NORMAL.toString());
        CopyOnWriteArrayList<DeviceData> list = new CopyOnWriteArrayList<>();
        list.add(saved);
        SharedPrefsUtils.setArraylistDevicePreference(app, "DeviceList", list);
    }

    /**
     * Starts the app as the launcher does and returns the drive list it opens. As in a new
     * process, the settings singleton starts empty (it would keep an earlier test's context).
     * AsyncTasks run their background part at once, so the looper's clock cannot run ahead of them.
     */
    private ActivityController<DeviceScanActivity> openDriveList() {
        ReflectionHelpers.setStaticField(SettingsDataManager.class, "settingsDataManager", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<DeviceScanActivity> list = Robolectric.buildActivity(DeviceScanActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Lets the app and the drive run (at most 20 s of their time) until done holds. */
    private static void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static boolean serialShown(Activity list) {
        return row(list, 0) != null && row(list, 0).findViewById(R.id.tv_new_serial_no).getVisibility() == View.VISIBLE;
    }

    private static View row(Activity activity, int position) {
        RecyclerView rows = activity.findViewById(R.id.rv_deviceList);
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        return (holder == null) ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
