/*
 * Base activity that takes the user through the Bluetooth prerequisites before calling
 * onBleSatisfy, and gives a do-nothing default for every OnReceiveNewBroadcastListener callback.
 * checkBleRequirement checks runtime permissions first and then whether the Bluetooth adapter is
 * on. Whenever it must ask the user, it starts a system request and returns, and
 * onRequestPermissionsResult or onActivityResult calls it again once the answer arrives. An
 * accepted location settings dialog, opened by isGpsOn, re-enters it the same way. A static
 * context set through setContext is shared process-wide through getContext.
 */
package com.renranor.datalock_resources.application;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.renranor.datalock_resources.listeners.OnReceiveNewBroadcastListener;
import com.renranor.datalock_resources.utils.AppLog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * This is the base class of Application which extends Activity class
 */
public abstract class DataLockApplication extends AppCompatActivity implements OnReceiveNewBroadcastListener {

    public static final String TAG = "DataLockApplication";
    /**
     * Static so that any code can reach it through getContext; it stays null until setContext is
     * called.
     */
    public static Context mContext;
    /**
     * Each request code is distinct, which lets onRequestPermissionsResult and onActivityResult
     * tell which prompt a result answers.
     */
    private static final int BLE_PERMISSION_REQ_CODE = 111;
    private static final int LOCATION_ENABLE_REQ_CODE = 112;
    private static final int REQUEST_ENABLE_BT = 114;
    private static final int BATTERY_OPTIMIZE_REQ_CODE = 113;
    /**
     * Asked for below Android 10. It holds the same fine and coarse location pair as
     * blePermission10, so both branches before Android 12 request identical sets.
     */
    private static final String[] blePermission = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] blePermission10 = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * From Android 12 (API S), scanning and connecting also need the BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT runtime permissions.
     */
    private static final String[] blePermission12 = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    public static Context getContext() {
        return mContext;
    }

    /**
     * Stores the shared context, then loads the native library dbte through System.loadLibrary,
     * which throws UnsatisfiedLinkError if the library cannot be found.
     */
    public static void setContext(Context mContext) {
        DataLockApplication.mContext = mContext;
        System.loadLibrary("dbte");
    }


    /**
     * Returns true only if every listed permission is granted, stopping at the first one missing;
     * a null or empty array counts as satisfied.
     */
    public boolean hasPermission(String[] perms) {
        if (perms != null) {
            for (String permission : perms) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs a gate in order: missing permissions are requested, then a disabled adapter triggers
     * the enable prompt, and onBleSatisfy is called only when both checks pass. Each prompt
     * returns at once and its result callback re-enters this method, so it may run several times
     * before it succeeds.
     */
    protected void checkBleRequirement() {
        AppLog.e(TAG, "checkBleRequirement()");
        // Used only on the path below Android 12, to choose between blePermission10 and
        // blePermission.
        boolean isAndroid10OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasPermission(blePermission12)) {
                AppLog.e(TAG, "requestPermissions");
                // Asynchronous; the answer comes back through onRequestPermissionsResult with
                // BLE_PERMISSION_REQ_CODE.
                ActivityCompat.requestPermissions(DataLockApplication.this, blePermission12, BLE_PERMISSION_REQ_CODE);
            } else if (!checkBlueTooth()) {
                AppLog.e(TAG, "On bluetooth");
            } else {
                onBleSatisfy();
            }
        } else {
            if (!hasPermission(isAndroid10OrLater ? blePermission10 : blePermission)) {
                AppLog.e(TAG, "requestPermissions");
                ActivityCompat.requestPermissions(DataLockApplication.this, isAndroid10OrLater ? blePermission10 : blePermission, BLE_PERMISSION_REQ_CODE);
            } else if (!checkBlueTooth()) {
                AppLog.e(TAG, "On bluetooth");
            } else {
                onBleSatisfy();
            }
        }

    }

    /**
     * Handles only the permission request. A single denial shows a toast and ends the flow;
     * otherwise the whole check runs again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == BLE_PERMISSION_REQ_CODE) {
            AppLog.e(TAG, "REQ CODED -  " + requestCode + "  SIZe  " + grantResults.length);
            // An empty result array skips the loop and re-runs the check, which asks again if
            // permissions are still missing.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        AppLog.e(TAG, "grantResults- IF " + grantResult);
                        Toast.makeText(DataLockApplication.this, "Sorry! Logs wouldn't be saved", Toast.LENGTH_LONG).show();
                        // Returning here ends the flow until checkBleRequirement is called again.
                        return;
                    }
                }
            }
            // Re-running the gate, rather than calling onBleSatisfy directly, makes the
            // Bluetooth-on check come next.
            checkBleRequirement();
        }

    }

    /**
     * Returns true only when an adapter exists and is enabled. With no adapter it shows a toast;
     * with the adapter off it launches the system enable prompt, whose outcome arrives in
     * onActivityResult under REQUEST_ENABLE_BT.
     */
    public boolean checkBlueTooth() {

        final BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        if (bluetoothAdapter == null) {
            AppLog.e(TAG, "Bluetooth Not Supported");
            Toast.makeText(this, "Bluetooth Not Supported", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            AppLog.e(TAG, "Bluetooth OFF");
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
            return false;
        } else {
            AppLog.e(TAG, "Bluetooth ON");
            return true;
        }
    }

    /**
     * Reports whether the GPS provider is enabled. If it is not, this also starts the location
     * settings dialog, but it returns false at once without waiting for the user. Any exception
     * from the provider query leaves the result false.
     */
    protected boolean isGpsOn() {
        final android.location.LocationManager lm = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        if (!gps_enabled) {
            displayLocationSettingsRequest(this);
        }

        return gps_enabled;
    }

    /**
     * Asks Play services whether high-accuracy location settings are met; if the user can fix
     * them, it shows the system resolution dialog.
     */
    private void displayLocationSettingsRequest(Activity context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        // connect is asynchronous, and the client is disconnected in the result callback once the
        // settings answer arrives.
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The 10000 ms interval and 5000 ms fastest interval only describe the request being
        // checked; no location updates are started here.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        AppLog.i("BLEFragment", "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                        AppLog.i("BLEFragment", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");

                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(DataLockApplication.this, LOCATION_ENABLE_REQ_CODE);
                        } catch (IntentSender.SendIntentException e) {
                            AppLog.i("BLEFragment", "PendingIntent unable to execute request.");
                        }
                        break;
                    // Neither this case nor SUCCESS re-enters the Bluetooth check, and any other
                    // status code passes through the switch with no action.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are inadequate, and cannot be fixed here. Dialog not created.
                        AppLog.i("BLEFragment", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    /**
     * Routes the results of the prompts started above back into checkBleRequirement. Unmatched
     * codes, and location or battery results that are not OK, are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.e(TAG, "onActivityResult requestCode=" + requestCode + " | resultCode=" + resultCode);

        if (requestCode == LOCATION_ENABLE_REQ_CODE && resultCode == RESULT_OK) {
            // Re-checks after 500 ms, using a Handler created on the calling thread's Looper,
            // instead of re-checking immediately.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkBleRequirement();
                }
            }, 500);
        } else if (requestCode == BATTERY_OPTIMIZE_REQ_CODE && resultCode == RESULT_OK) {
            // When BATTERY_OPTIMIZE_REQ_CODE comes back OK, it re-runs the same gate.
            checkBleRequirement();
        } else if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                checkBleRequirement();
            } else {
                AppLog.e(TAG, "Ble no");
                // Declining to turn Bluetooth on closes this activity.
                finish();
            }
        }
    }

    /**
     * checkBleRequirement calls this once permissions are granted and Bluetooth is on. The default
     * only logs, so a subclass overrides it to start its own work.
     */
    public void onBleSatisfy() {
        //BLE Requirement Satisfy
        AppLog.e(TAG, "onBleSatisfy()");
    }

    /*OnReceiveNewBroadcastListener*/
    @Override
    public boolean statusCharacteristics(Context mContext, Intent intent, byte[] v) {
        // Every OnReceiveNewBroadcastListener callback from here to the end of the class does
        // nothing and returns false, so a subclass overrides only the ones it needs.
        return false;
    }

    @Override
    public boolean actionGattConnected(Context mContext, Intent intent) {
        return false;
    }

    @Override
    public boolean actionGattDisconnected(Context mContext, Intent intent) {
        return false;
    }

    @Override
    public boolean actionGattStatus133(Context mContext, Intent intent) {
        return false;
    }

    @Override
    public boolean actionGattServiceDiscovered(Context mContext, Intent intent) {
        return false;
    }

    @Override
    public boolean actionUpdateUiDesignScreen(Context mContext, Intent intent) {
        return false;
    }

    @Override
    public boolean extraCurrentCommand(Context mContext, Intent intent) {
        return false;
    }

    @Override
    public boolean secureStatusCharacteristics(Context mContext, Intent intent, byte[] v) {
        return false;
    }

    @Override
    public boolean commandInvalidParameter(String address, byte[] v) {
        // The command callbacks receive a device address and a raw byte payload v, and some also
        // take message strings or a flag; these defaults ignore all of them.
        return false;
    }

    @Override
    public boolean commandInvalidSecure(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandBLEPair(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandLock(Context mContext, String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandStatusNooperation(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandSecureStart(String address, byte[] v, String msg) {
        return false;
    }

    @Override
    public boolean commandUnlock(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandReadOnlySet(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandStepAway(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandGetRole(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandSerialNo(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandSerialNoLong(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandGetLastAuth(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandInactivityTimeOutGet(String address, String msg, String msg2, byte[] v) {
        return false;
    }

    @Override
    public boolean commandDEKPurgeDelay(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandDeviceID(String address, byte[] v, String msg, boolean b) {
        return false;
    }

    @Override
    public boolean commandInactivityTimeOutSet(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandSetUnlockKeypadCounter(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandGetNickName(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandOnePhoneKeyGenerate(String address, byte[] v, String msg) {
        return false;
    }

    @Override
    public boolean commandSetNickname(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandSetSelfDestructPin(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandSetRecoveryPin(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandSetRemoteEnforce(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandFactoryReset(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandSecureFinish(String address, byte[] v, String msg) {
        return false;
    }

    @Override
    public boolean commandGetFirmwareVersionPartOne(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandSecureAuthenticate(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandChangeSetPassword(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandSetAppData(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandGetAppData(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandGetPackageDescription(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandSecureQuery(String address, byte[] v, String msg) {
        return false;
    }

    @Override
    public boolean commandDeleteAll(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandAuthenticate(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandAppendArgument(String address, byte[] v) {
        return false;
    }

    @Override
    public boolean commandReadResponse(String address, byte[] v, String msg) {
        return false;
    }

    @Override
    public boolean onProvisionFailed(String address) {
        // onProvisionFailed and the action callbacks below take an address, a flag, a status int
        // or an Intent; the defaults read none of them.
        return false;
    }

    @Override
    public boolean actionStartCreatingAdminPassword(String address, boolean checkRole) {
        return false;
    }

    @Override
    public boolean actionStartCheckingDeviceID(String address) {
        return false;
    }

    /**
     * Scan results arrive here. The default returns false without reading the Intent, so a
     * subclass that scans must override this to see devices.
     */
    @Override
    public boolean deviceScanResult(Context mContext, Intent intent) {
        return false;
    }

    @Override
    public boolean actionStatusChange(Context mContext, Intent intent, int status) {
        return false;
    }

    @Override
    public boolean actionStatusUpdated(Context mContext, Intent intent) {
        return false;
    }

    @Override
    public boolean actionStartChangingName(String address) {
        return false;
    }

    @Override
    public boolean actionStepAway(Context context, Intent intent) {
        return false;
    }

}
