/*
 * Exercises the app's calls to a local web service through the UI. Each test starts
 * StandInWebService at WebServices.BASE_URL, saves the drive and starts AndroidHost, then connects
 * the list and usually unlocks the drive and opens settings. Screens are opened from the intents
 * they start, and results are passed back by hand because every activity is built on its own.
 * awaitWeb polls a condition while the main looper idles in 20 ms steps and the service answers on
 * its own threads. The fields hold the list and the latest phone and code screens, so askForCode
 * or confirmPhone must run before handBackResults reads them.
 */
package com.renranor.datalock_bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.goodiebag.pinview.Pinview;
import com.renranor.datalock_bt.host.AndroidHost;
import com.renranor.datalock_bt.host.StandInWebService;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.webservices.WebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The jobs that call the vendor's web service, each from the drive list, with the stand-in web
 * service and the stand-in drive (saved, in range).
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends AppTest {

    /**
     * Number typed on the phone screen; the service keys texted codes by "1" followed by it, so
     * every code lookup uses "1" + PHONE.
     */
    private static final String PHONE = "5550100";

    /**
     * Started in setUp and stopped in tearDown; tests that stop it mid-way start it again before
     * they need an answer.
     */
    private StandInWebService web;
    /**
     * Set by connect() and used wherever a test or helper taps the first row.
     */
    private DeviceScanActivity list;
    // The phone number screen and the code screen of the last enrolment, with their intents.
    private Intent recoveryIntent, otpIntent;
    /**
     * Set by confirmPhone; handBackResults and the failed-token test read it afterwards.
     */
    private PasswordRecoveryActivity recovery;
    private ConfirmOtpActivity otp;

    @Before
    public void setUp() throws Exception {
        // Resets the static error counter so failed calls from earlier runs do not count toward
        // the third-failure alert.
        AppConstants.errorCounter = 0;
        web = new StandInWebService(WebServices.BASE_URL);
        web.start();
        // The drive is saved before AndroidHost starts and before any list opens, which gives the
        // drive row 0.
        saveDrive();
        AndroidHost.start();
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void enablingPasswordRecoveryWritesTheDriveFlagAfterTheSmsCode() {
        connect();
        SettingsActivity settings = unlockAndOpenSettings();

        enrolPhone(settings, R.id.password_recovery_switch_settings_activity, R.string.Password_recovery_activated);

        // The enrolment leaves exactly 0x40 in the drive's app data, and the service holds the
        // drive's current password under serial SN0001.
        assertEquals(0x40, drive.appData());
        assertTrue(((CompoundButton) settings.findViewById(R.id.password_recovery_switch_settings_activity)).isChecked());
        assertEquals(drive.password(), web.storedPassword("SN0001"));
    }

    @Test
    public void forgottenPasswordIsReplacedAfterTheSmsCode() {
        connect();
        SettingsActivity settings = unlockAndOpenSettings();
        enrolPhone(settings, R.id.password_recovery_switch_settings_activity, R.string.Password_recovery_activated);
        // The drive must be locked again so that tapping the row opens the unlock screen rather
        // than settings.
        lock(settings);

        String forgotten = drive.password();
        row(list, 0).findViewById(R.id.ll_cv).performClick();
        UnlockActivity unlock = open(UnlockActivity.class, shadowOf(app).getNextStartedActivity());
        View forgot = unlock.findViewById(R.id.tv_forgot_password);
        assertEquals(View.VISIBLE, forgot.getVisibility());
        forgot.performClick();
        // Accepting the confirmation leads, once the service answers, to the code screen, and the
        // unlock screen finishes.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        ConfirmOtpActivity code = open(ConfirmOtpActivity.class, nextStarted());
        assertTrue(unlock.isFinishing());
        enterCode(code, web.lastSmsCode("1" + PHONE));
        Intent change = nextStarted();
        // The change screen gets the old password and "confirm_otp" as the calling screen through
        // its extras.
        assertEquals(forgotten, change.getStringExtra("password"));
        assertEquals("confirm_otp", change.getStringExtra("activity"));
        ChangePasswordActivity password = open(ChangePasswordActivity.class, change);
        ((EditText) password.findViewById(R.id.et_NewPassword)).setText("n3w-Secret");
        ((EditText) password.findViewById(R.id.et_confirmNewPassword)).setText("n3w-Secret");
        password.findViewById(R.id.btn_ChangePassword).performClick();

        // Both the drive and the service must end up holding the new password, and awaitWeb runs
        // until both writes have landed.
        awaitWeb(() -> "n3w-Secret".equals(drive.password()) && "n3w-Secret".equals(web.storedPassword("SN0001")));
    }

    @Test
    public void twoFactorUnlockAsksForTheSmsCodeBeforeThePassword() {
        connect();
        SettingsActivity settings = unlockAndOpenSettings();
        enrolPhone(settings, R.id.enable_2FA_switch_settings_activity, R.string.Enabled_2FA_title);
        // Two-factor enrolment writes 0x80, where recovery enrolment wrote 0x40.
        assertEquals(0x80, drive.appData());
        assertTrue(((CompoundButton) settings.findViewById(R.id.enable_2FA_switch_settings_activity)).isChecked());
        lock(settings);

        row(list, 0).findViewById(R.id.ll_cv).performClick();
        // With two-factor on, the row tap starts the code screen before any unlock screen.
        Intent codeIntent = nextStarted();
        ConfirmOtpActivity code = open(ConfirmOtpActivity.class, codeIntent);
        enterCode(code, web.lastSmsCode("1" + PHONE));
        awaitWeb(code::isFinishing);
        // The code screen finishes with result 100; handing that to the list through receiveResult
        // is what makes the list start UnlockActivity.
        assertEquals(100, shadowOf(code).getResultCode());
        shadowOf(list).receiveResult(codeIntent, shadowOf(code).getResultCode(), shadowOf(code).getResultIntent());
        UnlockActivity unlock = open(UnlockActivity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) unlock.findViewById(R.id.et_Password)).setText(drive.password());
        unlock.findViewById(R.id.ib_Unlock).performClick();
        awaitWeb(() -> !drive.isLocked());
    }

    @Test
    public void remoteWipeInSettingsIsTurnedOffAgainWhenTheLicenceIsRefused() {
        connect();
        SettingsActivity settings = unlockAndOpenSettings();
        CompoundButton remoteWipe = settings.findViewById(R.id.sc_remote_wipe);

        // Accepting the remote wipe dialog writes 0x20, then 0 once the licence is refused, as
        // appDataWrites records.
        remoteWipe.performClick();
        assertEquals(app.getString(R.string.Title_RemoteWipe), dialogTitle());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Waits until the switch is off again and the drive's data is 0; the settings screen stays
        // open.
        awaitWeb(() -> !remoteWipe.isChecked() && drive.appData() == 0);
        assertEquals(Arrays.asList(0x20, 0), drive.appDataWrites());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void driveWithRemoteWipeOnIsNotWipedAndItsWipeRequestIsRefused() {
        // 0x20 is set before connecting, so the check made on connection sees it.
        drive.appData(0x20);
        connect();
        row(list, 0).findViewById(R.id.ll_cv).performClick();
        // The service reports no reset pending, so the tap goes on to unlocking.
        assertEquals(UnlockActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(drive.isBlank());
        // Neither blank nor sent command 0x28, so connecting did not wipe the drive.
        assertFalse(drive.commands().contains(0x28));
        // Both wipe-request paths in this file start from a disconnected row, reached by stopping
        // advertising and dropping the link.
        drive.stopAdvertising();
        drive.disconnect();
        awaitWeb(() -> app.getString(R.string.Status_Disconnected).equals(text(row(list, 0), R.id.tv_Status)));

        row(list, 0).findViewById(R.id.remote_wipe_layout_row_device).performClick();
        RemoteWipeActivity wipe = open(RemoteWipeActivity.class, shadowOf(app).getNextStartedActivity());
        EditText name = wipe.findViewById(R.id.serial_number_edit_text_remote_wipe_activity);
        // "Home" differs from Office and is refused with the mismatch toast before any call;
        // "office" passes, and the service's refusal text comes back as a toast while the screen
        // stays open.
        name.setText("Home");
        wipe.findViewById(R.id.continue_button_remote_wipe_activity).performClick();
        assertEquals(app.getString(R.string.Drive_Name_Mismatch), ShadowToast.getTextOfLatestToast());
        name.setText("office");
        wipe.findViewById(R.id.continue_button_remote_wipe_activity).performClick();
        awaitWeb(() -> "Remote wipe was not enabled".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wipe.isFinishing());
    }

    @Test
    public void wrongSmsCodeIsRefusedAndLeavingTheCodeScreenLeavesRecoveryOff() {
        connect();
        SettingsActivity settings = unlockAndOpenSettings();
        askForCode(settings, R.id.password_recovery_switch_settings_activity);

        // Picks a code other than the texted one: 654321 if the service sent 123456, otherwise
        // 123456, so the entry is always wrong.
        enterCode(otp, web.lastSmsCode("1" + PHONE).equals("123456") ? "654321" : "123456");
        awaitWeb(() -> dialogTitle().equals(app.getString(R.string.Alert_title)));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.Sms_Code_notvalid), message.getText().toString());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Backing out finishes the code screen; passing the results on through the phone screen to
        // settings must leave the switch off and app data at 0.
        otp.onBackPressed();
        handBackResults(settings);
        assertFalse(((CompoundButton) settings.findViewById(R.id.password_recovery_switch_settings_activity)).isChecked());
        assertEquals(0, drive.appData());
    }

    @Test
    public void aFailedTokenCallLeavesThePhoneScreenFreeToSendAgain() throws Exception {
        connect();
        SettingsActivity settings = unlockAndOpenSettings();
        // Stopped before the phone is confirmed, so the token call fails; the wait ends when the
        // phone screen's progress dialog has closed.
        web.stop();
        confirmPhone(settings, R.id.password_recovery_switch_settings_activity);
        awaitWeb(() -> !recovery.progressDialog.isShowing());

        // With the service back, the same screen sends again, and continue plus its confirmation
        // now lead to the code screen.
        web.start();
        recovery.findViewById(com.renranor.datalock_bt.R.id.continue_button_password_recovery_activity).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ConfirmOtpActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void unreachableServiceEndsInTheConnectionErrorAlertAndLeavesNoWaitOnTheWipeScreen() {
        web.stop();
        drive.appData(0x20);
        // The remote wipe check on connection fails first, then each tap on the row tries again;
        // the third failed call in a row brings the alert.
        BooleanSupplier tokenCallFailed = () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing();
        connect();
        // tokenCallFailed holds once the latest dialog is a progress dialog that has been
        // dismissed, which is how each failed call ends here.
        awaitWeb(tokenCallFailed);
        row(list, 0).findViewById(R.id.ll_cv).performClick();
        awaitWeb(tokenCallFailed);
        row(list, 0).findViewById(R.id.ll_cv).performClick();
        // The second tap's failure is not awaited separately: the connection error alert itself
        // shows that the third call failed.
        awaitWeb(() -> dialogTitle().equals(app.getString(R.string.Alert_Connection_Error_Title)));

        // A wipe request whose token call fails leaves no wait on the wipe screen.
        drive.stopAdvertising();
        drive.disconnect();
        awaitWeb(() -> app.getString(R.string.Status_Disconnected).equals(text(row(list, 0), R.id.tv_Status)));
        row(list, 0).findViewById(R.id.remote_wipe_layout_row_device).performClick();
        RemoteWipeActivity wipe = open(RemoteWipeActivity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) wipe.findViewById(R.id.serial_number_edit_text_remote_wipe_activity)).setText("Office");
        // The exact name Office passes the name check, so the token call is made, and it fails.
        wipe.findViewById(R.id.continue_button_remote_wipe_activity).performClick();
        awaitWeb(tokenCallFailed);
        assertFalse(wipe.progressDialog.isShowing());
    }

    /** Connects the list to the drive; the drive advertises and the list shows its serial. */
    private void connect() {
        // The drive must advertise before the list opens; the wait ends when the row shows the
        // drive's serial.
        drive.advertise();
        list = openDriveList().get();
        awaitWeb(() -> serialShown(list));
    }

    /** Unlocks the drive from its row with its password, then opens its settings from the row. */
    private SettingsActivity unlockAndOpenSettings() {
        // The row of a locked drive starts UnlockActivity; once the drive is unlocked, the same
        // tap starts SettingsActivity.
        row(list, 0).findViewById(R.id.ll_cv).performClick();
        UnlockActivity unlock = open(UnlockActivity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) unlock.findViewById(R.id.et_Password)).setText(drive.password());
        unlock.findViewById(R.id.ib_Unlock).performClick();
        awaitWeb(() -> unlock.isFinishing()
                && app.getString(R.string.Status_Unlocked).equals(text(row(list, 0), R.id.tv_Status)));
        row(list, 0).findViewById(R.id.ll_cv).performClick();
        SettingsActivity settings = open(SettingsActivity.class, shadowOf(app).getNextStartedActivity());
        // Returns only once the auto-lock timing text is non-empty, which the tests take as
        // settings having loaded.
        awaitWeb(() -> ((TextView) settings.findViewById(R.id.tv_AutoLock_Timing)).length() > 0);
        return settings;
    }

    /**
     * Gives the phone number (confirmPhone); the service texts a code and the code screen (otp)
     * opens.
     */
    private void askForCode(SettingsActivity settings, int switchId) {
        confirmPhone(settings, switchId);
        // The code screen starts only after the service has answered, hence nextStarted and not
        // getNextStartedActivity.
        otpIntent = nextStarted();
        otp = open(ConfirmOtpActivity.class, otpIntent);
    }

    /** Turns on the switch, confirms, gives the phone number and confirms it. */
    private void confirmPhone(SettingsActivity settings, int switchId) {
        // The switch click brings a confirmation; accepting it starts PasswordRecoveryActivity,
        // whose intent is kept for handBackResults.
        settings.findViewById(switchId).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        recoveryIntent = shadowOf(app).getNextStartedActivity();
        recovery = open(PasswordRecoveryActivity.class, recoveryIntent);
        ((EditText) recovery.findViewById(com.renranor.datalock_bt.R.id.phone_number_edit_text_password_recovery_activity)).setText(PHONE);
        // Continue shows a confirmation of the number, and accepting it sends the request.
        recovery.findViewById(com.renranor.datalock_bt.R.id.continue_button_password_recovery_activity).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Enrols the phone with the texted code and acknowledges the dialog titled done. */
    private void enrolPhone(SettingsActivity settings, int switchId, int done) {
        askForCode(settings, switchId);
        // Types in the code the service texted for this number.
        enterCode(otp, web.lastSmsCode("1" + PHONE));
        awaitWeb(() -> dialogTitle().equals(app.getString(done)));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Pressing the done dialog's button must have finished the code screen.
        assertTrue(otp.isFinishing());
        handBackResults(settings);
    }

    /** Hands the code screen's result to the phone screen, and that one's to settings, as Android does. */
    private void handBackResults(SettingsActivity settings) {
        // The phone screen may already be finishing on its own; only if not is the code screen's
        // result delivered to it, and either way it must be finishing before its own result goes
        // to settings.
        if (!recovery.isFinishing()) {
            shadowOf(recovery).receiveResult(otpIntent, shadowOf(otp).getResultCode(), shadowOf(otp).getResultIntent());
        }
        assertTrue(recovery.isFinishing());
        shadowOf(settings).receiveResult(recoveryIntent, shadowOf(recovery).getResultCode(), shadowOf(recovery).getResultIntent());
        // Runs what the delivered results posted, so the switch and drive state are updated before
        // the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Locks the drive from its settings, which close; the row shows it locked. */
    private void lock(SettingsActivity settings) {
        // The lock entry must lock the drive and close settings, and the row's status must then
        // read locked.
        settings.findViewById(R.id.fl_LockDevice).performClick();
        awaitWeb(() -> drive.isLocked() && settings.isFinishing()
                && app.getString(R.string.Status_Locked).equals(text(row(list, 0), R.id.tv_Status)));
    }

    /** Types the code into the PIN boxes and confirms it. */
    private static void enterCode(ConfirmOtpActivity screen, String code) {
        Pinview pinview = screen.findViewById(com.renranor.datalock_bt.R.id.pinview);
        // One character per PIN box: code 482913 puts 4 in box 0 through 3 in box 5, so the
        // Pinview needs at least code.length() EditText children.
        for (int i = 0; i < code.length(); i++) {
            ((EditText) pinview.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        screen.findViewById(com.renranor.datalock_bt.R.id.confirm_button_confirm_otp_activity).performClick();
    }

    /** The next screen started, once the web service has answered the call that starts it. */
    private Intent nextStarted() {
        // Peeks without taking, so polling does not consume the intent, then takes it once it is
        // there.
        awaitWeb(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when there is no dialog, when it is hidden or when it has no AppCompat alert
        // title, so callers compare with equals and need no null check.
        TextView title = (dialog == null || !dialog.isShowing()) ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return (title == null) ? "" : title.getText().toString();
    }

    /**
     * Lets the app and the drive run, and the web service answer on its threads, until done holds
     * (at most 20 s); screens that finished are destroyed meanwhile, as Android does.
     */
    private void awaitWeb(BooleanSupplier done) {
        // The deadline is on the wall clock because the service answers on real threads that the
        // looper's clock does not drive.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper by 20 ms each round, running the tasks that fall due,
            // posted responses among them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Each finishing screen is taken through pause, stop and destroy and dropped from
            // screens; destroy returns its controller, so the != null test only lets the calls sit
            // in the predicate.
            screens.removeIf(screen -> screen.get().isFinishing() && screen.pause().stop().destroy() != null);
            try {
                // A short real sleep gives the service's threads time to answer between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
