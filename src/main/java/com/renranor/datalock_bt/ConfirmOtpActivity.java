/*
 * Runs the screen where the user enters a six-digit SMS code for a Bluetooth drive, sends it to a
 * web service, and on success takes one of three paths chosen by the "request_code" intent extra:
 * write an app-data flag byte to the drive, open a password change screen, or hand the address
 * back to the caller. A press of the confirm button fetches a token, then submitOTP sends a GET
 * request whose XML reply goes to processResponseSubmitOTP. The bound BluetoothScanQueueService
 * fills the service fields and deviceList, which both the submit path and mUIUpdateReceiver read.
 * The service's broadcasts drive progress dialogs, follow-up drive commands and closing the
 * screen. A separate reset path asks the user to type the drive name before it sends a reset
 * command.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.BarcodeScanActivity;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.goodiebag.pinview.Pinview;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfirmOtpActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes checked against the "request_code" extra in processResponseSubmitOTP, and
     * against the returned code in onActivityResult.
     */
    private static final int REQUEST_CODE_CONFIRM_OTP = 20;
    private static final int REQUEST_CODE_RECOVERY_OTP = 40;
    private static final int REQUEST_CODE_2FA_OTP = 100;
    private static final int REQUEST_CODE_CHANGE_PASSWORD_BY_RECOVERY = 60;
    /**
     * Set in onCreate and cleared in onDestroy. Dialog handlers use it to set this screen's
     * result, and it is passed as the context for the reset-failed alert.
     */
    public static ConfirmOtpActivity confirmOtpActivity = null;
    Toolbar toolbar;
    TextView numberOfDigits, textViewResetDrive;
    Button confirmButton;
    Pinview pinview;
    /**
     * Read from the "device_address" extra. Every lookup of the drive's position in the service
     * device list uses it as the key.
     */
    String deviceAddress;
    /**
     * Fixed at 6 and only used in the hint text; the Pinview length is set to the same literal
     * separately, so both must be changed together.
     */
    int otpLength;
    ProgressDialog progressDialog;
    /**
     * Holds the drive-name dialog from resetDriveDialog so that onActivityResult can fill it with
     * a scanned barcode and press its OK button.
     */
    AlertDialog alertDialog;
    /**
     * Both service fields point to the same bound instance once onServiceConnected runs, and both
     * are null before that.
     */
    private BluetoothScanQueueService bluetoothScanQueueService;
    /**
     * The service's own device list, read from the service when it connects. Positions from
     * getGattObjectPosition index into it.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * Turns service broadcasts into dialog changes, follow-up drive commands and finishing. Each
     * action is handled in its own branch, and the last branch only runs while the drive's
     * operation is marked completed.
     */
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (mBluetoothLeService == null) return; // the screen is set up once the service connects
            // On show, the progress dialog takes the broadcast message. On hide, the message that
            // comes with the broadcast picks the next step: Title_Reading ends the flow with a
            // dialog or, for a 2FA consumer drive, sends a remote-enforce command; writing reads
            // the app data back.
            if ("com.renranor.datalock_bt.SET_APP_DATA".equals(action)) {

                boolean isShow = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");

                if (isShow) {
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    if (progressDialog.isShowing()) {
                        // The message is compared to the resource text, so the service must send
                        // exactly the same string for a branch to be taken.
                        if (message.equals(getString(com.renranor.datalock_resources.R.string.Title_Reading))) {
                            // The "isFrom" extra must be present, because equals is called on it
                            // directly. The value "2FA" selects the two-factor path.
                            if (ConfirmOtpActivity.this.getIntent() != null && getIntent().getStringExtra("isFrom").equals("2FA")) {
                                int position = bluetoothScanQueueService.getGattObjectPosition(deviceAddress, null);
                                if (deviceList.get(position).isConsumerDrive()) {
                                    // Each secure command gets a fresh counter from
                                    // incrementEncryptionCounter, sent as a decimal string
                                    // together with session key C.
                                    int enforceCounter = bluetoothScanQueueService.getDeviceList().get(position).
                                            incrementEncryptionCounter(ConfirmOtpActivity.this, getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                                    // Consumer drives keep the progress dialog open here. The
                                    // ACTION_UPDATE_UI_RM_MGMT branch below dismisses it and shows
                                    // the 2FA-enabled dialog when a hide broadcast arrives.
                                    bluetoothScanQueueService.setRemoteEnforced(deviceAddress,
                                            bluetoothScanQueueService.getDeviceList().get(position)
                                                    .getComputeSessionKeyC(), "" + enforceCounter, "02");
                                } else {
                                    progressDialog.dismiss();
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ConfirmOtpActivity.this);
                                    dialogBuilder.setTitle(com.renranor.datalock_resources.R.string.Enabled_2FA_title);
                                    dialogBuilder.setMessage(com.renranor.datalock_resources.R.string.Enabled_2FA_desc)
                                            .setCancelable(false)
                                            .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    progressDialog.dismiss();
                                                    // Closes the password recovery screen as well, if it
                                                    // is still alive, so that both screens return
                                                    // RESULT_FIRST_USER.
                                                    if (PasswordRecoveryActivity.getInstance() != null) {
                                                        PasswordRecoveryActivity.getInstance().setResult(RESULT_FIRST_USER);
                                                        PasswordRecoveryActivity.getInstance().finish();
                                                    }
                                                    ConfirmOtpActivity.getInstance().setResult(RESULT_FIRST_USER);

                                                    finish();
                                                }
                                            });
                                    final AlertDialog alert = dialogBuilder.create();
                                    alert.show();
                                }
                            } else {
                                // Password-recovery path: it confirms that recovery is active and
                                // returns RESULT_FIRST_USER to the caller.
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ConfirmOtpActivity.this);
                                dialogBuilder.setTitle(com.renranor.datalock_resources.R.string.Password_recovery_activated);
                                dialogBuilder.setMessage(com.renranor.datalock_resources.R.string.Password_recovery_set_desc)
                                        .setCancelable(false)
                                        .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                ConfirmOtpActivity.getInstance().setResult(RESULT_FIRST_USER);
                                                finish();
                                            }
                                        });
                                final AlertDialog alert = dialogBuilder.create();
                                alert.show();
                            }

                        } else if (getString(com.renranor.datalock_resources.R.string.writing).equals(message)) {
                            progressDialog.dismiss();
                            int position = bluetoothScanQueueService.getGattObjectPosition(deviceAddress, null);
                            int enforceCounter = bluetoothScanQueueService.getDeviceList().get(position).
                                    incrementEncryptionCounter(ConfirmOtpActivity.this, getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                            bluetoothScanQueueService.secureGetAppDataCommand(deviceAddress,
                                    bluetoothScanQueueService.getDeviceList().get(position)
                                            .getComputeSessionKeyC(), "" + enforceCounter, false);
                        }
                    }
                }
            } else if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_RM_MGMT".equals(action)) {
                boolean isShow = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                if (!isShow) {
                    progressDialog.dismiss();

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ConfirmOtpActivity.this);
                    dialogBuilder.setTitle(com.renranor.datalock_resources.R.string.Enabled_2FA_title);
                    dialogBuilder.setMessage(com.renranor.datalock_resources.R.string.Enabled_2FA_desc)
                            .setCancelable(false)
                            .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    progressDialog.dismiss();
                                    if (PasswordRecoveryActivity.getInstance() != null) {
                                        PasswordRecoveryActivity.getInstance().setResult(RESULT_FIRST_USER);
                                        PasswordRecoveryActivity.getInstance().finish();
                                    }
                                    ConfirmOtpActivity.getInstance().setResult(RESULT_FIRST_USER);

                                    finish();
                                }
                            });
                    final AlertDialog alert = dialogBuilder.create();
                    alert.show();
                }
            } else if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_CONFIRM_OTP_SCREEN".equals(action)) {
                boolean isShow = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (isShow) {
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                final int position = bluetoothScanQueueService.getGattObjectPosition(deviceAddress, null);
                if (deviceList.get(position).getLockStatusBytes()[0] == 40 &&
                        deviceList.get(position).getLockStatusBytes()[1] == 2) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The timer is stopped in both branches, so no timeout fires after a status
                    // has arrived.
                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                    AppConstants.ShowAlertWithOneButton("", getString(com.renranor.datalock_resources.R.string.Message_Reset_Failed_Verify_SN), null, false, ConfirmOtpActivity.confirmOtpActivity);

                } else {
                    mBluetoothLeService.closeCommandTimer(deviceAddress);
                    if (deviceList.get(position).getLockStatusBytes()[0] == 40 &&
                            deviceList.get(position).getLockStatusBytes()[1] == 0) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        finish();
                    }
                }
            } else if (deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).isOperationCompleted()) {
                if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // If the address extra is missing, equals throws, and the catch finishes the
                    // screen anyway.
                    try {
                        if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(deviceAddress)) {
                            finish();
                        }
                    } catch (Exception e) {
                        finish();
                    }
                } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {

                    finish();
                }
            }
        }
    };
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast needs the service's local binder, which means the service must run in this
            // app's process.
            BluetoothScanQueueService.BluetoothQueueServiceLocalBinder binder = (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
            ConfirmOtpActivity.this.bluetoothScanQueueService = binder.getService();
            mBluetoothLeService = bluetoothScanQueueService;
            deviceList = mBluetoothLeService.getDeviceList();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Returns null while no instance exists, that is before onCreate or after onDestroy.
     */
    public static ConfirmOtpActivity getInstance() {
        return confirmOtpActivity;
    }

    /**
     * Lists every action that mUIUpdateReceiver handles. An action must be added here for its
     * branch ever to run.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.SET_APP_DATA");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CONFIRM_OTP_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_RM_MGMT");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confim_otp);

        // The static instance is set before the views and the service binding are set up, so
        // callbacks that arrive early can find it.
        confirmOtpActivity = this;
        setUpViewIds();
    }

    private void setUpViewIds() {
        toolbar = findViewById(com.renranor.datalock_resources.R.id.toolbar);
        textViewResetDrive = findViewById(com.renranor.datalock_resources.R.id.tv_reset_device);
        TextView title = toolbar.findViewById(com.renranor.datalock_resources.R.id.tv_title);
        title.setText(getString(com.renranor.datalock_resources.R.string.Confirm_Title));
        toolbar.setNavigationIcon(getResources().getDrawable(com.renranor.datalock_resources.R.drawable.ic_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        numberOfDigits = findViewById(R.id.number_of_digits_confirm_otp);
        progressDialog = new ProgressDialog(ConfirmOtpActivity.this);
        // getExtras() must not be null. The launcher has to supply "device_address", or this line
        // throws.
        deviceAddress = getIntent().getExtras().getString("device_address");
        // Only the presence of the extra matters; its value is ignored.
        if (getIntent().hasExtra("showResetOption")) {
            textViewResetDrive.setVisibility(View.VISIBLE);
        } else {
            textViewResetDrive.setVisibility(View.GONE);
        }
        confirmButton = findViewById(R.id.confirm_button_confirm_otp_activity);
        confirmButton.setOnClickListener(this);
        otpLength = 6;
        pinview = findViewById(R.id.pinview);
        pinview.setPinLength(6);
        numberOfDigits.setText(String.format(getString(com.renranor.datalock_resources.R.string.Confirm_detail_desc), otpLength));
        AppConstants.showSoftKeyboard(pinview, this);
        // Binding is asynchronous. Until onServiceConnected runs, the service fields are null and
        // the receiver returns early. The submit and reset paths dereference the service directly.
        bindService(new Intent(this, BluetoothScanQueueService.class), mServiceConnection, BIND_AUTO_CREATE);
        // Paired with unregisterReceiver and unbindService in onDestroy.
        AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
        textViewResetDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDeviceAction(deviceAddress);
            }
        });
    }

    /**
     * First of two confirmation steps: a non-cancelable warning whose reset button opens the
     * drive-name check.
     */
    private void resetDeviceAction(String mDeviceAddress) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ConfirmOtpActivity.this);
        dialogBuilder.setTitle(getResources().getString(com.renranor.datalock_resources.R.string.Reset_Required_Absolutely));
        dialogBuilder.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Reset_Message));
        dialogBuilder.setCancelable(false)
                .setPositiveButton(getResources().getString(
                        com.renranor.datalock_resources.R.string.Reset_Title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        resetDriveDialog(mDeviceAddress);
                    }
                }).setNegativeButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Second confirmation step: the user must type the drive's name, or scan it through the
     * barcode flow, before the reset command is sent.
     */
    private void resetDriveDialog(final String mDeviceAddress) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ConfirmOtpActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(com.renranor.datalock_resources.R.layout.alert_verify_serial_number, null);
        // The position is captured when the dialog is built and reused when OK is pressed. The
        // reset call itself looks the position up again.
        final int deviceMacPosition = mBluetoothLeService.getGattObjectPosition(mDeviceAddress, null);
        final EditText serialNumber = dialogView.findViewById(com.renranor.datalock_resources.R.id.serial_number);
        TextView tvConfirm = dialogView.findViewById(com.renranor.datalock_resources.R.id.tv_confirm);
        tvConfirm.setText(HtmlCompat.fromHtml(getString(com.renranor.datalock_resources.R.string.Please_type_To_Confirm, mBluetoothLeService.getDeviceList().get(deviceMacPosition).getDeviceName()), HtmlCompat.FROM_HTML_MODE_LEGACY));
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false)
                .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // The typed text must be non-empty and match the device name ignoring
                        // case. For example, "drive01" matches "DRIVE01", while an empty field or
                        // "drive1" shows the mismatch toast.
                        if (!TextUtils.isEmpty(serialNumber.getText().toString()) && serialNumber.getText().toString().equalsIgnoreCase(mBluetoothLeService.getDeviceList().get(deviceMacPosition).getDeviceName())) {


                            // Opens the reset screen's progress dialog through the service before
                            // the command is queued.
                            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_RESET_DEVICE_SCREEN",
                                    true, getString(com.renranor.datalock_resources.R.string.Resetting_Device));
                            // The counter is incremented, used in the reset command, and then
                            // stored with setEncryptionCounter, so the saved value matches the one
                            // sent.
                            int enforceCounter = mBluetoothLeService.getDeviceList().get(deviceMacPosition). incrementEncryptionCounter(ConfirmOtpActivity.this,
                                    getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                            mBluetoothLeService.secureResetDevice(mDeviceAddress,
                                    mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(mDeviceAddress, null)).getDeviceID(),
                                    mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(mDeviceAddress, null))
                                            .getComputeSessionKeyC(),
                                    enforceCounter, mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(mDeviceAddress, null)).isUnlocked);
                            mBluetoothLeService.getDeviceList().get(deviceMacPosition).setEncryptionCounter(enforceCounter,ConfirmOtpActivity.this,
                                    getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));

                        } else {
                            Toast.makeText(getApplicationContext(), getString(com.renranor.datalock_resources.R.string.Drive_Name_Mismatch), Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog = dialogBuilder.create();
        // Opens the keyboard together with the dialog so the name can be typed straight away.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();

    }


    /**
     * Only the first permission result is checked. When it is granted, the barcode scanner starts
     * with request code 101, which onActivityResult handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, BarcodeScanActivity.class);
            startActivityForResult(intent, 101);
        }

    }


    /**
     * Clears the static instance and releases the receiver and the service binding set up in
     * setUpViewIds.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        confirmOtpActivity = null;
        unregisterReceiver(mUIUpdateReceiver);
        unbindService(mServiceConnection);
    }


    /**
     * Adds the request code to every intent this activity starts, under "request_code", so the
     * started screen can tell which flow it serves. processResponseSubmitOTP reads the same key
     * from this screen's own intent.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra("request_code", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds the verification URL, shows a progress dialog, and queues an authenticated GET
     * request. A successful reply goes to processResponseSubmitOTP, and an error goes to
     * AppConstants.handleError.
     */
    private void submitOTP(String mac, String otpCode, String token) {
        DeviceData deviceData = bluetoothScanQueueService.getDeviceList().
                get(bluetoothScanQueueService.getGattObjectPosition(mac, null));
        String URL = "";
        try {
            if (this.getIntent().getStringExtra("isFrom").equals("2FA")) {
                // The drive hash is SHA1 of the fixed prefix joined to the drive's serial number.
                // "isFrom" picks the 2FA endpoint or the password-restore endpoint, and the rest
                // of the query is the same for both.
                URL = WebServices.SUBMIT_2FA + "driveHash=" + AppConstants.SHA1("UAC_DI_1_0|" + deviceData.getSerialNumber()) + "&smsCode=" + otpCode + "&clientAppCode=" + WebServices.CLIENTCODE_BT + "&" + "security=" + WebServices.SECURITY_VERSION;
            } else {
                URL = WebServices.SUBMIT_RESTORE_PASSWORD + "driveHash=" + AppConstants.SHA1("UAC_DI_1_0|" + deviceData.getSerialNumber()) + "&smsCode=" + otpCode + "&clientAppCode=" + WebServices.CLIENTCODE_BT + "&" + "security=" + WebServices.SECURITY_VERSION;
            }
            // The progress dialog opens before the request is queued and is dismissed in both the
            // success and the error callback.
            progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            final VolleyRequest volleyRequest = new VolleyRequest(Request.Method.GET, URL,
                    new OnSuccessListener() {

                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            // A successful reply resets the shared error counter that AppConstants
                            // keeps.
                            AppConstants.errorCounter = 0;
                            processResponseSubmitOTP(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    AppConstants.handleError(ConfirmOtpActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {

                        }
                    });
                }
            }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Each request carries the app UUID header and the access token from onClick
                    // as a bearer token.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("RENRANOR-USER-APP-SECRET", AppController.getInstance().appUUID);
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }

            };
            RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
            // 25-second socket timeout, with Volley's default retry count and backoff multiplier.
            volleyRequest.setRetryPolicy(new DefaultRetryPolicy(
                    25000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(volleyRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the XML reply and reads "Ok" and "Password" from each top-level child element; the
     * last child's values win. "Ok" counts as success when it equals "true", ignoring case.
     */
    private void processResponseSubmitOTP(String xml) {
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(xml); // getting DOM element
        NodeList nl = doc.getChildNodes();
        boolean isOK = false;
        String message = "";
        String password = "";
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            message = parser.getValue(e, "Message");
            isOK = parser.getValue(e, "Ok").equalsIgnoreCase("true");
            password = parser.getValue(e, "Password");
        }
        AppLog.i("Api Status : ", "" + isOK);
        if (isOK) {
            // Without a "request_code" extra, the confirm-OTP path, which writes the flag byte to
            // the drive, is used.
            int requestCode = getIntent().getIntExtra("request_code", REQUEST_CODE_CONFIRM_OTP);
            if (requestCode == REQUEST_CODE_CONFIRM_OTP) {
                int position = bluetoothScanQueueService.getGattObjectPosition(deviceAddress, null);
                // Sets one flag bit in the drive's app-data byte and keeps the other bits. For
                // example, 0x01 becomes 0x81 for 2FA and 0x41 for password recovery.
                byte data = bluetoothScanQueueService.getDeviceList().get(position).getAppData();

                if (getIntent().getStringExtra("isFrom").equals("2FA")) {
                    data = (byte) (data | 0x80);//1000 0000
                } else {
                    data = (byte) (data | 0x40);//0100 0000
                }
                // The incremented counter is stored before the write, so the saved counter matches
                // the one sent with the command.
                int enforceCounter = bluetoothScanQueueService.getDeviceList().get(position)
                        .incrementEncryptionCounter(ConfirmOtpActivity.this, getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                bluetoothScanQueueService.getDeviceList().get(position).setEncryptionCounter(
                        enforceCounter, ConfirmOtpActivity.this, getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                // Two-byte payload: the updated flag byte followed by a zero byte.
                byte[] bytes = new byte[]{data, 0x00};
                // The receiver's SET_APP_DATA handling carries the flow on after this write.
                bluetoothScanQueueService.secureSetAppDataCommand(deviceAddress, bytes,
                        bluetoothScanQueueService.getDeviceList().get(position).getComputeSessionKeyC(), "" + enforceCounter);

            } else if (requestCode == REQUEST_CODE_RECOVERY_OTP) {
                Intent intent = new Intent(this, ChangePasswordActivity.class);
                intent.putExtra("Mac", deviceAddress);
                intent.putExtra("activity", "confirm_otp");
                intent.putExtra("password", password);
                startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD_BY_RECOVERY);
            }
            // This is a separate if rather than else-if, but the codes differ, so at most one path
            // runs. The caller gets the drive address back with result code 100.
            if (requestCode == REQUEST_CODE_2FA_OTP) {
                Intent intent = new Intent(this, DeviceScanActivity.class);
                intent.putExtra("Mac", deviceAddress);
                setResult(REQUEST_CODE_2FA_OTP, intent);
                finish();
            }
        } else {
            // Any reply without Ok=true, including one with no elements, is reported as an invalid
            // SMS code.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ConfirmOtpActivity.this);
            dialogBuilder.setTitle(com.renranor.datalock_resources.R.string.Alert_title);
            dialogBuilder.setMessage(com.renranor.datalock_resources.R.string.Sms_Code_notvalid)
                    .setCancelable(false)
                    .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            final AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }


    /**
     * Reads the entered code before the asynchronous token request, then submits it once a token
     * is generated. The address is taken again from the launch intent.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.confirm_button_confirm_otp_activity) {
            final String otpEntered = pinview.getValue();
            AppController.getInstance().callGetTokenAPI(ConfirmOtpActivity.this, new OnTokenGenerate() {
                @Override
                public void onGenerate(String accessToken) {
                    submitOTP(getIntent().getStringExtra("device_address"), otpEntered, accessToken);
                }

                @Override
                public void onFail() {

                }
            });

        }
    }

    /**
     * Request 101 puts the scanned value into the open drive-name dialog and presses its OK
     * button, which runs the same name check as typing; alertDialog must already exist. A
     * change-password result of RESULT_FIRST_USER is passed on, and this screen finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null && requestCode == 101) {
            if (intent.getStringExtra("barcode_scan_result") != null) {
                EditText serialNumber = alertDialog.findViewById(com.renranor.datalock_resources.R.id.serial_number);
                serialNumber.setText(intent.getStringExtra("barcode_scan_result"));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        } else if (requestCode == REQUEST_CODE_CHANGE_PASSWORD_BY_RECOVERY) {
            if (resultCode == RESULT_FIRST_USER) {
                setResult(RESULT_FIRST_USER);
                finish();
            }
        }

    }
}
