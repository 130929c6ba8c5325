/*
 * Shows a help screen with the app version, a support link and a privacy-policy link for the drive
 * whose address arrives in the "Mac" extra. onCreate only binds BluetoothScanQueueService; the
 * views are found and wired in onServiceConnected, through setComponents and then setListeners, so
 * nothing is filled in until binding completes. A receiver registered in onStart closes the screen
 * when that drive disconnects or is reported locked, or when a close-other-apps broadcast arrives.
 * Both links open through ACTION_VIEW and fall back to a toast when no app can handle them.
 */
package com.renranor.datalock_bt;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;

import java.util.concurrent.CopyOnWriteArrayList;

public class HelpActivity extends AppCompatActivity {

    private static final String TAG = HelpActivity.class.getName();
    Context mContext = this;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private BluetoothScanQueueService mBluetoothLeService;
    private Toolbar toolbar;
    private TextView tv_title;
    /**
     * Address compared with EXTRA_ADDRESS in the receiver to decide whether a broadcast concerns
     * this screen's drive.
     */
    private String Mac;
    private TextView tv_versionValue;
    private TextView tv_webURL;
    LinearLayout ll_Support;
    LinearLayout ll_Privecy_Policy;
    TextView privacyPoliciesUrl;
    LinearLayout ll_PrivacyPolicies;

    /*-----------------------------------------------------------------------------*/
    /*------------------------------ON CREATE STARTS HERE---------------------------*/
    /*-----------------------------------------------------------------------------*/
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_help);

        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Must run before setListeners, which attaches listeners to the views found here; it ends by
     * calling setControls to fill them.
     */
    private void setComponents() {
        this.toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_versionValue = findViewById(R.id.tv_versionValue);
        tv_webURL = findViewById(R.id.tv_webURL);

        ll_Support = findViewById(R.id.ll_Website);
        ll_PrivacyPolicies = findViewById(R.id.ll_privacy_policies);

        privacyPoliciesUrl = findViewById(R.id.tv_privacy_policies_url);

        setControls();
    }

    private void setControls() {
        toolbar.setPadding(0, 0, 0, 0);
        tv_title.setText(R.string.Options_title);
        toolbar.inflateMenu(R.menu.menu_help);
        tv_versionValue.setText("21.15");

        // The privacy link is shown from a string resource, and the click listener reads it back
        // from this text view, so the link opened is the text displayed.
        privacyPoliciesUrl.setText(getString(R.string.privacy_policies_url_main));
    }

    private void setListeners() {
        ll_Support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url)));
                // resolveActivity returns null when no installed app handles the view intent; the
                // toast is shown instead of starting an activity that does not exist.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, R.string.browser_not_present, Toast.LENGTH_LONG).show();
                }
            }
        });

        ll_PrivacyPolicies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The displayed text is trimmed before parsing, so spaces around it do not end up
                // in the Uri.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPoliciesUrl.getText().toString().trim()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, R.string.browser_not_present, Toast.LENGTH_LONG).show();
                }
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_close:
                        onBackPressed();
                        break;
                }
                // Every menu item is reported as handled, but only menu_close acts.
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        /*Below Line Register Broadcast Receiver*/
        AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls share one try, so an exception from either is only printed and destruction
        // continues.
        try {
            unregisterReceiver(mUIUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*Below Method create Intent Filter for Application Broadcast Receivers
     * uses various Broadcast class*/
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    /* Code to manage Service lifecycle.*/
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            AppLog.i(TAG, "onServiceConnected: .......................");
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            deviceList = mBluetoothLeService.getDeviceList();
            // Mac becomes an empty string only if reading the extra throws.
            try {
                Mac = getIntent().getStringExtra("Mac");
            } catch (Exception e) {
                Mac = "";
            }
            // Views are set up here rather than in onCreate, so they are ready only after the
            // service has bound.
            setComponents();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.i(TAG, "onServiceDisconnected: ");
        }
    };

    /*Broadcast Receiver
     * Uses when any event Occurs */
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only a disconnect for this screen's address closes it; if reading or comparing the
            // address throws, for example on a missing extra, the screen closes anyway.
            if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                try {
                    final String mac = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    if (mac.equals(Mac)) {
                        finish();
                    }
                } catch (Exception e) {
                    finish();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                /*Below block executes when Lock Status Update.
                 * Closes this screen when the drive is locked*/
                try {
                    // For a matching address, the drive's entry is found by position and the
                    // screen closes if isDeviceLocked reports true; any exception is logged and
                    // the screen stays open.
                    final String mac = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    if (mac.equals(Mac)) {
                        int nDevice = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        if (deviceList.get(nDevice).isDeviceLocked()) {
                            finish();
                        }
                    }

                } catch (Exception e) {
                    AppLog.e("Exception Raised", e.toString());
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }
        }
    };
    /*---------------------------------------------------------------------------*/
    /*--------------------------ALL CUSTOM METHODS END HERE-----------------------*/
    /*---------------------------------------------------------------------------*/
}
