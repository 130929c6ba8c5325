package com.renranor.datalock_bt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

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
 * not yet in the service's device list. A tap adds the drive to that list and connects it. Once
 * its GATT services are discovered the drive is saved and the screen returns RESULT_OK with the
 * extra "Address", so the caller can start the secure handshake right away. Back returns
 * RESULT_CANCELED without data.
 */
public class ScanActivity extends AppCompatActivity {

    private static final String TAG = ScanActivity.class.getName();
    private static final String ACTION_DEVICE_SCAN_RESULT = "com.renranor.datalock_bt.DEVICE_SCAN_RESULT";
    private static final String ACTION_GATT_CONNECTED = "com.renranor.datalock_bt.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED";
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
    private ProgressDialog progressDialog;
    /**
     * Drive type given by the caller ("driveType" extra); NORMAL when absent.
     */
    private String driveType;
    /**
     * Address of the drive being connected, or null when no connection is pending.
     */
    private String pendingAddress;
    /**
     * True when the pending drive was added to the service's list by this screen, so it has to be
     * taken out again if the connection fails.
     */
    private boolean isPendingDeviceAdded;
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
            String address = intent.getStringExtra(EXTRA_ADDRESS);
            switch (action) {
                case ACTION_DEVICE_SCAN_RESULT:
                    addScannedDevice(intent);
                    break;
                case ACTION_GATT_CONNECTED:
                    if (address != null && address.equalsIgnoreCase(pendingAddress)) {
                        AppLog.e(TAG, "Connected, waiting for services : " + address);
                    }
                    break;
                case ACTION_GATT_SERVICES_DISCOVERED:
                    if (address != null && address.equalsIgnoreCase(pendingAddress)) {
                        deliverResult(pendingAddress);
                    }
                    break;
                case ACTION_GATT_DISCONNECTED:
                    if (address != null && address.equalsIgnoreCase(pendingAddress)) {
                        AppLog.e(TAG, "Connection failed : " + address);
                        abandonPendingConnection(false);
                        Toast.makeText(ScanActivity.this, R.string.Alert_Disconnected_Message, Toast.LENGTH_SHORT).show();
                    }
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
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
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
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        try {
            unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mBluetoothLeService != null) {
            if (!isResultDelivered) {
                abandonPendingConnection(true);
                // With no drive to look for, nothing else needs the scan this screen started.
                if (deviceList == null || deviceList.isEmpty()) {
                    mBluetoothLeService.scanForDevices(false, false);
                }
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
        progressDialog = new ProgressDialog(this);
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
        progressDialog.setMessage(getString(R.string.Connecting));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                abandonPendingConnection(true);
            }
        });
        rv_deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceRecyclerViewForScanAdapter(this, scannedDeviceList) {
            @Override
            public void onDeviceSelected(int position) {
                connectDevice(position);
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
     * Puts the selected drive into the service's list with status Connecting and connects it.
     * The result is sent once ACTION_GATT_SERVICES_DISCOVERED arrives for it.
     */
    private void connectDevice(int position) {
        if (mBluetoothLeService == null || pendingAddress != null
                || position < 0 || position >= scannedDeviceList.size()) {
            return;
        }
        DeviceData deviceData = scannedDeviceList.get(position);
        String address = deviceData.getDeviceAddress();
        if (mBluetoothLeService.getGattObjectPosition(address, null) == -1) {
            deviceData.setDriveType(driveType);
            deviceData.setPackageDescription("");
            deviceData.setIsValid(true);
            deviceData.setLockStatus(R.string.Connecting);
            mBluetoothLeService.addDevice(deviceData);
            isPendingDeviceAdded = true;
        } else {
            isPendingDeviceAdded = false;
        }
        pendingAddress = address;
        AppLog.e(TAG, "Connecting : " + address);
        if (mBluetoothLeService.mBluetoothGattMap.get(address) != null) {
            // A connection already exists, so its services have been discovered or will be
            // reported by the service.
            deliverResult(address);
            return;
        }
        progressDialog.show();
        mBluetoothLeService.connectByDevice(deviceData.getDevice());
    }

    /**
     * Saves the drive like a QR-added drive, then returns RESULT_OK with the extra "Address".
     */
    private void deliverResult(String address) {
        if (isResultDelivered) {
            return;
        }
        isResultDelivered = true;
        pendingAddress = null;
        if (isPendingDeviceAdded) {
            int pos = mBluetoothLeService.getGattObjectPosition(address, null);
            if (pos != -1) {
                mBluetoothLeService.setScannedDeviceList(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", BuildConfig.VERSION_CODE));
                mBluetoothLeService.addScannedDevice(deviceList.get(pos));
                SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", mBluetoothLeService.getScannedDeviceList());
            }
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AppLog.e(TAG, "Drive ready : " + address);
        Intent data = new Intent();
        data.putExtra("Address", address);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Drops the pending connection: the drive added by this screen is taken out of the service's
     * list again and, when disconnect is true, its connection is closed.
     */
    private void abandonPendingConnection(boolean disconnect) {
        String address = pendingAddress;
        if (address == null) {
            return;
        }
        pendingAddress = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (mBluetoothLeService == null) {
            return;
        }
        if (disconnect) {
            try {
                mBluetoothLeService.disconnectDeviceWithoutCheck(address, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isPendingDeviceAdded) {
            int pos = mBluetoothLeService.getGattObjectPosition(address, null);
            if (pos != -1) {
                deviceList.remove(pos);
            }
            isPendingDeviceAdded = false;
        }
    }
}
