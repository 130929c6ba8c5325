/*
 * Exercises creating, changing and removing a drive's password through the real screens, using a
 * StandInDrive whose password, lock state and command log are the checked outcomes. Each test
 * opens the drive list, taps the drive's row to get the next screen's intent, builds that screen
 * from it, types into fields and clicks. The app's own validation errors are read from the
 * TextInputLayout right after the click. Results on the drive side, and the dialogs that follow,
 * are awaited with runUntil.
 */
package com.renranor.datalock_bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.renranor.datalock_bt.host.StandInDrive;
import com.renranor.datalock_resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Creating, changing and removing a drive's password, from the drive list, on the stand-in drive. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends AppTest {

    @Test
    public void aBlankDriveGetsThePasswordTypedTwiceAndUnlocks() {
        // Passing null as the last argument leaves this drive without a password. The drive
        // reports null again after removal in the last test, and its row opens
        // CreatePasswordActivity.
        drive = new StandInDrive("Office", "C0:FF:EE:00:00:01", "SN0001", "ID123456", StandInDrive.Type.NORMAL, null);
        ActivityController<DeviceScanActivity> list = openDriveListConnected();
        Intent intent = tapRow(list.get());
        assertEquals(CreatePasswordActivity.class.getName(), intent.getComponent().getClassName());
        // Left at once, before the drive service has connected to it: the screen just closes.
        Robolectric.buildActivity(CreatePasswordActivity.class, intent).create().start().stop().destroy();
        // A second instance from the same intent does the real work; the first only had to close
        // cleanly before the service connected.
        CreatePasswordActivity create = open(CreatePasswordActivity.class, intent);

        ((EditText) create.findViewById(R.id.et_createPassword)).setText("Fresh-pw1");
        ((EditText) create.findViewById(R.id.et_confirmPassword)).setText("Fresh-pw1");
        create.findViewById(R.id.btn_createPassword).performClick();
        // The order is fixed: the drive's password is set first, then the recovery dialog appears,
        // and only after its negative button does the drive unlock and the screen finish.
        runUntil(() -> "Fresh-pw1".equals(drive.password()));
        runUntil(() -> app.getString(R.string.Alert_Password_Recovery_Message).equals(dialogMessage()));
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        runUntil(() -> !drive.isLocked());
        runUntil(create::isFinishing);
    }

    @Test
    public void aNewPasswordMustMeetTheAppsRules() {
        drive = new StandInDrive("Office", "C0:FF:EE:00:00:01", "SN0001", "ID123456", StandInDrive.Type.NORMAL, null);
        ActivityController<DeviceScanActivity> list = openDriveListConnected();
        CreatePasswordActivity create = open(CreatePasswordActivity.class, tapRow(list.get()));
        String pattern = app.getString(R.string.Alert_Password_Pattern_Message);

        // 'Short1' has six characters, three fewer than the accepted 'Fresh-pw1', and gets the
        // pattern error on the first field.
        assertEquals(pattern, tryCreate(create, "Short1", "Short1", R.id.til_createPassword));
        // 'Pässwort1' has the same nine characters as the accepted 'Fresh-pw1' yet is refused, so
        // the rule also limits which characters are allowed, not only the length.
        assertEquals(pattern, tryCreate(create, "Pässwort1", "Pässwort1", R.id.til_createPassword));
        // A password that fits the pattern but differs from its confirmation puts the mismatch
        // error on the confirm field instead.
        assertEquals(app.getString(R.string.Alert_Password_DidNot_Match_Message), tryCreate(create, "Fresh-pw1", "Fresh-pw2", R.id.til_confirmPassword));
        // Command 0x1A must not appear in the drive's log, so none of the three refused entries
        // reached the drive as that command.
        assertFalse(drive.commands().contains(0x1A));
    }

    @Test
    public void settingsChangeThePasswordOnceTheOldOneUnlocksTheDrive() {
        // Uses the drive the test class already holds. These tests expect its password to be
        // 'secret', which is asserted below.
        ActivityController<DeviceScanActivity> list = openDriveListConnected();
        ChangePasswordActivity change = openChangePassword(list);

        // A null error on the new-password field means the app accepted the entry. The drive's new
        // password and the recovery dialog arrive afterwards and are polled for.
        assertEquals(null, tryChange(change, "secret", "Brand-new1", "Brand-new1", R.id.til_NewPassword));
        runUntil(() -> "Brand-new1".equals(drive.password()));
        runUntil(() -> app.getString(R.string.Alert_Password_Recovery_Message).equals(dialogMessage()));
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        runUntil(change::isFinishing);
    }

    @Test
    public void aChangeIsRefusedByTheAppsRulesAWrongOldPasswordAndTheDrivesRule() {
        ActivityController<DeviceScanActivity> list = openDriveListConnected();
        ChangePasswordActivity change = openChangePassword(list);

        assertEquals(app.getString(R.string.Alert_Password_Pattern_Message), tryChange(change, "secret", "Short1", "Short1", R.id.til_NewPassword));
        assertEquals(app.getString(R.string.Alert_Password_DidNot_Match_Message), tryChange(change, "secret", "Brand-new1", "Brand-new2", R.id.til_confirmNewPassword));
        // A wrong old password gives no field error to check, so the return value is ignored. The
        // refusal shows up as a dialog with the attempts-remaining message.
        tryChange(change, "guess", "Brand-new1", "Brand-new1", R.id.til_NewPassword);
        runUntil(() -> app.getString(R.string.Str_10_Attempts_Remaining, 1, 1).equals(dialogMessage()));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // 'Sixteen-chars-pw' has sixteen characters and gets past the app's checks, but the drive
        // refuses it. The Password_Requirement_Not_Met dialog appears and 'secret' stays the
        // password.
        tryChange(change, "secret", "Sixteen-chars-pw", "Sixteen-chars-pw", R.id.til_NewPassword);
        runUntil(() -> app.getString(R.string.Password_Requirement_Not_Met).equals(dialogMessage()));
        assertEquals("secret", drive.password());
        // A new password the drive takes then goes through.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        tryChange(change, "secret", "Brand-new1", "Brand-new1", R.id.til_NewPassword);
        runUntil(() -> "Brand-new1".equals(drive.password()));
    }

    @Test
    public void settingsRemoveThePasswordAndAskToReconnectTheDrive() {
        drive.packageDescription("10");
        ActivityController<DeviceScanActivity> list = openDriveListConnected();
        SettingsActivity settings = openSettings(list);

        settings.findViewById(R.id.ll_RemovePassword).performClick();
        // The removal confirmation is asserted without waiting, because it must already be showing
        // when the click returns.
        assertEquals(app.getString(R.string.Alert_Remove_Password_Message), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        runUntil(() -> drive.password() == null);
        // The reconnect prompt is a literal string, not a resource. The settings screen stays open
        // behind it instead of finishing.
        runUntil(() -> "Please remove and reconnect drive.".equals(dialogMessage()));
        assertFalse(settings.isFinishing());
    }

    /** Opens the drive's settings and taps change password. */
    private ChangePasswordActivity openChangePassword(ActivityController<DeviceScanActivity> list) {
        // openSettings unlocks the drive first. The change-password row then records the intent
        // that ChangePasswordActivity is built from.
        openSettings(list).findViewById(R.id.ll_ChangePassword).performClick();
        return open(ChangePasswordActivity.class, shadowOf(app).getNextStartedActivity());
    }

    /** Unlocks the drive from its row, then opens its settings from the row. */
    private SettingsActivity openSettings(ActivityController<DeviceScanActivity> list) {
        // The unlock screen is filled with whatever password the drive currently holds, so this
        // helper works for every drive the tests build.
        ActivityController<UnlockActivity> unlock = Robolectric.buildActivity(UnlockActivity.class, tapRow(list.get())).setup();
        ((EditText) unlock.get().findViewById(R.id.et_Password)).setText(drive.password());
        unlock.get().findViewById(R.id.ib_Unlock).performClick();
        runUntil(unlock.get()::isFinishing);
        // Finishing does not move a Robolectric activity through its lifecycle, so the unlock
        // screen is torn down by hand before the row is tapped again.
        unlock.pause().stop().destroy();
        // With the drive now unlocked, the same row's intent is used to build SettingsActivity.
        SettingsActivity settings = open(SettingsActivity.class, tapRow(list.get()));
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Types the three fields and taps change; the error then shown on the given field, or null. */
    private static String tryChange(ChangePasswordActivity change, String old, String password, String confirm, int field) {
        ((EditText) change.findViewById(R.id.et_oldPassword)).setText(old);
        ((EditText) change.findViewById(R.id.et_NewPassword)).setText(password);
        ((EditText) change.findViewById(R.id.et_confirmNewPassword)).setText(confirm);
        change.findViewById(R.id.btn_ChangePassword).performClick();
        // The error is read straight after the click, so it reflects only checks the activity
        // makes on the spot. In these tests, refusals from the drive appear as dialogs instead.
        CharSequence error = ((TextInputLayout) change.findViewById(field)).getError();
        return (error == null) ? null : error.toString();
    }

    /** Types both fields and taps create; the error then shown on the given field, or null. */
    private static String tryCreate(CreatePasswordActivity create, String password, String confirm, int field) {
        ((EditText) create.findViewById(R.id.et_createPassword)).setText(password);
        ((EditText) create.findViewById(R.id.et_confirmPassword)).setText(confirm);
        create.findViewById(R.id.btn_createPassword).performClick();
        CharSequence error = ((TextInputLayout) create.findViewById(field)).getError();
        return (error == null) ? null : error.toString();
    }
}
