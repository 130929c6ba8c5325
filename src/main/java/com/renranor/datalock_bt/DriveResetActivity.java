/*
 * Confirms and starts a secure reset of one Bluetooth drive, chosen by the "device_address" string
 * extra the activity is started with. onCreate finds the views and registers a broadcast receiver,
 * then binds BluetoothScanQueueService; only once the connection callback runs are the service,
 * its device list and the static instance set and the drive name shown. Tapping reset opens a
 * dialog in which the user must type the drive name; a match broadcasts a request to show the
 * progress dialog, advances the device's encryption counter and calls secureResetDevice with it.
 * The receiver then shows or dismisses that progress dialog and closes the screen on a GATT
 * disconnect or a close-other-apps broadcast, while a barcode scan result can fill the dialog's
 * field and press its OK button.
 */
package com.renranor.datalock_bt;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.BarcodeScanActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public class DriveResetActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onServiceConnected and cleared in onDestroy, so getInstace returns null before the
     * service has bound and after the activity is destroyed.
     */
    public static DriveResetActivity driveResetActivity;

    /**
     * Null until onServiceConnected runs; resetAfterTakingSerialNumber returns early while it is
     * still null.
     */
    private BluetoothScanQueueService bluetoothScanQueueService;
    /**
     * The service's own device list, read by position in the receiver's status branch.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    Button resetButton;
    private Toolbar toolbar;
    ProgressDialog progressDialog;
    /**
     * Key passed to getGattObjectPosition each time this screen looks up its drive in the
     * service's list.
     */
    String deviceAddress;
    TextView driveName;
    /**
     * Holds the last dialog built by resetAfterTakingSerialNumber so onActivityResult can reach
     * its text field and OK button.
     */
    AlertDialog alertDialog;

    public static DriveResetActivity getInstace() {
        return driveResetActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_device);
        setUpViewIds();
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE creates the service if needed, but the connection arrives later through
        // mServiceConnection, so service-backed fields are still unset when onCreate returns.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so getInstace stops handing out this activity once it is being torn down.
        driveResetActivity = null;
        unregisterReceiver(mUIUpdateReceiver);
        unbindService(mServiceConnection);
    }

    private void setUpViewIds() {
        /*Set Toolbar toolbar view*/
        toolbar = findViewById(R.id.toolbar);
        TextView tv_title = toolbar.findViewById(R.id.tv_title);
        driveName = findViewById(R.id.drive_name);
        tv_title.setText(getString(R.string.Reset_Drive_Title));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressDialog = new ProgressDialog(this);
        resetButton = findViewById(R.id.reset_device_button_reset_device_activity);
        resetButton.setOnClickListener(this);
        deviceAddress = getIntent().getExtras().getString("device_address");

        // Registered here and removed in onDestroy, so the receiver listens for the whole life of
        // the screen using the actions from makeGattUpdateIntentFilter.
        AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * A disconnect or a close-other-apps request closes the screen, and the UI-update action and
     * the status update show or hide the progress dialog.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_RESET_DEVICE_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast to the local binder gives a direct reference to the service object, which
            // is how its list and reset methods are called below.
            bluetoothScanQueueService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) iBinder).getService();
            deviceList = bluetoothScanQueueService.getDeviceList();
            driveResetActivity = DriveResetActivity.this;
            // Finds this drive's index by address and shows its stored name in the header text
            // view.
            driveName.setText(bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.getGattObjectPosition(deviceAddress, null)).getDeviceName());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The dialog is shown only when the boolean extra is true and the message equals the
            // Resetting_Device string, for example the broadcast sent from the OK handler below; a
            // false extra dismisses a showing dialog.
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_RESET_DEVICE_SCREEN".equals(action)) {
                final boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (showDialog) {
                    if (message.equals(getString(R.string.Resetting_Device))) {
                        progressDialog.setMessage(message);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                } else if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                final String mac = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                int pos = bluetoothScanQueueService.getGattObjectPosition(mac, null);
                // The device is the one named by EXTRA_ADDRESS, looked up by position; the dialog
                // is dismissed only when its first two lock status bytes are 40 and 0.
                if (deviceList.get(pos).getLockStatusBytes()[0] == 40 && deviceList.get(pos).getLockStatusBytes()[1] == 0) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                finish();
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_device_button_reset_device_activity:
                // Ask the user to type the drive name before resetting the drive.
                resetAfterTakingSerialNumber(deviceAddress);
                break;
        }
    }

    /**
     * Builds the name-verification dialog; the reset itself runs only from its positive button,
     * after the typed text is checked.
     */
    private void resetAfterTakingSerialNumber(final String address) {
        // Nothing to reset until the service has bound.
        if (bluetoothScanQueueService == null)
            return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DriveResetActivity.this);
        LayoutInflater layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutinflater.inflate(R.layout.alert_verify_serial_number, null);
        // The position is taken once here and reused by the OK handler for the name check and the
        // counter.
        int pos = bluetoothScanQueueService.getGattObjectPosition(address, null);
        EditText et_serial = view.findViewById(R.id.serial_number);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        // The prompt is rendered from HTML, with the drive's name inserted into the
        // Please_type_To_Confirm string.
        tv_confirm.setText(HtmlCompat.fromHtml(getString(R.string.Please_type_To_Confirm, bluetoothScanQueueService.getDeviceList().get(pos).getDeviceName()), HtmlCompat.FROM_HTML_MODE_LEGACY));
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Empty input fails; otherwise the comparison ignores case, so typing
                        // "mydrive" matches a drive named "MyDrive", and any mismatch only shows
                        // the Drive_Name_Mismatch toast.
                        if (!TextUtils.isEmpty(et_serial.getText().toString()) && et_serial.getText().toString().equalsIgnoreCase(bluetoothScanQueueService.getDeviceList().get(pos).getDeviceName())) {
                            // Sent before the reset call so the non-cancelable progress dialog is
                            // already up while the reset runs.
                            bluetoothScanQueueService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_RESET_DEVICE_SCREEN", true, getString(R.string.Resetting_Device));
                            // The value returned by incrementEncryptionCounter is written back
                            // with setEncryptionCounter and then passed as the counter argument to
                            // secureResetDevice, so the reset uses the stored value.
                            int count = bluetoothScanQueueService.getDeviceList().get(pos).incrementEncryptionCounter(DriveResetActivity.this, getResources().getString(R.string.app_name_bt));
                            bluetoothScanQueueService.getDeviceList().get(pos).setEncryptionCounter(count, DriveResetActivity.this, getResources().getString(R.string.app_name_bt));
                            // Besides the address and counter, the reset takes the device ID, the
                            // value from getComputeSessionKeyC and the isUnlocked flag, each read
                            // by a fresh position lookup.
                            bluetoothScanQueueService.secureResetDevice(address, bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.getGattObjectPosition(address, null)).getDeviceID(), bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), count, bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.getGattObjectPosition(address, null)).isUnlocked);
                        } else {
                            Toast.makeText(DriveResetActivity.this.getApplicationContext(), getString(R.string.Drive_Name_Mismatch), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.Alert_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                    }
                });

        // create an alert dialog
        alertDialog = alertDialogBuilder.create();
        // Opens the soft keyboard with the dialog, since confirming needs typed input.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used in onRequestPermissionsResult to start BarcodeScanActivity,
        // so only that result is handled here.
        if ((data != null) && (requestCode == 101)) {
            if (data.getStringExtra("barcode_scan_result") != null) {
                // Works on the dialog from resetAfterTakingSerialNumber, whose layout holds the
                // serial_number field.
                EditText serialNumberTextfield = alertDialog.findViewById(R.id.serial_number);
                serialNumberTextfield.setText(data.getStringExtra("barcode_scan_result"));
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Pressing OK in code runs the same positive handler, so a scanned value goes
                // through the same name check as typed text.
                positiveButton.performClick();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of grantResults is checked; if it is granted, the barcode scanner
        // starts with request code 101.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, BarcodeScanActivity.class);
            startActivityForResult(intent, 101);
        }
    }

    /**
     * Builds a titled confirmation dialog whose two buttons both only dismiss it.
     */
    private void resetDeviceAction(final String address) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DriveResetActivity.this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.Reset_Drive_Title));

        alertDialogBuilder.setMessage(getResources().getString(R.string.Label_ResetDrive));

        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Reset_Title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Alert_Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
