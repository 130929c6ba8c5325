/*
 * Sends the /config/start data item through WearDataLayer and checks that the app then starts
 * SplashActivity with FLAG_ACTIVITY_NEW_TASK set.
 */
package com.renranor.datalock_resources.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renranor.datalock_bt.SplashActivity;
import com.renranor.datalock_bt.host.WearDataLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WearableServiceTest {

    @Test
    public void startDataItemFromTheWatchBringsTheLauncherActivityForward() {
        Application app = RuntimeEnvironment.getApplication();

        WearDataLayer.sendDataItem("/config/start");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // Masking keeps other flags from failing the check; Android requires a new task when an
        // activity is started from outside an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
