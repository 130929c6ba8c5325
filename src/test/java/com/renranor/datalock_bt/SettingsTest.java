/*
 * Checks the drive settings screen and the screens it opens against a StandInDrive, which
 * startUnlockedDrive saves, makes advertise and unlocks from the drive list. Every step follows
 * one pattern: tap a row or switch, read the recorded intent, and build the next activity from it
 * by hand. Finished screens are taken through pause, stop and destroy with closes, and the list,
 * which tapRow paused and stopped, comes back with backTo. Dialogs are answered through answer,
 * which checks their message, and drive state is awaited with runUntil.
 */
package com.renranor.datalock_bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.renranor.datalock_bt.host.AndroidHost;
import com.renranor.datalock_bt.host.FusedLocationStandIn;
import com.renranor.datalock_bt.host.StandInDrive;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    @Test
    public void settingsShowWhatTheDriveReportsAndCloseWhenItGoes() {
        // The screen shows what the drive reports. The '5 minutes' comes from autoLockMinutes(5)
        // in startUnlockedDrive.
        SettingsActivity settings = openSettings(startUnlockedDrive()).get();

        assertEquals("Office", text(settings, R.id.tv_DeviceName));
        assertEquals("1.00", text(settings, R.id.tv_FirmwareVersion));
        assertEquals("5 minutes", text(settings, R.id.tv_AutoLock_Timing));

        // Once the drive drops its connection, the settings screen finishes on its own, which is
        // polled for.
        drive.disconnect();
        runUntil(settings::isFinishing);

        // Settings of a drive no longer in the list open and resume without it.
        ActivityController<SettingsActivity> gone = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("Mac", "C0:FF:EE:00:00:09")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        gone.pause().resume();
        // With no drive known at address C0:FF:EE:00:00:09, the name stays empty even after a
        // pause and resume.
        assertEquals("", text(gone.get(), R.id.tv_DeviceName));
        gone.pause().stop().destroy();
        // Settings left before the service has connected close without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothScanQueueService.class));
        Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("Mac", drive.address()))
                .setup().pause().stop().destroy();
    }

    @Test
    public void renameNeedsANameThenSetsItOnTheDriveAndInTheList() {
        ActivityController<DeviceScanActivity> list = startUnlockedDrive();
        ActivityController<SettingsActivity> settings = openSettings(list);
        settings.get().findViewById(R.id.ll_ChangeName).performClick();
        ActivityController<ChangeNameActivity> rename =
                Robolectric.buildActivity(ChangeNameActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = rename.get().findViewById(R.id.et_ChangeName);
        assertEquals("Office", name.getText().toString());

        // A name of only spaces is refused with the rename title as the field error, so whitespace
        // alone counts as no name.
        name.setText("  ");
        rename.get().findViewById(R.id.btn_changeName).performClick();
        assertEquals(app.getString(R.string.Change_Local_Name_Title), name.getError().toString());
        name.setText("Travel");
        rename.get().findViewById(R.id.btn_changeName).performClick();
        // A valid name closes the screen, and by then it has been written to the drive.
        closes(rename);
        assertEquals("Travel", drive.name());

        leave(settings);
        backTo(list);
        // The list row shows the new name only after the list has been restarted and resumed by
        // backTo.
        assertEquals("Travel", text(row(list.get(), 0), R.id.tv_DeviceName));
    }

    @Test
    public void autoLockListsTheTimesWithTheDrivesTickedAndATapSetsIt() {
        ActivityController<DeviceScanActivity> list = startUnlockedDrive();
        ActivityController<SettingsActivity> settings = openSettings(list);
        settings.get().findViewById(R.id.ll_InactivityAutoLock).performClick();
        // Settings is paused by hand while the auto-lock screen covers it, and resumed at the end
        // to read the updated text.
        settings.pause();
        ActivityController<InactivityAutoLockActivity> screen =
                Robolectric.buildActivity(InactivityAutoLockActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView times = screen.get().findViewById(R.id.lvc_timing);
        String[] labels = app.getResources().getStringArray(R.array.AutoLockTimings);
        // There is one row per string in AutoLockTimings. Only the row labelled '5 minutes',
        // matching the drive's setting, shows the tick.
        assertEquals(labels.length, times.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            View time = times.getChildAt(i);
            assertEquals(labels[i], text(time, R.id.tv_timing));
            assertEquals(labels[i].equals("5 minutes"), time.findViewById(R.id.iv_selected).getVisibility() == View.VISIBLE);
        }
        // A status update of the drive before any tap leaves the drive's time ticked.
        app.sendBroadcast(new Intent("com.renranor.datalock_bt.ACTION_STATUS_UPDATED")
                .putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", drive.address()));
        // invalidateViews makes the list rebind its rows, so the ticks are checked again after the
        // broadcast has been handled.
        times.invalidateViews();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i].equals("5 minutes"), times.getChildAt(i).findViewById(R.id.iv_selected).getVisibility() == View.VISIBLE);
        }

        // Tapping position 3 is expected to set 10 minutes on the drive and close the screen. The
        // resumed settings then read '10 minutes'.
        times.performItemClick(times.getChildAt(3), 3, 3);
        closes(screen);
        assertEquals(10, drive.autoLockMinutes());
        settings.resume();
        assertEquals("10 minutes", text(settings.get(), R.id.tv_AutoLock_Timing));
    }

    @Test
    public void stepAwaySwitchSetsTheDriveAndShowsItsStateWhenSettingsReopen() {
        ActivityController<DeviceScanActivity> list = startUnlockedDrive();
        ActivityController<SettingsActivity> settings = openSettings(list);
        settings.get().findViewById(R.id.sc_ProximityAutoLock).performClick();
        // Turning step-away on asks for confirmation first. The drive's flag is polled because it
        // may be set after the click returns.
        answer(R.string.Alert_Active_StepAway_AutoLock_Message, DialogInterface.BUTTON_POSITIVE);
        runUntil(drive::isStepAway);

        leave(settings);
        backTo(list);
        settings = openSettings(list);
        SwitchCompat stepAway = settings.get().findViewById(R.id.sc_ProximityAutoLock);
        assertTrue(stepAway.isChecked());
        // On reopening, the switch reflects the drive's state. Turning it off here needs no dialog
        // before the drive's flag clears.
        stepAway.performClick();
        runUntil(() -> !drive.isStepAway());
    }

    @Test
    public void readOnlySwitchMakesTheDriveReadOnlyAndLocksIt() {
        SettingsActivity settings = openSettings(startUnlockedDrive()).get();
        settings.findViewById(R.id.sc_ReadOnly).performClick();
        answer(R.string.Alert_Read_Only_Enable_Message, DialogInterface.BUTTON_POSITIVE);

        // Once confirmed, read-only both sets the drive read-only and locks it, and the settings
        // screen finishes.
        runUntil(settings::isFinishing);
        assertTrue(drive.isReadOnly());
        assertTrue(drive.isLocked());
    }

    @Test
    public void lockOverrideSwitchOfAKeypadDriveSetsItAndLocksTheDrive() {
        // The default drive is replaced before startUnlockedDrive runs, so that helper saves,
        // advertises and unlocks this one.
        drive = new StandInDrive("Keypad", "C0:FF:EE:00:00:02", "SN0002", "ID654321", StandInDrive.Type.NORMAL, "1234567")
                .packageDescription("8");
        SettingsActivity settings = openSettings(startUnlockedDrive()).get();
        settings.findViewById(R.id.sc_lock_override).performClick();
        answer(R.string.Enable_Drive_Lock_Override_Message, DialogInterface.BUTTON_POSITIVE);

        runUntil(settings::isFinishing);
        assertTrue(drive.isLockOverride());
        assertTrue(drive.isLocked());
    }

    @Test
    public void twoFactorOffOnAConsumerDriveEndsItsRemoteEnforcementOnce() {
        drive = new StandInDrive("Pocket", "C0:FF:EE:00:00:04", "SN0004", "ID444444", StandInDrive.Type.CONSUMER, "secret")
                .appData(0xC0).unlockedElsewhere();
        openDriveListConnected();
        // This drive is marked unlockedElsewhere, and settings is opened directly by address
        // rather than through the unlock screen.
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("Mac", drive.address()));
        shadowOf(Looper.getMainLooper()).idle();

        settings.findViewById(R.id.enable_2FA_switch_settings_activity).performClick();
        answer(R.string.DISABLE_2FA_Message, DialogInterface.BUTTON_POSITIVE);
        // Confirming must take appData from 0xC0 to 0x40 and remoteMode to 0, and must log command
        // 0x21.
        runUntil(() -> drive.appData() == 0x40 && drive.remoteMode() == 0 && drive.commands().contains(0x21));
        // The next app-data write is read back, not followed by another 0x21.
        settings.findViewById(R.id.password_recovery_switch_settings_activity).performClick();
        answer(R.string.Alert_Disable_Password_Recovery_Message, DialogInterface.BUTTON_POSITIVE);
        // The test waits until appData is 0 and at least one command follows the last 0x23. The
        // next line requires that following command to be 0x24.
        runUntil(() -> drive.appData() == 0 && drive.commands().lastIndexOf(0x23) < drive.commands().size() - 1);
        assertEquals(0x24, (int) drive.commands().get(drive.commands().lastIndexOf(0x23) + 1));
    }

    @Test
    public void lockLocksTheDriveAndClosesSettings() {
        SettingsActivity settings = openSettings(startUnlockedDrive()).get();
        settings.findViewById(R.id.fl_LockDevice).performClick();

        runUntil(settings::isFinishing);
        assertTrue(drive.isLocked());
    }

    @Test
    public void rememberPasswordAndBiometricUnlockExcludeEachOther() {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        ActivityController<DeviceScanActivity> list = startUnlockedDrive();
        ActivityController<SettingsActivity> settings = openSettings(list);
        settings.get().findViewById(R.id.sc_RememberPassword).performClick();
        answer(R.string.Alert_RemeberPassword_Message, DialogInterface.BUTTON_NEGATIVE);
        leave(settings);
        backTo(list);

        settings = openSettings(list);
        SwitchCompat remember = settings.get().findViewById(R.id.sc_RememberPassword);
        SwitchCompat biometric = settings.get().findViewById(R.id.sc_touch_id);
        // After the negative answer and a reopen, remember-password reads off.
        assertFalse(remember.isChecked());
        remember.performClick();
        answer(R.string.Alert_RemeberPassword_Message, DialogInterface.BUTTON_POSITIVE);
        // Confirming stores the password under a key built from the address C0:FF:EE:00:00:01
        // without its colons, giving STR_REMEMBER_C0FFEE000001.
        assertEquals("secret", Preferences.getString(app, "STR_REMEMBER_C0FFEE000001"));
        biometric.performClick();
        answer(R.string.Disable_Remember_Password_Biometric, DialogInterface.BUTTON_NEGATIVE);
        // With remember on, turning biometric on asks to disable remember; declining leaves
        // biometric off.
        assertFalse(biometric.isChecked());

        remember.performClick();
        biometric.performClick();
        answer(R.string.Alert_Biometric_Enable_Message, DialogInterface.BUTTON_POSITIVE);
        remember.performClick();
        answer(R.string.Disable_Biometric_Remember_Password, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(remember.isChecked());
        // Remember is switched off so biometric can be enabled. Declining to give up biometric for
        // remember then leaves remember off with an empty stored value, while the biometric flag
        // stays true.
        assertEquals("", Preferences.getString(app, "STR_REMEMBER_C0FFEE000001"));
        assertTrue(Preferences.getBoolean(app, "STR_TOUCH_ID_C0FFEE000001"));
    }

    @Test
    public void lastLocationShowsInMapsWhereThePhoneWasWhenTheDriveLastUnlocked() {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        // With checkActivities on, Robolectric throws for a started intent that no registered
        // activity handles. That is why the maps activity and its geo filter are registered first.
        shadowOf(app).checkActivities(true);
        ActivityController<DeviceScanActivity> list = startUnlockedDrive();
        ActivityController<SettingsActivity> settings = openSettings(list);
        settings.get().findViewById(R.id.sc_last_location).performClick();
        // The last-location option is turned on and the drive locked, so the next unlock records
        // the phone's position.
        settings.get().findViewById(R.id.fl_LockDevice).performClick();
        closes(settings);
        backTo(list);
        FusedLocationStandIn.setLocation(48.8584, 2.2945);
        unlock(list);
        // The first position, 48.8584, 2.2945, is set before the unlock and must be the one shown.
        // The second, 51.5007, -0.1246, set afterwards, must not replace it.
        FusedLocationStandIn.setLocation(51.5007, -0.1246);

        drive.stopAdvertising();
        drive.disconnect();
        // Once the drive stops advertising and disconnects, the row shows its last-location
        // button.
        runUntil(() -> row(list.get(), 0).findViewById(R.id.fl_last_location).getVisibility() == View.VISIBLE);
        row(list.get(), 0).findViewById(R.id.fl_last_location).performClick();

        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertEquals("geo", map.getData().getScheme());
        // The geo URI's text before any query is split on the comma into latitude and longitude,
        // each compared with a tolerance of 1e-4.
        String[] at = map.getData().getSchemeSpecificPart().split("\\?")[0].split(",");
        assertEquals(48.8584, Double.parseDouble(at[0]), 1e-4);
        assertEquals(2.2945, Double.parseDouble(at[1]), 1e-4);
    }

    /** Checks the message of the dialog in front and presses one of its buttons. */
    private static void answer(int message, int button) {
        // The latest dialog must be an androidx AlertDialog, and its message is read from the
        // framework's message view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Idling runs whatever the button posted to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The saved drive in range, unlocked with its password from its row; the drive list in front. */
    private ActivityController<DeviceScanActivity> startUnlockedDrive() {
        saveDrive();
        AndroidHost.start();
        // The drive advertises with a 5-minute auto-lock after the host starts. The list counts as
        // ready once it shows the drive's serial.
        drive.autoLockMinutes(5).advertise();
        ActivityController<DeviceScanActivity> list = openDriveList();
        runUntil(() -> serialShown(list.get()));
        unlock(list);
        return list;
    }

    private void unlock(ActivityController<DeviceScanActivity> list) {
        // The unlock screen gets the drive's current password and must finish before the list is
        // brought back.
        ActivityController<UnlockActivity> unlock = Robolectric.buildActivity(UnlockActivity.class, tapRow(list)).setup();
        ((EditText) unlock.get().findViewById(R.id.et_Password)).setText(drive.password());
        unlock.get().findViewById(R.id.ib_Unlock).performClick();
        closes(unlock);
        backTo(list);
    }

    private ActivityController<SettingsActivity> openSettings(ActivityController<DeviceScanActivity> list) {
        // Because the drive is already unlocked, the row's intent is used to build settings rather
        // than the unlock screen.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, tapRow(list)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps the drive's row and returns the screen it opens, which then covers the list. */
    private Intent tapRow(ActivityController<DeviceScanActivity> list) {
        row(list.get(), 0).findViewById(R.id.ll_cv).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        // The list is paused and stopped, as it would be under the new screen, and backTo later
        // restarts and resumes it.
        list.pause().stop();
        return next;
    }

    /** Waits until the screen finishes, then lets the system destroy it. */
    private static void closes(ActivityController<?> screen) {
        runUntil(screen.get()::isFinishing);
        screen.pause().stop().destroy();
    }

    /** The user goes back from the screen. */
    private static void leave(ActivityController<?> screen) {
        // Back is expected to finish the screen; closes then waits for that and tears the screen
        // down.
        screen.get().onBackPressed();
        closes(screen);
    }

    private static void backTo(ActivityController<DeviceScanActivity> list) {
        // Restart then resume matches the stopped state that tapRow left the list in.
        list.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
