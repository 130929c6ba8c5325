/*
 * A splash screen that shows its layout for three seconds, then opens DeviceScanActivity and
 * finishes. In onCreate it broadcasts its own close action, and while registered it finishes when
 * either of two other close actions arrives. A launcher start into a task that already has other
 * activities finishes at once. Each onStart tracks "Open App" with Mixpanel, and onDestroy flushes
 * it.
 */
package com.renranor.datalock_bt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.appcompat.app.AppCompatActivity;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.Preferences;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set when the object is constructed; used as the context for preferences and the timer's
     * intent.
     */
    Context mContext = SplashActivity.this;
    MixpanelAPI mixpanel;
    /**
     * Lists the two close actions the receiver below reacts to.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");

        return intentFilter;
    }
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action)
                    || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }
        }
    };

    /**
     * Sends this app's own close action to any receiver registered for it.
     */
    private void closeOtherApps() {
        Intent intent = new Intent("com.renranor.datalock_bt.ACTION_CLOSEOTHERAPPS");
        sendBroadcast(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher MAIN intent arriving when this is not the task's root activity ends here,
        // before any layout, timer or broadcast.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash_bt);

        // Stores the identifier string under "STR_IDENTIFIER" before the scan screen opens.
        Preferences.setValue(mContext, "STR_IDENTIFIER", "com.datalockbt.renranor");
        startDevScan.start();
        closeOtherApps();
    }

    /**
     * Total and interval are both 3000 ms, so onTick has nothing to do and onFinish runs once
     * after three seconds.
     */
    CountDownTimer startDevScan = new CountDownTimer(3000, 3000) {
        public void onTick(long millisUntilFinished) {
        }
        public void onFinish() {
                Intent mainIntent = new Intent(mContext, DeviceScanActivity.class);
                startActivity(mainIntent);
                finish();
       }
    };
    @Override
    protected void onDestroy() {
        // mixpanel is null when onCreate finished early, because onStart then never runs.
        if (mixpanel != null) {
            mixpanel.flush();
        }
        super.onDestroy();
        // The receiver is registered in onStart, so after an early finish there is nothing to
        // unregister; the resulting exception is caught.
        try {
            unregisterReceiver(mUIUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cancelling stops the timer from opening DeviceScanActivity after the splash is gone, for
        // example after a back press.
        startDevScan.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mixpanel =
                MixpanelAPI.getInstance(this, getResources().getString(R.string.mixpanel_app_id_bt));
        mixpanel.track("Open App");
        // Registration happens on each start, so the close actions are only heard once the
        // activity has been started.
        AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

}
