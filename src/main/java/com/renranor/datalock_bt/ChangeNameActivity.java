/*
 * Lets the user rename one Bluetooth device, identified by the "Mac" intent extra, through
 * BluetoothScanQueueService. The service is bound in onCreate, but views, listeners and the device
 * list are set up only once the service connects. Pressing the button checks that the trimmed name
 * is not empty, increments the device's encryption counter and calls secureChangeName. The service
 * then reports progress through the ACTION_UPDATE_UI_CHANGE_NAME_SCREEN broadcast. When that
 * broadcast asks to hide the dialog, the new name is written into both service lists, saved under
 * "DeviceList" in shared preferences, and the screen closes. It also closes when this device
 * reports locked or disconnected, or when another app asks to close.
 */
package com.renranor.datalock_bt;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class ChangeNameActivity extends AppCompatActivity {
    private static final String TAG = ChangeNameActivity.class.getName();
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to the local binder type, which only works when the service runs
            // in this process.
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) iBinder).getService();
            // This static reference is what getInstance returns until onDestroy clears it.
            // validateAndProceed reads resources and the counter context through it.
            mContext = ChangeNameActivity.this;
            // The reference comes from the service, so later lookups by getGattObjectPosition read
            // the same list the service updates.
            deviceList = mBluetoothLeService.getDeviceList();
            // Views are looked up only here, so anything that touches them before the service
            // connects finds null fields.
            setComponents();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.i(TAG, "onServiceDisconnected: ");
        }
    };
    /**
     * Static, so any code in the process can reach the live screen; it is null before the service
     * connects and after onDestroy.
     */
    static ChangeNameActivity mContext;
    ProgressDialog progressDialog;
    private EditText et_ChangeName;
    private Button btn_changeName;
    private BluetoothScanQueueService mBluetoothLeService;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private TextView tv_title;
    private Toolbar toolbar;
    /**
     * The address from the "Mac" extra; every lookup in this screen and every broadcast filter
     * compares against it.
     */
    private String Mac;
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN".equals(action)) {
                boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String dialogMSG = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (showDialog) {
                    // While the dialog is shown, a later broadcast that repeats the message just
                    // replaces the text on the same dialog.
                    progressDialog.setMessage(dialogMSG);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Reading the name from the text field at this point assumes it still matches
                    // the trimmed text that validateAndProceed sent.
                    int index = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    mBluetoothLeService.getDeviceList().get(index).setDeviceName(et_ChangeName.getText().toString().trim());
                    // The scanned list is replaced with the copy stored for the current
                    // VERSION_CODE, so the new name is applied to freshly loaded data and then
                    // written back. The position is looked up again after the reload.
                    mBluetoothLeService.setScannedDeviceList(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", BuildConfig.VERSION_CODE));
                    int index2 = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    mBluetoothLeService.getScannedDeviceList().get(index2).setDeviceName(et_ChangeName.getText().toString().trim());
                    SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", mBluetoothLeService.getScannedDeviceList());
                    finish();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    String mac = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    // Broadcasts for other devices are ignored, and the screen only closes if this
                    // device now reports locked.
                    if (mac.equals(Mac)) {
                        int position = mBluetoothLeService.getGattObjectPosition(mac, null);
                        boolean isLocked = deviceList.get(position).isDeviceLocked();
                        if (isLocked) {
                            finish();
                        }
                    }

                } catch (Exception e) {
                    // An exception, such as one from a missing address extra or a failed position
                    // lookup, is logged and the screen stays open.
                    AppLog.e("Exception Raised", e.toString());
                }
            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                try {
                    String mac = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    // A null address throws inside the try, so the catch also closes the screen;
                    // only a different non-null address leaves it open.
                    if (mac.equals(Mac))
                        finish();
                } catch (Exception e) {
                    finish();
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }
        }
    };


    public static ChangeNameActivity getInstance() {
        return mContext;
    }


    /**
     * Lists the five actions that the receiver handles; a new branch in onReceive also needs its
     * action added here.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    private boolean isNameValid() {
        boolean valid = true;
        // The text is trimmed first, so an input of "   " has length 0, gets the error message and
        // returns false. Valid input clears any earlier error.
        if (et_ChangeName.getText().toString().trim().length() == 0) {
            et_ChangeName.setError(getString(com.renranor.datalock_resources.R.string.Change_Local_Name_Title));
            valid = false;
        } else {
            et_ChangeName.setError(null);
        }
        return valid;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.renranor.datalock_resources.R.layout.activity_change_name);
        Mac = getIntent().getStringExtra("Mac");
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE starts the service if needed; the rest of the setup continues in
        // onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered when the screen becomes visible, so broadcasts can arrive
        // before the service has connected.
        AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first, so getInstance returns null once the screen is being destroyed.
        mContext = null;
        // Both calls share one try, so an exception from unregisterReceiver skips unbindService.
        try {
            unregisterReceiver(mUIUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Find all the view by id
    private void setComponents() {
        toolbar = findViewById(com.renranor.datalock_resources.R.id.toolbar);
        tv_title = toolbar.findViewById(com.renranor.datalock_resources.R.id.tv_title);
        et_ChangeName = findViewById(com.renranor.datalock_resources.R.id.et_ChangeName);
        btn_changeName = findViewById(com.renranor.datalock_resources.R.id.btn_changeName);
        // Needs mContext, so this must run after onServiceConnected has assigned it.
        progressDialog = new ProgressDialog(mContext);
        setControls();
    }


    private void setControls() {
        toolbar.inflateMenu(com.renranor.datalock_resources.R.menu.menu);
        toolbar.setNavigationIcon(com.renranor.datalock_resources.R.drawable.ic_back);
        tv_title.setText(com.renranor.datalock_resources.R.string.ChangeName_lbl);
        // The device is found by its address in the service's list, and its current name fills the
        // field.
        int index = mBluetoothLeService.getGattObjectPosition(Mac, null);
        et_ChangeName.setText(deviceList.get(index).getDeviceName());
        // The cursor goes to the end of the name: for "Lock1" the selection is 5.
        et_ChangeName.setSelection(deviceList.get(index).getDeviceName().length());
    }


    // Set Listeners to all views
    private void setListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == com.renranor.datalock_resources.R.id.menu_help) {
                    // The address is passed on so that the help screen concerns the same device.
                    Intent i = new Intent(mContext, HelpActivity.class);
                    i.putExtra("Mac", Mac);
                    startActivity(i);
                }
                return true;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Listeners are attached only after the service connects, so the button cannot reach
        // validateAndProceed while mBluetoothLeService is still null.
        btn_changeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndProceed();
            }
        });

    }


    /**
     * Does nothing if the name is empty. Otherwise it gets the device's session key and increments
     * its counter, then sends the request. The result comes back through broadcasts, not a return
     * value.
     */
    private void validateAndProceed() {
        if (isNameValid()) {
            int position = mBluetoothLeService.getGattObjectPosition(Mac, null);
            DeviceData deviceData = deviceList.get(position);
            String packageReference = ChangeNameActivity.getInstance().getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt);
            // getInstance is safe to use here because onServiceConnected set it before the
            // listeners existed. The counter is incremented before the request goes out, and its
            // new value is sent as a decimal string.
            int counter = deviceData.incrementEncryptionCounter(ChangeNameActivity.getInstance(), packageReference);
            mBluetoothLeService.secureChangeName(Mac, et_ChangeName.getText().toString().trim(), deviceList.get(position).getComputeSessionKeyC(), "" + counter, false);
        }
    }


}
