package com.renranor.datalock_resources.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SettingsDataManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound, in-process service that owns the BLE side of the app: scanning, one GATT connection per
 * drive address, and every command sent to a drive. Replies are not interpreted here; each
 * notification is broadcast as ACTION_DATA_AVAILABLE and ActionBroadcastReceiver hands it to
 * DeviceScanActivity.
 * <p>
 * <b>Threading.</b> Public methods may be called from any thread. All GATT work runs on the main
 * thread: commands are posted to the main Handler and GATT callbacks are re-posted there, so a
 * callback delivered synchronously inside a GATT call (as Robolectric does) never re-enters the
 * caller. GATT operations (characteristic and descriptor writes) go through {@link #commandQueue}
 * one at a time; the next one starts when the write callback of the current one arrives.
 * <p>
 * <b>Wire form.</b> Plain commands are written to 92d71002 as [opcode][args]. Secure commands
 * take the plaintext frame [opcode][args] (at most 16 bytes), encrypt it with
 * {@code CPPUtils.native_encryptMessage(counter, plainHex, keyC, address)} (counter = the decimal
 * string the caller passes, keyC = the caller's key, or DeviceData.getComputeSessionKeyC() where
 * no key is passed) and write the returned cipher (plaintext + 4-byte tag) to 92d71004. Text is
 * sent as bytes (UTF-8), never terminated. Before an opcode is written its key is removed from
 * {@code commandSuccessMapAddress.get(address)}, so the reply with the same opcode is not dropped
 * as a duplicate.
 * <pre>
 * plain (92d71002)                                   secure (encrypted, 92d71004)
 * 0x32                 package description           0x15 0x31          role (SGA "1531")
 * 0x10 hex-bytes       status no-op                  0x31               serial number
 * 0x54                 firmware version              0x52 0x0C          serial continuation ("520c")
 * 0x14                 device ID                     0x24               get app data
 * 0x29 identity        secure start ('*','#','1')    0x23 b0 b1         set app data (bytes as given)
 * 0x12 offset          read response (1 byte)        0x19               last authentication
 * 0x11 9 bytes         append argument (AM1 chunk)   0x2E 0x00 0x60|00  step-away on|off ("2e0060")
 * 0x2A 8 bytes         secure finish (AM1 tail)      0x17 0x31 pwd      unlock ("1731")
 * 0x2C                 secure query                  0x16 0x31 pwd      authenticate ("1631")
 *                                                    0x18               lock
 *                                                    0x1A pwd           create/change password
 *                                                    0x1B name          change name
 *                                                    0x1D minutes       set auto-lock (1 byte, 0-255)
 *                                                    0x1E 0x31|0x30     get auto-lock (0x30 if prohibited)
 *                                                    0x1F 0x01|0x00     read-only on|off ("1f01")
 *                                                    0x35 FF FF|00 00   lock override (DEK purge delay)
 *                                                    0x21 mode          remote enforced ("00"/"02")
 *                                                    0x28 deviceID      reset (ASCII device ID)
 *                                                    0x33               get nickname
 *                                                    0x12 offset        read response (1 byte)
 *                                                    0x11 data          append argument (1-15 bytes)
 *                                                    0x10 hex-bytes     status no-op (escape)
 *                                                    0x36 payload       BLE pairing ("01", "0206")
 * </pre>
 * <b>Long values.</b> When [opcode][fixed args][value] of 0x17, 0x16, 0x1A, 0x1B or secure 0x10
 * exceeds 16 bytes, the value is split: its last (16 - header) bytes are the tail, the bytes
 * before it go first as secure 0x11 frames [0x11][up to 15 bytes]. The service sends the first
 * 0x11 itself (with the caller's counter), stores all chunks plus the tail in
 * DeviceData.AM1Chunk, sets ChunkCounter to 1 and the matching long-value flag (unlock:
 * isUnlockWithLongPassword, authenticate: isAuthenticateWithLongPassword, create:
 * isLongPassword, change: isChangePasswordLong, name: isNameSetUsingAppendArgument, no-op:
 * escapeCommandMap). DeviceScanActivity.commandAppendArgument then sends the other chunks and
 * finally calls the same method again with the tail, which the service recognises (same opcode,
 * same bytes) and sends as [opcode][fixed args][tail]. A drive prepends the data of all 0x11
 * frames received since the last other command to the value of the next command.
 */
@SuppressLint("MissingPermission")
public class BluetoothScanQueueService extends Service {

    private static final String TAG = "BluetoothScanQueueService";

    private static final String PREFIX = "com.renranor.datalock_bt.";
    private static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    private static final String DEVICE_SCAN_RESULT = PREFIX + "DEVICE_SCAN_RESULT";
    private static final String EXTRA_UI_CURRENT_COMMAND = PREFIX + "EXTRA_UI_CURRENT_COMMAND";
    private static final String EXTRA_ADDRESS = PREFIX + "EXTRA_ADDRESS";
    private static final String EXTRA_DEVICE = PREFIX + "EXTRA_DEVICE";
    private static final String EXTRA_NAME = PREFIX + "EXTRA_NAME";
    private static final String EXTRA_UUID = PREFIX + "EXTRA_UUID";
    private static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";
    private static final String EXTRA_DATA_BYTES = PREFIX + "EXTRA_DATA_BYTES";
    private static final String EXTRA_PROGRESS_DIALOG = PREFIX + "EXTRA_UI_COMPONENT_PROGRESS_DIALOG";
    private static final String EXTRA_PROGRESS_DIALOG_MESSAGE = PREFIX + "EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE";
    private static final String ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN = PREFIX + "ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN";
    private static final String ACTION_UPDATE_UI_AUTHENTICATE_SCREEN = PREFIX + "ACTION_UPDATE_UI_AUTHENTICATE_SCREEN";
    private static final String ACTION_UPDATE_UI_CREATE_PWD_SCREEN = PREFIX + "ACTION_UPDATE_UI_CREATE_PWD_SCREEN";
    private static final String ACTION_UPDATE_UI_CHANGE_PWD_SCREEN = PREFIX + "ACTION_UPDATE_UI_CHANGE_PWD_SCREEN";
    private static final String ACTION_UPDATE_UI_CHANGE_NAME_SCREEN = PREFIX + "ACTION_UPDATE_UI_CHANGE_NAME_SCREEN";
    private static final String ACTION_UPDATE_UI_AUTOLOCK_SCREEN = PREFIX + "ACTION_UPDATE_UI_AUTOLOCK_SCREEN";
    private static final String ACTION_UPDATE_UI_SETTINGS_SCREEN = PREFIX + "ACTION_UPDATE_UI_SETTINGS_SCREEN";
    private static final String ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN = PREFIX + "ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN";
    private static final String ACTION_UPDATE_UI_LOCK_OVERRIDE = PREFIX + "ACTION_UPDATE_UI__LOCK_OVERRIDE";
    private static final String ACTION_SET_APP_DATA = PREFIX + "SET_APP_DATA";

    private static final UUID SERVICE_UUID = UUID.fromString(SampleGattAttributes.Datalock_services);
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
    private static final String STATUS_UUID = SampleGattAttributes.status_Characteristics;
    private static final String COMMAND_UUID = SampleGattAttributes.command_Characteristics;
    private static final String SECURE_STATUS_UUID = SampleGattAttributes.secure_Status_Characteristics;
    private static final String SECURE_COMMAND_UUID = SampleGattAttributes.secure_Command_Characteristics;

    /** Largest secure plaintext: 16 bytes plus the 4-byte tag fill one 20-byte write. */
    private static final int MAX_SECURE_PLAIN = 16;
    /** Role byte of the role-specific commands (SampleGattAttributes.PwdAppendUSER). */
    private static final byte ROLE_USER = 0x31;
    private static final byte ROLE_ADMIN = 0x30;

    /** Timer kinds, closed by closeTimer, closeCommandTimer and closeEncryptionTimer. */
    private static final int TIMER = 0, TIMER_COMMAND = 1, TIMER_ENCRYPTION = 2;
    private static final long[] TIMEOUT_MS = {10000, 15000, 10000};
    /** A GATT write whose callback does not arrive within this time is given up. */
    private static final long OPERATION_TIMEOUT_MS = 5000;

    /** Long-value flag set in DeviceData when a value is split (see the class comment). */
    private static final int LONG_UNLOCK = 0, LONG_AUTHENTICATE = 1, LONG_CREATE = 2, LONG_CHANGE = 3,
            LONG_NAME = 4, LONG_ESCAPE = 5;

    public BluetoothAdapter mBluetoothAdapter;
    /** Open GATT connections by address; no entry means not connected. */
    public Map<String, BluetoothGatt> mBluetoothGattMap = new ConcurrentHashMap<>();
    /**
     * Duplicate filter used by ActionBroadcastReceiver: opcodes whose reply was already handled,
     * per address. The inner map is created on connect and kept after a disconnect, because a
     * late broadcast may still look it up.
     */
    public Map<String, Map<Integer, String>> commandSuccessMapAddress = new ConcurrentHashMap<>();
    /** Pending GATT writes, run one at a time. */
    public final Queue<GattOperation> commandQueue = new ConcurrentLinkedQueue<>();
    /** Addresses whose secure no-op argument is being sent in 0x11 chunks, with its hex. */
    public Map<String, String> escapeCommandMap = new ConcurrentHashMap<>();

    private final IBinder binder = new BluetoothQueueServiceLocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<DeviceData> scannedDeviceList = new CopyOnWriteArrayList<>();
    private final Map<String, Runnable> timers = new ConcurrentHashMap<>();
    private final Map<String, PendingValue> pendingValues = new ConcurrentHashMap<>();
    /** Addresses between BLEPair("01") and the next BLEPair; see handleNotification. */
    private final Set<String> pairingAddresses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private BluetoothManager mBluetoothManager;
    private GattOperation currentOperation;
    private boolean gattCallbackEnabled = true;
    private boolean scanning = false;
    private int scanSessionId = 0;

    /** Binder for in-process clients. */
    public class BluetoothQueueServiceLocalBinder extends Binder {
        public BluetoothScanQueueService getService() {
            return BluetoothScanQueueService.this;
        }
    }

    /** One queued GATT write: a command frame, or the notification descriptor of a characteristic. */
    static final class GattOperation {
        final String address;
        final String characteristicUuid;
        final boolean isDescriptor;
        final byte[] value;
        /** The opcode of a command frame, -1 for a descriptor write. */
        final int opcode;
        final int timer;

        GattOperation(String address, String characteristicUuid, boolean isDescriptor, byte[] value, int opcode, int timer) {
            this.address = address;
            this.characteristicUuid = characteristicUuid;
            this.isDescriptor = isDescriptor;
            this.value = value;
            this.opcode = opcode;
            this.timer = timer;
        }
    }

    /** The tail of a split value, waiting for the final command with the same opcode. */
    private static final class PendingValue {
        final int opcode;
        final byte[] tail;

        PendingValue(int opcode, byte[] tail) {
            this.opcode = opcode;
            this.tail = tail;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        scanForDevices(false, false);
        for (String address : new ArrayList<>(mBluetoothGattMap.keySet())) {
            closeConnection(address, false);
        }
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------
    // Device lists

    /** The live device list, shared with DeviceScanActivity and ActionBroadcastReceiver. */
    public CopyOnWriteArrayList<DeviceData> getDeviceList() {
        return deviceList;
    }

    /** Index of the drive with this address in the live list, or -1. The name is not used. */
    public int getGattObjectPosition(String address, String name) {
        if (address == null || address.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < deviceList.size(); i++) {
            if (address.equalsIgnoreCase(deviceList.get(i).getDeviceAddress())) {
                return i;
            }
        }
        return -1;
    }

    /** The copy of the saved list ("DeviceList" preference) that callers edit and save back. */
    public CopyOnWriteArrayList<DeviceData> getScannedDeviceList() {
        return scannedDeviceList;
    }

    public void setScannedDeviceList(CopyOnWriteArrayList<DeviceData> list) {
        scannedDeviceList = (list != null) ? list : new CopyOnWriteArrayList<DeviceData>();
    }

    public void addScannedDevice(DeviceData deviceData) {
        if (deviceData != null) {
            scannedDeviceList.add(deviceData);
        }
    }

    /** Adds a drive to the live list. */
    public void addDevice(DeviceData deviceData) {
        if (deviceData != null) {
            deviceList.add(deviceData);
        }
    }

    private DeviceData deviceFor(String address) {
        if (address != null && !address.isEmpty()) {
            for (DeviceData deviceData : deviceList) {
                if (address.equalsIgnoreCase(deviceData.getDeviceAddress())) {
                    return deviceData;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Adapter, scan and connection

    /** Gets the Bluetooth adapter; false if the device has none. */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (mBluetoothManager == null) {
            AppLog.e(TAG, "Unable to get BluetoothManager");
            return false;
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            AppLog.e(TAG, "Unable to get BluetoothAdapter");
            return false;
        }
        return true;
    }

    /** When false, GATT callbacks update the service's own state but broadcast nothing. */
    public void enableBleGattCallBack(boolean enable) {
        gattCallbackEnabled = enable;
    }

    /**
     * Starts or stops the LE scan, without filters. Every hit is broadcast as DEVICE_SCAN_RESULT.
     * The second argument is not used (all callers pass false).
     */
    public void scanForDevices(boolean start, boolean fromScanScreen) {
        if (mBluetoothAdapter == null && !initialize()) {
            return;
        }
        BluetoothLeScanner scanner;
        try {
            scanner = mBluetoothAdapter.getBluetoothLeScanner();
        } catch (Exception e) {
            AppLog.e(TAG, "scanForDevices: " + e);
            return;
        }
        if (scanner == null) {
            // The scanner is null while Bluetooth is off.
            AppLog.e(TAG, "scanForDevices: no scanner, Bluetooth is off");
            scanning = false;
            return;
        }
        try {
            if (start) {
                if (scanning) {
                    return;
                }
                scanSessionId++;
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                scanner.startScan(null, settings, scanCallback);
                scanning = true;
                AppLog.d(TAG, "Scan started, session " + scanSessionId);
            } else {
                scanner.stopScan(scanCallback);
                scanning = false;
                AppLog.d(TAG, "Scan stopped");
            }
        } catch (Exception e) {
            // SecurityException without the scan permission, IllegalStateException when off.
            AppLog.e(TAG, "scanForDevices: " + e);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastScanResult(result);
                }
            });
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ScanResult result : results) {
                        broadcastScanResult(result);
                    }
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            AppLog.e(TAG, "Scan failed : " + errorCode);
            scanning = false;
        }
    };

    private void broadcastScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (device == null) {
            return;
        }
        String address = device.getAddress();
        // Advertised name first, then the system name, then the saved name.
        String name = (result.getScanRecord() != null) ? result.getScanRecord().getDeviceName() : null;
        if (name == null) {
            try {
                name = device.getName();
            } catch (SecurityException e) {
                name = null;
            }
        }
        if (name == null) {
            DeviceData saved = deviceFor(address);
            name = (saved != null && saved.getDeviceName() != null) ? saved.getDeviceName() : "";
        }
        Intent intent = new Intent(DEVICE_SCAN_RESULT);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra("EXTRA_SESSION_ID", String.valueOf(scanSessionId));
        sendAppBroadcast(intent);
    }

    /** Connects to the drive with this address; true if a connection exists or was started. */
    public boolean connect(String address) {
        if (address == null || (mBluetoothAdapter == null && !initialize())) {
            return false;
        }
        try {
            return connectByDevice(mBluetoothAdapter.getRemoteDevice(address));
        } catch (IllegalArgumentException e) {
            AppLog.e(TAG, "connect: invalid address " + address);
            return false;
        }
    }

    /**
     * Opens a GATT connection (no auto-connect). The duplicate filter of the address starts
     * empty. ACTION_GATT_CONNECTED follows, then service discovery.
     */
    public boolean connectByDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        String address = device.getAddress();
        if (mBluetoothGattMap.get(address) != null) {
            AppLog.d(TAG, "connectByDevice: already connected " + address);
            return true;
        }
        commandSuccessMapAddress.put(address, new ConcurrentHashMap<Integer, String>());
        BluetoothGatt gatt;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(this, false, gattCallback);
            }
        } catch (SecurityException e) {
            AppLog.e(TAG, "connectByDevice: " + e);
            return false;
        }
        if (gatt == null) {
            AppLog.e(TAG, "connectByDevice: connectGatt failed " + address);
            return false;
        }
        mBluetoothGattMap.put(address, gatt);
        AppLog.d(TAG, "Connecting " + address);
        return true;
    }

    /** Closes the connection and broadcasts ACTION_GATT_DISCONNECTED. */
    public void disconnect(String address) {
        closeConnection(address, true);
    }

    /** Closes this GATT, removes it from mBluetoothGattMap and broadcasts ACTION_GATT_DISCONNECTED. */
    public void disconnectDevice(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        String address = gatt.getDevice().getAddress();
        if (mBluetoothGattMap.get(address) == gatt) {
            closeConnection(address, true);
        } else {
            closeQuietly(gatt);
        }
    }

    /**
     * Closes the connection whatever its state. ACTION_GATT_DISCONNECTED is broadcast only when
     * notify is true; callers passing false handle the drive themselves.
     */
    public void disconnectDeviceWithoutCheck(String address, boolean notify) {
        closeConnection(address, notify);
    }

    /** The discovered services of the connection, or null when not connected. */
    public List<BluetoothGattService> getSupportedGattServices(String address) {
        BluetoothGatt gatt = (address != null) ? mBluetoothGattMap.get(address) : null;
        return (gatt == null) ? null : gatt.getServices();
    }

    /**
     * Turns notifications of the characteristic on or off (descriptor 2902). Turning on 92d71001
     * also turns on 92d71003 and then sends the first command, plain 0x32 (package description),
     * which starts the connection chain in DeviceScanActivity.
     */
    public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled, final String address) {
        if (characteristic == null || address == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt gatt = mBluetoothGattMap.get(address);
                if (gatt == null) {
                    AppLog.e(TAG, "setCharacteristicNotification: not connected " + address);
                    return;
                }
                enableNotification(gatt, characteristic, enabled, address);
                if (enabled && STATUS_UUID.equalsIgnoreCase(characteristic.getUuid().toString())) {
                    BluetoothGattCharacteristic secureStatus = null;
                    if (characteristic.getService() != null) {
                        secureStatus = characteristic.getService().getCharacteristic(UUID.fromString(SECURE_STATUS_UUID));
                    }
                    if (secureStatus == null) {
                        secureStatus = findCharacteristic(gatt, SECURE_STATUS_UUID);
                    }
                    if (secureStatus != null) {
                        enableNotification(gatt, secureStatus, true, address);
                    } else {
                        AppLog.e(TAG, "No secure status characteristic on " + address);
                    }
                    sendPlain(address, new byte[]{(byte) SampleGattAttributes.COMMAND_GET_PACKAGE_DESCRIPTION}, null);
                }
            }
        });
    }

    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled, String address) {
        try {
            if (!gatt.setCharacteristicNotification(characteristic, enabled)) {
                AppLog.e(TAG, "setCharacteristicNotification refused: " + characteristic.getUuid());
            }
        } catch (SecurityException e) {
            AppLog.e(TAG, "setCharacteristicNotification: " + e);
        }
        byte[] value;
        if (!enabled) {
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        } else {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        }
        enqueue(new GattOperation(address, characteristic.getUuid().toString(), true, value, -1, -1));
    }

    /** Sleeps on the calling thread. */
    public void aSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Removes the connection of the address: closes its GATT, drops its queued writes, timers
     * and half-sent long value. The duplicate filter of the address is kept.
     */
    private void closeConnection(final String address, final boolean notify) {
        if (address == null) {
            return;
        }
        // Removed at once: DeviceScanActivity loops until the map is empty.
        final BluetoothGatt gatt = mBluetoothGattMap.remove(address);
        cancelTimer(address, TIMER);
        cancelTimer(address, TIMER_COMMAND);
        cancelTimer(address, TIMER_ENCRYPTION);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Iterator<GattOperation> iterator = commandQueue.iterator();
                while (iterator.hasNext()) {
                    if (address.equals(iterator.next().address)) {
                        iterator.remove();
                    }
                }
                if (currentOperation != null && address.equals(currentOperation.address)) {
                    finishOperation(address, false);
                }
                pendingValues.remove(address);
                pairingAddresses.remove(address);
                escapeCommandMap.remove(address);
                DeviceData deviceData = deviceFor(address);
                if (deviceData != null) {
                    clearLongValueFlags(deviceData);
                }
                if (gatt != null) {
                    closeQuietly(gatt);
                    AppLog.d(TAG, "Disconnected " + address);
                }
                if (notify) {
                    broadcastAddress(ACTION_GATT_DISCONNECTED, address);
                }
            }
        });
    }

    private void closeQuietly(BluetoothGatt gatt) {
        try {
            gatt.disconnect();
            gatt.close();
        } catch (Exception e) {
            AppLog.e(TAG, "close: " + e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // GATT callback

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleConnectionState(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String address = gatt.getDevice().getAddress();
                    if (status != BluetoothGatt.GATT_SUCCESS || mBluetoothGattMap.get(address) != gatt) {
                        // The discovery timer, still running, disconnects the drive.
                        AppLog.e(TAG, "onServicesDiscovered: status " + status + " " + address);
                        return;
                    }
                    if (gattCallbackEnabled) {
                        broadcastAddress(ACTION_GATT_SERVICES_DISCOVERED, address);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            postOperationFinished(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            postOperationFinished(gatt, status);
        }

        /** Before API 33, and when a caller invokes this form directly. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            postNotification(gatt, characteristic, characteristic.getValue());
        }

        /**
         * API 33 and later. Not calling super keeps the framework from also running the
         * two-argument form, so each notification is handled once.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            postNotification(gatt, characteristic, value);
        }
    };

    private void handleConnectionState(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        boolean current = mBluetoothGattMap.get(address) == gatt;
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (!current) {
                closeQuietly(gatt);
                return;
            }
            AppLog.d(TAG, "Connected " + address);
            if (gattCallbackEnabled) {
                broadcastAddress(ACTION_GATT_CONNECTED, address);
            }
            // Closed by ActionBroadcastReceiver on ACTION_GATT_SERVICES_DISCOVERED.
            startTimer(address, TIMER);
            try {
                if (!gatt.discoverServices()) {
                    AppLog.e(TAG, "discoverServices failed " + address);
                }
            } catch (SecurityException e) {
                AppLog.e(TAG, "discoverServices: " + e);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            AppLog.d(TAG, "Connection lost " + address + " status " + status);
            if (current) {
                closeConnection(address, gattCallbackEnabled);
            } else {
                closeQuietly(gatt);
            }
        }
    }

    private void postNotification(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value == null) {
            return;
        }
        final String address = gatt.getDevice().getAddress();
        final String uuid = characteristic.getUuid().toString().toLowerCase(Locale.ROOT);
        final byte[] data = value.clone();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGattMap.get(address) == gatt) {
                    handleNotification(address, uuid, data);
                }
            }
        });
    }

    /**
     * Broadcasts a notification as ACTION_DATA_AVAILABLE. During BLE pairing the drive sends its
     * confirmation [36 00] unprompted after the [36 40] reply, so the 0x36 duplicate key is cleared
     * for every secure notification until the next BLEPair command.
     */
    private void handleNotification(String address, String uuid, byte[] data) {
        if (SECURE_STATUS_UUID.equals(uuid) && pairingAddresses.contains(address)) {
            Map<Integer, String> handled = commandSuccessMapAddress.get(address);
            if (handled != null) {
                handled.remove(SampleGattAttributes.COMMAND_BLE_Pair);
            }
        }
        if (!gattCallbackEnabled) {
            return;
        }
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_UUID, uuid);
        intent.putExtra(EXTRA_DATA_BYTES, data);
        intent.putExtra(EXTRA_DATA, toSpacedHex(data));
        sendAppBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // GATT operation queue

    /** Main thread only. */
    private void enqueue(GattOperation operation) {
        commandQueue.add(operation);
        nextOperation();
    }

    private void nextOperation() {
        while (currentOperation == null) {
            GattOperation operation = commandQueue.poll();
            if (operation == null) {
                return;
            }
            currentOperation = operation;
            if (startOperation(operation)) {
                mainHandler.postDelayed(operationWatchdog, OPERATION_TIMEOUT_MS);
            } else {
                currentOperation = null;
            }
        }
    }

    /** Starts one write; false if it could not be started. */
    private boolean startOperation(GattOperation operation) {
        BluetoothGatt gatt = mBluetoothGattMap.get(operation.address);
        if (gatt == null) {
            AppLog.e(TAG, "Not connected, dropped write to " + operation.address);
            return false;
        }
        if (!operation.isDescriptor) {
            // Removing the opcode's key lets the reply through the duplicate filter. The timer
            // also covers a write that cannot be started.
            Map<Integer, String> handled = commandSuccessMapAddress.get(operation.address);
            if (handled == null) {
                handled = new ConcurrentHashMap<>();
                commandSuccessMapAddress.put(operation.address, handled);
            }
            handled.remove(operation.opcode);
            startTimer(operation.address, operation.timer);
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, operation.characteristicUuid);
        if (characteristic == null) {
            AppLog.e(TAG, "No characteristic " + operation.characteristicUuid + " on " + operation.address);
            markFailed(operation);
            return false;
        }
        try {
            if (operation.isDescriptor) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor == null) {
                    AppLog.e(TAG, "No descriptor 2902 on " + operation.characteristicUuid);
                    return false;
                }
                boolean started;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = gatt.writeDescriptor(descriptor, operation.value) == BluetoothStatusCodes.SUCCESS;
                } else {
                    descriptor.setValue(operation.value);
                    started = gatt.writeDescriptor(descriptor);
                }
                if (!started) {
                    AppLog.e(TAG, "writeDescriptor failed " + operation.characteristicUuid);
                }
                return started;
            }
            Intent current = new Intent(EXTRA_UI_CURRENT_COMMAND);
            current.putExtra("address", operation.address);
            LocalBroadcastManager.getInstance(this).sendBroadcast(current);
            AppLog.d(TAG, "Write " + hexByte(operation.opcode) + " to " + operation.characteristicUuid.substring(0, 8) + " : " + operation.address + " : " + toSpacedHex(operation.value));
            int writeType = ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            boolean started;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = gatt.writeCharacteristic(characteristic, operation.value, writeType) == BluetoothStatusCodes.SUCCESS;
            } else {
                characteristic.setWriteType(writeType);
                characteristic.setValue(operation.value);
                started = gatt.writeCharacteristic(characteristic);
            }
            if (!started) {
                // The command timer, still running, treats the drive as unresponsive.
                AppLog.e(TAG, "writeCharacteristic failed " + operation.address);
                markFailed(operation);
            }
            return started;
        } catch (SecurityException e) {
            AppLog.e(TAG, "write: " + e);
            markFailed(operation);
            return false;
        }
    }

    private void postOperationFinished(final BluetoothGatt gatt, final int status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finishOperation(gatt.getDevice().getAddress(), status == BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    /** Ends the current write (if it belongs to the address) and starts the next one. */
    private void finishOperation(String address, boolean success) {
        GattOperation operation = currentOperation;
        if (operation == null || !operation.address.equals(address)) {
            return;
        }
        mainHandler.removeCallbacks(operationWatchdog);
        currentOperation = null;
        if (!operation.isDescriptor) {
            DeviceData deviceData = deviceFor(address);
            if (deviceData != null) {
                deviceData.setLatestCommandExecutedProperly(success);
            }
        }
        if (!success) {
            AppLog.e(TAG, "Write failed on " + address);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                nextOperation();
            }
        });
    }

    private final Runnable operationWatchdog = new Runnable() {
        @Override
        public void run() {
            if (currentOperation != null) {
                AppLog.e(TAG, "No write callback, giving up on " + currentOperation.address);
                finishOperation(currentOperation.address, false);
            }
        }
    };

    private void markFailed(GattOperation operation) {
        if (!operation.isDescriptor) {
            DeviceData deviceData = deviceFor(operation.address);
            if (deviceData != null) {
                deviceData.setLatestCommandExecutedProperly(false);
            }
        }
    }

    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String uuid) {
        UUID target = UUID.fromString(uuid);
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service != null && service.getCharacteristic(target) != null) {
            return service.getCharacteristic(target);
        }
        for (BluetoothGattService other : gatt.getServices()) {
            if (other.getCharacteristic(target) != null) {
                return other.getCharacteristic(target);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Timers
    //
    // A timer is started when a command is written (and for service discovery) and is closed by
    // ActionBroadcastReceiver when the reply arrives. If it expires the drive is taken as
    // unresponsive: latestCommandExecutedProperly is cleared and the connection is closed with
    // ACTION_GATT_DISCONNECTED, so every screen runs its disconnect handling and the scan
    // connects the drive again. There is no retry: a re-sent command could be answered twice.

    public void closeTimer(String address) {
        cancelTimer(address, TIMER);
    }

    public void closeCommandTimer(String address) {
        cancelTimer(address, TIMER_COMMAND);
    }

    public void closeEncryptionTimer(String address) {
        cancelTimer(address, TIMER_ENCRYPTION);
    }

    private void startTimer(final String address, final int kind) {
        cancelTimer(address, kind);
        Runnable expiry = new Runnable() {
            @Override
            public void run() {
                timers.remove(address + "#" + kind);
                AppLog.e(TAG, "Timeout (timer " + kind + ") on " + address);
                DeviceData deviceData = deviceFor(address);
                if (deviceData != null) {
                    deviceData.setLatestCommandExecutedProperly(false);
                }
                closeConnection(address, true);
            }
        };
        timers.put(address + "#" + kind, expiry);
        mainHandler.postDelayed(expiry, TIMEOUT_MS[kind]);
    }

    private void cancelTimer(String address, int kind) {
        if (address == null) {
            return;
        }
        Runnable expiry = timers.remove(address + "#" + kind);
        if (expiry != null) {
            mainHandler.removeCallbacks(expiry);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // UI helpers

    /** Sends action with the progress dialog extras (show or hide, and its message). */
    public void broadcastUpdate_PD(String action, boolean show, String message) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_PROGRESS_DIALOG, show);
        intent.putExtra(EXTRA_PROGRESS_DIALOG_MESSAGE, message);
        sendAppBroadcast(intent);
    }

    /**
     * Stores the app data bytes of a 0x24 reply: byte 0 in DeviceData.appData and its flags in the
     * drive's settings (bit 7 2FA, bit 6 password recovery, bit 5 remote wipe).
     */
    public void generateAppData(byte[] appData, String address) {
        if (appData == null || appData.length == 0 || address == null) {
            return;
        }
        byte flags = appData[0];
        DeviceData deviceData = deviceFor(address);
        if (deviceData != null) {
            deviceData.setAppData(flags);
        }
        SettingsDataManager settings = SettingsDataManager.getInstance(getApplicationContext(), address);
        settings.set2FAEnable((flags & 0x80) != 0);
        settings.setPasswordRecoveryStatus((flags & 0x40) != 0);
        settings.setRemoteWipeStatus((flags & 0x20) != 0);
        AppLog.d(TAG, "App data " + AppConstants.bytesToHex(appData) + " : " + address);
    }

    // ---------------------------------------------------------------------------------------------
    // Plain commands (92d71002)

    /** 0x10 followed by the bytes of hex. The last argument is not used. */
    public void statusNoOperation(String address, String hex, boolean unused) {
        sendPlain(address, new byte[]{(byte) SampleGattAttributes.STATUS_NOOPERATION}, hex);
    }

    /** 0x54. */
    public void getFirmwareVersion(String address) {
        sendPlain(address, new byte[]{(byte) SampleGattAttributes.COMMAND_GET_FIRMWARE_VERSION_PART_ONE}, null);
    }

    /** 0x14. */
    public void getDeviceID(String address, DeviceData deviceData) {
        sendPlain(address, new byte[]{(byte) SampleGattAttributes.COMMAND_DEVICE_ID}, null);
    }

    /**
     * 0x29 followed by the identity byte given as hex ("2a", "23" or "31"). Starts a handshake,
     * so the read offset goes back to 16 and the chunk counter to 0.
     */
    public void secureStart(final String address, String identityHex) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceData deviceData = deviceFor(address);
                if (deviceData != null) {
                    deviceData.setSecureStartResponseCounter(16);
                    deviceData.setFormSecureFinish(false);
                    deviceData.setChunkCounter(0);
                    clearLongValueFlags(deviceData);
                }
                pendingValues.remove(address);
                escapeCommandMap.remove(address);
            }
        });
        sendPlain(address, new byte[]{(byte) SampleGattAttributes.COMMAND_Secure_Start}, identityHex);
    }

    /** 0x12 followed by the offset as one byte. */
    public void readResponse(String address, int offset) {
        sendPlain(address, new byte[]{(byte) SampleGattAttributes.COMMAND_Read_Response, (byte) offset}, null);
    }

    /** The chunk as given ([0x11] + 9 bytes); 0x11 is put in front if missing. */
    public void appendArgument(String address, byte[] chunk, int index) {
        if (chunk != null) {
            sendPlain(address, appendFrame(chunk), null);
        }
    }

    /** 0x2A followed by the last 8 bytes of AM1. */
    public void SecureFinish(String address, byte[] lastPart) {
        if (lastPart != null) {
            sendPlain(address, concat(new byte[]{(byte) SampleGattAttributes.COMMAND_Secure_Finish}, lastPart), null);
        }
    }

    /** 0x2C. */
    public void secureQuery(String address) {
        sendPlain(address, new byte[]{(byte) SampleGattAttributes.COMMAND_Secure_Query}, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Secure commands (encrypted, 92d71004)

    /** 0x15 0x31 (role). */
    public void GetSecureRoleDev(String address, String keyC, String counter) {
        sendSecure(address, keyC, counter, new byte[0], SampleGattAttributes.COMMAND_ROLE);
    }

    /** 0x31 (serial number). */
    public void secureNewSerialNo(String address, String keyC, String counter) {
        sendSecure(address, keyC, counter, new byte[0], SampleGattAttributes.COMMAND_STR_SERIAL);
    }

    /** 0x52 0x0C (rest of the serial number, from offset 12). */
    public void secureNewSerialNoLongResponse(String address, String keyC, String counter) {
        sendSecure(address, keyC, counter, new byte[0], SampleGattAttributes.COMMAND_STR_SERIAL_LONG);
    }

    /** 0x24. With showProgress, SET_APP_DATA shows "Reading" (all callers pass false). */
    public void secureGetAppDataCommand(String address, String keyC, String counter, boolean showProgress) {
        if (showProgress) {
            broadcastUpdate_PD(ACTION_SET_APP_DATA, true, getString(R.string.Title_Reading));
        }
        sendSecure(address, keyC, counter, new byte[]{(byte) SampleGattAttributes.COMMAND_GET_APP_DATA}, null);
    }

    /** 0x23 followed by the given bytes ({flags, 0}); shows "writing" on SET_APP_DATA. */
    public void secureSetAppDataCommand(String address, byte[] value, String keyC, String counter) {
        if (value == null) {
            return;
        }
        broadcastUpdate_PD(ACTION_SET_APP_DATA, true, getString(R.string.writing));
        sendSecure(address, keyC, counter, concat(new byte[]{(byte) SampleGattAttributes.COMMAND_SET_APP_DATA}, value), null);
    }

    /** 0x19 (last authentication). */
    public void GetLastAuth(String address, String keyC, String counter) {
        sendSecure(address, keyC, counter, new byte[0], SampleGattAttributes.COMMAND_GET_AUTH);
    }

    /** 0x2E 0x00 0x60 for "true", 0x2E 0x00 0x00 otherwise (step-away auto-lock). */
    public void secureSetProximity(String address, String enable, String keyC, String counter) {
        sendSecure(address, keyC, counter, new byte[0], "true".equalsIgnoreCase(enable)
                ? SampleGattAttributes.COMMAND_STR_STEP_AWAY_ENABLE : SampleGattAttributes.COMMAND_STR_STEP_AWAY_DISABLE);
    }

    /**
     * 0x17 0x31 password (unlock; also verifies the password of an unlocked drive). authenticate
     * only changes the progress text on UNLOCK_PWD_SCREEN; finalChunk is not needed (see the
     * class comment on long values).
     */
    public void secureUnlock(String address, String keyC, String counter, String password, boolean finalChunk, boolean authenticate) {
        String message = getString(authenticate ? R.string.authenticating_device : R.string.unlocking_device);
        sendValue(address, keyC, counter, SampleGattAttributes.COMMAND_STR_UNLOCK, textBytes(password), rawBytes(password),
                LONG_UNLOCK, ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN, message);
    }

    /** 0x16 0x31 password (authenticate); shows progress on AUTHENTICATE_SCREEN. */
    public void secureAuthenticate(String address, String keyC, String counter, String password, boolean finalChunk, boolean authenticate) {
        sendValue(address, keyC, counter, SampleGattAttributes.COMMAND_STR_UNLOCK_AUTHENTICATE, textBytes(password), rawBytes(password),
                LONG_AUTHENTICATE, ACTION_UPDATE_UI_AUTHENTICATE_SCREEN, getString(R.string.authenticating_device));
    }

    /** 0x18 (lock); shows "Locking" on DEVICE_SCAN_SCREEN. */
    public void secureLockDev(String address, String keyC, String counter) {
        broadcastUpdate_PD(ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN, true, getString(R.string.Locking_Device));
        sendSecure(address, keyC, counter, new byte[0], SampleGattAttributes.COMMAND_STR_LOCK);
    }

    /**
     * 0x1A password (create, or change when isChange). The ID or serial is only logged: the drive
     * knows its own. Progress on CREATE_PWD_SCREEN, or CHANGE_PWD_SCREEN when isChange.
     */
    public void secureCreatePassword(String address, String deviceId, String password, String keyC, String counter,
                                     boolean finalChunk, boolean unused, boolean isChange) {
        AppLog.d(TAG, "secureCreatePassword " + address + " id " + deviceId + " change " + isChange);
        if (isChange) {
            sendValue(address, keyC, counter, SampleGattAttributes.COMMAND_STR_CHANGE_PWD, textBytes(password), rawBytes(password),
                    LONG_CHANGE, ACTION_UPDATE_UI_CHANGE_PWD_SCREEN, getString(R.string.changing_password));
        } else {
            sendValue(address, keyC, counter, SampleGattAttributes.COMMAND_STR_CHANGE_PWD, textBytes(password), rawBytes(password),
                    LONG_CREATE, ACTION_UPDATE_UI_CREATE_PWD_SCREEN, getString(R.string.creating_password));
        }
    }

    /** 0x1A new password (after the old one was checked with 0x17); "" removes the password. */
    public void secureChangePassword(String address, String newPassword, String keyC, String counter, boolean finalChunk, boolean unused) {
        sendValue(address, keyC, counter, SampleGattAttributes.COMMAND_STR_CHANGE_PWD, textBytes(newPassword), rawBytes(newPassword),
                LONG_CHANGE, ACTION_UPDATE_UI_CHANGE_PWD_SCREEN, getString(R.string.changing_password));
    }

    /** 0x1B name; shows progress on CHANGE_NAME_SCREEN. */
    public void secureChangeName(String address, String name, String keyC, String counter, boolean finalChunk) {
        sendValue(address, keyC, counter, SampleGattAttributes.COMMAND_STR_NICKNAME, textBytes(name), rawBytes(name),
                LONG_NAME, ACTION_UPDATE_UI_CHANGE_NAME_SCREEN, getString(R.string.changing_name));
    }

    /** 0x1D minutes (one byte, 0-255); shows "writing" on AUTOLOCK_SCREEN. */
    public void secureSetInActivityTimeOut(String address, int minutes, String keyC, String counter, boolean unused) {
        int value = Math.max(0, Math.min(255, minutes));
        broadcastUpdate_PD(ACTION_UPDATE_UI_AUTOLOCK_SCREEN, true, getString(R.string.writing));
        sendSecure(address, keyC, counter, new byte[]{(byte) SampleGattAttributes.COMMAND_INACTIVITYTIMEOUTSET, (byte) value}, null);
    }

    /** 0x1E 0x31, or 0x1E 0x30 when the setting is prohibited (admin-set). */
    public void secureGetInActivityTimeOut(String address, String keyC, String counter, boolean prohibited) {
        sendSecure(address, keyC, counter, new byte[0], prohibited
                ? SampleGattAttributes.COMMAND_GET_INACTIVITY_ADMIN : SampleGattAttributes.COMMAND_GET_INACTIVITY);
    }

    /** 0x1F 0x01 (on) or 0x1F 0x00 (off); shows "writing" on SETTINGS_SCREEN. */
    public void secureSetReadOnly(String address, boolean enable, String keyC, String counter, boolean unused) {
        broadcastUpdate_PD(ACTION_UPDATE_UI_SETTINGS_SCREEN, true, getString(R.string.writing));
        sendSecure(address, keyC, counter, new byte[0], enable
                ? SampleGattAttributes.COMMAND_STR_READ_ONLY_ENABLE : SampleGattAttributes.COMMAND_STR_READ_ONLY_DISABLE);
    }

    /** 0x35 0xFF 0xFF (lock override on) or 0x35 0x00 0x00 (off); shows progress on LOCK_OVERRIDE. */
    public void setDEKPurgeDelay(String address, boolean lockOverride, String keyC, String counter, boolean unused) {
        broadcastUpdate_PD(ACTION_UPDATE_UI_LOCK_OVERRIDE, true, getString(R.string.Alert_Please_Wait));
        byte delay = lockOverride ? (byte) 0xFF : 0x00;
        sendSecure(address, keyC, counter, new byte[]{(byte) SampleGattAttributes.COMMAND_DEK_PURGE_DELAY, delay, delay}, null);
    }

    /** 0x21 followed by the mode byte ("00" off, "02" 2FA enforced). */
    public void setRemoteEnforced(String address, String keyC, String counter, String mode) {
        sendSecure(address, keyC, counter, new byte[]{(byte) SampleGattAttributes.COMMAND_SET_REMOTE_ENFORCED}, mode);
    }

    /** 0x28 followed by the ASCII device ID (reset). isUnlocked is only logged. */
    public void secureResetDevice(String address, String deviceId, String keyC, int counter, boolean isUnlocked) {
        byte[] id = textBytes(deviceId);
        if (id.length > MAX_SECURE_PLAIN - 1) {
            AppLog.e(TAG, "secureResetDevice: device ID cut to " + (MAX_SECURE_PLAIN - 1) + " bytes");
            id = Arrays.copyOf(id, MAX_SECURE_PLAIN - 1);
        }
        AppLog.d(TAG, "secureResetDevice " + address + " unlocked " + isUnlocked);
        sendSecure(address, keyC, String.valueOf(counter), concat(new byte[]{(byte) SampleGattAttributes.COMMAND_FACTORYRESET}, id), null);
    }

    /** 0x33 (nickname). */
    public void GetNickName(String address, String keyC, String counter) {
        sendSecure(address, keyC, counter, new byte[0], SampleGattAttributes.COMMAND_GET_STR_NICKNAME);
    }

    /** Secure 0x12 followed by the offset as one byte; keyC from DeviceData. */
    public void secureReadResponse(String address, int counter, int offset) {
        sendSecure(address, null, String.valueOf(counter),
                new byte[]{(byte) SampleGattAttributes.COMMAND_Read_Response, (byte) offset}, null);
    }

    /** Secure 0x11 chunk (0x11 put in front if missing); keyC from DeviceData. */
    public void secureAppendArgument(String address, byte[] chunk, int index, int counter) {
        if (chunk != null) {
            sendSecure(address, null, String.valueOf(counter), appendFrame(chunk), null);
        }
    }

    /**
     * Secure 0x10 followed by the bytes of hex; an argument too long for one frame goes out in
     * 0x11 chunks with the address in escapeCommandMap. keyC from DeviceData if none is given.
     */
    public void secureStatusNoOperation(final String address, final String hex, final String keyC, final String counter,
                                        boolean unused, boolean finalChunk) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] value = bytesFromHex(address, hex);
                if (value == null) {
                    AppLog.e(TAG, "secureStatusNoOperation: bad hex " + hex + " : " + address);
                    return;
                }
                sendValueNow(address, keyC, counter, new byte[]{(byte) SampleGattAttributes.STATUS_NOOPERATION}, value, value,
                        LONG_ESCAPE, null, null);
            }
        });
    }

    /** 0x36 followed by the payload bytes ("01" start pairing, "0206" confirm); keyC from DeviceData. */
    public void BLEPair(final String address, final String payload, String counter) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if ("01".equals(payload)) {
                    pairingAddresses.add(address);
                } else {
                    pairingAddresses.remove(address);
                }
            }
        });
        sendSecure(address, null, counter, new byte[]{(byte) SampleGattAttributes.COMMAND_BLE_Pair}, payload);
    }

    // ---------------------------------------------------------------------------------------------
    // Frame building. Frames are built and queued on the main thread, in call order.

    /** Queues [header][bytes of hexArgs] for 92d71002. */
    private void sendPlain(final String address, final byte[] header, final String hexArgs) {
        if (address == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] frame = buildFrame(address, header, hexArgs);
                if (frame != null) {
                    int opcode = frame[0] & 0xFF;
                    enqueue(new GattOperation(address, COMMAND_UUID, false, frame, opcode, timerFor(opcode, false)));
                }
            }
        });
    }

    /** Encrypts [header][bytes of hexArgs] and queues it for 92d71004. */
    private void sendSecure(final String address, final String keyC, final String counter, final byte[] header, final String hexArgs) {
        if (address == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] frame = buildFrame(address, header, hexArgs);
                if (frame != null) {
                    writeSecure(address, keyC, counter, frame);
                }
            }
        });
    }

    /** header followed by the bytes of hexArgs (converted by the drive's CPPUtils); null on error. */
    private byte[] buildFrame(String address, byte[] header, String hexArgs) {
        byte[] args = (hexArgs == null) ? new byte[0] : bytesFromHex(address, hexArgs);
        if (args == null || header.length + args.length == 0) {
            AppLog.e(TAG, "Bad command arguments " + hexArgs + " : " + address);
            return null;
        }
        return concat(header, args);
    }

    private void writeSecure(String address, String keyC, String counter, byte[] plain) {
        int opcode = plain[0] & 0xFF;
        DeviceData deviceData = deviceFor(address);
        if (deviceData == null) {
            AppLog.e(TAG, "Unknown drive, dropped secure " + hexByte(opcode) + " : " + address);
            return;
        }
        String key = (keyC != null && !keyC.isEmpty()) ? keyC : deviceData.getComputeSessionKeyC();
        int count;
        try {
            count = Integer.parseInt(counter.trim());
        } catch (Exception e) {
            AppLog.e(TAG, "Bad counter " + counter + " for " + hexByte(opcode) + " : " + address);
            deviceData.setLatestCommandExecutedProperly(false);
            return;
        }
        if (key == null || key.isEmpty() || plain.length > MAX_SECURE_PLAIN) {
            AppLog.e(TAG, "No session key or frame too long, dropped secure " + hexByte(opcode) + " : " + address);
            deviceData.setLatestCommandExecutedProperly(false);
            return;
        }
        String plainHex = AppConstants.bytesToHex(plain);
        String cipherHex = deviceData.getCppUtils().native_encryptMessage(count, plainHex, key, address);
        byte[] cipher = (cipherHex == null || cipherHex.isEmpty()) ? null : deviceData.getCppUtils().getStringByte(cipherHex);
        if (cipher == null || cipher.length == 0) {
            AppLog.e(TAG, "Encryption failed, dropped secure " + hexByte(opcode) + " : " + address);
            deviceData.setLatestCommandExecutedProperly(false);
            return;
        }
        AppLog.d(TAG, "DBTE : Secure " + plainHex + " counter " + count + " : " + address);
        enqueue(new GattOperation(address, SECURE_COMMAND_UUID, false, cipher, opcode, timerFor(opcode, true)));
    }

    /** Posts sendValueNow; header is given as hex (a SampleGattAttributes command string). */
    private void sendValue(final String address, final String keyC, final String counter, final String headerHex, final byte[] value,
                           final byte[] rawValue, final int longFlag, final String progressAction, final String progressMessage) {
        if (address == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] header = bytesFromHex(address, headerHex);
                if (header == null || header.length == 0) {
                    AppLog.e(TAG, "Unknown drive or bad header " + headerHex + " : " + address);
                    return;
                }
                sendValueNow(address, keyC, counter, header, value, rawValue, longFlag, progressAction, progressMessage);
            }
        });
    }

    /**
     * Sends [header][value] as one secure frame, or splits the value (see the class comment).
     * A call whose rawValue (the value read one char per byte, as DeviceScanActivity passes a
     * tail back) equals the stored tail of the same opcode is the final command of a split value.
     * Progress is shown only when a new value starts.
     */
    private void sendValueNow(String address, String keyC, String counter, byte[] header, byte[] value, byte[] rawValue,
                              int longFlag, String progressAction, String progressMessage) {
        int opcode = header[0] & 0xFF;
        PendingValue pending = pendingValues.remove(address);
        if (pending != null && pending.opcode == opcode && Arrays.equals(pending.tail, rawValue)) {
            writeSecure(address, keyC, counter, concat(header, pending.tail));
            return;
        }
        if (progressAction != null) {
            broadcastUpdate_PD(progressAction, true, progressMessage);
        }
        if (header.length + value.length <= MAX_SECURE_PLAIN) {
            writeSecure(address, keyC, counter, concat(header, value));
            return;
        }
        DeviceData deviceData = deviceFor(address);
        if (deviceData == null) {
            AppLog.e(TAG, "Unknown drive, dropped long value : " + address);
            return;
        }
        int tailLength = MAX_SECURE_PLAIN - header.length;
        int headLength = value.length - tailLength;
        ArrayList<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < headLength; i += MAX_SECURE_PLAIN - 1) {
            chunks.add(appendFrame(Arrays.copyOfRange(value, i, Math.min(headLength, i + MAX_SECURE_PLAIN - 1))));
        }
        byte[] tail = Arrays.copyOfRange(value, headLength, value.length);
        chunks.add(tail);
        clearLongValueFlags(deviceData);
        escapeCommandMap.remove(address);
        deviceData.setAM1Chunk(chunks);
        deviceData.setChunkCounter(1);
        switch (longFlag) {
            case LONG_UNLOCK:
                deviceData.setUnlockWithLongPassword(true);
                break;
            case LONG_AUTHENTICATE:
                deviceData.setAuthenticateWithLongPassword(true);
                break;
            case LONG_CREATE:
                deviceData.setLongPassword(true);
                break;
            case LONG_CHANGE:
                deviceData.setChangePasswordLong(true);
                break;
            case LONG_NAME:
                deviceData.setNameSetUsingAppendArgument(true);
                break;
            default:
                escapeCommandMap.put(address, AppConstants.bytesToHex(value));
                break;
        }
        pendingValues.put(address, new PendingValue(opcode, tail));
        AppLog.d(TAG, "Long value for " + hexByte(opcode) + " : " + (chunks.size() - 1) + " chunks : " + address);
        writeSecure(address, keyC, counter, chunks.get(0));
    }

    private void clearLongValueFlags(DeviceData deviceData) {
        deviceData.setLongPassword(false);
        deviceData.setUnlockWithLongPassword(false);
        deviceData.setAuthenticateWithLongPassword(false);
        deviceData.setChangePasswordLong(false);
        deviceData.setNameSetUsingAppendArgument(false);
    }

    /** The timer a reply to this opcode closes (see ActionBroadcastReceiver). */
    private static int timerFor(int opcode, boolean secure) {
        if (!secure) {
            return (opcode == SampleGattAttributes.COMMAND_Secure_Query) ? TIMER_ENCRYPTION : TIMER;
        }
        switch (opcode) {
            case SampleGattAttributes.COMMAND_GETROLE:
            case SampleGattAttributes.COMMAND_GET_LAST_AUTH:
            case SampleGattAttributes.COMMAND_GET_APP_DATA:
            case SampleGattAttributes.COMMAND_SERIAL_NO:
            case SampleGattAttributes.COMMAND_SERIAL_NO_LONG:
                return TIMER_ENCRYPTION;
            case SampleGattAttributes.STATUS_NOOPERATION:
            case SampleGattAttributes.COMMAND_Append_Argument:
            case SampleGattAttributes.COMMAND_Read_Response:
            case SampleGattAttributes.COMMAND_DEVICE_ID:
            case SampleGattAttributes.COMMAND_INACTIVITYTIMEOUTGET:
            case SampleGattAttributes.COMMAND_BLE_Pair:
                return TIMER;
            default:
                return TIMER_COMMAND;
        }
    }

    private static byte[] appendFrame(byte[] chunk) {
        if (chunk.length > 0 && chunk[0] == (byte) SampleGattAttributes.COMMAND_Append_Argument) {
            return chunk;
        }
        return concat(new byte[]{(byte) SampleGattAttributes.COMMAND_Append_Argument}, chunk);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static byte[] textBytes(String text) {
        return (text == null) ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The string one char per byte, the form in which DeviceScanActivity passes a tail back
     * (AppConstants.hexToString); null if a char does not fit in a byte.
     */
    private static byte[] rawBytes(String text) {
        if (text == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF) {
                return null;
            }
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    /** Hex (spaces allowed) to bytes through the drive's CPPUtils.getStringByte; null if malformed or no drive. */
    private byte[] bytesFromHex(String address, String hex) {
        DeviceData deviceData = deviceFor(address);
        if (hex == null || deviceData == null) {
            return null;
        }
        String clean = hex.replace(" ", "");
        return clean.isEmpty() ? new byte[0] : deviceData.getCppUtils().getStringByte(clean);
    }

    private static String hexByte(int value) {
        return String.format("0x%02X", value & 0xFF);
    }

    /** Upper-case hex, one space between bytes: {0x17, 0x00} gives "17 00". */
    private static String toSpacedHex(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }

    private void broadcastAddress(String action, String address) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, address);
        sendAppBroadcast(intent);
    }

    /** Broadcasts within this app only. */
    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
