/*
 * Drives the unlock and reset flows against the drive object from AppTest. Each test opens the
 * drive list connected and taps the first row to get the intent it started. It then opens
 * UnlockActivity or DriveResetActivity with that intent and waits with runUntil on the drive's
 * state, on the screen finishing or on the row's status text. Where a test needs a remembered
 * password or fingerprint unlock, Preferences and SettingsDataManager are written before the
 * screen opens.
 */
package com.renranor.datalock_bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The unlock screen and the reset screen, from the drive list, on the stand-in drive. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest extends AppTest {

    @Test
    public void theRightPasswordUnlocksTheDriveAndItsRowTurnsUnlocked() {
        ActivityController<DeviceScanActivity> list = openDriveListConnected();
        Intent intent = tapRow(list.get());
        assertEquals(UnlockActivity.class.getName(), intent.getComponent().getClassName());
        UnlockActivity unlock = open(UnlockActivity.class, intent);

        ((EditText) unlock.findViewById(R.id.et_Password)).setText("secret");
        unlock.findViewById(R.id.ib_Unlock).performClick();
        // The drive unlocks first, then the screen finishes, then the first row's status reads
        // unlocked; each is awaited in that order.
        runUntil(() -> !drive.isLocked());
        runUntil(unlock::isFinishing);
        runUntil(() -> app.getString(R.string.Status_Unlocked).equals(text(row(list.get(), 0), R.id.tv_Status)));
    }

    @Test
    public void anEmptyFieldIsRefusedAndWrongPasswordsAreCountedUntilTheTenthEndsTheScreen() {
        UnlockActivity unlock = open(UnlockActivity.class, tapRow(openDriveListConnected().get()));

        // Clicked with the field still empty: the password layout shows the password label as its
        // error.
        unlock.findViewById(R.id.ib_Unlock).performClick();
        assertEquals(app.getString(R.string.Label_Password), ((TextInputLayout) unlock.findViewById(R.id.til_password)).getError().toString());
        ((EditText) unlock.findViewById(R.id.et_Password)).setText("wrong");
        // Each wrong attempt shows an alert whose message takes the attempt number as both format
        // arguments, so the third click expects Str_10_Attempts_Remaining formatted with 3 and 3.
        // The tenth shows the failed-attempts title text instead, after which the drive's count
        // reads 10 and the screen is finishing.
        for (int attempt = 1; attempt <= 10; attempt++) {
            String alert = (attempt < 10) ? app.getString(R.string.Str_10_Attempts_Remaining, attempt, attempt)
                    : app.getString(R.string.Alert_10_Failed_Attempts_Title);
            unlock.findViewById(R.id.ib_Unlock).performClick();
            runUntil(() -> alert.equals(dialogMessage()));
            // Each alert is dismissed so the next click can raise a fresh one and dialogMessage
            // reads the new text.
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(10, drive.wrongPasswordCount());
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void aSiblingAppClosingTheOthersClosesTheScreen() {
        UnlockActivity unlock = open(UnlockActivity.class, tapRow(openDriveListConnected().get()));

        // The close-others action is sent by its string name; the open unlock screen must finish
        // on receiving it.
        app.sendBroadcast(new Intent("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS"));
        runUntil(unlock::isFinishing);
    }

    @Test
    public void aKeypadDriveTakesDigitsOnly() {
        // The package description "8" is set before the list connects, and the test expects it to
        // make the password field numeric.
        drive.packageDescription("8");
        UnlockActivity unlock = open(UnlockActivity.class, tapRow(openDriveListConnected().get()));

        // The expected input type is the number class with the password variation, so the field
        // takes digits and hides them.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                ((EditText) unlock.findViewById(R.id.et_Password)).getInputType());
    }

    @Test
    public void anUnlockedDriveIsAuthenticatedAndItsRowThenOpensSettings() {
        // The drive is marked unlocked before the list connects, so the row tap starts
        // UnlockActivity with isUnlock false and the screen shows the authenticate title.
        drive.unlockedElsewhere();
        ActivityController<DeviceScanActivity> list = openDriveListConnected();
        Intent intent = tapRow(list.get());
        assertFalse(intent.getBooleanExtra("isUnlock", true));
        UnlockActivity unlock = open(UnlockActivity.class, intent);
        assertEquals(app.getString(R.string.Enter_Pin_Authenticate_Title), ((TextView) unlock.findViewById(R.id.tv_title)).getText().toString());

        ((EditText) unlock.findViewById(R.id.et_Password)).setText("secret");
        // In this mode the password goes through btn_reconnect, not ib_Unlock; once the screen
        // finishes, the same row starts SettingsActivity.
        unlock.findViewById(R.id.btn_reconnect).performClick();
        runUntil(unlock::isFinishing);
        assertEquals(SettingsActivity.class.getName(), tapRow(list.get()).getComponent().getClassName());
    }

    @Test
    public void aRememberedPasswordIsFilledInAndSent() {
        // With a value under the remembered-password key for suffix C0FFEE000001, the screen
        // unlocks the drive on opening, with no typing or click.
        Preferences.setValue(app, "STR_REMEMBER_C0FFEE000001", "secret");
        UnlockActivity unlock = open(UnlockActivity.class, tapRow(openDriveListConnected().get()));

        runUntil(() -> !drive.isLocked());
        runUntil(unlock::isFinishing);
    }

    @Test
    public void aFingerprintSendsTheStoredPassword() {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Fingerprint unlock is turned on under the same suffix; together with
        // setCanAuthenticate(true), this lets the screen open a biometric prompt.
        Preferences.setValue(app, "STR_TOUCH_ID_C0FFEE000001", true);
        ActivityController<DeviceScanActivity> list = openDriveListConnected();
        // The password is stored after the list opens and before the unlock screen; a successful
        // prompt then sends it to the drive.
        SettingsDataManager.getInstance(app, drive.address()).setDevicePassword("secret");
        UnlockActivity unlock = open(UnlockActivity.class, tapRow(list.get()));
        // The prompt appears only after opening, so the test waits for it before succeeding the
        // session.
        runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        runUntil(() -> !drive.isLocked());
        runUntil(unlock::isFinishing);
    }

    @Test
    public void resetWipesTheDriveOnceItsNameIsTyped() {
        ActivityController<DeviceScanActivity> list = openDriveListConnected();
        UnlockActivity unlock = open(UnlockActivity.class, tapRow(list.get()));

        // The drive's name is Office, so "Home" is refused with the mismatch toast and the drive
        // stays unchanged; "OFFICE" then matches despite its case, and the drive is wiped.
        confirmReset(unlock, "Home");
        assertEquals(app.getString(R.string.Drive_Name_Mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(drive.isBlank());
        confirmReset(unlock, "OFFICE");
        runUntil(drive::isBlank);
        runUntil(() -> app.getString(R.string.Status_Blank).equals(text(row(list.get(), 0), R.id.tv_Status)));
        runUntil(unlock::isFinishing);
    }

    @Test
    public void theResetScreenWipesTheDriveOnceItsNameIsTyped() {
        ActivityController<DeviceScanActivity> list = openDriveListConnected();
        // Opened directly with the drive's address under device_address rather than from a row;
        // the screen shows the name Office.
        Intent intent = new Intent(app, DriveResetActivity.class).putExtra("device_address", drive.address());
        DriveResetActivity reset = open(DriveResetActivity.class, intent);
        assertEquals("Office", ((TextView) reset.findViewById(R.id.drive_name)).getText().toString());

        reset.findViewById(R.id.reset_device_button_reset_device_activity).performClick();
        // Lower-case "office" matches Office, so the wipe goes ahead, the screen finishes and the
        // row reads blank.
        typeName("office");
        runUntil(drive::isBlank);
        runUntil(reset::isFinishing);
        runUntil(() -> app.getString(R.string.Status_Blank).equals(text(row(list.get(), 0), R.id.tv_Status)));
    }

    /** The reset link, its warning, then the name typed in the confirmation. */
    private static void confirmReset(UnlockActivity unlock, String name) {
        // The reset link must first show the warning with the reset message; the name dialog only
        // appears once that warning is accepted.
        unlock.findViewById(R.id.tv_reset_device).performClick();
        assertEquals(unlock.getString(R.string.Alert_Reset_Message), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        typeName(name);
    }

    /**
     * Fills serial_number in the latest dialog and presses its positive button, so the name dialog
     * must already be showing.
     */
    private static void typeName(String name) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.serial_number)).setText(name);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }
}
