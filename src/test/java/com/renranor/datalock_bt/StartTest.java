/*
 * Checks the first launch with no saved drive. The launcher intent builds SplashActivity, which
 * after three seconds of main-looper time starts DeviceScanActivity. Setting up DeviceScanActivity
 * then shows a dialog holding the continue button and the normal-search button.
 */
package com.renranor.datalock_bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.renranor.datalock_bt.host.AndroidHost;
import com.renranor.datalock_resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensDriveListWithQrInfoDialogWhenNoDriveIsSaved() {
        Application app = RuntimeEnvironment.getApplication();
        // AndroidHost is started before the splash activity is built, so the activity meets it
        // from its first lifecycle call.
        AndroidHost.start();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Advances the main looper's clock by three seconds so the splash screen's delayed start
        // of the next activity runs; without it getNextStartedActivity finds nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(DeviceScanActivity.class, next).setup();
        // Runs the work posted during setup so the dialog is already shown when getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.btn_sed_continue));
        assertNotNull(dialog.findViewById(R.id.btnNormalSearch));
    }
}
