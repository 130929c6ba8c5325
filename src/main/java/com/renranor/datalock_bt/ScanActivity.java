package com.renranor.datalock_bt;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_bt.adapters.DeviceRecyclerViewForScanAdapter;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.DriveType;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Search screen for adding a drive over BLE. It lists the drives that advertise nearby and are
 * not yet in the service's device list. A tap adds the drive, disconnected, to that list and to
 * the saved list, like a drive added by QR code, and returns RESULT_OK with the extra "Address".
 * DeviceScanActivity then connects the drive when it next advertises and runs the connection
 * chain, secure handshake included, once, as for any saved drive. (Connecting here would start
 * that chain too, and the caller's own secure start would then run a second handshake over it.)
 * Back returns RESULT_CANCELED without data.
 */
public class ScanActivity extends AppCompatActivity {

    private static final String TAG = ScanActivity.class.getName();
    private static final String ACTION_DEVICE_SCAN_RESULT = "com.renranor.datalock_bt.DEVICE_SCAN_RESULT";
    private static final String EXTRA_ADDRESS = "com.renranor.datalock_bt.EXTRA_ADDRESS";
    private static final String EXTRA_DEVICE = "com.renranor.datalock_bt.EXTRA_DEVICE";
    private static final String EXTRA_NAME = "com.renranor.datalock_bt.EXTRA_NAME";

    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * The service's live list, shared with DeviceScanActivity.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    /**
     * Drives found by this screen, in the order they were first seen.
     */
    private final CopyOnWriteArrayList<DeviceData> scannedDeviceList = new CopyOnWriteArrayList<>();
    private DeviceRecyclerViewForScanAdapter deviceAdapter;
    private Toolbar toolbar;
    private TextView tv_title;
    private RecyclerView rv_deviceList;
    /**
     * Drive type given by the caller ("driveType" extra); NORMAL when absent.
     */
    private String driveType;
    private boolean isResultDelivered;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (!(iBinder instanceof BluetoothScanQueueService.BluetoothQueueServiceLocalBinder)) {
                AppLog.e(TAG, "Unexpected binder: " + iBinder);
                return;
            }
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) iBinder).getService();
            deviceList = mBluetoothLeService.getDeviceList();
            if (!mBluetoothLeService.initialize()) {
                AppLog.e(TAG, "Unable to initialize Bluetooth");
            }
            mBluetoothLeService.scanForDevices(true, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.i(TAG, "onServiceDisconnected: ");
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || mBluetoothLeService == null || isResultDelivered) {
                return;
            }
            switch (action) {
                case ACTION_DEVICE_SCAN_RESULT:
                    addScannedDevice(intent);
                    break;
                case "com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS":
                case "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS":
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    private static IntentFilter makeScanIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DEVICE_SCAN_RESULT);
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device);
        driveType = getIntent().getStringExtra("driveType");
        if (driveType == null) {
            driveType = DriveType.NORMAL.toString();
        }
        setComponents();
        AppConstants.registerAppBroadcast(this, mScanReceiver, makeScanIntentFilter());
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mBluetoothLeService != null) {
            // With no drive to look for, nothing else needs the scan this screen started.
            if (!isResultDelivered && (deviceList == null || deviceList.isEmpty())) {
                mBluetoothLeService.scanForDevices(false, false);
            }
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        rv_deviceList = findViewById(R.id.rv_deviceList);
        setControls();
    }

    private void setControls() {
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        tv_title.setText(R.string.Search_Device_Title);
        rv_deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceRecyclerViewForScanAdapter(this, scannedDeviceList) {
            @Override
            public void onDeviceSelected(int position) {
                selectDevice(position);
            }
        };
        rv_deviceList.setAdapter(deviceAdapter);
    }

    /**
     * Adds or refreshes the row for a scan hit. Drives already in the service's list are skipped;
     * DeviceScanActivity connects those itself.
     */
    private void addScannedDevice(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(EXTRA_DEVICE);
        String address = intent.getStringExtra(EXTRA_ADDRESS);
        if (address == null && device != null) {
            address = device.getAddress();
        }
        if (address == null || device == null) {
            return;
        }
        if (mBluetoothLeService.getGattObjectPosition(address, null) != -1) {
            return;
        }
        String name = intent.getStringExtra(EXTRA_NAME);
        for (int i = 0; i < scannedDeviceList.size(); i++) {
            if (address.equalsIgnoreCase(scannedDeviceList.get(i).getDeviceAddress())) {
                if (name != null && name.length() > 0 && !name.equals(scannedDeviceList.get(i).getDeviceName())) {
                    scannedDeviceList.get(i).setDeviceName(name);
                    deviceAdapter.notifyItemChanged(i);
                }
                return;
            }
        }
        DeviceData deviceData = new DeviceData();
        try {
            deviceData.setDevice(device);
        } catch (SecurityException e) {
            // getName needs BLUETOOTH_CONNECT; the name from the broadcast is used below.
            AppLog.e(TAG, "setDevice: " + e);
        }
        deviceData.setDeviceAddress(address);
        if (name != null && name.length() > 0) {
            deviceData.setDeviceName(name);
        } else if (deviceData.getDeviceName() == null) {
            deviceData.setDeviceName("");
        }
        scannedDeviceList.add(deviceData);
        deviceAdapter.notifyItemInserted(scannedDeviceList.size() - 1);
        AppLog.e(TAG, "Found : " + address);
    }

    /**
     * Adds the selected drive to the service's list and to the saved "DeviceList", disconnected,
     * then returns RESULT_OK with the extra "Address".
     */
    private void selectDevice(int position) {
        if (mBluetoothLeService == null || isResultDelivered || position < 0 || position >= scannedDeviceList.size()) {
            return;
        }
        DeviceData deviceData = scannedDeviceList.get(position);
        String address = deviceData.getDeviceAddress();
        if (mBluetoothLeService.getGattObjectPosition(address, null) == -1) {
            deviceData.setDriveType(driveType);
            deviceData.setPackageDescription("");
            deviceData.setIsValid(true);
            deviceData.setLockStatus(R.string.Status_Disconnected);
            mBluetoothLeService.setScannedDeviceList(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", BuildConfig.VERSION_CODE));
            mBluetoothLeService.addScannedDevice(deviceData);
            mBluetoothLeService.addDevice(deviceData);
            SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", mBluetoothLeService.getScannedDeviceList());
        }
        isResultDelivered = true;
        AppLog.e(TAG, "Drive added : " + address);
        Intent data = new Intent();
        data.putExtra("Address", address);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
