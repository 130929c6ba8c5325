/*
 * Lists saved Bluetooth LE drives, connects to the ones a scan finds, and walks each through a
 * multi-message secure handshake and the status reads that follow it. Once
 * BluetoothScanQueueService is bound, the activity shares the service's device list, registers an
 * ActionBroadcastReceiver, and in onStart sets itself as that receiver's listener. The overridden
 * handlers below act on device replies: each reads the status byte data[1], updates the DeviceData
 * at the position getGattObjectPosition returns, refreshes that row and usually sends the next
 * command. Per-drive handshake state lives on DeviceData, and the drive list is persisted under
 * the "DeviceList" preference.
 */
package com.renranor.datalock_bt;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.renranor.datalock_bt.adapters.DeviceRecyclerViewAdapter;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.receivers.ActionBroadcastReceiver;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.BarcodeScanActivity;
import com.renranor.datalock_resources.utils.DriveType;
import com.renranor.datalock_resources.utils.OnAlertButtonListener;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.daimajia.swipe.util.Attributes;
import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fills in the DataLockApplication callbacks: onBleSatisfy, the action handlers for GATT and
 * adapter events, and one command handler per kind of device reply. All these handlers return a
 * boolean, and every one here returns false except commandInactivityTimeOutSet and
 * commandAuthenticate, which return true. Many handlers call getGattObjectPosition several times
 * for the same address instead of keeping the result, so each of those calls has to give the same
 * index while the handler runs.
 */
public class DeviceScanActivity extends DataLockApplication {

    private static final String TAG = "DeviceScanActivity";
    /**
     * Request code for ConfirmOtpActivity, which is also passed to it as the "request_code" extra.
     * onActivityResult matches this code and reads the "Mac" extra from the result to pick the
     * follow-up unlock screen.
     */
    private static final int REQUEST_CODE_2FA_OTP = 100;
    /**
     * Request code used when opening RemoteWipeActivity from a row's remote-wipe action.
     * onActivityResult has no branch for this code.
     */
    private static final int REQUEST_CODE_REMOTE_WIPE_EXECUTION_ENABLE = 80;
    /**
     * Static, so other screens can read it. Set by a successful factory reset and by
     * commandSecureQuery once a reset consumer drive reports it is unlocked. Cleared by
     * commandGetAppData on any code other than 0x00 and 0x01. While it is set, disconnectDevice
     * leaves UnlockActivity and SettingsActivity open.
     */
    public static boolean isResetDone = false;
    /**
     * Set in onCreate and returned by getInstance, so it holds the most recently created instance.
     */
    static DeviceScanActivity deviceScanActivity;
    public Context mContext = this;
    /**
     * Enables the toolbar's add button only while true. actionGattConnected, commandSecureStart
     * and commandGetPackageDescription set it false while a drive's handshake or status reads run.
     * Disconnects, removals, resets and app-data replies set it true again.
     */
    public boolean isEncryptionProcessFinish = true;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Most handlers call it
     * directly, so they rely on the service being bound.
     */
    public BluetoothScanQueueService mBluetoothLeService;
    /**
     * Static reference, assigned in onBleSatisfy.
     */
    public static Activity act;
    Gson gson;
    Date encryptionTime;
    RequestQueue requestQueue;
    /**
     * Set by the first Back press and cleared by a Handler 2000 ms later. A second press within
     * that window closes the connections and leaves.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Set by startSecureCommand. When statusCharacteristics gets code 0x06 for a drive that is not
     * a keypad drive, this picks between the failure dialog, which removes the drive, and a plain
     * disconnect.
     */
    boolean isSecureStartFromScan = false;
    /**
     * Set when commandFactoryReset gets a code it does not recognise. While it is set,
     * commandSecureQuery keeps watching later query replies from a consumer drive until the drive
     * reports unlocked, then clears it.
     */
    boolean isFromReset = false;
    /**
     * Counts the extra secure-query replies seen during reset mode. It is only incremented and
     * reset to zero.
     */
    int countForReset = 0;
    /**
     * Set by commandGetNickName when the name has more data to read. It tells the next
     * formSecureFinish read in commandReadResponse to append nickname text instead of treating the
     * data as the M2 part of the handshake. That read clears it.
     */
    boolean isFromGetNickName = false;

    private TextView tv_title;
    private Toolbar toolbar;
    private RecyclerView rv_deviceList;
    private DeviceRecyclerViewAdapter deviceAdapter;
    /**
     * The list returned by the service's getDeviceList and handed to the ActionBroadcastReceiver.
     * Rows in the adapter and the positions from getGattObjectPosition both index into it. The
     * copy-on-write list lets handlers on other threads iterate it while entries change.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    /**
     * Recreated empty in each setControls call. disconnectDevice uses the full per-drive reset and
     * closes the drive's open screens only when this list has entries.
     */
    private CopyOnWriteArrayList<BluetoothDevice> mLeDevices;
    private ActionBroadcastReceiver actionBroadcastReceiver;
    /**
     * Created in onCreate before mBroadcastReceiver is registered, because that receiver calls
     * setMessage and show on it without a null check. Other handlers recreate it only when it is
     * null.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the pairing PIN dialog opened by commandBLEPair with code 0x40. A successful pairing
     * reply (0x00) dismisses it.
     */
    AlertDialog alertDialog = null;
    /**
     * Registered in onCreate for the device-scan UI-update action only. The boolean extra defaults
     * to false, so an intent without it dismisses the progress dialog. With true, the message
     * extra is shown. Unlike actionUpdateUiDesignScreen, this leaves the dialog cancelable and
     * does not close swiped rows.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN")) {
                boolean isShowProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (isShowProgress) {
                    progressDialog.setMessage(message);
                    progressDialog.show();
                } else {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        }
    };

    /**
     * Builds the action set for actionBroadcastReceiver: GATT connect, disconnect, service and
     * data events, scan results, adapter state changes, two close-other-apps actions under other
     * package prefixes, and "START_SERVICE". onServiceConnected and startSecureCommand both
     * register with it.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_bt.DEVICE_SCAN_RESULT");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("START_SERVICE");
        return intentFilter;
    }

    /**
     * Returns null until onCreate has run. After that it returns the latest instance.
     */
    public static DeviceScanActivity getInstance() {
        return deviceScanActivity;
    }

    /**
     * Creates the progress dialog before registering the receiver that uses it. Then it binds the
     * scan service. Everything that needs the service, including the BLE checks that lead to
     * onBleSatisfy, waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        gson = new Gson();
        // Published before binding, so getInstance already returns this activity by the time the
        // service or other screens look for it.
        deviceScanActivity = DeviceScanActivity.this;
        progressDialog = new ProgressDialog(this);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this.getApplicationContext(), R.string.Alert_Not_Supported_Message, Toast.LENGTH_SHORT)
                    .show();
            this.finish();
        }
        Intent mIntent = new Intent(this, BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection callback then
        // continues the setup.
        bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        AppConstants.registerAppBroadcast(DeviceScanActivity.this, mBroadcastReceiver, new IntentFilter("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN"));
    }

    /**
     * Opens a full-screen screen with two paths to add a drive. Continue opens the barcode scanner
     * with request code 101, after asking for the camera permission if needed. The normal-search
     * button opens ScanActivity with the NORMAL drive type and request code 102. Each button
     * dismisses the dialog before starting its activity.
     */
    private void showQRCodeDialog() {
        View qrInfoDialog = getLayoutInflater().inflate(R.layout.layout_sed_qr_scan_info, null, false);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(qrInfoDialog);
        Button btnContinue = qrInfoDialog.findViewById(R.id.btn_sed_continue);
        ImageButton btn_Normal_Search = qrInfoDialog.findViewById(R.id.btnNormalSearch);
        btn_Normal_Search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent i = new Intent(DeviceScanActivity.this, ScanActivity.class);
                i.putExtra("driveType", DriveType.NORMAL.toString());
                startActivityForResult(i, 102);
            }
        });
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (ContextCompat.checkSelfPermission(DeviceScanActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Code 1596 is matched in onRequestPermissionsResult, which opens the scanner
                    // on grant. If the user denies, nothing else opens.
                    ActivityCompat.requestPermissions(DeviceScanActivity.this, new String[]{Manifest.permission.CAMERA}, 1596);
                } else {
                    Intent i = new Intent(DeviceScanActivity.this, BarcodeScanActivity.class);
                    startActivityForResult(i, 101);
                }
            }
        });
        dialog.show();
    }

    /**
     * Runs when the Bluetooth requirements are met. It builds the views first, because setControls
     * fills deviceList from the saved preference. With zero saved drives it prompts to add one by
     * QR code. With one or more, or when the list is null, it starts scanning with
     * scanForDevices(true, false).
     */
    @Override
    public void onBleSatisfy() {
        super.onBleSatisfy();
        setComponents();
        setListeners();
        act = this;
        if (deviceList != null) {
            if (deviceList.size() == 0) {
                showQRCodeDialog();
            } else {
                mBluetoothLeService.scanForDevices(true, false);
            }
        } else {
            mBluetoothLeService.scanForDevices(true, false);
        }
    }

    /**
     * Handles only the camera request 1596. It opens the scanner only when the first result is
     * PERMISSION_GRANTED. An empty result array, as on a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1596) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(DeviceScanActivity.this, BarcodeScanActivity.class);
                startActivityForResult(i, 101);
            }
        }
    }

    /**
     * Refreshes all rows through the UI-thread helper. The adapter check is needed because
     * deviceAdapter exists only after setControls has run from onBleSatisfy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppLog.e(TAG, "onPause: ");
        if (deviceAdapter != null) {
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        // Redraws the rows on return, so status changes that arrived while another screen was on
        // top show up.
        super.onResume();
        if (deviceAdapter != null) {
            AppLog.e(TAG, "ON RESUME CALLED");
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets this activity as the listener through ActionBroadcastReceiver's static setter each
        // time it starts, so device replies come back here after other screens have been in front.
        ActionBroadcastReceiver.setOnReceiveBroadcastListener(this);
    }

    @Override
    protected void onStop() {
        AppLog.i("DataLockApplication", "onStop Called");
        super.onStop();
    }

    /**
     * Dismisses the progress dialog before super.onDestroy so its window is not left attached. The
     * try block unregisters the local and global registrations of actionBroadcastReceiver and the
     * UI receiver, clears the service's command queue, unbinds and ends the process.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
        super.onDestroy();
        try {
            // If any unregister call throws, for example for a receiver that was never registered,
            // the later steps in this try are skipped, including the unbind and the process kill.
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(actionBroadcastReceiver);
            unregisterReceiver(actionBroadcastReceiver);
            unregisterReceiver(mBroadcastReceiver);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.commandQueue.clear();
                unbindService(mServiceConnection);
                // Ends the whole app process after unbinding, so nothing started in this process
                // keeps running after the activity is destroyed.
                Process.killProcess(Process.myPid());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a global status-updated broadcast carrying the drive address, so screens showing that
     * drive can refresh. Used after unlock, authenticate, password and reset replies.
     */
    private void broadcastStatusUpdate(String address) {
        final Intent intent = new Intent("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts the optional-data action with the address. commandInactivityTimeOutGet sends it
     * after storing the auto-lock timing.
     */
    private void broadcastUpdateOptional(String address) {
        final Intent intent = new Intent("com.renranor.datalock_bt.ACTION_OPTIONAL_DATA_UPDATED");
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
        sendBroadcast(intent);
    }

    public boolean isDeviceSupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Finishes the setup that onCreate starts. It takes the service and its shared device list,
     * builds and registers the receiver, initialises Bluetooth, and then runs checkBleRequirement.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only for the service's local binder, so the service has to run in
            // this process.
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            // Taken before the receiver is built, because ActionBroadcastReceiver is constructed
            // with this same list and service.
            deviceList = mBluetoothLeService.getDeviceList();
            actionBroadcastReceiver = new ActionBroadcastReceiver(deviceList, mBluetoothLeService);

            try {
                // A registration failure is only logged, so the initialisation below still runs.
                AppConstants.registerAppBroadcast(DeviceScanActivity.this, actionBroadcastReceiver, makeGattUpdateIntentFilter());

                // The current-command action goes through LocalBroadcastManager, so only
                // broadcasts from this app's process reach it.
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .registerReceiver(actionBroadcastReceiver,
                                new IntentFilter("com.renranor.datalock_bt.EXTRA_UI_CURRENT_COMMAND")
                        );

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failed initialise is only logged. The GATT callback is enabled only on success,
            // but checkBleRequirement is still called either way.
            if (!mBluetoothLeService.initialize()) {
                AppLog.e(TAG, "Unable to initialize Bluetooth");

            }
            else {
                mBluetoothLeService.enableBleGattCallBack(true);
            }

            if (!isDeviceSupported()) {
                Toast.makeText(getApplicationContext(), "Device not Supported", Toast.LENGTH_LONG).show();
                return;
            }

            AppLog.e(TAG, "NEW checkBleRequirement......");
            // The inherited BLE check that leads to onBleSatisfy once its requirements are met.
            checkBleRequirement();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.i(TAG, "onServiceDisconnected: ");
            // Later handlers read mBluetoothLeService without checking for null, so they depend on
            // the binding staying up.
            mBluetoothLeService = null;
        }
    };

    /**
     * Posts the full refresh to the UI thread, so handlers running on BLE or network threads can
     * call it. It skips the refresh if the adapter has not been built yet.
     */
    public void notifyDataSetChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null) {
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Like notifyDataSetChanged, but for one row. The position is captured when this is called and
     * used when the runnable runs.
     */
    public void notifyItemChanged(int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null) {
                    deviceAdapter.notifyItemChanged(position);
                }
            }
        });
    }

    /**
     * Must run before setControls, which uses the toolbar, its title view and the RecyclerView
     * found here.
     */
    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        rv_deviceList = findViewById(R.id.rv_deviceList);
        setControls();
    }

    /**
     * All three of name, SN and ID must be present. An opaque URI such as plain text is not
     * valid, because getQueryParameter would throw UnsupportedOperationException for it.
     */
    private boolean isValidQrCode(Uri uri) {
        if (!uri.isHierarchical())
            return false;
        return !(uri.getQueryParameter("name") == null || uri.getQueryParameter("SN") == null || uri.getQueryParameter("ID") == null);
    }

    /**
     * Sets up the toolbar, menu, add button and list. It merges the saved drives into the shared
     * list, marks every drive disconnected and unqueried, saves that state, reloads it, and builds
     * the adapter with its row-action hooks.
     */
    private void setControls() {
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        tv_title.setText(getResources().getString(R.string.Search_Device_Title));
        toolbar.inflateMenu(R.menu.menu);
        TextView text = findViewById(R.id.text);
        text.setText(getResources().getString(R.string.info_Device));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_plus));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding a drive is blocked while isEncryptionProcessFinish is false, that is
                // while a drive's handshake or status reads run.
                if (isEncryptionProcessFinish) {
                    showQRCodeDialog();
                }
            }
        });
        mLeDevices = new CopyOnWriteArrayList<>();
        rv_deviceList.setLayoutManager(new LinearLayoutManager(this));
        // Appends the drives saved under "DeviceList" to the service's list, passing the app
        // version code to the reader.
        deviceList.addAll(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", BuildConfig.VERSION_CODE));
        if (deviceList != null) {
            // Marks each drive disconnected, not found and without a secure query. It saves the
            // whole list on every pass, so after the last pass the saved list holds every entry in
            // this reset state.
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).setLockStatus(R.string.Status_Disconnected);
                deviceList.get(i).setStatusFound(false);
                deviceList.get(i).setSecureQueryPerformed(false);
                SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", deviceList);
            }

            // Clears the list and reloads it from the preference it just saved, so the in-memory
            // list matches the saved one entry for entry before the adapter is built on it.
            deviceList.clear();
            deviceList.addAll(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", BuildConfig.VERSION_CODE));
            // The anonymous adapter subclass routes row actions back to this activity: delete,
            // remote wipe, lock, map, 2FA unlock, and a connecting check that returns false here.
            deviceAdapter = new DeviceRecyclerViewAdapter(DeviceScanActivity.this, deviceList) {
                @Override
                protected void deleteDevice(int position, DeviceViewHolder holder) {
                    showAlertDeleteAllConfirmation(DeviceScanActivity.this, position);
                }

                @Override
                protected void remoteWipe(int position, DeviceViewHolder holder) {
                    Intent mIntent = new Intent(DeviceScanActivity.this, RemoteWipeActivity.class);
                    mIntent.putExtra("device_address", deviceList.get(position).getDeviceAddress());
                    startActivityForResult(mIntent, REQUEST_CODE_REMOTE_WIPE_EXECUTION_ENABLE);
                }

                @Override
                protected void onLockDevice(int position) {
                    // Closes any swiped-open rows first. Then it increments the drive's encryption
                    // counter and sends secureLockDev with the session key C and that counter as
                    // decimal text. For example, a counter of 7 is sent as "7".
                    deviceAdapter.closeAllItems();
                    int encryptionCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.secureLockDev(deviceList.get(position).getDeviceAddress(), deviceList.get(position).getComputeSessionKeyC(), "" + encryptionCounter);
                }

                @Override
                protected void onLastKnownLocation(int position) {
                    // Uses the phone location that commandGetPackageDescription last saved, not a
                    // drive location. With latitude 12.5 and longitude 3.25, the URI becomes
                    // "geo:12.5,3.25?q=12.5%2C3.25&z=18", because Uri.encode escapes the comma.
                    double latitude = Preferences.getPhoneLocation(DeviceScanActivity.this).latitude;
                    double longitude = Preferences.getPhoneLocation(DeviceScanActivity.this).longitude;
                    String uri = "geo:" + latitude + "," + longitude;
                    String location = latitude + "," + longitude;
                    String zoom = "18";
                    String query = Uri.encode(location);
                    uri += "?q=" + query + "&z=" + zoom;
                    Uri gmmIntentUri = Uri.parse(uri);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Sets a package on the intent so the view action opens in that maps app
                    // instead of showing a chooser.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }

                @Override
                protected void on2FAUnlock(int position) {
                    // Gets a bearer token first and sends the OTP request only from onGenerate. If
                    // token generation fails, onFail does nothing and no progress dialog is shown.
                    AppController.getInstance().callGetTokenAPI(mContext, new OnTokenGenerate() {
                        @Override
                        public void onGenerate(String token) {
                            send2FAOtpRequest(position, token);
                        }

                        @Override
                        public void onFail() {
                        }
                    });
                }

                @Override
                protected boolean isDeviceConnecting() {
                    return false;
                }
            };
            deviceAdapter.setMode(Attributes.Mode.Multiple);
            rv_deviceList.setAdapter(deviceAdapter);
        }
    }

    /**
     * This method performs the following operation
     * 1.Process the send otp request response
     */
    private void processResponse(String response, int position) {
        // Parses the XML reply and reads Message and Ok from each GeneralAnswer element. The last
        // element decides the outcome: with two elements whose Ok is "true" then "false",
        // isSuccess ends false. With no elements it stays false. Only success opens
        // ConfirmOtpActivity with the drive address, "2FA" and the reset option, using request
        // code 100.
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(response);
        NodeList nl = doc.getElementsByTagName("GeneralAnswer");
        String msg = null;
        boolean isSuccess = false;
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            msg = parser.getValue(e, "Message");
            String status = parser.getValue(e, "Ok");
            isSuccess = status.equalsIgnoreCase("true");
        }
        AppLog.i("Api Status : ", isSuccess + "");
        if (isSuccess) {
            Intent mIntent = new Intent(DeviceScanActivity.this, ConfirmOtpActivity.class);
            mIntent.putExtra("device_address", deviceList.get(position).getDeviceAddress());
            mIntent.putExtra("isFrom", "2FA");
            mIntent.putExtra("showResetOption", "true");
            mIntent.putExtra("request_code", REQUEST_CODE_2FA_OTP);
            startActivityForResult(mIntent, REQUEST_CODE_2FA_OTP);
        }
    }

    /**
     * This method sends otp requests for drive unlock
     */
    private void send2FAOtpRequest(int position, String token) {
        // Shows a please-wait dialog, creating one if needed. It builds the 2FA URL from the SHA-1
        // of a fixed prefix joined to the drive serial, the URL-encoded SMS text, the client code
        // and the security version. Then it queues a GET with the app secret and bearer token
        // headers.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(DeviceScanActivity.this);
        }
        progressDialog.show();
        progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));
        String serverURL = "";
        // Reads the drive from the service's list at the row position, so rows and the service
        // list must line up.
        DeviceData deviceData = mBluetoothLeService.getDeviceList().get(position);
        try {
            serverURL = WebServices.VALIDATE_2FA +
                    "&driveHash=" + AppConstants.SHA1("UAC_DI_1_0|" + deviceData.getSerialNumber()) +
                    "&smsMessageText=" + Uri.encode(getResources().getString(R.string.drive_2fa_code)) +
                    "&clientAppCode=" + WebServices.CLIENTCODE_BT +
                    "&security=" + WebServices.SECURITY_VERSION;
            VolleyRequest volleyRequest = new VolleyRequest(Request.Method.GET, serverURL,
                    new OnSuccessListener() {
                        @Override
                        public void onResponse(String response) {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                            // A success resets the shared error counter before parsing, so later
                            // failures start counting from zero.
                            AppConstants.errorCounter = 0;
                            processResponse(response, position);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    AppConstants.handleError(DeviceScanActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            // The listener given to handleError resends the request with the same
                            // position and token.
                            send2FAOtpRequest(position, token);
                        }
                    });
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Each request carries the app secret header and the bearer token from
                    // callGetTokenAPI.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("RENRANOR-USER-APP-SECRET", AppController.getInstance().appUUID);
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }
            };
            // The app's shared queue, so no new queue is left running on each call.
            RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
            // Uses a 25000 ms timeout with one retry and a backoff multiplier of 1.0. Volley grows
            // the timeout by timeout times the multiplier, so the retry waits up to 50000 ms.
            volleyRequest.setRetryPolicy(new DefaultRetryPolicy(25 * 1000, 1, 1.0f));
            requestQueue.add(volleyRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method performs the following operation
     * 1.Sets the menu click listener::
     */
    private void setListeners() {
        // Opens HelpActivity for the help item. It returns true for every item, so the toolbar
        // treats every menu click as handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.menu_help) {
                    Intent mIntent = new Intent(mContext, HelpActivity.class);
                    startActivity(mIntent);
                }
                return true;
            }
        });
    }

    /**
     * This method performs the following operation
     * 1.Asks for confirmation and, after clicking remove, disconnects the device and
     * removes it from the RecyclerView and DeviceArrayList
     *
     * @param selectedPosition index of the device
     */
    private void showAlertDeleteAllConfirmation(Context context, final int selectedPosition) {
        // Builds a non-cancelable confirmation that names the drive. The position is captured when
        // the dialog is built and is used again when Remove is tapped.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(R.string.Title_Remove);
        alertBuilder.setMessage(String.format(getString(R.string.Alert_Remove_From_List), deviceList.get(selectedPosition).getDeviceName()))
                .setCancelable(false).setPositiveButton(R.string.Title_Remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (deviceList.size() > 0) {
                    try {
                        // A failed disconnect is caught and logged, so the drive is still removed
                        // from the list and settings.
                        mBluetoothLeService.disconnectDeviceWithoutCheck(deviceList.get(selectedPosition).getDeviceAddress(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isEncryptionProcessFinish = true;
                    // Deletes the drive's stored settings while the entry, and so its address, is
                    // still in the list.
                    SettingsDataManager.getInstance(mContext, deviceList.get(selectedPosition).getDeviceAddress()).deleteDevice();
                    // Removes the entry, saves the shortened list, animates the removal, then
                    // refreshes all rows so later rows rebind with their new positions.
                    deviceList.remove(selectedPosition);
                    SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", deviceList);
                    deviceAdapter.notifyItemRemoved(selectedPosition);
                    notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.Alert_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertBuilder.create().show();
    }

    /**
     * This method performs the following operation
     * 1.Shows a Dialog saying disconnected / failed inside DeviceScanActivity and after clicking ok, it will
     * remove the corresponding device from the RecyclerView and DeviceArrayList
     *
     * @param selectedPosition index of the device
     */
    private void showFailedEncryptionAndRemoveDrive(final int selectedPosition) {
        // Shown when the secure start fails. OK disconnects the drive, removes it from the list
        // and the saved preference, and refreshes the rows. Unlike the delete confirmation, it
        // keeps the drive's SettingsDataManager data. The add button is enabled again.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.Alert_Encryption_Failed_Title);
        alertBuilder.setMessage(R.string.Alert_ValidDeviceID_Message);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (deviceList.size() > 0) {


                    isEncryptionProcessFinish = true;
                    try {
                        mBluetoothLeService.disconnectDeviceWithoutCheck(deviceList.get(selectedPosition).getDeviceAddress(), false);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                    deviceList.remove(selectedPosition);
                    SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", deviceList);
                    deviceAdapter.notifyItemRemoved(selectedPosition);
                    notifyDataSetChanged();
                }
            }
        });
        alertBuilder.create().show();
    }

    /**
     * Copies each discovered service's characteristics into a list of lists that keeps discovery
     * order. Later code can then pick the status characteristic by its [service][characteristic]
     * index pair. Null services return at once. If the address is not in the list (-1), the copies
     * are not stored.
     */
    private void saveGattServices(List<BluetoothGattService> gattServices, String Address) {
        if (gattServices == null) return;
        String uuid = null;

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
            AppLog.e("DeviceScanActivity", "saveGattServices: " + uuid);
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            charas.addAll(gattCharacteristics);
            mGattCharacteristics.add(charas);
        }

        int position = mBluetoothLeService.getGattObjectPosition(Address, null);

        if (position != -1 && deviceList.get(position) != null) {
            deviceList.get(position).setmGattCharacteristics(mGattCharacteristics);
        }
    }

    private void enableLogs() {

    }

    /**
     * This method performs the following operation
     * 1.Starts a Async task
     * 2.Saves the available GATT Services
     */
    private class onServicesDiscovered extends AsyncTask<String, Void, Void> {
        /**
         * Runs service saving off the UI thread, then enables notifications on the UI thread.
         * Parameters are the address and the row position as text. A position of "-1" or an empty
         * address makes onPostExecute do nothing.
         */
        String Address = "";
        int position = -1;

        @Override
        protected Void doInBackground(String... gattParams) {
            Address = gattParams[0];
            position = Integer.parseInt(gattParams[1]);
            try {
                // Exceptions here are caught and logged, so onPostExecute still runs and can
                // enable notifications if characteristics were saved earlier.
                saveGattServices(mBluetoothLeService.getSupportedGattServices(Address), Address);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.e("Exception", "" + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            if (position > -1 && Address.length() > 0) {
                try {
                    AppLog.e(TAG, "onPostExecute: " + position);
                    // Checks the position against the current size, because the list can shrink
                    // while the background step runs.
                    if (deviceList.size() > position) {
                        if (deviceList.get(position).getmGattCharacteristics().size() > 0) {
                            // Picks the status characteristic with the two indexes in
                            // SampleGattAttributes.status_Characteristics_pos and turns on its
                            // notifications for this address.
                            BluetoothGattCharacteristic mRxChar = deviceList.get(position).getmGattCharacteristics().
                                    get(SampleGattAttributes.status_Characteristics_pos[0])
                                    .get(SampleGattAttributes.status_Characteristics_pos[1]);
                            mBluetoothLeService.setCharacteristicNotification(mRxChar, true, Address);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Registers the GATT receiver again with the same filter. Then it resets the drive's chunk
     * counter, query and ID flags and marks it encrypted, before composing a new secure start. An
     * unknown address (-1) returns before anything changes.
     */
    protected void startSecureCommand(Intent data) {
        AppConstants.registerAppBroadcast(DeviceScanActivity.this, actionBroadcastReceiver, makeGattUpdateIntentFilter());

        String Address = data.getExtras().getString("Address");

        int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
        if (pos == -1) {
            return;
        }
        deviceList.get(pos).setUUID(Address);
        deviceList.get(pos).setChunkCounter(0);
        deviceList.get(pos).setSecureQueryPerformed(false);
        deviceList.get(pos).setDeviceIdFetched(false);
        deviceList.get(pos).setEncrypted(true);
        AppLog.e(TAG, "UUID :: " + Address);
        // Keypad drives get identity "#" and the secure-start argument "23". Every other drive
        // type gets "*" and "2a". Both choices have to match.
        if (deviceList.get(pos).getDriveType().equals(DriveType.CONSUMER_KEYPAD.toString())) {
            deviceList.get(pos).getCppUtils().setIdentity("#", Address);
        } else {
            deviceList.get(pos).getCppUtils().setIdentity("*", Address);
        }
        deviceList.get(pos).getCppUtils().composeSecureStart(Address);
        deviceList.get(pos).getCppUtils().printSecureState(Address);

        if (deviceList.get(pos).getDriveType().equals(DriveType.CONSUMER_KEYPAD.toString())) {
            mBluetoothLeService.secureStart(Address, "23");
        } else {
            mBluetoothLeService.secureStart(Address, "2a");
        }
        // Marks this start as coming from this path. On code 0x06, statusCharacteristics then
        // removes the drive through the failure dialog instead of only disconnecting.
        isSecureStartFromScan = true;
    }

    @Override
    public boolean actionStatusChange(Context context, Intent intent, int current_state) {
        // On STATE_OFF it stops scanning and disconnects each GATT in the map, taking the first
        // key every pass. The loop ends only when disconnectDevice removes entries from
        // mBluetoothGattMap. On STATE_ON it restarts the scan.
        AppLog.e(TAG, "actionStatusChange: " + current_state);
        if (current_state == BluetoothAdapter.STATE_OFF) {
            try {
                mBluetoothLeService.scanForDevices(false, false);
                while (mBluetoothLeService.mBluetoothGattMap.keySet().iterator().hasNext()) {
                    BluetoothGatt mGatt = mBluetoothLeService.mBluetoothGattMap.get(mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next());
                    if (mGatt != null) {
                        mBluetoothLeService.disconnectDevice(mGatt);
                    }
                }

            } catch (NoSuchElementException e) {
                // NoSuchElementException covers the map emptying between hasNext and next, which
                // is possible when disconnects remove entries while this loop runs.
                e.printStackTrace();
            }
        } else if (current_state == BluetoothAdapter.STATE_ON) {
            mBluetoothLeService.scanForDevices(true, false);
        }
        return false;
    }

    @Override
    public boolean deviceScanResult(Context context, Intent intent) {

        // Handles a scan hit in two ways. If the address is already a known drive, it updates the
        // advertised name and connects. Otherwise it looks among saved drives for a name match and
        // adopts the new address. Results are ignored while the adapter is disabled.
        String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        BluetoothDevice device = intent.getParcelableExtra("com.renranor.datalock_bt.EXTRA_DEVICE");
        if (mBluetoothLeService.mBluetoothAdapter.isEnabled()) {
            int pos = mBluetoothLeService.getGattObjectPosition(address, null);
            if (pos != -1 && deviceList.get(pos).getDeviceAddress().equalsIgnoreCase(address)) {
                deviceList.get(pos).setDeviceName(intent.getStringExtra("com.renranor.datalock_bt.EXTRA_NAME"));
                // Status is kept as a string resource id, so it is compared by text. A connect
                // starts only when the drive is not already Connecting and has no GATT entry, so
                // repeated scan hits do not open a second connection.
                if ((!getString(deviceList.get(pos).getLockStatus()).equals(getString(R.string.Connecting))) && mBluetoothLeService.mBluetoothGattMap.get(address) == null) {
                    mBluetoothLeService.connectByDevice(device);
                    deviceList.get(pos).setLockStatus(R.string.Connecting);
                    notifyItemChanged(pos);
                    AppLog.e(TAG, "Session ID: " + intent.getStringExtra("EXTRA_SESSION_ID"));
                }
            } else {
                boolean isFromPreference = false;
                for (int i = 0; i < deviceList.size(); i++) {
                    // Matches consumer and SED drives by advertised name only. For example, a
                    // saved SED drive with an old address that shows up with the same name at a
                    // new address takes on the new address. The list is saved and the device
                    // object attached.
                    if ((deviceList.get(i).isConsumerDrive() && deviceList.get(i).getDeviceName().equals(intent.getStringExtra("com.renranor.datalock_bt.EXTRA_NAME"))) ||
                            (deviceList.get(i).getDriveType().equals(DriveType.SED.toString()) && deviceList.get(i).getDeviceName().equals(intent.getStringExtra("com.renranor.datalock_bt.EXTRA_NAME")))) {
                        deviceList.get(i).setDeviceAddress(address);
                        SharedPrefsUtils.setArraylistDevicePreference(this.getApplicationContext(), "DeviceList", deviceList);
                        deviceList.get(i).setDevice(device);
                        isFromPreference = true;
                    }
                }

                if (isFromPreference) {
                    // The position is looked up again by the new address, which works only after
                    // the address was just copied onto the matching entry. The same Connecting and
                    // no-GATT check then guards the connect.
                    if ((!getString(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getLockStatus()).equals(getString(R.string.Connecting))) && mBluetoothLeService.mBluetoothGattMap.get(address) == null) {
                        mBluetoothLeService.connectByDevice(device);
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatus(R.string.Connecting);
                        notifyItemChanged(mBluetoothLeService.getGattObjectPosition(address, null));
                        AppLog.e(TAG, "Session ID: " + intent.getStringExtra("EXTRA_SESSION_ID"));
                    }
                }
            }

        }
        return false;
    }

    @Override
    public boolean extraCurrentCommand(Context context, Intent intent) {

        // Reads the address extra and looks up its position on the UI thread. No row or state
        // changes here.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        String Address = intent.getExtras().getString("address");

                        int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
                    }
                });
        return false;
    }

    @Override
    public boolean actionGattConnected(Context context, Intent intent) {
        String Address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        // Disables adding while this drive's handshake starts. The block marks the drive connected
        // and locked, clears the encrypted, query, unlock, ID and step-away flags, empties the
        // serial and drops the crypto helper, so the new handshake starts clean.
        isEncryptionProcessFinish = false;
        int currentPosition = mBluetoothLeService.getGattObjectPosition(Address, null);
        try {
            AppLog.e(TAG, "Connection Established : " + Address);

            if (Address.equals(deviceList.get(currentPosition).getDeviceAddress())) {
                deviceList.get(currentPosition).setLockStatus(R.string.status_connected);
                deviceList.get(currentPosition).setEncrypted(false);
                deviceList.get(currentPosition).setSecureQueryPerformed(false);
                deviceList.get(currentPosition).setDeviceUnLocked(false);
                deviceList.get(currentPosition).setDeviceLocked(true);
                deviceList.get(currentPosition).setDeviceIdFetched(false);
                deviceList.get(currentPosition).setStepAway(false);
                deviceList.get(currentPosition).setSerialNumber("");
                // The serial is reset to "" because commandSerialNo and commandSerialNoLong append
                // parts to the stored serial.
                deviceList.get(currentPosition).setCppUtils(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the address is not in the list, get(-1) throws and this catch disconnects the
            // drive.
            mBluetoothLeService.disconnectDeviceWithoutCheck(Address, false);
        }
        notifyItemChanged(currentPosition);
        return false;
    }

    @Override
    public boolean actionGattDisconnected(Context context, Intent intent) {
        String Address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        // Only drives in the list are handled, so disconnects from unknown addresses are ignored.
        if (mBluetoothLeService.getGattObjectPosition(Address, null) != -1) {
            disconnectDevice(Address);
        }
        return false;
    }

    /**
     * Dismisses the progress dialog and enables adding again. If mLeDevices has entries, it runs a
     * full reset for the matching entry and finishes that drive's open screens. Otherwise it does
     * a lighter reset of status, label and long-password flags. Any exception here finishes this
     * activity.
     */
    private void disconnectDevice(String Address) {
        int currentPosition = mBluetoothLeService.getGattObjectPosition(Address, null);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            AppLog.e(TAG, "Disconnected : " + Address);
            isEncryptionProcessFinish = true;
            if (mLeDevices.size() > 0) {
                for (DeviceData device : deviceList) {
                    if (Address.equals(device.getDeviceAddress())) {
                        // Closes swiped-open rows before the matching entry's state is reset.
                        deviceAdapter.mItemManger.closeAllItems();
                        if (currentPosition != -1 && deviceList.get(currentPosition) != null) {
                            deviceList.get(currentPosition).setLockStatus(R.string.Status_Disconnected);
                            deviceList.get(currentPosition).setEncryptionLabelText(getString(R.string.init_Encryption));
                            deviceList.get(currentPosition).setShowEncryptionLabel(false);
                            deviceList.get(currentPosition).setShowSerialNumber(false);
                            // Along with the status, this clears the stored status bytes, chunk
                            // counter, query and ID flags and long-password flags, and marks the
                            // drive encrypted, so the next connection repeats the whole handshake.
                            deviceList.get(currentPosition).setLockStatusBytes(null);
                            deviceList.get(currentPosition).setChunkCounter(0);
                            deviceList.get(currentPosition).setSecureQueryPerformed(false);
                            deviceList.get(currentPosition).setDeviceIdFetched(false);
                            deviceList.get(currentPosition).setEncrypted(true);
                            deviceList.get(currentPosition).setLongPassword(false);
                            deviceList.get(currentPosition).setChangePasswordLong(false);
                            deviceList.get(currentPosition).setUnlockWithLongPassword(false);
                            deviceList.get(currentPosition).setAuthenticateWithLongPassword(false);
                            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));

                            // Only one of ChangePasswordActivity and CreatePasswordActivity is
                            // finished. When both are open, the create screen stays open.
                            if (ChangePasswordActivity.getInstance() != null) {
                                ChangePasswordActivity.getInstance().finish();
                            } else if (CreatePasswordActivity.getInstance() != null) {
                                CreatePasswordActivity.getInstance().finish();
                            }
                            if (ChangeNameActivity.getInstance() != null) {
                                ChangeNameActivity.getInstance().finish();
                            }
                            if (InactivityAutoLockActivity.getInstance() != null) {
                                InactivityAutoLockActivity.getInstance().finish();
                            }
                            // While a reset is done, UnlockActivity and SettingsActivity stay open
                            // so the reset flow can carry on.
                            if (!isResetDone) {
                                if (UnlockActivity.getInstance() != null) {
                                    UnlockActivity.getInstance().finish();
                                }
                            }
                            if (!isResetDone) {
                                if (SettingsActivity.getInstance() != null) {
                                    SettingsActivity.getInstance().finish();
                                }
                            }
                        }
                    }
                }
            } else {
                if (currentPosition != -1 && deviceList.get(currentPosition) != null) {
                    deviceList.get(currentPosition).setLockStatus(R.string.Status_Disconnected);
                    deviceList.get(currentPosition).setLockStatusBytes(null);
                    deviceList.get(currentPosition).setEncryptionLabelText(getString(R.string.init_Encryption));
                    deviceList.get(currentPosition).setShowEncryptionLabel(false);
                    deviceList.get(currentPosition).setShowSerialNumber(false);
                    deviceList.get(currentPosition).setLongPassword(false);
                    deviceList.get(currentPosition).setChangePasswordLong(false);
                    deviceList.get(currentPosition).setUnlockWithLongPassword(false);
                    deviceList.get(currentPosition).setAuthenticateWithLongPassword(false);
                    notifyItemChanged(currentPosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public boolean actionGattServiceDiscovered(Context context, Intent intent) {
        try {
            String Address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
            int position = mBluetoothLeService.getGattObjectPosition(Address, null);
            // Passes the position as text, because the AsyncTask takes only String parameters.
            new onServicesDiscovered().execute(Address, "" + position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean statusCharacteristics(Context context, Intent intent, byte[] data) {
        String Address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
        // Code 0x00 stores the status bytes and then refreshes the row. Code 0x06, invalid secure
        // finalization, is ignored for keypad drives. Other drives get the removal dialog when the
        // start came from startSecureCommand, and a plain disconnect otherwise. That branch
        // returns before the row refresh. Other codes only refresh.
        switch (data[1]) {
            case 0x00:
                if (deviceList != null && pos != -1) {
                    AppLog.e(TAG, "UNLOCK STATUS UPDATE :: " + AppConstants.bytesToHex(data));
                    deviceList.get(pos).setLockStatusBytes(data);
                }
                break;
            case 0x06:
                AppLog.e(TAG, "ERROR : Invalid Secure Finalization, Code : " + 6);
                if (!deviceList.get(pos).getDriveType().equals(DriveType.CONSUMER_KEYPAD.toString())) {
                    if (isSecureStartFromScan) {
                        showFailedEncryptionAndRemoveDrive(pos);
                    } else {
                        mBluetoothLeService.disconnect(Address);
                    }
                }
                return false;
        }
        notifyItemChanged(pos);
        return false;
    }

    @Override
    public boolean actionUpdateUiDesignScreen(Context context, Intent intent) {
        // Does what mBroadcastReceiver does, but makes the dialog non-cancelable, creates it if it
        // is missing, and closes swiped rows when hiding. Either close-other-apps action finishes
        // this activity whatever the progress flag says.
        boolean isShowProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
        String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
        if (isShowProgress) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
            }
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            deviceAdapter.mItemManger.closeAllItems();
        }

        if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(intent.getAction())
                || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(intent.getAction())) {
            finish();
        }

        return false;
    }

    @Override
    public boolean commandDeviceID(String Address, byte[] data, String cmd, boolean isRole) {
        // With isRole false, the reply is the device ID that starts the handshake. With isRole
        // true, it is the device ID read again before the secure role request.
        int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
        if (!isRole) {
            // Needs at least 11 bytes, because byte 10 holds the drive kind. A 'D' or 'd' there
            // marks a consumer drive.
            if (data.length >= 11) {
                switch (data[1]) {
                    case 0x00:
                        if ((pos != -1) && Character.toString((char) data[10]).equalsIgnoreCase("D")) {
                            deviceList.get(pos).setConsumerDrive(true);
                        } else {
                            deviceList.get(pos).setConsumerDrive(false);
                        }
                        AppLog.i(TAG, "SUCCESS :: " + Character.toString((char) data[10]));
                        // Keeps a stored device ID of 8 or more characters. Otherwise it takes the
                        // last 8 characters of the reply text. For example, a 20-character reply
                        // gives substring(12). A 5-character reply gives Math.max(0, -3), which is
                        // 0, so the whole text.
                        String deviceID = deviceList.get(pos).getDeviceID();
                        if (deviceID != null) {
                            if (deviceID.length() < 8) {
                                String text = new String(data);
                                int length = text.length();
                                int lastEightStart = Math.max(0, length - 8);
                                deviceID = text.substring(lastEightStart);
                                AppLog.i("Device ID : ", deviceID);
                            }
                            deviceList.get(pos).setDeviceID(deviceID);
                        } else {
                            String text = new String(data);
                            int length = text.length();
                            int lastEightStart = Math.max(0, length - 8);
                            deviceID = text.substring(lastEightStart);
                            AppLog.e("A_D_A_S:", "Serial number" + deviceID);
                            deviceList.get(pos).setDeviceID(deviceID);
                        }
                        deviceList.get(pos).setUUID(Address);

                        // setIdentity runs while this log message is built, so removing the log
                        // call would drop it. Paired keypad drives get "1", unpaired keypad drives
                        // "#", and other or null drive types "*".
                        AppLog.e(TAG, "CPPUtils : setIdentity : " + Address + " :: " + ((deviceList.get(pos).getDriveType() != null) ? deviceList.get(pos).getDriveType().equals(DriveType.CONSUMER_KEYPAD.toString()) ? deviceList.get(pos).isBlePairingSuccess() ? deviceList.get(pos).getCppUtils().setIdentity("1", Address) : deviceList.get(pos).getCppUtils().setIdentity("#", Address) : deviceList.get(pos).getCppUtils().setIdentity("*", Address) : deviceList.get(pos).getCppUtils().setIdentity("*", Address)));
                        // composeSecureStart also runs inside the log call, after the identity
                        // above.
                        AppLog.e(TAG, "CPPUtils : composeSecureStart : " + Address + " :: " + deviceList.get(pos).getCppUtils().composeSecureStart(Address));
                        deviceList.get(pos).getCppUtils().printSecureState(Address);
                        // The secure-start argument follows the same split as the identity: "31"
                        // for a paired keypad drive, "23" for an unpaired one, "2a" otherwise. A
                        // paired keypad drive also clears its query flag and marks its operation
                        // completed, so commandSecureQuery goes on to the role request.
                        if ((deviceList.get(pos).getDriveType() != null) && deviceList.get(pos).getDriveType().equals(DriveType.CONSUMER_KEYPAD.toString())) {
                            if (deviceList.get(pos).isBlePairingSuccess()) {
                                deviceList.get(pos).setSecureQueryPerformed(false);
                                deviceList.get(pos).setOperationCompleted(true);
                                mBluetoothLeService.secureStart(Address, "31");
                            } else {
                                mBluetoothLeService.secureStart(Address, "23");
                            }
                        } else {
                            mBluetoothLeService.secureStart(Address, "2a");
                        }
                        deviceList.get(pos).setEncryptionLabelText(getString(R.string.init_Encryption));
                        deviceList.get(pos).setShowEncryptionLabel(true);
                        notifyItemChanged(pos);
                        break;
                    default:
                        AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                        break;

                }
            } else {
                AppLog.e(TAG, "ERROR : Unknown, Length : " + data.length);
            }

        } else {
            // The role reply needs 2 bytes for its status. The consumer check also needs more than
            // 10 bytes, and the device ID is taken as the last 8 characters of the reply text.
            if (data.length < 2) {
                AppLog.e(TAG, "ERROR : Unknown, Length : " + data.length);
                return false;
            }
            switch (data[1]) {
                case 0x00:
                    if (data.length > 10) {
                        if (Character.toString((char) data[10]).equalsIgnoreCase("D")) {
                            deviceList.get(pos).setConsumerDrive(true);
                        } else {
                            deviceList.get(pos).setConsumerDrive(false);
                        }
                    }
                    AppLog.i(TAG, "SUCCESS");
                    String text = new String(data);
                    int length = text.length();
                    int lastEightStart = Math.max(0, length - 8);
                    String deviceID = text.substring(lastEightStart, length);
                    AppLog.i("DeviceScanActivity", "  : " + deviceID);
                    deviceList.get(pos).setDeviceID(deviceID);
                    // Increments the counter and sends the secure role request with session key C
                    // and that counter.
                    int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    AppLog.e(TAG, "DBTE : Get Role Counter : " + encryptionCounter);
                    mBluetoothLeService.GetSecureRoleDev(Address, deviceList.get(pos).getComputeSessionKeyC(), "" + encryptionCounter);
                    break;
                default:
                    AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean commandSecureStart(String Address, byte[] data, String cmd) {
        // Disables adding while the start reply is handled.
        isEncryptionProcessFinish = false;
        int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
        switch (data[1]) {
            case 0x00:
                AppLog.i(TAG, "SUCCESS");
                // A long secure-start reply is read in pieces. The text after the first 8
                // characters of the spaceless cmd begins the secure string. The stored offset
                // moves ahead by 16 and the read asks for the old offset. For example, offset 16
                // reads at 16 and stores 32.
                if (pos != -1 && deviceList.get(pos).isLongResponse()) {
                    cmd = cmd.replace(" ", "");
                    AppLog.e("DBTE : LONG RESPONSE : " + Address + " : ", cmd);
                    String secureString = cmd.substring(8);
                    AppLog.e("DBTE : Secure String : " + Address + " : ", secureString);
                    deviceList.get(pos).setSecureString(secureString);
                    int secureStartCounter = deviceList.get(pos).getSecureStartResponseCounter();
                    deviceList.get(pos).setSecureStartResponseCounter(secureStartCounter + 16);
                    deviceList.get(pos).setLockStatusBytes(data);
                    deviceList.get(pos).setEncryptionLabelText(getString(R.string.init_Encryption));
                    deviceList.get(pos).setShowEncryptionLabel(true);
                    notifyItemChanged(pos);
                    mBluetoothLeService.readResponse(Address, secureStartCounter);
                }
                break;
            case 0x04:
                AppLog.e(TAG, "ERROR : Invalid Credentials, Code : " + 4);
                // Code 0x04, invalid credentials, opens the failure dialog that removes the drive.
                showFailedEncryptionAndRemoveDrive(pos);
                break;
            case 0x0c:
                AppLog.e(TAG, "ERROR : Known Error but Unknown");
                // Code 0x0c runs the onServicesDiscovered task again for this drive. It saves its
                // characteristics again and turns status notifications back on.
                new onServicesDiscovered().execute(Address, "" + pos);
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                break;
            default:
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                break;
        }
        return false;
    }

    @Override
    public boolean commandReadResponse(String Address, byte[] data, String cmd) {
        AppLog.e(TAG, "READ RESPONSE :: " + AppConstants.bytesToHex(data));
        switch (data[1]) {
            case 0x00:
                int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
                if (pos != -1 && deviceList.get(pos).isFormSecureFinish()) {
                    cmd = cmd.replace(" ", "");
                    String m2FullString = cmd.substring(8);
                    // Puts the read offset back to 16 for the next handshake and clears the finish
                    // flag, so the next read is not taken as M2.
                    deviceList.get(pos).setSecureStartResponseCounter(16);
                    deviceList.get(pos).setFormSecureFinish(false);
                    // Joins this read to the M2 part saved by commandSecureFinish and hands the
                    // whole M2 to receiveSecureFinish inside the log call. Then it sends the
                    // secure query that sets up the session keys.
                    if (!isFromGetNickName) {
                        String m2String = deviceList.get(pos).getM2String();
                        m2String = m2String + m2FullString;
                        deviceList.get(pos).setM2String(m2String);
                        AppLog.d(TAG, "DBTE : M2 : " + m2String);
                        deviceList.get(pos).getCppUtils().printSecureState(Address);
                        AppLog.i(TAG, "CPPUtils : ReceiveSecureFinish Response : " + Address + " :: " + deviceList.get(pos).getCppUtils().receiveSecureFinish(m2String, Address));
                        deviceList.get(pos).getCppUtils().printSecureState(Address);
                        mBluetoothLeService.secureQuery(Address);
                    } else {
                        // Nickname tail: the text after the first 4 characters is appended to the
                        // current name. The name is written to the service list, the saved list is
                        // reloaded, the same position is updated, and the list is saved again.
                        isFromGetNickName = false;
                        String devName = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).getDeviceName();
                        String text = new String(data);
                        String nickName = devName + text.substring(4);
                        AppLog.e(TAG, "readGetNickName : " + nickName);
                        mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDeviceName(nickName);
                        mBluetoothLeService.setScannedDeviceList(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", BuildConfig.VERSION_CODE));
                        mBluetoothLeService.getScannedDeviceList().get(pos).setDeviceName(nickName);
                        SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", mBluetoothLeService.getScannedDeviceList());
                        notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
                    }
                } else {
                    // A read under 16 bytes is the last piece. It is joined to the secure string,
                    // which is split into S, the 16 characters from index 2 to 17, and B,
                    // everything from index 18. For example, a 50-character secure string gives a
                    // 16-character S and a 32-character B.
                    if (pos != -1 && data.length < 16) {

                        cmd = cmd.replace(" ", "");
                        String s = cmd.substring(8);
                        deviceList.get(pos).setSecureStartResponseCounter(16);
                        String secureString = deviceList.get(pos).getSecureString();
                        secureString = secureString + s;
                        deviceList.get(pos).setSecureString(secureString);
                        String S = secureString.substring(2, 18);
                        deviceList.get(pos).setS(S);
                        String B = secureString.substring(18);
                        deviceList.get(pos).setB(B);
                        Log.i(TAG, "DBTE : Final Response : " + Address + " :: " + secureString);
                        deviceList.get(pos).getCppUtils().printSecureState(Address);
                        // Order matters: receiveSecureStart, setIdentitySerialNo, generateKey and
                        // computeMastersecret all run inside log calls, before composeSecureFinish
                        // builds AM1. The identity character follows the same keypad and pairing
                        // split as commandDeviceID.
                        AppLog.e(TAG, "CPPUtils : receiveSecureStart : " + Address + " :: " + deviceList.get(pos).getCppUtils().receiveSecureStart(secureString, Address));
                        AppLog.e(TAG, "CPPUtils : SetIdentityWithSerialNo : " + Address + " :: " + ((deviceList.get(pos).getDriveType() != null) ? deviceList.get(pos).getDriveType().equals(DriveType.CONSUMER_KEYPAD.toString()) ? deviceList.get(pos).isBlePairingSuccess() ? deviceList.get(pos).getCppUtils().setIdentitySerialNo("1", deviceList.get(pos).getDeviceID(), Address) : deviceList.get(pos).getCppUtils().setIdentitySerialNo("#", deviceList.get(pos).getDeviceID(), Address) : deviceList.get(pos).getCppUtils().setIdentitySerialNo("*", deviceList.get(pos).getDeviceID(), Address) : deviceList.get(pos).getCppUtils().setIdentitySerialNo("*", deviceList.get(pos).getDeviceID(), Address)));
                        AppLog.e(TAG, "CPPUtils : GenerateKey : " + Address + " :: " + deviceList.get(pos).getCppUtils().generateKey(Address));
                        AppLog.e(TAG, "CPPUtils : Compute Master Secret : " + Address + " :: " + deviceList.get(pos).getCppUtils().computeMastersecret(Address));

                        String am1 = deviceList.get(pos).getCppUtils().composeSecureFinish(Address);
                        AppLog.i(TAG, "CPPUtils : ComposeSecureFinish Response (AM1) : " + Address + " :: " + am1);
                        deviceList.get(pos).getCppUtils().printSecureState(Address);
                        deviceList.get(pos).setAM1(am1);
                        // The hex pairs are packed into chunks, leaving out the last 8 characters
                        // of AM1. Each pair becomes one byte after the marker, and a chunk is
                        // stored when its 9 data bytes are full.
                        int length = am1.length() - 8;
                        ArrayList<byte[]> am1Chunks = new ArrayList<>();
                        // Each chunk is 10 bytes: a 0x11 marker followed by 9 data bytes
                        byte[] bytes = new byte[10];
                        bytes[0] = (byte) 0x11;
                        int byte_array_pos = 1;
                        // For example, an 80-character AM1 gives length 72, which is 36 bytes and
                        // so 4 full chunks. With a 50-character AM1, 21 bytes give 2 full chunks,
                        // and the 3 leftover bytes are not stored. A pair that does not parse as
                        // hex ends the loop.
                        for (int i = 0; i < length; i = i + 2) {
                            String substring = am1.substring(i, i + 2);
                            try {
                                int byte_value = Integer.parseInt(substring, 16);
                                bytes[byte_array_pos++] = (byte) byte_value;
                                if (byte_array_pos == 10) {
                                    am1Chunks.add(bytes);
                                    bytes = new byte[10];
                                    bytes[0] = (byte) 0x11;
                                    byte_array_pos = 1;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        // The last 16 characters of AM1 become the final chunk through
                        // getStringByte. The chunk list is stored on the drive only inside this
                        // check.
                        if (am1.length() > 16) {

                            String lastPart = am1.substring(am1.length() - 16);
                            bytes = deviceList.get(pos).getCppUtils().getStringByte(lastPart);
                            am1Chunks.add(bytes);
                            deviceList.get(pos).setAM1Chunk(am1Chunks);
                        }
                        // Sends chunk 0 with a plain appendArgument and moves the counter to 1.
                        // commandAppendArgument sends the remaining chunks as each one is
                        // acknowledged.
                        mBluetoothLeService.appendArgument(Address, deviceList.get(pos).getAM1Chunk().get(deviceList.get(pos).getChunkCounter()), deviceList.get(pos).getChunkCounter());
                        int chunkCount = deviceList.get(pos).getChunkCounter();
                        chunkCount++;
                        deviceList.get(pos).setChunkCounter(chunkCount);
                        return false;
                    }

                    // A read of 16 bytes or more is a middle piece. It is appended, and the next
                    // read asks for the current offset while 16 is added to the stored offset. For
                    // example, 32 reads at 32 and stores 48.
                    if (pos != -1) {
                        cmd = cmd.replace(" ", "");
                        String s = cmd.substring(8);
                        AppLog.e(TAG, "DBTE : Read Response : " + s);
                        String secureString = deviceList.get(pos).getSecureString();
                        secureString = secureString + s;
                        deviceList.get(pos).setSecureString(secureString);
                        int secureStartCounter = deviceList.get(pos).getSecureStartResponseCounter();

                        mBluetoothLeService.readResponse(Address, secureStartCounter);
                        deviceList.get(pos).setSecureStartResponseCounter(secureStartCounter + 16);
                    }
                }
                break;
            default:
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                break;
        }
        return false;
    }

    @Override
    public boolean commandAppendArgument(String Address, byte[] data) {
        // Each acknowledged chunk triggers the next. Chunks before the last go out as append
        // arguments, and the last chunk ends the operation. For example, with 5 chunks, acks after
        // chunks 0, 1 and 2 send chunks 1, 2 and 3. The ack after chunk 3 sends chunk 4 through
        // SecureFinish or the flagged command, and the counter goes back to 0.
        int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
        if (pos != -1 && data[1] == 0x00) {
            if (deviceList.get(pos).getChunkCounter() < deviceList.get(pos).getAM1Chunk().size() - 1) {
                // Long-password, name and authenticate flows send chunks through
                // secureAppendArgument with a fresh encryption counter, keyed by the
                // app_name_bridge string. A drive with an escape-command entry also uses the
                // encrypted form. Otherwise the plain appendArgument is used.
                if (deviceList.get(pos).isLongPassword() || deviceList.get(pos).isUnlockWithLongPassword() || deviceList.get(pos).isNameSetUsingAppendArgument() || deviceList.get(pos).isChangePasswordLong() || deviceList.get(pos).isAuthenticateWithLongPassword()) {
                    int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, getString(R.string.app_name_bridge));
                    mBluetoothLeService.secureAppendArgument(Address, deviceList.get(pos).getAM1Chunk().get(deviceList.get(pos).getChunkCounter()), deviceList.get(pos).getChunkCounter(), encryptionCounter);
                } else {
                    if (mBluetoothLeService.escapeCommandMap.containsKey(Address)) {
                        int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, getString(R.string.app_name_bt));
                        mBluetoothLeService.secureAppendArgument(Address, deviceList.get(pos).getAM1Chunk().get(deviceList.get(pos).getChunkCounter()), deviceList.get(pos).getChunkCounter(), encryptionCounter);
                    } else {
                        mBluetoothLeService.appendArgument(Address, deviceList.get(pos).getAM1Chunk().get(deviceList.get(pos).getChunkCounter()), deviceList.get(pos).getChunkCounter());
                    }
                }
                int chunkCount = deviceList.get(pos).getChunkCounter();
                chunkCount++;
                deviceList.get(pos).setChunkCounter(chunkCount);
            } else if (!deviceList.get(pos).isChangePasswordLong() && !deviceList.get(pos).isNameSetUsingAppendArgument() && !deviceList.get(pos).isLongPassword() && !deviceList.get(pos).isUnlockWithLongPassword() && !deviceList.get(pos).isAuthenticateWithLongPassword()) {
                if (mBluetoothLeService.escapeCommandMap.containsKey(Address)) {
                    mBluetoothLeService.escapeCommandMap.remove(Address);
                    int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, getString(R.string.app_name_bt));
                    AppLog.e(TAG, "RUNNING ESCAPE COMMAND FROM APPEND");
                    mBluetoothLeService.secureStatusNoOperation(Address, AppConstants.bytesToHex(deviceList.get(pos).getAM1Chunk().get(deviceList.get(pos).getChunkCounter())),  deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(encryptionCounter), false, true);
                    deviceList.get(pos).setChunkCounter(0);
                } else {
                    mBluetoothLeService.SecureFinish(Address, deviceList.get(pos).getAM1Chunk().get(deviceList.get(pos).getChunkCounter()));
                    deviceList.get(pos).setChunkCounter(0);
                }
            } else if (deviceList.get(pos).isNameSetUsingAppendArgument()) {
                deviceList.get(pos).setNameSetUsingAppendArgument(false);
                int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, getString(R.string.app_name_bt));
                mBluetoothLeService.secureChangeName(Address, AppConstants.hexToString(AppConstants.bytesToHex(deviceList.get(pos).getAM1Chunk().get(deviceList.get(pos).getChunkCounter()))), deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(encryptionCounter), false);
                deviceList.get(pos).setChunkCounter(0);
            } else if (deviceList.get(pos).isLongPassword()) {
                deviceList.get(pos).setLongPassword(false);
                int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, getString(R.string.app_name_bt));
                mBluetoothLeService.secureCreatePassword(Address, deviceList.get(pos).getDeviceID(), AppConstants.hexToString(AppConstants.bytesToHex(deviceList.get(pos).getAM1Chunk().get(deviceList.get(pos).getChunkCounter()))), deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(encryptionCounter), true, false, false);
                deviceList.get(pos).setChunkCounter(0);
            } else if (deviceList.get(pos).isUnlockWithLongPassword()) {
                deviceList.get(pos).setUnlockWithLongPassword(false);
                int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, getString(R.string.app_name_bt));
                mBluetoothLeService.secureUnlock(Address, deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(encryptionCounter), AppConstants.hexToString(AppConstants.bytesToHex(deviceList.get(pos).getAM1Chunk().get(deviceList.get(pos).getChunkCounter()))), true,
                        ChangePasswordActivity.getInstance() != null || UnlockActivity.getInstance() != null && !UnlockActivity.getInstance().isUnlock);
                deviceList.get(pos).setChunkCounter(0);
            } else if (deviceList.get(pos).isAuthenticateWithLongPassword()) {
                deviceList.get(pos).setAuthenticateWithLongPassword(false);
                int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, getString(R.string.app_name_bt));
                mBluetoothLeService.secureAuthenticate(Address, deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(encryptionCounter), AppConstants.hexToString(AppConstants.bytesToHex(deviceList.get(pos).getAM1Chunk().get(deviceList.get(pos).getChunkCounter()))), false, true);
                deviceList.get(pos).setChunkCounter(0);
            } else if (deviceList.get(pos).isChangePasswordLong()) {
                deviceList.get(pos).setChangePasswordLong(false);
                int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, getString(R.string.app_name_bt));
                mBluetoothLeService.secureCreatePassword(Address, deviceList.get(pos).getDeviceID(), AppConstants.hexToString(AppConstants.bytesToHex(deviceList.get(pos).getAM1Chunk().get(deviceList.get(pos).getChunkCounter()))), deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(encryptionCounter), true, false, true);
                deviceList.get(pos).setChunkCounter(0);
            }
        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandSecureFinish(String Address, byte[] data, String cmd) {
        int pos = mBluetoothLeService.getGattObjectPosition(Address, null);

        // On success with a long response, the text after the first 8 spaceless characters is the
        // first part of M2. The finish flag makes the next read complete M2, and the read asks for
        // the current offset. The encryption and decryption counters both start again at 1 for the
        // new session.
        if (pos != -1 && data[1] == 0x00) {
            AppLog.i(TAG, "SUCCESS");
            if (deviceList.get(pos).isLongResponse()) {
                cmd = cmd.replace(" ", "");
                String m2String = cmd.substring(8, cmd.length());
                deviceList.get(pos).setFormSecureFinish(true);
                deviceList.get(pos).setM2String(m2String);
                AppLog.e(TAG, "M2 :: " + Address + " :: " + m2String);
                mBluetoothLeService.readResponse(Address, deviceList.get(pos).getSecureStartResponseCounter());
                deviceList.get(pos).setEncryptionCounter(1, mContext, mContext.getResources().getString(R.string.app_name_bt));
                deviceList.get(pos).setDecryptionCounter(1);
            }
        } else {
            AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
            // Code 0x03 marks the encryption incomplete and disconnects. Other failure codes are
            // only logged.
            if (pos != -1 && data[1] == 0x03) {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(false);
                mBluetoothLeService.disconnect(Address);
            }
        }

        return false;
    }

    @Override
    public boolean commandBLEPair(String address, byte[] data) {
        final int pos = mBluetoothLeService.getGattObjectPosition(address, null);
        // Needs at least the two header bytes before data[1] is read.
        if (data.length < 2) {
            AppLog.e(TAG, "ERROR : Unknown, Length : " + data.length);
            return false;
        }
        switch (data[1]) {
            case 0x40:
                // Code 0x40 carries a PIN in the last 4 bytes, read as UTF-8 and shown centred in
                // a non-cancelable dialog. For example, a 10-byte reply gives bytes 6 to 9.
                byte[] pinBytes = Arrays.copyOfRange(data, Math.max(0, data.length - 4), data.length);
                String pinCode = new String(pinBytes, StandardCharsets.UTF_8);
                AppLog.e(TAG, "BLE PIN :: " + pinCode);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Pairing...");
                builder.setMessage("Enter following PIN to pair device\n" + new String(pinBytes, StandardCharsets.UTF_8));
                builder.setCancelable(false);
                alertDialog = builder.create();
                alertDialog.show();
                Objects.requireNonNull((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                break;
            case 0x00:
                byte[] deviceIDBytes;
                // While pairing is pending, a success reply sends the follow-up BLEPair "0206"
                // with a fresh counter and clears the pending flag. The break leaves the switch
                // here, so no success dialog is shown yet.
                if (deviceList.get(pos).isBlePairingPending()) {
                    int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.BLEPair(address, "0206", "" + encryptionCounter);
                    deviceList.get(pos).setBlePairingPending(false);
                    break;
                } else {
                    // Otherwise the last 8 bytes are the paired device ID. The PIN dialog is
                    // dismissed and a success alert shows the ID.
                    deviceIDBytes = Arrays.copyOfRange(data, Math.max(0, data.length - 8), data.length);
                    AppLog.e(TAG, "DEVICE ID :: " + new String(deviceIDBytes, StandardCharsets.UTF_8));
                }
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                final byte[] finalDeviceIDBytes = deviceIDBytes;
                AppConstants.ShowAlertWithOneButton("Success", "Device with ID " + new String(deviceIDBytes, StandardCharsets.UTF_8) + " paired successfully", null, false, mContext,
                        new OnAlertButtonListener() {
                            @Override
                            public void onClick() {
                                // After the user confirms, the drive stores the ID, marks the
                                // pairing done and saves the list. It clears handshake state and
                                // serial, marks the operation completed so the role request
                                // follows the query, and restarts the secure start with identity
                                // "1" and argument "31".
                                deviceList.get(pos).setDeviceID(new String(finalDeviceIDBytes, StandardCharsets.UTF_8));
                                deviceList.get(pos).setBlePairingSuccess(true);
                                SharedPrefsUtils.setArraylistDevicePreference(DeviceScanActivity.this.getApplicationContext(), "DeviceList", deviceList);
                                deviceList.get(pos).setLockStatusBytes(null);
                                deviceList.get(pos).setChunkCounter(0);
                                deviceList.get(pos).setSecureQueryPerformed(false);
                                deviceList.get(pos).setDeviceIdFetched(false);
                                deviceList.get(pos).setSerialNumber("");
                                deviceList.get(pos).setOperationCompleted(true);
                                deviceList.get(pos).getCppUtils().setIdentity("1", address);
                                deviceList.get(pos).getCppUtils().composeSecureStart(address);
                                deviceList.get(pos).getCppUtils().printSecureState(address);
                                mBluetoothLeService.secureStart(address, "31");
                            }
                        });

                break;
            case 0x02:
                // Code 0x02 reports a wrong PIN. The device is expected to send a new PIN prompt,
                // and nothing changes here.
                AppConstants.ShowAlertWithOneButton("Fail", "Entered PIN Incorrect, Please enter PIN again.", null, false, mContext);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean commandSecureQuery(String Address, byte[] data, String cmd) {
        int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
        // Sets up session keys only once per connection. actionGattConnected, disconnectDevice and
        // startSecureCommand clear the flag.
        if (pos != -1 && !deviceList.get(pos).isSecureQueryPerformed()) {
            switch (data[1]) {
                case 0x00:
                    try {
                        deviceList.get(pos).setEncrypted(true);
                        cmd = cmd.replace(" ", "");
                        AppLog.d(TAG, "DBTE : Status Byte length : " + cmd.length());
                        // On the spaceless cmd, characters 10 and 11 are the key number, read as
                        // decimal. Characters 14 and 15 are the status counter and 16 and 17 the
                        // command counter, both read as hex. Everything from 18 on is the session
                        // ID. For example, "02" gives key 2, "1F" gives a decryption counter of
                        // 31, and "0A" gives an encryption counter of 10.
                        String currentKey = cmd.substring(10, 12);
                        AppLog.d(TAG, "DBTE : Current Key Response : " + currentKey);
                        cmd = cmd.substring(8);
                        String statusCounter = cmd.substring(6, 8);
                        AppLog.d(TAG, "DBTE : Status Message Counter : " + statusCounter);
                        String commandCounter = cmd.substring(8, 10);
                        AppLog.d(TAG, "DBTE : Command Message Counter : " + commandCounter);
                        cmd = cmd.substring(10);
                        String sessionID = cmd;
                        AppLog.d(TAG, "DBTE : Session ID : " + sessionID);
                        int key = Integer.parseInt(currentKey);
                        // Both session IVs come from the same key number: the command one is
                        // stored as session key C and used on every later secure command, and the
                        // response one is stored as S.
                        String IV_CMD = deviceList.get(pos).getCppUtils().computeSessionKeyIVCMD(key, Address);
                        AppLog.e(TAG, "CPPUtils : computeSessionKeyIVCMD : " + Address);
                        deviceList.get(pos).setComputeSessionKeyC(IV_CMD);
                        int commandCounterValue = Integer.parseInt(commandCounter, 16);
                        deviceList.get(pos).setEncryptionCounter(commandCounterValue, mContext, mContext.getResources().getString(R.string.app_name_bt));
                        AppLog.d(TAG, "DBTE : Encryption Counter (" + Address + ") : " + commandCounterValue);
                        int statusCounterValue = Integer.parseInt(statusCounter, 16);
                        deviceList.get(pos).setDecryptionCounter(statusCounterValue);
                        String IV_RSP = deviceList.get(pos).getCppUtils().computeSessionKeyIVRSP(key, Address);
                        AppLog.e(TAG, "CPPUtils : computeSessionKeyIVRSP : " + Address);
                        deviceList.get(pos).setComputeSessionKeyS(IV_RSP);
                        deviceList.get(pos).getCppUtils().printSecureState(Address);
                        deviceList.get(pos).setSecureQueryPerformed(true);
                        AppLog.i(TAG, "SUCCESS : Secure Query Performed Successfuly.");

                        // If the drive's operation is marked completed, the role request follows
                        // after a 100 ms pause, with the ID and encryption-complete flags cleared.
                        // Otherwise the drive is marked fetched, complete and operation-completed,
                        // and nothing more is sent.
                        if (deviceList.get(pos).isOperationCompleted()) {
                            int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                            deviceList.get(pos).setDeviceIdFetched(false);
                            deviceList.get(pos).setEncryptionProcessComplete(false);
                            mBluetoothLeService.aSleep(100);
                            mBluetoothLeService.GetSecureRoleDev(Address, deviceList.get(pos).getComputeSessionKeyC(), "" + encryptionCounter);
                        } else {
                            deviceList.get(pos).setDeviceIdFetched(true);
                            deviceList.get(pos).setEncryptionProcessComplete(true);
                            deviceList.get(pos).setOperationCompleted(true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                    break;
            }
        } else {
            // Reset mode: each repeated query reply from a consumer drive is counted. Once the
            // drive reports unlocked, reset mode ends, the reset is marked done, adding is enabled
            // again and the nickname is requested.
            if (pos != -1 && isFromReset && deviceList.get(pos).isConsumerDrive()) {
                countForReset++;
                if (deviceList.get(pos).isUnlocked) {
                    isResetDone = true;
                    isEncryptionProcessFinish = true;
                    isFromReset = false;
                    countForReset = 0;
                    int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.GetNickName(Address, deviceList.get(pos).getComputeSessionKeyC(), "" + encryptionCounter);
                }
            }

            AppLog.e(TAG, "OTHER : Secure Query Already Performed " + data[0]);
        }

        return false;
    }

    @Override
    public boolean commandGetFirmwareVersionPartOne(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                AppLog.i(TAG, "SUCCESS");
                // Turns the reply into hex and drops the first 8 characters, the 4 header bytes.
                // The rest is made readable, cut at the first comma and stripped of spaces. For
                // example, "V 1.0,abc" becomes "V1.0".
                String cmd = AppConstants.bytesToHex(data);
                AppLog.v(TAG, "Firmware Version Raw Response : " + cmd);
                cmd = cmd.substring(8);
                cmd = AppConstants.hexStringToReadableString(cmd.trim());
                AppLog.v(TAG, "Firmware Version Readable Response : " + cmd);
                String[] partData = cmd.split(",");
                cmd = partData[0];
                AppLog.i(TAG, "Firmware Version : " + cmd);
                cmd = cmd.replaceAll(" ", "");
                // The version is stored and the device ID requested only when the drive is still
                // available in the service.
                if (AppConstants.isDeviceAvailable(mBluetoothLeService, Address)) {
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setFirmwareVersion(cmd);
                    mBluetoothLeService.getDeviceID(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)));
                }
                break;
            default:
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                break;
        }
        return false;
    }

    @Override
    public boolean commandGetPackageDescription(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                // Each success asks for one location fix and saves it as the phone location that
                // the map row action opens.
                SingleShotLocationProvider.requestSingleUpdate(this,
                        new SingleShotLocationProvider.LocationCallback() {
                            @Override
                            public void onNewLocationAvailable(Location location) {
                                AppLog.e("location.toString()", location.getLongitude() + "," + location.getLatitude());
                                Preferences.setPhoneLocation(mContext, location.getLatitude(), location.getLongitude());
                            }
                        });
                // When SettingsActivity is removing a password, this reply only marks the
                // operation completed and clears that flag.
                if (SettingsActivity.getInstance() != null && SettingsActivity.getInstance().fromRemovePassword) {
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);
                    SettingsActivity.getInstance().fromRemovePassword = false;
                } else if (mBluetoothLeService.getGattObjectPosition(Address, null) != -1) {
                    // Otherwise the description is parsed like the firmware version: skip 8 hex
                    // characters, make readable, cut at the first comma, drop spaces. It is
                    // stored, and a status no-op with a fixed argument follows. An address not in
                    // the list is disconnected.
                    isEncryptionProcessFinish = false;
                    String cmd = AppConstants.bytesToHex(data);
                    AppLog.v(TAG, "Package Description Raw Response : " + cmd);
                    cmd = cmd.substring(8);
                    cmd = AppConstants.hexStringToReadableString(cmd.trim());
                    AppLog.v(TAG, "Package Description Readable Response : " + cmd);
                    String[] partData = cmd.split(",");
                    cmd = partData[0];
                    AppLog.i(TAG, "Package Description : " + cmd);
                    cmd = cmd.replaceAll(" ", "");
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setPackageDescription(cmd);
                    mBluetoothLeService.statusNoOperation(Address, "314159265358E475", false);
                } else {
                    mBluetoothLeService.disconnect(Address);
                }
                break;
            case 0x02:
                // With no break, code 0x02 disconnects and then also runs the default logging.
                mBluetoothLeService.disconnect(Address);
            default:
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                break;
        }
        return false;
    }

    @Override
    public boolean commandStatusNooperation(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                // A successful no-op leads to the firmware version request.
                mBluetoothLeService.getFirmwareVersion(Address);
                break;
        }
        return false;
    }

    @Override
    public boolean commandSetRemoteEnforce(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                // Sends the remote-management UI action with false, the flag this file's own UI
                // receivers treat as hiding the progress dialog, and a reading message.
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_RM_MGMT", false, getString(R.string.Title_Reading));
                break;
        }
        return false;
    }

    @Override
    public boolean secureStatusCharacteristics(Context context, Intent intent, byte[] data) {
        String Address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
        // Does the same as the 0x00 case of statusCharacteristics, except that it does not refresh
        // the row. Other codes are ignored.
        switch (data[1]) {
            case 0x00:
                if (deviceList != null && pos != -1) {
                    AppLog.e(TAG, "UNLOCK STATUS UPDATE :: " + AppConstants.bytesToHex(data));
                    deviceList.get(pos).setLockStatusBytes(data);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean commandGetRole(String Address, byte[] data) {
        byte status = data[1];
        switch (status) {
            case 0x00:
                AppLog.i(TAG, "SUCCESS");
                int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
                // For a consumer drive, a reply whose hex ends in "09" means no password is set.
                // Any other ending means one is set.
                if (deviceList.get(pos).isConsumerDrive()) {
                    if (AppConstants.bytesToHex(data).endsWith("09"))
                        deviceList.get(pos).setConsumerDriveWithPassword(false);
                    else deviceList.get(pos).setConsumerDriveWithPassword(true);
                }
                deviceList.get(pos).setLockStatusBytes(data);
                notifyItemChanged(pos);
                // Stores the reply as status bytes, refreshes the row, then requests the serial
                // number with a fresh counter.
                int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureNewSerialNo(Address, deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(encryptionCounter));
                break;
            default:
                AppLog.e(TAG, "ERROR : Unknown, Code : " + status);
                break;
        }
        return false;
    }

    @Override
    public boolean commandGetLastAuth(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                // Shows the serial instead of the encryption label and marks the ID fetched. It
                // increments the counter before choosing the proximity setting, so one counter
                // value is used whichever setting is sent.
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowEncryptionLabel(false);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowSerialNumber(true);
                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDeviceIdFetched(true);
                SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getDeviceAddress());
                int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
                int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                // Proximity auto-lock is sent as "true" if step-away auto-lock is prohibited in
                // the drive's settings or the per-address preference is set. The preference key
                // uses the address with its colons removed.
                if (settingsDataManager.getStepAwayAutoLockProhibited() || Preferences.getBoolean(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(Address))) {
                    mBluetoothLeService.secureSetProximity(Address, "true", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + encryptionCounter);
                } else {
                    mBluetoothLeService.secureSetProximity(Address, "false", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + encryptionCounter);
                }
                break;
            case 0x01:
                break;
        }
        return false;
    }

    @Override
    public boolean commandSerialNo(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                AppLog.i(TAG, "SUCCESS");
                int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
                // Character 7 of the binary text of data[2] decides whether more serial data
                // follows. With '1', the text after the first 4 characters is appended and the
                // long serial response is requested. With anything else, this is the last part.
                String binaryData = AppConstants.byteToBinary(data[2]);
                if (binaryData.charAt(7) == '1') {
                    String serialNO = new String(data);
                    AppLog.e("HELLO", "SET PREFERENCE 2 :: " + deviceList.get(pos).getSerialNumber());
                    // The serial text after the first 4 characters is appended to what is stored.
                    // actionGattConnected and the pairing dialog's OK reset the serial to "", so
                    // the parts do not pile up across handshakes.
                    serialNO = deviceList.get(pos).getSerialNumber() + serialNO.substring(4);
                    deviceList.get(pos).setSerialNumber(serialNO);
                    int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.secureNewSerialNoLongResponse(Address, deviceList.get(pos).getComputeSessionKeyC(), String.valueOf(encryptionCounter));
                } else {
                    String serialNO = new String(data);
                    AppLog.e("HELLO", "SET PREFERENCE 3 :: " + deviceList.get(pos).getSerialNumber());
                    serialNO = deviceList.get(pos).getSerialNumber() + serialNO.substring(4);
                    deviceList.get(pos).setSerialNumber(serialNO);
                    // Non-consumer drives show the serial now. Consumer drives keep the encryption
                    // label until later replies.
                    if (!deviceList.get(pos).isConsumerDrive()) {
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowEncryptionLabel(false);
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowSerialNumber(true);
                        notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
                        deviceList.get(pos).setDeviceIdFetched(true);
                    }
                    int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(pos).getDeviceAddress());
                    settingsDataManager.setDeviceId(deviceList.get(pos).getDeviceID());
                    AppLog.e("HELLO", "SET PREFERENCE 1 :: " + deviceList.get(pos).getSerialNumber());
                    settingsDataManager.setDeviceSerialNumber(deviceList.get(pos).getSerialNumber());
                    // An unpaired keypad drive waits 250 ms on the calling thread and then starts
                    // pairing with BLEPair "01". Every other drive goes on to read its app data.
                    if (!deviceList.get(pos).isBlePairingSuccess() && (deviceList.get(pos).getDriveType() != null) && deviceList.get(pos).getDriveType().equals(DriveType.CONSUMER_KEYPAD.toString())) {
                        try {
                            Thread.sleep(250);
                            mBluetoothLeService.BLEPair(Address, "01", "" + encryptionCounter);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mBluetoothLeService.secureGetAppDataCommand(Address, deviceList.get(pos).getComputeSessionKeyC(), "" + deviceList.get(pos).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), false);
                    }
                }
                break;
            default:
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandSerialNoLong(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                AppLog.i(TAG, "SUCCESS");
                // The final serial part after the first 4 characters is appended to what is
                // stored. The serial is shown for every drive kind and the ID marked fetched.
                // Unlike commandSerialNo, the counter increment here is keyed by the
                // app_name_admin string.
                String serialNO = new String(data);
                AppLog.e("HELLO", "SET PREFERENCE 4 :: " + deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber());
                serialNO = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber() + serialNO.substring(4);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setSerialNumber(serialNO);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowEncryptionLabel(false);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowSerialNumber(true);
                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDeviceIdFetched(true);

                int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
                int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_admin));
                SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(pos).getDeviceAddress());
                settingsDataManager.setDeviceId(deviceList.get(pos).getDeviceID());
                settingsDataManager.setDeviceSerialNumber(deviceList.get(pos).getSerialNumber());
                if (!deviceList.get(pos).isBlePairingSuccess() && (deviceList.get(pos).getDriveType() != null) && deviceList.get(pos).getDriveType().equals(DriveType.CONSUMER_KEYPAD.toString())) {
                    try {
                        Thread.sleep(250);
                        mBluetoothLeService.BLEPair(Address, "01", "" + encryptionCounter);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    mBluetoothLeService.secureGetAppDataCommand(Address, deviceList.get(pos).getComputeSessionKeyC(), "" + deviceList.get(pos).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), false);
                }
                break;
            default:
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean commandDEKPurgeDelay(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                String cmd = AppConstants.bytesToHex(data);
                // Lock override is on when the reply's hex ends in "FFFF", and off otherwise. The
                // override progress is then hidden.
                if (cmd.substring(cmd.length() - 4).equalsIgnoreCase("FFFF")) {
                    SettingsDataManager.getInstance(mContext, Address).setLockOverride(true);
                } else {
                    SettingsDataManager.getInstance(mContext, Address).setLockOverride(false);
                }

                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI__LOCK_OVERRIDE", false, getString(R.string.Alert_Please_Wait));

                // With SettingsActivity closed, the app data is read. With it open, the reply is
                // stored and the drive is locked.
                if (SettingsActivity.getInstance() == null) {
                    int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
                    int countWrite = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.secureGetAppDataCommand(Address, deviceList.get(pos).getComputeSessionKeyC(), "" + countWrite, false);
                } else {
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setLockStatusBytes(data);
                    int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(this, mContext.getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.secureLockDev(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + encryptionCounter);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean commandInactivityTimeOutGet(String Address, String cmd, String getCmd, byte[] data) {
        byte status = data[1];
        switch (status) {
            case 0x00:
                AppLog.i(TAG, "SUCCESS");
                // When cmd is longer than 14 characters, the last two characters of getCmd are
                // read as hex. For example, "1E" is stored as the timing "30". The ID is marked
                // fetched and the optional-data broadcast sent.
                if (cmd.length() > 14) {
                    String text = getCmd.substring(getCmd.length() - 2, getCmd.length()).trim();
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setAutoLockTiming("" + Integer.parseInt(text, 16));
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDeviceIdFetched(true);
                    broadcastUpdateOptional(Address);
                }

                break;
            default:
                AppLog.e(TAG, "ERROR : Unknown, Code : " + status);
                break;
        }
        return false;
    }

    @Override
    public boolean commandInactivityTimeOutSet(String Address, byte[] data) {
        byte status = data[1];
        switch (status) {
            case 0x00:
                AppLog.i(TAG, "SUCCESS");
                // Success hides the auto-lock screen's writing progress. The true return is one of
                // only two handlers here that return true.
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", false, getString(R.string.writing));
                break;
            default:
                AppLog.e(TAG, "ERROR : Unknown, Code : " + status);
                break;
        }
        return true;
    }

    @Override
    public boolean commandUnlock(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                AppLog.e(TAG, "TEST :: " + Integer.toHexString(data[2]));
                AppLog.e(TAG, "COMMAND_UNLOCK UI :: " + AppConstants.bytesToHex(data));
                // Stores the status, marks the drive unlocked, refreshes all rows and broadcasts
                // the status. The unlock screen's progress is hidden with the authenticating or
                // unlocking message, depending on the long-password flags.
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setLockStatusBytes(data);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDeviceUnLocked(true);
                notifyDataSetChanged();
                broadcastStatusUpdate(Address);
                if ((deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isChangePasswordLong()) || (deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isLongPassword())) {
                    mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.authenticating_device));
                } else {
                    mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.unlocking_device));
                }
                // A consumer drive with CreatePasswordActivity open goes on to create the password
                // instead of logging an unlock event.
                if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isConsumerDrive() && CreatePasswordActivity.getInstance() != null) {
                    CreatePasswordActivity.getInstance().createPassword();
                } else {
                    AppLog.i(TAG, "SUCCESS");
                    // The Unlock Drive event is tracked once per unlock, because
                    // isMixpanelEntryAdded stays true until a lock reply or an unknown unlock code
                    // resets it. Both role branches send the same biometric and remember-password
                    // properties.
                    if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isMixpanelEntryAdded()) {
                        AppLog.e(TAG, "Mixpanel Entry Added: ");
                        MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(R.string.mixpanel_app_id_bt));
                        JSONObject props = new JSONObject();
                        try {
                            props.put("DeviceID", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getDeviceID());
                            props.put("Serial Number", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber());
                            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isAdmin()) {
                                props.put("Role", "Admin");
                                props.put("Biometric Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isUnlockUsingBiometric());
                                props.put("Remember Password Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isUnlockUsingRememberPassword());
                            } else {
                                props.put("Role", "User");
                                props.put("Biometric Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isUnlockUsingBiometric());
                                props.put("Remember Password Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isUnlockUsingRememberPassword());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mixpanel.track("Unlock Drive", props);
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setMixpanelEntryAdded(true);
                    }
                }
                break;
            case 0x04:
                // Code 0x04 stores the status bytes, refreshes the row, hides the progress and
                // broadcasts the status, so the unlock screen can report the wrong credentials.
                AppLog.e(TAG, "ERROR : Invalid Credentials, Code : " + data[1]);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setLockStatusBytes(data);
                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
                if ((deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isChangePasswordLong()) || (deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isLongPassword())) {
                    mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.authenticating_device));
                } else {
                    mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.unlocking_device));
                }
                broadcastStatusUpdate(Address);
                break;
            default:
                // An unknown code clears the tracking flag, so the next successful unlock is
                // tracked again.
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setMixpanelEntryAdded(false);
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                break;
        }
        return false;
    }

    @Override
    public boolean commandAuthenticate(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                // Same handling as commandUnlock without event tracking. Success marks the drive
                // unlocked. Code 0x04 stores the status, and both hide the authenticate screen's
                // progress. Returns true.
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setLockStatusBytes(data);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDeviceUnLocked(true);
                notifyDataSetChanged();
                broadcastStatusUpdate(Address);
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTHENTICATE_SCREEN", false, getString(R.string.authenticating_device));
                break;
            case 0x04:
                AppLog.e(TAG, "ERROR : Invalid Credentials, Code : " + data[1]);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setLockStatusBytes(data);
                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTHENTICATE_SCREEN", false, getString(R.string.authenticating_device));
                broadcastStatusUpdate(Address);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean commandReadOnlySet(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                AppLog.i(TAG, "SUCCESS");
                // Success hides the settings screen's progress, stores the reply and then locks
                // the drive with a fresh counter.
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setLockStatusBytes(data);
                int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(this, mContext.getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureLockDev(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + encryptionCounter);
                break;
            default:
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                break;
        }
        return false;
    }

    @Override
    public boolean commandLock(Context context, String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                AppLog.e(TAG, "TEST :: " + Integer.toHexString(data[2]));
                AppLog.i(TAG, "SUCCESS");
                // Stores the status, marks the drive locked, and hides this screen's progress
                // through the device-scan UI action. The Lock Drive event is sent with role
                // "User", and the unlock tracking flag is cleared.
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setLockStatusBytes(data);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDeviceLocked(true);
                notifyDataSetChanged();
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN", false, getString(R.string.Locking_Device));

                MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, getResources().getString(R.string.mixpanel_app_id_bt));
                JSONObject props = new JSONObject();
                try {
                    props.put("DeviceID", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getDeviceID());
                    props.put("Serial Number", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber());
                    props.put("Role", "User");
                    mixpanel.track("Lock Drive", props);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setMixpanelEntryAdded(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                break;
        }
        return false;
    }

    @Override
    public boolean commandFactoryReset(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                AppLog.i(TAG, "SUCCESS");
                // A successful reset marks the reset done, enables adding, stops the command timer
                // and clears app data. It deletes the drive's settings and its touch-ID, remember
                // and proximity preferences, then requests the nickname with a fresh counter.
                isResetDone = true;
                isEncryptionProcessFinish = true;
                mBluetoothLeService.closeCommandTimer(Address);
                int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
                deviceList.get(pos).setAppData((byte) 0x00);
                SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getDeviceAddress());
                settingsDataManager.deleteDevicePreferences();
                Preferences.setValue(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Address), false);
                Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Address), "");
                Preferences.setValue(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(Address), false);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setLockStatusBytes(data);
                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
                int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.GetNickName(Address, deviceList.get(pos).getComputeSessionKeyC(), "" + encryptionCounter);
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                break;
            case 0x02:
                AppLog.e(TAG, "ERROR : Command Failed, Code : " + data[1]);
                // Code 0x02 stores the status, broadcasts it, shows a toast and stops the command
                // timer without changing any flags.
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setLockStatusBytes(data);
                broadcastStatusUpdate(Address);
                Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.Alert_ValidDeviceID_Message), Toast.LENGTH_LONG).show();
                mBluetoothLeService.closeCommandTimer(Address);
                break;
            default:
                // Any other code starts reset mode, which commandSecureQuery watches.
                isFromReset = true;
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                break;
        }
        return false;
    }

    @Override
    public boolean commandGetNickName(String Address, byte[] data) {
        AppLog.e(TAG, "commandGetNickName: " + data[1]);
        switch (data[1]) {
            case 0x00:
                // The name is the reply text after the first 4 characters. It is set on the
                // service list, the saved list is reloaded into the service, the same position is
                // renamed there, and the result is saved.
                int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
                AppLog.e(TAG, "commandGetNickName: " + new String(data).substring(4));
                String text = new String(data);
                text = text.substring(4);
                String nickName = text;
                mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDeviceName(nickName);
                mBluetoothLeService.setScannedDeviceList(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", BuildConfig.VERSION_CODE));
                mBluetoothLeService.getScannedDeviceList().get(pos).setDeviceName(nickName);
                SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", mBluetoothLeService.getScannedDeviceList());
                String binaryData = AppConstants.byteToBinary(data[2]);
                // When the binary text of data[2] ends in "1", more name data follows. The flags
                // route the next read to the nickname path, and a secure read of 12 is requested.
                // Otherwise the row is only refreshed.
                if (binaryData.endsWith("1")) {
                    isFromGetNickName = true;
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setFormSecureFinish(true);
                    int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));

                    mBluetoothLeService.secureReadResponse(Address, encryptionCounter, 12);
                } else {
                    notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
                }
                // Dismisses the progress dialog and closes the reset, unlock and OTP screens,
                // ending the reset flow for this drive.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if (DriveResetActivity.getInstace() != null) {
                    DriveResetActivity.getInstace().finish();
                }
                if (UnlockActivity.getInstance() != null) {
                    UnlockActivity.getInstance().finish();
                }
                if (ConfirmOtpActivity.getInstance() != null) {
                    ConfirmOtpActivity.getInstance().finish();
                }

                break;
        }
        return false;
    }

    @Override
    public boolean commandChangeSetPassword(String Address, byte[] data) {
        // Every code first stores the reply and refreshes the row. Success marks the drive valid.
        // Every code except 0x01 hides both the create and change password progress screens, and
        // 0x02 also shows a failure toast.
        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setLockStatusBytes(data);
        notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
        switch (data[1]) {
            case 0x00:
                AppLog.i(TAG, "SUCCESS");
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setIsValid(true);
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
                broadcastStatusUpdate(Address);
                break;
            case 0x02:
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
                AppLog.e(TAG, "ERROR : Failed, Code : " + data[1]);
                Toast.makeText(this.getApplicationContext(), "Failed", Toast.LENGTH_LONG).show();
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));
                break;
            case 0x01:
                break;
            default:
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));
                break;
        }
        return false;
    }

    @Override
    public boolean commandSetNickname(String Address, byte[] data) {
        // Hides the change-name progress whatever the status code.
        mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN", false, getString(R.string.changing_name));
        return false;

    }

    @Override
    public boolean commandGetAppData(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:

                // Success enables adding again. Unless the drive has stepped away, a consumer
                // drive requests its last authentication and any other drive gets its proximity
                // setting. In both cases a fresh counter is used.
                isEncryptionProcessFinish = true;
                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
                int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
                SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(pos).getDeviceAddress());
                if (!deviceList.get(pos).isStepAway()) {
                    AppLog.i(TAG, "SUCCESS");
                    if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isConsumerDrive()) {
                        int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.GetLastAuth(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + encryptionCounter);
                    } else {
                        int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                        // The same proximity rule as commandGetLastAuth: "true" if auto-lock on
                        // step-away is prohibited in settings or the address-keyed preference is
                        // set.
                        if (settingsDataManager.getStepAwayAutoLockProhibited() || Preferences.getBoolean(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(Address))) {
                            mBluetoothLeService.secureSetProximity(Address, "true", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + encryptionCounter);
                        } else {
                            mBluetoothLeService.secureSetProximity(Address, "false", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + encryptionCounter);
                        }
                    }
                } else {
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowEncryptionLabel(false);
                    notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));

                }
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.SET_APP_DATA", false, getResources().getString(R.string.Title_Reading));

                // Byte 5 is stored as the drive's app data, and bytes 5 and 6 go to
                // generateAppData, so a success reply must have at least 7 bytes.
                deviceList.get(pos).setAppData(data[5]);
                mBluetoothLeService.generateAppData(Arrays.copyOfRange(data, 5, 7), deviceList.get(pos).getDeviceAddress());
                settingsDataManager.setDeviceId(deviceList.get(pos).getDeviceID());
                AppLog.e("HELLO", "SET PREFERENCE 3 :: " + deviceList.get(pos).getSerialNumber());
                settingsDataManager.setDeviceSerialNumber(deviceList.get(pos).getSerialNumber());
                break;
            case 0x01:
                break;
            case 0x04:
            default:
                // Code 0x04 and unknown codes clear the reset state, enable adding, broadcast the
                // status and close DriveResetActivity. Only 0x04 marks the operation complete. For
                // a consumer drive it also opens CreatePasswordActivity when it is the only drive
                // in the list.
                isResetDone = false;
                isEncryptionProcessFinish = true;
                broadcastStatusUpdate(Address);
                if (DriveResetActivity.getInstace() != null) {
                    DriveResetActivity.getInstace().finish();
                }
                if (data[1] == 0x04) {
                    pos = mBluetoothLeService.getGattObjectPosition(Address, null);
                    deviceList.get(pos).setOperationCompleted(true);
                    deviceList.get(pos).setEncrypiton(true);
                    if (deviceList.get(pos).isConsumerDrive()) {
                        deviceList.get(pos).setEncryptionProcessComplete(true);
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDeviceIdFetched(true);
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowEncryptionLabel(false);
                        notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
                        if (deviceList.size() == 1) {
                            Intent mIntent = new Intent(mContext, CreatePasswordActivity.class);
                            mIntent.putExtra("Mac", Address);
                            mContext.startActivity(mIntent);
                        }
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public boolean commandSetAppData(String Address, byte[] data) {
        switch (data[1]) {
            case 0x00:
                // Hides the writing progress and then shows a reading progress on the same
                // app-data action. It dismisses this screen's own dialog and refreshes the row.
                isEncryptionProcessFinish = true;
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.SET_APP_DATA", false, getString(R.string.writing));
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.SET_APP_DATA", true, getString(R.string.Title_Reading));
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));

                break;
        }
        return false;
    }

    @Override
    public boolean commandStepAway(String Address, byte[] data) {
        // Success finishes the drive's first setup. With no saved SED password it checks the
        // remote-wipe state when enabled and settings are closed. With a saved password it unlocks
        // the drive if it is locked or needs no authentication. Both paths then mark the drive
        // complete, stepped away, operation-completed and encrypted.
        final int pos = mBluetoothLeService.getGattObjectPosition(Address, null);
        switch (data[1]) {
            case 0x00:
                SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(pos).getDeviceAddress());

                AppLog.e(TAG, "commandGetAppData: COMPLETED :: " + deviceList.get(pos).isEncryptionProcessComplete());

                if (!deviceList.get(pos).isEncryptionProcessComplete()) {
                    AppLog.e(TAG, "commandGetAppData: ENABLED :: " + settingsDataManager.getRemoteWipeStatus());
                    try {
                        // The saved password key is the prefix joined to the drive serial, and an
                        // empty string means none is saved.
                        if (Preferences.getString(mContext, "COMMAND_SED_PASS" + deviceList.get(pos).getSerialNumber()).equals("")) {
                            if (SettingsActivity.getInstance() == null && settingsDataManager.getRemoteWipeStatus()) {
                                AppController.getInstance().callGetTokenAPI(mContext, new OnTokenGenerate() {
                                    @Override
                                    public void onGenerate(String token) {
                                        checkRemoteWipe(deviceList.get(pos), token, false);
                                    }

                                    @Override
                                    public void onFail() {
                                    }
                                });
                            } else {
                                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowEncryptionLabel(false);
                                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
                            }
                        } else {
                            if (deviceList.get(pos).isDeviceLocked() || !deviceList.get(pos).isAuthenticationRequired()) {
                                int counter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                                mBluetoothLeService.secureUnlock(Address, deviceList.get(pos).getComputeSessionKeyC(), "" + counter, Preferences.getString(mContext, "COMMAND_SED_PASS" + deviceList.get(pos).getSerialNumber()), false, false);
                                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowEncryptionLabel(false);
                                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));

                                // The saved password is copied onto the drive and then cleared
                                // from preferences, unless a remember entry exists for this
                                // address.
                                deviceList.get(pos).setPassword(Preferences.getString(mContext, "COMMAND_SED_PASS" + deviceList.get(pos).getSerialNumber()));
                                if (Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Address)).equals("")) {
                                    Preferences.clearItem(mContext, "COMMAND_SED_PASS" + deviceList.get(pos).getSerialNumber());
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                deviceList.get(pos).setEncryptionProcessComplete(true);
                deviceList.get(pos).setStepAway(true);
                deviceList.get(pos).setOperationCompleted(true);
                deviceList.get(pos).setEncrypiton(true);


                break;
            case 0x02:
                // Code 0x02 completes the drive the same way as code 0x04 in commandGetAppData for
                // consumer drives. For other drives it clears the saved SED password. With no
                // break, it then also runs the default logging.
                deviceList.get(pos).setOperationCompleted(true);
                deviceList.get(pos).setEncrypiton(true);
                if (deviceList.get(pos).isConsumerDrive()) {
                    deviceList.get(pos).setEncryptionProcessComplete(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDeviceIdFetched(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowEncryptionLabel(false);
                    notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
                    if (deviceList.size() == 1) {
                        Intent mIntent = new Intent(mContext, CreatePasswordActivity.class);
                        mIntent.putExtra("Mac", Address);
                        mContext.startActivity(mIntent);
                    }
                } else {
                    Preferences.clearItem(mContext, "COMMAND_SED_PASS" + deviceList.get(pos).getSerialNumber());
                }
            default:
                AppLog.e(TAG, "ERROR : Unknown, Code : " + data[1]);
                break;

        }
        return false;
    }

    /**
     * Hides the drive's encryption label, then reads ResetRequired and Ok from each top-level
     * node, the last one winning. Success with a reset required shows a non-cancelable dialog and
     * sends the secure reset. Success without one clears the remote-reset flag and, from the
     * serial-number option, repeats the row click. Failure shows a toast.
     */
    private void processRemoteWipe(String response, final DeviceData device, boolean fromSerialNoOption) {
        AppLog.d("API Response : ", response);
        int pos = mBluetoothLeService.getGattObjectPosition(device.getDeviceAddress(), null);
        deviceList.get(pos).setShowEncryptionLabel(false);
        notifyItemChanged(mBluetoothLeService.getGattObjectPosition(device.getDeviceAddress(), null));
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(response);
        NodeList nl = doc.getChildNodes();
        boolean isSuccess = false;
        boolean resetRequired = false;
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            resetRequired = parser.getValue(e, "ResetRequired").equalsIgnoreCase("true");
            isSuccess = parser.getValue(e, "Ok").equalsIgnoreCase("true");
        }
        AppLog.i("Api Status : ", isSuccess + "");
        if (isSuccess) {
            if (resetRequired) {
                progressDialog.setMessage("Resetting Device");
                progressDialog.setCancelable(false);
                progressDialog.show();
                int encryptionCounter = device.incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureResetDevice(device.getDeviceAddress(), device.getDeviceID(), device.getComputeSessionKeyC(), encryptionCounter, device.isUnlocked);
            } else {
                device.setRemoteResetRequire(false);
                if (fromSerialNoOption) {
                    deviceAdapter.onClick(device, mBluetoothLeService.getGattObjectPosition(device.getDeviceAddress(), null));
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "Couldn't enable Remote Wipe", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method performs the following operation
     * 1. Checks the drive eligible for remote wipe
     * 2. Check the remote wipe is completed or in pending state
     */
    public void checkRemoteWipe(final DeviceData deviceData, final String token, final boolean fromSerialNoOption) {
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        AppLog.e(TAG, "CHECKING REMOTE WIPE");
        try {
            String baseUrl = "";
            baseUrl = WebServices.CHECK_REMOTE_WIPE_RESET +
                    "login=" + getString(R.string.username_remote_wipe) +
                    "&driveHash=" + AppConstants.SHA1("UAC_DI_1_0|" + deviceData.getSerialNumber()) +
                    "&security=" + WebServices.SECURITY_VERSION;
            VolleyRequest volleyRequest = new VolleyRequest(Request.Method.GET, baseUrl,
                    new OnSuccessListener() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            // The response also sets this activity's result to RESULT_CANCELED
                            // before parsing.
                            setResult(Activity.RESULT_CANCELED);
                            AppConstants.errorCounter = 0;
                            processRemoteWipe(response, deviceData, fromSerialNoOption);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request hides the drive's label and dismisses the dialog. The
                    // listener given to handleError marks the drive as needing a remote reset.
                    int pos = mBluetoothLeService.getGattObjectPosition(deviceData.getDeviceAddress(), null);
                    deviceList.get(pos).setShowEncryptionLabel(false);
                    notifyItemChanged(mBluetoothLeService.getGattObjectPosition(deviceData.getDeviceAddress(), null));
                    progressDialog.dismiss();
                    AppConstants.handleError(DeviceScanActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            deviceData.setRemoteResetRequire(true);
                        }
                    });
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("RENRANOR-USER-APP-SECRET", AppController.getInstance().appUUID);
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }
            };

            volleyRequest.setRetryPolicy(new DefaultRetryPolicy(25 * 1000, 1, 1.0f));
            requestQueue.add(volleyRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // On a second press within 2000 ms, each GATT in the map is closed and removed, taking the
        // first key every pass. The map is then cleared and scanning stopped before the normal
        // Back handling.
        if (doubleBackToExitPressedOnce) {
            while (mBluetoothLeService.mBluetoothGattMap.keySet().iterator().hasNext()) {
                BluetoothGatt mGatt = mBluetoothLeService.mBluetoothGattMap.get(mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next());
                if (mGatt != null) {
                    mGatt.close();
                    mBluetoothLeService.mBluetoothGattMap.remove(mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next());
                }
            }
            mBluetoothLeService.mBluetoothGattMap.clear();
            mBluetoothLeService.scanForDevices(false, false);
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // The Handler uses the main looper here, so the flag is cleared on the UI thread 2000 ms
        // after the first press.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 is handled only when data is present. A QR code that passes isValidQrCode
        // adds a drive unless one with the same serial exists. For example, a saved serial "S1"
        // and a QR SN of "S1" add nothing.
        String macAddress;
        if (data != null) {
            // Request code 101 is the barcode scanner's, 102 ScanActivity's. A non-QR or
            // invalid barcode result opens ScanActivity.
            if (requestCode == 101) {
                //parse barcode results here
                if (data.getStringExtra("barcode_scan_result") != null
                        && data.getStringExtra("barcode_type").equals("QR_CODE")) {
                    AppLog.e(TAG, data.getStringExtra("barcode_scan_result"));
                    Uri uri = Uri.parse(data.getStringExtra("barcode_scan_result"));
                    AppLog.e(TAG, "DOMAIN :: " + uri.getHost());
                    if (isValidQrCode(uri)) {
                        boolean addDevice = deviceList.stream().noneMatch(_item -> _item.getSerialNumber().equals(uri.getQueryParameter("SN")));
                        if (addDevice) {
                            DeviceData deviceData = new DeviceData();
                            deviceData.setDeviceName(uri.getQueryParameter("name"));
                            deviceData.setSerialNumber(uri.getQueryParameter("SN"));
                            deviceData.setDeviceID(uri.getQueryParameter("ID"));
                            // The host picks the drive kind: the consumer host gives a consumer
                            // NORMAL drive, the encrypted host a SED drive, and any other host a
                            // NORMAL drive.
                            if (uri.getHost().contains("consumer.vendor.example")) {
                                deviceData.setConsumerDrive(true);
                                deviceData.setDriveType(DriveType.NORMAL.toString());
                            } else if (uri.getHost().contains("encrypted.vendor.example")) {
                                deviceData.setSedDrive(true);
                                deviceData.setDriveType(DriveType.SED.toString());
                            } else {
                                deviceData.setDriveType(DriveType.NORMAL.toString());
                            }
                            deviceData.setLockStatus(R.string.Status_Disconnected);
                            deviceData.setPackageDescription("");
                            deviceData.setIsValid(true);
                            deviceData.setLockStatusBytes(null);
                            // Reloads the saved list into the service, adds the new drive to both
                            // the scanned and device lists and saves. It then stops the scan and
                            // restarts it after 300 ms on this thread, so the new drive can be
                            // matched by name.
                            mBluetoothLeService.setScannedDeviceList(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", BuildConfig.VERSION_CODE));
                            mBluetoothLeService.addScannedDevice(deviceData);
                            mBluetoothLeService.addDevice(deviceData);
                            SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", mBluetoothLeService.getScannedDeviceList());
                            notifyDataSetChanged();
                            mBluetoothLeService.scanForDevices(false, false);
                            try {
                                Thread.sleep(300);
                                mBluetoothLeService.scanForDevices(true, false);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Intent mIntent = new Intent(this, ScanActivity.class);
                        mIntent.putExtra("driveType", DriveType.NORMAL.toString());
                        startActivityForResult(mIntent, 102);
                    }
                } else {
                    Intent mIntent = new Intent(this, ScanActivity.class);
                    mIntent.putExtra("driveType", DriveType.NORMAL.toString());
                    startActivityForResult(mIntent, 102);
                }
            }
        }
        // This runs for every ScanActivity result with RESULT_OK, and
        // needs an "Address" extra. It does the same setup as startSecureCommand but without
        // resetting counters and flags.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            // Runs for every ScanActivity result with RESULT_OK. A missing Address extra or an
            // unknown address gives no usable position for the setup below.
            macAddress = data.getExtras().getString("Address");
            int pos = mBluetoothLeService.getGattObjectPosition(macAddress, null);
            deviceList.get(pos).setUUID(macAddress);
            if (deviceList.get(pos).getDriveType().equals(DriveType.CONSUMER_KEYPAD.toString())) {
                deviceList.get(pos).getCppUtils().setIdentity("#", macAddress);
            } else {
                deviceList.get(pos).getCppUtils().setIdentity("*", macAddress);
            }
            deviceList.get(pos).getCppUtils().composeSecureStart(macAddress);
            deviceList.get(pos).getCppUtils().printSecureState(macAddress);

            if (deviceList.get(pos).getDriveType().equals(DriveType.CONSUMER_KEYPAD.toString())) {
                mBluetoothLeService.secureStart(macAddress, "23");
            } else {
                mBluetoothLeService.secureStart(macAddress, "2a");
            }
        }

        // The OTP screen returns the drive address in "Mac". When no authentication is required,
        // UnlockActivity opens in unlock mode for a locked drive and in authenticate mode
        // otherwise. When authentication is required, it opens only for a locked drive.
        if (requestCode == REQUEST_CODE_2FA_OTP && data != null) {
            macAddress = data.getStringExtra("Mac");
            int pos = mBluetoothLeService.getGattObjectPosition(macAddress, null);

            if (!deviceList.get(pos).isAuthenticationRequired()) {

                if (deviceList.get(pos).isDeviceLocked()) { //unlock
                    Intent mIntent = new Intent(mContext, UnlockActivity.class);
                    mIntent.putExtra("Mac", macAddress);
                    mIntent.putExtra("isUnlock", true);
                    mContext.startActivity(mIntent);
                } else { //authenticate
                    Intent mIntent = new Intent(mContext, UnlockActivity.class);
                    mIntent.putExtra("Mac", macAddress);
                    mIntent.putExtra("isUnlock", false);
                    mContext.startActivity(mIntent);
                }
            } else {
                if (deviceList.get(pos).isDeviceLocked()) {
                    Intent mIntent = new Intent(mContext, UnlockActivity.class);
                    mIntent.putExtra("Mac", macAddress);
                    mIntent.putExtra("isUnlock", true);
                    mContext.startActivity(mIntent);
                }
            }
        }

    }
}
