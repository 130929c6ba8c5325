/*
 * Runs the password screen for one Bluetooth drive. It sends an unlock or authenticate command
 * through a bound scan-queue service, then reacts to the status broadcasts that come back.
 * onCreate reads the intent extras, builds the biometric prompt and binds the service. The rest of
 * setup waits for onServiceConnected, which finds the views, may auto-submit a remembered password
 * and may open the biometric prompt. validateAndProceed raises the drive's encryption counter and
 * calls secureUnlock, and the STATUS_UPDATED branch of the receiver reads the lock status bytes
 * and wrong-password counter to finish, warn or alert. Nearly every method reads
 * mBluetoothLeService and deviceList, so they only work once the service has connected.
 */
package com.renranor.datalock_bt;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.text.HtmlCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.BarcodeScanActivity;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Screen that collects the drive password and also runs the reset-by-name, password recovery and
 * post-unlock password report flows, all keyed by the Mac and deviceName extras.
 */
public class UnlockActivity extends AppCompatActivity {

    /**
     * Log tag used for received broadcast actions and barcode scan results.
     */
    private static final String TAG = "Response";
    /**
     * Runs each task on the UI thread through runOnUiThread. The biometric prompt delivers its
     * callbacks through this executor, and those callbacks post their own runnables through it as
     * well.
     */
    final Executor executor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            runOnUiThread(runnable);
        }
    };
    /**
     * isUnlock starts from the "isUnlock" extra and picks unlock or authenticate mode; it is also
     * forced true by an UPDATE_UI broadcast. driveReset is set by that same broadcast and cleared
     * after the drive-not-installed alert, so that alert appears once per reset.
     */
    public boolean isUnlock, driveReset;
    @SuppressLint("StaticFieldLeak")
    public static UnlockActivity mContext;
    public static boolean isFrom10Atempts;
    private Toolbar toolbar;
    private Button btn_reconnect;
    private ImageButton ib_Unlock;
    private EditText et_Password;
    private TextInputLayout inputLayoutPassword;
    private TextView tv_DeviceName;
    private TextView tv_FirmwareVersion;
    private TextView tv_title;
    /**
     * The service's own device list, fetched on connect; entries are found by
     * getGattObjectPosition(Mac, deviceName), which gives -1 when no entry matches.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private TextView resetDeviceTextView;
    private static final int REQUEST_CODE_2FA_OTP = 100;
    private TextView forgotPasswordTextView;
    private static final int REQUEST_CODE_RECOVERY_OTP = 40; // Recovery OTP
    /**
     * Used for BarcodeScanActivity; its result fills the serial field of the reset confirmation
     * dialog.
     */
    private static final int REQUEST_CODE_SCAN_BARCODE = 101;
    /**
     * Requesting this code makes the startActivityForResult override finish this screen before
     * launching.
     */
    private static final int REQUEST_CODE_CHANGE_PASSWORD = 108;

    // #Biomatric
    BiometricPrompt biometricPrompt;
    /**
     * Built in onCreate; its negative button is labelled as the password option, which closes the
     * prompt so the user can type instead.
     */
    BiometricPrompt.PromptInfo promptInfo;

    final Runnable error = new Runnable() {
        @Override
        public void run() {

        }
    };

    final Runnable wrong = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * One-shot gate for the wrong-password alert. The unlock and reconnect buttons set it true,
     * and the alert branch sets it false, so each submit shows at most one alert.
     */
    boolean showPopUp = true;

    /**
     * Posted after biometric success: loads the password kept by SettingsDataManager into the
     * field and submits it. The biometric flag was already set true by the callback, and this
     * clears the remember-password flag before validateAndProceed runs.
     */
    final Runnable success = new Runnable() {
        @Override
        public void run() {
            et_Password.setText(settingsDataManager.getDevicePassword());
            // Puts the cursor after the last character of the filled-in password.
            et_Password.setSelection(settingsDataManager.getDevicePassword().length());
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).setUnlockUsingRememberPassword(false);
            validateAndProceed();
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).isValid();
        }
    };

    // Get Instance
    public static UnlockActivity getInstance() {
        return mContext;
    }

    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * Setup that needs the service runs only here, because the device list and the position lookup
     * both come from the bound service.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's local binder type, so the service must run in
            // this process.
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            deviceList = mBluetoothLeService.getDeviceList();
            // Must be set before setComponents, which creates progressDialog with mContext, and
            // before the preference reads below.
            mContext = UnlockActivity.this;
            // setComponents finds the views, so it has to run before setListeners attaches
            // handlers to them.
            setComponents();
            setListeners();
            ClearPrefsIfNecessory();
            // A non-empty stored string under "STR_REMEMBER_" plus the removeCollons form of the
            // MAC means a password was remembered for this drive.
            String pass = Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac));

            // A remembered password is auto-submitted only when the drive entry reports valid. It
            // is marked as a remember-password attempt and not a biometric one.
            if (pass.length() > 0) {
                et_Password.setText(pass);
                et_Password.setSelection(pass.length());
                if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).isValid()) {
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).setUnlockUsingRememberPassword(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).setUnlockUsingBiometric(false);
                    validateAndProceed();
                }
            }

            // The biometric prompt opens only when this drive's touch-ID preference is set and the
            // device supports biometrics. This can happen right after an auto-submit has already
            // started.
            if (Preferences.getBoolean(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac)) && AppConstants.isBiometricSupported(UnlockActivity.this)) {
                biometricPrompt.authenticate(promptInfo);
            }

            // An invalid drive gets the dialog that offers a reset or closes the screen.
            if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).isValid())
                driveNotValidAction();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Per-MAC settings instance from onCreate; holds the device password and the password-recovery
     * flag.
     */
    SettingsDataManager settingsDataManager;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);

        // The "Mac" and "name" extras are the lookup key for the device entry; a missing
        // "isUnlock" extra defaults to authenticate mode.
        Mac = getIntent().getStringExtra("Mac");
        deviceName = getIntent().getStringExtra("name");
        isUnlock = getIntent().getBooleanExtra("isUnlock", false);
        settingsDataManager = SettingsDataManager.getInstance(UnlockActivity.this, Mac);
        /*
         * Get Location of Phone
         */
        SingleShotLocationProvider.requestSingleUpdate(UnlockActivity.this, new SingleShotLocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(Location location) {
                AppLog.e("location.toString()", location.getLongitude() + "," + location.getLatitude());
                Preferences.setPhoneLocation(UnlockActivity.this, location.getLatitude(), location.getLongitude());
            }
        });

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setDescription(getString(R.string.Alert_Biometric_Device_Owner))
                .setNegativeButtonText(getString(R.string.Label_Password)).setTitle(getString(R.string.TouchId_Title))
                .setSubtitle(getString(R.string.Alert_Biomatric_Desc)).build();

        Intent serviceIntent = new Intent(this, BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE starts the service if needed. The connection callback arrives later,
        // after onCreate returns.
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Created before the connection callback that may call authenticate, so the prompt exists
        // by the time it is used.
        biometricPrompt = new BiometricPrompt(UnlockActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // On any biometric error the prompt is cancelled and the error runnable is posted.
                biometricPrompt.cancelAuthentication();
                executor.execute(error);
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Marks the attempt as biometric so the service side can tell it apart from a
                // typed or remembered password.
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).setUnlockUsingBiometric(true);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).setUnlockUsingRememberPassword(false);
                executor.execute(success);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                executor.execute(wrong);
            }
        });
    }

    /**
     * When is1Phone() is false for this drive, both the STR_ONEPHONEKEY_NEW_ and
     * STR_ONEPHONEKEY_OLD_ entries for this MAC are overwritten with empty strings.
     */
    private void ClearPrefsIfNecessory() {
        if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).is1Phone()) {
            Preferences.setValue(mContext, "STR_ONEPHONEKEY_NEW_" + AppConstants.removeCollons(Mac), "");
            Preferences.setValue(mContext, "STR_ONEPHONEKEY_OLD_" + AppConstants.removeCollons(Mac), "");
        }
    }

    /**
     * Trims before checking, so "   " counts as empty: it shows the error and returns false. Any
     * other text clears a previous error.
     */
    private boolean PWDValid() {
        boolean isValid = true;
        if (et_Password.getText().toString().trim().length() == 0) {
            inputLayoutPassword.setError(getString(R.string.Label_Password));
            isValid = false;
        } else {
            inputLayoutPassword.setError(null);
        }

        return isValid;
    }

    /**
     * Assigned in setComponents; the two web requests fetch their own queue from AppController
     * instead.
     */
    RequestQueue requestQueue;

    /**
     * Listens for the app's UI, status and disconnect actions plus the CLOSEOTHERAPPS actions of
     * two sibling packages, any of which finishes this screen.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");

        return intentFilter;
    }

    ProgressDialog progressDialog;

    /**
     * Called after a successful unlock when password recovery is on. It GETs
     * CHANGE_RESTORE_DRIVE_PASSWORD with a SHA1 of "UAC_DI_1_0|" plus the serial, and the
     * URL-encoded password the receiver just stored on the device entry. On failure
     * AppConstants.handleError may call back onError, which resends with the same token.
     */
    private void passwordChangedRequest(final String accessToken) {
        progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        DeviceData mainDevice = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName));

        try {
            String url = WebServices.CHANGE_RESTORE_DRIVE_PASSWORD + "&driveHash=" + AppConstants.SHA1("UAC_DI_1_0|" + mainDevice.getSerialNumber())
                    + "&passwordHash=" + Uri.encode(mainDevice.getPassword())
                    + "&clientAppCode=" + WebServices.CLIENTCODE_BT
                    + "&security=" + WebServices.SECURITY_VERSION;

            VolleyRequest volleyRequest = new VolleyRequest(Request.Method.GET, url,
                    new OnSuccessListener() {
                        @Override
                        public void onResponse(String data) {
                            progressDialog.dismiss();
                            // A successful response sets the shared AppConstants.errorCounter back
                            // to 0 before the XML is handled.
                            AppConstants.errorCounter = 0;
                            processChangePasswordResponse(data);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    AppConstants.handleError(UnlockActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            passwordChangedRequest(accessToken);
                        }
                    });
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    /*Request Header*/
                    headers.put("RENRANOR-USER-APP-SECRET", AppController.getInstance().appUUID);
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
            };

            RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
            // 25000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry waits the
            // same 25000 ms.
            volleyRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));
            requestQueue.add(volleyRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every GeneralAnswer element, but each loop pass overwrites ok, so only the last
     * element's Ok value counts. With no such element ok stays false, and the failure toast shows
     * while the screen stays open.
     */
    private void processChangePasswordResponse(String data) {
        AppLog.d("API Response : ", data);

        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(data);
        NodeList nl = doc.getElementsByTagName("GeneralAnswer");
        boolean ok = false;

        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            ok = parser.getValue(e, "Ok").equalsIgnoreCase("true");
        }

        AppLog.i("Api Status : ", ok + "");

        if(ok) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "Failed to change", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every onStart and unregistered in onDestroy.
        AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * The progress dialog is dismissed so no window outlives the activity. Unbinding and
     * unregistering sit in one try, so an exception in an earlier step skips the steps after it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            mContext = null;
            unbindService(mServiceConnection);
            unregisterReceiver(mUIUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        /*
         * Call super
         */
        super.onActivityResult(requestCode, resultCode, data);

        // Only scan results are read from data here; other request codes go to the recovery branch
        // below.
        if (data != null && requestCode == REQUEST_CODE_SCAN_BARCODE) {

            if (data.getStringExtra("barcode_scan_result") != null) {
                /*
                 * Get result dialog
                 */
                AppLog.e(TAG, "SCAN RESULT :: " + data.getStringExtra("barcode_scan_result"));
                // alertDialog is the field set by resetDriveDialog, so this path expects that
                // confirmation dialog to have been built.
                EditText serial_et = alertDialog.findViewById(R.id.serial_number);

                // A scanned URL supplies its SN query parameter, so a URL ending in ?SN=ABC12
                // fills "ABC12". Any other text is used as scanned.
                if (URLUtil.isValidUrl(data.getStringExtra("barcode_scan_result"))) {
                    Uri uri = Uri.parse(data.getStringExtra("barcode_scan_result"));
                    serial_et.setText(uri.getQueryParameter("SN"));
                } else {
                    serial_et.setText(data.getStringExtra("barcode_scan_result"));
                }

                /*
                 * Perform ok click
                 */
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        } else if (requestCode == REQUEST_CODE_RECOVERY_OTP && resultCode == 1) {

            setResult(1);
            finish();

        }
    }

    private String Mac;
    private String deviceName;

    /**
     * Yes opens the type-the-name reset confirmation; No closes the screen.
     */
    private void driveNotValidAction() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getResources().getString(R.string.Alert_Formatted_Message));

        dialog.setPositiveButton(getResources().getString(R.string.Alert_Yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        resetDriveDialog(Mac);
                    }
                });

        dialog.setNegativeButton(getResources().getString(R.string.Alert_No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }

        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * The user must type the device's name, compared case-insensitively. A match triggers a secure
     * reset with a new encryption counter, and an empty or different name only shows a toast. The
     * dialog is kept in alertDialog so a barcode scan can fill it.
     */
    private void resetDriveDialog(String address) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.alert_verify_serial_number, null);

        // The position is captured once; the OK handler later reads the name and the device entry
        // through it.
        final int pos = mBluetoothLeService.getGattObjectPosition(address, deviceName);
        final EditText et_serial = view.findViewById(R.id.serial_number);
        TextView tv_info = view.findViewById(R.id.tv_confirm);
        tv_info.setText(HtmlCompat.fromHtml(getString(R.string.Please_type_To_Confirm, mBluetoothLeService.getDeviceList().get(pos).getDeviceName()), HtmlCompat.FROM_HTML_MODE_LEGACY));
        builder.setView(view);
        builder.setCancelable(false).setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (TextUtils.isEmpty(et_serial.getText().toString()) || !et_serial.getText().toString().equalsIgnoreCase(mBluetoothLeService.getDeviceList().get(pos).getDeviceName())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.Drive_Name_Mismatch), Toast.LENGTH_LONG).show();
                } else {
                    // Broadcasts the reset-screen progress action with the resetting message
                    // before the command is sent.
                    mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_RESET_DEVICE_SCREEN", true, getString(R.string.Resetting_Device));
                    DeviceData mainDevice = mBluetoothLeService.getDeviceList().get(pos);
                    // The counter is raised first and the returned value is passed to
                    // secureResetDevice. The device ID, session key C and unlocked state come from
                    // the entry found again by address.
                    int counterVal = mainDevice.incrementEncryptionCounter(UnlockActivity.this, getResources().getString(R.string.app_name_bt));
                    mBluetoothLeService.secureResetDevice(address, mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, deviceName)).getDeviceID(), mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, deviceName)).getComputeSessionKeyC(), counterVal, mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, deviceName)).isUnlocked);
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialog = builder.create();
        // Opens the soft keyboard with the dialog so the name can be typed right away.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Warning step before the name confirmation; Cancel just closes it and leaves the screen as it
     * is.
     */
    private void resetDeviceAction(final String address) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Reset_Required_Absolutely));
        builder.setMessage(getResources().getString(R.string.Alert_Reset_Message));
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Reset_Title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        resetDriveDialog(address);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Alert_Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code with a first grant result of granted launches the barcode scanner.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            /*
             * Launch barcode scan activity
             */
            startActivityForResult(new Intent(UnlockActivity.this, BarcodeScanActivity.class), REQUEST_CODE_SCAN_BARCODE);
        }
    }

    /*Set Components*/
    private void setComponents() {
        // Runs from onServiceConnected, so deviceList and mBluetoothLeService are set when it
        // starts.
        requestQueue = AppController.getInstance().getRequestQueue();
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_DeviceName = findViewById(R.id.tv_DeviceName);
        tv_FirmwareVersion = findViewById(R.id.tv_FirmwareVersion);
        resetDeviceTextView = findViewById(R.id.tv_reset_device);
        et_Password = findViewById(R.id.et_Password);
        inputLayoutPassword = findViewById(R.id.til_password);
        et_Password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing clears the empty-password error left by PWDValid.
                inputLayoutPassword.setError(null);
            }
        });
        // For package descriptions "8", "9" and "0" the field takes digits only, up to 64
        // characters; other descriptions keep the layout's input settings.
        if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).getPackageDescription().equals("8") ||
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).getPackageDescription().equals("9") ||
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).getPackageDescription().equals("0")) {
            et_Password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            et_Password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        }
        btn_reconnect = findViewById(R.id.btn_reconnect);
        ib_Unlock = findViewById(R.id.ib_Unlock);
        forgotPasswordTextView = findViewById(R.id.tv_forgot_password);
        // Built with mContext, which onServiceConnected sets before calling this method.
        progressDialog = new ProgressDialog(mContext);
        // On TV or leanback devices running API 26 or higher, both buttons become focusable and
        // show the default focus highlight, so a remote can reach them.
        if ((getPackageManager().hasSystemFeature("com.google.android.tv") ||
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btn_reconnect.setDefaultFocusHighlightEnabled(true);
            btn_reconnect.setFocusable(true);
            btn_reconnect.setFocusableInTouchMode(true);
            ib_Unlock.setDefaultFocusHighlightEnabled(true);
            ib_Unlock.setFocusable(true);
            ib_Unlock.setFocusableInTouchMode(true);
        }
        setControls();
    }

    /*Set Controls*/
    private void setControls() {
        et_Password.setTypeface(Typeface.DEFAULT);
        et_Password.setTransformationMethod(new PasswordTransformationMethod());

        // The forgot-password link follows the recovery status stored for this MAC.
        if (SettingsDataManager.getInstance(UnlockActivity.this, Mac).getPasswordRecoveryStatus()) {
            forgotPasswordTextView.setVisibility(View.VISIBLE);
        } else {
            forgotPasswordTextView.setVisibility(View.GONE);
        }
        // Unlock mode shows the reset link and unlock button and hides reconnect. Authenticate
        // mode hides the reset link and unlock button, leaving reconnect as the submit control.
        if (isUnlock) {
            tv_title.setText(R.string.Enter_Pin_Unlock_Title);
            resetDeviceTextView.setVisibility(View.VISIBLE);
            btn_reconnect.setVisibility(View.GONE);
        } else {
            tv_title.setText(R.string.Enter_Pin_Authenticate_Title);
            resetDeviceTextView.setVisibility(View.GONE);
            ib_Unlock.setVisibility(View.GONE);
        }

        /*Set Inflater Menu*/
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        /*Set Details*/
        if (mBluetoothLeService.getGattObjectPosition(Mac, deviceName) != -1) {
            tv_DeviceName.setText(AppConstants.getDisplayableName(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).getDeviceName()).trim());
            tv_FirmwareVersion.setText(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).getFirmwareVersion());
        }
    }

    /*Set Listeners*/
    private void setListeners() {

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the help item starts an activity, passing the MAC; the listener returns
                // true for every item.
                if (item.getItemId() == R.id.menu_help) {
                    Intent i = new Intent(mContext, com.renranor.datalock_bt.HelpActivity.class);
                    i.putExtra("Mac", Mac);
                    startActivity(i);
                }
                return true;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar back arrow follows the same path as the system back button.
                onBackPressed();
            }
        });

        // A typed submit clears both the biometric and remember-password flags and re-arms the
        // wrong-password popup.
        ib_Unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showPopUp = true;

                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).setUnlockUsingBiometric(false);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).setUnlockUsingRememberPassword(false);
                validateAndProceed();
            }
        });

        // Same typed submit as the unlock button; it is the visible control in authenticate mode.
        btn_reconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showPopUp = true;

                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).setUnlockUsingBiometric(false);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName)).setUnlockUsingRememberPassword(false);
                validateAndProceed();
            }
        });

        resetDeviceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the warning dialog first, not the name confirmation directly.
                resetDeviceAction(Mac);
            }
        });

        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                forgotPasswordAction();
            }
        });
    }

    /**
     * Yes asks AppController for a token and then sends the recovery OTP request. A token failure
     * does nothing, so only the dialog closes. Cancel closes the whole screen.
     */
    private void forgotPasswordAction() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(R.string.Forgot_Password_title);

        dialog.setMessage(R.string.Forgot_Password_desc).setCancelable(false)
                .setPositiveButton(R.string.Alert_Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        AppController.getInstance().callGetTokenAPI(UnlockActivity.mContext, new OnTokenGenerate() {
                            @Override
                            public void onGenerate(String accessToken) {
                                /*
                                 * Call Recovery OTP API
                                 */
                                sendRecoveryOtpRequest(accessToken);
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    private String base64toString(String code) {
        String result = "";
        byte[] data = Base64.decode(code, Base64.DEFAULT);
        try {
            result = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void enhanceSecurityDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getResources().getString(R.string.Change_Default_Password_Title));
        builder.setMessage(getResources().getString(R.string.Change_Default_Password_Message));
        builder.setCancelable(false).setPositiveButton(R.string.Title_Continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(UnlockActivity.this, ChangePasswordActivity.class);
                intent.putExtra("password", et_Password.getText().toString());
                intent.putExtra("Mac", Mac);
                startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
            }
        })
                .setNegativeButton(R.string.Alert_Later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Does nothing when the field is empty. With a MAC and lock status bytes present it sends a
     * secure unlock. Otherwise it stores the password under "COMMAND_SED_PASS" plus the serial and
     * finishes.
     */
    private void validateAndProceed() {
        if (PWDValid()) {

            int pos = mBluetoothLeService.getGattObjectPosition(Mac, deviceName);

            if (Mac != null && !Mac.equals("") && deviceList.get(pos).getLockStatusBytes() != null) {

                // The typed, trimmed password is also kept under COMMAND_UNLOCK_PASS for the
                // service side.
                Preferences.setValue(mContext, "COMMAND_UNLOCK_PASS", et_Password.getText().toString().trim());

                DeviceData mainDevice = deviceList.get(pos);
                // The raised counter is saved, then read back with getEncryptionCounter and sent
                // as a decimal string, so the command carries the stored value.
                int counterVal = mainDevice.incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                mainDevice.setEncryptionCounter(counterVal, mContext, mContext.getResources().getString(R.string.app_name_bt));

                // The last argument is !isUnlock, so it is true only in authenticate mode.
                mBluetoothLeService.secureUnlock(Mac, deviceList.get(pos).getComputeSessionKeyC(), deviceList.get(pos).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)) + "", et_Password.getText().toString().trim(), false, !isUnlock);
            } else {
                Preferences.setValue(mContext, "COMMAND_SED_PASS" + deviceList.get(pos).getSerialNumber(), et_Password.getText().toString().trim());
                finish();
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every launch carries its request code as the "request_code" extra.
        intent.putExtra("request_code", requestCode);
        if (requestCode == REQUEST_CODE_CHANGE_PASSWORD) {
            // finish() only schedules closing, so the change-password activity is still launched
            // by the super call below.
            finish();
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Unlike processChangePasswordResponse, it walks the document's top-level child nodes and
     * keeps the Ok value of the last one. A false result only logs, because the progress dialog
     * was already dismissed.
     */
    private void processResponse(String data, String accessToken) {
        AppLog.d("API Response : ", data);

        /*
         * Create new instance
         */
        XMLParser parser = new XMLParser();

        /*
         * Get Document object
         */
        Document document = parser.getDomElement(data);

        /*
         * Getting root node
         */
        NodeList nodeList = document.getChildNodes();

        boolean ok = false;

        /*
         * Loop through all nodes
         */
        for (int i = 0; i < nodeList.getLength(); i++) {

            /*
             *  Type cast each node
             */
            Element element = (Element) nodeList.item(i);

            /*
             * Child nodes
             */
            ok = parser.getValue(element, "Ok").equalsIgnoreCase("true");
        }

        AppLog.i("Api Status : ", ok + "");

        if (ok) {

            /*
             * Move to otp screen
             */
            Intent goTo = new Intent(this, ConfirmOtpActivity.class);
            goTo.putExtra("device_address", Mac); // Add Mac address
            goTo.putExtra("token", accessToken);
            goTo.putExtra("isFrom", "PasswordRecovery");
            // The OTP screen gets the MAC, the token and the "PasswordRecovery" origin; this
            // screen then finishes.
            startActivityForResult(goTo, REQUEST_CODE_RECOVERY_OTP);
            finish();

        }
    }

    /**
     * GETs RESTORE_DRIVE_PASSWORD with the hashed serial, the default locale's language tag (for
     * example "en-US") URL-encoded, the client code and the security version. Failures go through
     * handleError, which may resend with the same token.
     */
    private void sendRecoveryOtpRequest(final String accessToken) {

        DeviceData mainDevice = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac, deviceName));

        try {
            /*
             * Request url
             */
            String URL = WebServices.RESTORE_DRIVE_PASSWORD + "&driveHash=" + AppConstants.SHA1("UAC_DI_1_0|" + mainDevice.getSerialNumber()) + "&cultureCode=" + Uri.encode(Locale.getDefault().toLanguageTag()) + "&clientAppCode=" + WebServices.CLIENTCODE_BT + "&security=" + WebServices.SECURITY_VERSION;

            /*
             * Show progress dialog
             */
            progressDialog.setMessage(getResources().getString(R.string.Loading));
            progressDialog.setCancelable(false);
            progressDialog.show();

            VolleyRequest volleyRequest = new VolleyRequest(
                    Request.Method.GET,
                    URL,
                    new OnSuccessListener() {
                        @Override
                        public void onResponse(String data) {

                            progressDialog.dismiss();
                            AppConstants.errorCounter = 0;
                            // The canceled result is set before parsing, so the caller sees
                            // RESULT_CANCELED unless a later setResult replaces it.
                            setResult(RESULT_CANCELED);
                            processResponse(data, accessToken);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            AppConstants.handleError(UnlockActivity.this, error, new OnErrorListener() {
                                @Override
                                public void onError() {
                                    sendRecoveryOtpRequest(accessToken);
                                }
                            });
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    /*Request Header*/
                    headers.put("RENRANOR-USER-APP-SECRET", AppController.getInstance().appUUID);
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
            };

            RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
            volleyRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));
            requestQueue.add(volleyRequest);

        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * BroadCast Receiver for Update UI
     */
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            AppLog.e(TAG, "ACTION :: " + action);

            // With the dialog extra true it shows the progress dialog with the given message.
            // Otherwise it enters unlock mode and sets driveReset, which enables the
            // wrong-password and drive-not-installed branches below.
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN".equals(action)) {
                try {
                    boolean showDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                    String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                    if (showDialog) {
                        progressDialog.setMessage(message);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        isUnlock = true;
                        driveReset = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                // Status updates for other addresses are ignored. For this MAC, the first matching
                // branch of the chain runs, and the final check below always runs after it.
                try {
                    int pos = mBluetoothLeService.getGattObjectPosition(Mac, deviceName);

                    String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    if (address.equals(Mac)) {
                        // Success path: the progress dialog and command timer are closed only if
                        // the dialog is showing. The typed password goes to the device entry and
                        // settings, and the remembered copy is updated only if one already exists.
                        if (deviceList.get(pos).isDeviceUnLocked()) {

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                mBluetoothLeService.closeCommandTimer(address);
                            }
                            // Set Password
                            deviceList.get(pos).setPassword(et_Password.getText().toString().trim());
                            settingsDataManager.setDevicePassword(et_Password.getText().toString().trim());
                            // Add Password to Preferences
                            if (Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac)).length() > 0) {
                                Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac), et_Password.getText().toString().trim());
                            }
                            AppLog.i(TAG, "SUCCESS : Unlock Device, Event : Status Update" + deviceList.get(pos).getWrongPasswordCounter());
                            // Get Location of Phone
                            SingleShotLocationProvider.requestSingleUpdate(UnlockActivity.this, new SingleShotLocationProvider.LocationCallback() {
                                @Override
                                public void onNewLocationAvailable(Location location) {
                                    AppLog.e("location.toString()", location.getLongitude() + "," + location.getLatitude());
                                    Preferences.setPhoneLocation(UnlockActivity.this, location.getLatitude(), location.getLongitude());
                                }
                            });

                            // With recovery on and a passing internet check, the password change
                            // is reported and processChangePasswordResponse finishes on success. A
                            // token failure or no recovery closes the screen directly.
                            if (SettingsDataManager.getInstance(mContext, Mac).getPasswordRecoveryStatus() && AppConstants.isInternetAvailable(5000)) {
                                AppController.getInstance().callGetTokenAPI(UnlockActivity.mContext, new OnTokenGenerate() {
                                    @Override
                                    public void onGenerate(String accessToken) {
                                        passwordChangedRequest(accessToken);
                                    }

                                    @Override
                                    public void onFail() {
                                        finish();
                                    }
                                });
                            } else {

                                finish();
                            }
                        } else if (deviceList.get(pos).getLockStatusBytes()[0] == (byte) 0x17 && deviceList.get(pos).getLockStatusBytes()[1] == (byte) 0x04 && deviceList.get(pos).getWrongPasswordCounter() > 0 && isUnlock && showPopUp) {

                            showPopUp = false;

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // A counter of exactly 10 shows an alert that finishes the screen.
                            // Other values feed the counter into both format placeholders, so a
                            // counter of 3 fills both with 3.
                            if (deviceList.get(pos).getWrongPasswordCounter() == 10) {
                                AppConstants.ShowAlertWithFinnish(getString(R.string.incorrect_password_title), getString(R.string.Alert_10_Failed_Attempts_Title), null, false, UnlockActivity.this);
                            } else
                                AppConstants.ShowAlertWithOneButton(getString(R.string.incorrect_password_title), String.format(getString(R.string.Str_10_Attempts_Remaining), deviceList.get(pos).getWrongPasswordCounter(), deviceList.get(pos).getWrongPasswordCounter()), null, false, mContext);

                        } else if (deviceList.get(pos).getWrongPasswordCounter() == 0 && driveReset) {
                            AppConstants.ShowAlertWithOneButton("", getString(R.string.drive_not_installed), null, false, mContext);
                            driveReset = false;

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Close connection
                            mBluetoothLeService.closeCommandTimer(address);
                        } else if (deviceList.get(pos).getLockStatusBytes()[0] == (byte) 0x28 && deviceList.get(pos).getLockStatusBytes()[1] == (byte) 0x02) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Close connection
                            mBluetoothLeService.closeCommandTimer(address);
                            AppConstants.ShowAlertWithOneButton("", getString(R.string.Message_Reset_Failed_Verify_SN), null, false, mContext);

                        } else {
                            /*
                             * Close connection
                             */
                            mBluetoothLeService.closeCommandTimer(address);
                            /*
                             * If update is for status write
                             */
                            if (deviceList.get(pos).getLockStatusBytes()[0] == (byte) 0x28 || deviceList.get(pos).isDeviceUnLocked()) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                /*
                                 * Close Activity
                                 */
                                finish();
                            }
                        }

                        // Runs after whichever branch ran above. A drive that is not blank, not
                        // locked, needs no authentication and has 0x00 at status index 4 gets the
                        // typed password saved again, and its command timer is closed.
                        if (!(deviceList.get(pos).isBlank() || deviceList.get(pos).isDeviceLocked() || deviceList.get(pos).isAuthenticationRequired()) && (deviceList.get(pos).getLockStatusBytes()[4] == (byte) 0x00)) {
                            // Set Password
                            deviceList.get(pos).setPassword(et_Password.getText().toString().trim());
                            settingsDataManager.setDevicePassword(et_Password.getText().toString().trim());
                            // Add Password to Preferences
                            if (Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac)).length() > 0) {
                                Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac), et_Password.getText().toString().trim());
                            }


                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Close connection
                            mBluetoothLeService.closeCommandTimer(address);

                            AppLog.i(TAG, "SUCCESS : Unlock Device, Event : Status Update");
                        }
                    }
                } catch (final Exception e) {
                    AppLog.e("Exception Raised", e.toString());
                }
            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {

                // Looks the entry up by MAC alone, with a null name. Nothing happens unless its
                // operation is marked completed.
                int pos = mBluetoothLeService.getGattObjectPosition(Mac, null);

                if (deviceList.get(pos).isOperationCompleted()) {
                    try {
                        String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");

                        if (address.equals(Mac)) {
                            // For this MAC the service is asked to connect again, then the screen
                            // closes; a missing address extra ends in the catch, which also closes
                            // it.
                            mBluetoothLeService.connect(Mac);
                            finish();
                        }
                    } catch (Exception e) {
                        finish();
                    }
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                // A close request from either sibling app closes this screen.
                finish();
            }
        }
    };

}
