/*
 * Lets the user pick an auto-lock inactivity timing for one Bluetooth device, identified by the
 * "Mac" extra, and sends the tapped timing through BluetoothScanQueueService. onCreate only binds
 * the service. When the binding arrives, onServiceConnected reads the device's current timing from
 * the service's shared device list, then builds the views, listeners and rows. After that, the
 * broadcast receiver registered in onStart drives the screen. Progress updates show a dialog, and
 * the final update stores the chosen timing and closes the screen. Status, disconnect and close
 * broadcasts move the check mark or finish.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_bt.adapters.TimingAdapter;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.models.TimingData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InactivityAutoLockActivity extends AppCompatActivity {

    private static final String TAG = InactivityAutoLockActivity.class.getCanonicalName();
    private Toolbar toolbar;
    private TextView tv_title;
    private ListView lvc_timing;

    /**
     * One entry per list row, built in initList, so its indices are the ListView positions that
     * Selected_Timing and Clicked_Timing hold.
     */
    ArrayList<TimingData> timingData = new ArrayList<>();
    private TimingAdapter timingAdapter;
    /**
     * Set only in onServiceConnected and cleared in onDestroy, so it and getInstance() are null
     * until the service binds and once the screen is gone.
     */
    static InactivityAutoLockActivity mContext;
    ProgressDialog progressDialog;
    private BluetoothScanQueueService mBluetoothLeService;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private String Mac;
    /**
     * The device's stored timing as an int; stays 0 if the lookup or parse fails, and then only a
     * row whose number is 0 starts checked.
     */
    int AutoLock_value;
    /**
     * Index of the checked row; starts at 0 and stays 0 when no row matches AutoLock_value.
     */
    private int Selected_Timing;
    /** The row the user last tapped; -1 until a tap. */
    private int Clicked_Timing = -1;
    private TextView tv_DeviceName;

    /**
     * Returns the static reference described on mContext, so callers get null before binding and
     * after destruction.
     */
    public static InactivityAutoLockActivity getInstance() {
        return mContext;
    }


    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            AppLog.i(TAG, "onServiceConnected: .......................");
            // The cast throws unless the service hands back its local binder, so the service
            // object is used directly in this process.
            BluetoothScanQueueService.BluetoothQueueServiceLocalBinder binder = (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
            mBluetoothLeService = binder.getService();
            mContext = InactivityAutoLockActivity.this;

            // The service owns this list; each later access finds this device in it with
            // getGattObjectPosition(Mac, null).
            deviceList = mBluetoothLeService.getDeviceList();

            // A device not found or a non-numeric timing is caught and printed, leaving
            // AutoLock_value unchanged.
            try {
                AutoLock_value = Integer.parseInt(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getAutoLockTiming());
            } catch (Exception e) {
                e.printStackTrace();
            }

            AppLog.e("TAG", "onCreate: .....autolockvalue..." + AutoLock_value);

            // Order matters: setComponents creates the views and dialog that setListeners and
            // initList use, and it needs mContext assigned above.
            setComponents();
            setListeners();
            initList();


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.i(TAG, "onServiceDisconnected: ");
        }
    };


    /**
     * The two close-other-apps actions come from other package names and only close this screen.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");

        return intentFilter;
    }


    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Sent by the service while a timing is being written to the device.
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN".equals(action)) {
                try {
                    boolean isDialogActionRequired = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                    String msg = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                    // True shows a non-cancelable dialog with the given message; false means the
                    // write is done.
                    if (isDialogActionRequired) {
                        progressDialog.setMessage(msg);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        // Stores the tapped row's number on the device entry as text, e.g. 300
                        // becomes "300". With Clicked_Timing still -1, get throws, the catch
                        // prints it and the screen stays open.
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setAutoLockTiming("" + timingData.get(Clicked_Timing).getTimeNumber());
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    AppLog.e("ACTION_STATUS_UPDATED", "");
                    // A missing address throws here and is only logged, so the selection is left
                    // as it was. Without a tapped row the selection is left as well.
                    if ((intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS")).equals(Mac)) {
                        if (Clicked_Timing != -1) {
                            // Moves the check mark from the old row to the tapped one and makes
                            // the tapped row the new Selected_Timing.
                            timingData.get(Selected_Timing).setSelected(false);
                            Selected_Timing = Clicked_Timing;
                            timingData.get(Clicked_Timing).setSelected(true);
                        }

                        int position = mBluetoothLeService.getGattObjectPosition(Mac, null);

                        // A device that now reports itself locked closes this screen.
                        if (deviceList.get(position).isDeviceLocked()) {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    AppLog.e("Exception Raised", e.toString());
                }
            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                try {
                    // A disconnect of this device closes the screen. A missing address throws into
                    // the catch, which finishes as well.
                    if ((intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS")).equals(Mac)) {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.e("catch", "onReceive: ...." + e.getMessage());
                    finish();
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }
        }
    };


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inactivity_auto_lock);
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        Mac = getIntent().getStringExtra("Mac");
    }

    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_DeviceName = findViewById(R.id.tv_DeviceName);
        lvc_timing = findViewById(R.id.lvc_timing);
        // One dialog, bound to this activity through mContext, is reused for every progress
        // update.
        progressDialog = new ProgressDialog(mContext);
        setControls();
    }


    private void setControls() {
        tv_title.setText(R.string.Autolock_Title);
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Shows the device's name after passing it through AppConstants.getDisplayableName.
        tv_DeviceName.setText(AppConstants.getDisplayableName(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getDeviceName()));
    }

    private void setListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                // Only the help item opens a screen, passing the same address on; every item
                // reports itself handled by returning true.
                if (item.getItemId() == R.id.menu_help) {
                    Intent intent = new Intent(mContext, HelpActivity.class);
                    intent.putExtra("Mac", Mac);
                    startActivity(intent);
                }
                return true;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        lvc_timing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Kept so the receiver can store and check this row once the service reports back.
                Clicked_Timing = i;
                AppLog.e("TAG", "onItemClick: " + timingData.get(i).getTimeNumber());

                // The counter is incremented and saved back before sending, so the command below
                // reads and carries the new value.
                int counter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));

                // Sends the row's number with the device's session key and the counter as text;
                // the screen changes only when broadcasts come back.
                mBluetoothLeService.secureSetInActivityTimeOut(Mac, timingData.get(i).getTimeNumber(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), String.valueOf(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt))), false);


            }
        });
    }

    private void initList() {
        // Cleared so a repeated binding rebuilds the rows instead of appending to them.
        timingData.clear();
        List<String> timeList = Arrays.asList(getResources().getStringArray(R.array.AutoLockTimings));

        // Paired with the string array by index; if it is shorter, the loop throws.
        int[] timeNumberArray = this.getResources().getIntArray(R.array.AutoLockTimings_Int);

        for (int i = 0; i < timeList.size(); i++) {
            TimingData item = new TimingData();
            item.setTimeString(timeList.get(i));
            item.setTimeNumber(timeNumberArray[i]);
            AppLog.e("TAG", "initList: " + timeNumberArray[i] + "....." + AutoLock_value);
            // A row is checked when its number equals the device's value; with value 60 only rows
            // holding 60 are checked, and the last such row becomes Selected_Timing.
            item.setSelected(timeNumberArray[i] == AutoLock_value);
            AppLog.e("TAG", "initList: " + item.isSelected());
            if (item.isSelected()) Selected_Timing = i;
            timingData.add(item);

        }

        timingAdapter = new TimingAdapter(mContext, R.layout.row_timing, timingData);
        lvc_timing.setAdapter(timingAdapter);
        timingAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart but unregistered only in onDestroy, so broadcasts still arrive
        // while the screen is stopped.
        AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so getInstance returns null once the screen is gone.
        mContext = null;
        // Both calls share one try, so an exception from unregistering skips the unbind.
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
}
