/*
 * Lets a user set a new password on a connected Bluetooth drive, then optionally reports the
 * change to a web service and offers password recovery before unlocking the drive. The activity
 * binds BluetoothScanQueueService in onCreate, and only when the binder connects does it read the
 * device list and the "Mac" extra, build the views and attach listeners, so every method that
 * indexes deviceList depends on that connection having happened. PWDValid gates the command sent
 * by validateAndProceed. The drive's reply arrives as a broadcast to mUIUpdateReceiver, which
 * stores the password, calls the web API or shows the recovery prompt, and may close the screen
 * once the drive reports itself unlocked. The static createPasswordActivity field exposes the live
 * instance from service connection until onDestroy.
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CreatePasswordActivity extends AppCompatActivity {
    Context mContext = this;
    private final static String TAG = UnlockActivity.class.getName();
    /**
     * Request code for PasswordRecoveryActivity, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY = 10;
    /**
     * Result code that onActivityResult accepts from PasswordRecoveryActivity alongside
     * RESULT_SUCCESS; both lead to an unlock and finish.
     */
    private static final int RESULT_CLOSED = 88;
    /**
     * Equal to Activity.RESULT_FIRST_USER. onActivityResult compares against it, and
     * processResponse sets it as this activity's own result after a successful API answer.
     */
    private static final int RESULT_SUCCESS = 1;
    /**
     * Cleared the first time the recovery dialog is shown, either from the receiver or from
     * processResponse, so the prompt appears at most once per activity instance.
     */
    boolean shouldShowPasswordRecovery = true;
    /**
     * The service's own device list, fetched in onServiceConnected; positions into it always come
     * from getGattObjectPosition(Mac, null).
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private Toolbar toolbar;
    /**
     * Address from the launching intent's "Mac" extra; it keys every service call and is compared
     * with the EXTRA_ADDRESS of incoming broadcasts.
     */
    private String Mac;
    private EditText et_createPassword, et_confirmPassword;
    private TextInputLayout textInputLayoutCreatePassword, textInputLayoutConfirmPassword;
    private Button btn_createPassword;
    private TextView tv_title, tv_DeviceName, tv_FirmwareVersion;
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * Set when the service connects and cleared in onDestroy, so getInstance returns null outside
     * that window.
     */
    public static CreatePasswordActivity createPasswordActivity;
    private boolean alert = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast only works when the service hands back its local binder, which means it
            // runs in the same process.
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            deviceList = mBluetoothLeService.getDeviceList();

            // The views are set up here rather than in onCreate because setComponents and
            // setControls read deviceList and Mac, which exist only after the binder arrives.
            Intent intent = getIntent();
            Mac = intent.getStringExtra("Mac");
            createPasswordActivity = CreatePasswordActivity.this;
            setComponents();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.i(TAG, "onServiceDisconnected: ");
        }
    };
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts that arrive before the connection are dropped, because deviceList and
            // progressDialog are still null at that point.
            if (mBluetoothLeService == null) return; // the screen is set up once the service connects

            // The sender drives the progress dialog: the boolean extra shows it with the given
            // message, and false hides it.
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN".equals(action)) {
                boolean showProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (showProgress) {
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    // When the dialog is hidden and the device's first two status bytes read 26
                    // and 2, an incorrect-password alert is shown.
                    int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    if (deviceList.get(deviceIndex).getLockStatusBytes()[0] == 26 && deviceList.get(deviceIndex).getLockStatusBytes()[1] == 2) {
                        AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_title), getString(R.string.incorrect_password_title), getString(R.string.Alert_Ok), true, mContext);
                    }
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    // A missing address extra throws a NullPointerException here, and the catch
                    // below only logs it.
                    if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac)) {
                        int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        // Status bytes 26 and 0 are the branch that persists the typed password
                        // for this address and stops the service's command timer for the device.
                        if (deviceList.get(deviceIndex).getLockStatusBytes()[0] == 26 && deviceList.get(deviceIndex).getLockStatusBytes()[1] == 0) {
                            SettingsDataManager.getInstance(context, Mac).setDevicePassword(et_createPassword.getText().toString().trim());
                            mBluetoothLeService.closeCommandTimer(Mac);
                            // The token path runs only when the internet check passes and password
                            // recovery is already enabled for the device. A token leads to
                            // passwordChangedRequest, and a failed token request goes straight to
                            // unlockDevice.
                            if (AppConstants.isInternetAvailable(5000) && SettingsDataManager.getInstance(getApplicationContext(), deviceList.get(deviceIndex).getDeviceAddress()).getPasswordRecoveryStatus()) {
                                AppController.getInstance().callGetTokenAPI(mContext, new OnTokenGenerate() {
                                    @Override
                                    public void onGenerate(String accessToken) {
                                        passwordChangedRequest(accessToken);
                                    }

                                    @Override
                                    public void onFail() {
                                        unlockDevice();
                                    }
                                });

                            } else if (shouldShowPasswordRecovery) {
                                if (AppConstants.isInternetAvailable(5000)) {
                                    showAlertEnablePasswordRecovery();
                                    shouldShowPasswordRecovery = false;
                                } else {
                                    unlockDevice();
                                }
                            }
                        } else if (deviceList.get(deviceIndex).getLockStatusBytes()[0] == 26 && deviceList.get(deviceIndex).getLockStatusBytes()[1] == 2) {
                            AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_title), getString(R.string.Password_Requirement_Not_Met), getString(R.string.Alert_Ok), true, mContext);
                        }
                        // This check runs independently of the status-byte checks above. An
                        // unlocked device that requires authentication dismisses the progress
                        // dialog, and for non-consumer drives it also closes the screen.
                        if (deviceList.get(deviceIndex).isDeviceUnLocked() && deviceList.get(deviceIndex).isAuthenticationRequired()) {
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            if (!deviceList.get(deviceIndex).isConsumerDrive()) {
                                finish();
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.e("Exception Raised", e.toString());
                    e.printStackTrace();
                }
            } else if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isOperationCompleted()) {
                // Close requests broadcast by the companion apps end this screen.
                if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                    finish();
                } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                    try {
                        // A disconnect with no address extra throws, and the catch also finishes,
                        // so an unaddressed disconnect closes the screen as well.
                        if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac)) {
                            finish();
                        }
                    } catch (Exception e) {
                        finish();
                    }
                }
            }

            // This is a separate if, so it runs after the chain above. It handles the unlock
            // screen's progress dialog without the status-byte check.
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN".equals(action)) {
                boolean showProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (showProgress) {
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                }
            }

        }
    };

    /**
     * Six actions, all handled in mUIUpdateReceiver; onStart registers the filter through
     * AppConstants.registerAppBroadcast.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
        return intentFilter;
    }

    /**
     * Builds a non-cancelable dialog. Continue opens PasswordRecoveryActivity for a result, and
     * Later either unlocks the drive or closes the screen.
     */
    private void showAlertEnablePasswordRecovery() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle(R.string.Enable_Password_Recovery);
        alertDialogBuilder.setMessage(R.string.Alert_Password_Recovery_Message).setCancelable(false).setPositiveButton(R.string.Title_Continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // PasswordRecoveryActivity gets "isFrom" and "device_address" extras, and its
                // result returns through onActivityResult under
                // REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY.
                Intent intent = new Intent(CreatePasswordActivity.this, PasswordRecoveryActivity.class);
                intent.putExtra("isFrom", "CreatePassword");
                intent.putExtra("device_address", Mac);
                startActivityForResult(intent, REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY);
            }
        }).setNegativeButton(getString(R.string.Alert_Later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Later: non-consumer drives are unlocked with the stored password, while consumer
                // drives just close the screen.
                int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
                if (!deviceList.get(deviceIndex).isConsumerDrive()) {
                    unlockDevice();
                } else {
                    finish();
                }
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Returns true only when the trimmed new password is at least 7 characters, passes
     * AppConstants.isPasswordValid, and equals the trimmed confirmation. For example, "abc1234"
     * with confirmation "abc1235" sets the confirm error, moves focus there and returns false. A
     * rejected new password sets only the create error, and the confirm field is never checked.
     */
    private boolean PWDValid() {
        boolean ret = false;

        if (et_createPassword.getText().toString().trim().length() >= 7 && AppConstants.isPasswordValid(et_createPassword.getText().toString().trim())) {
            textInputLayoutCreatePassword.setError(null);
            if (!et_createPassword.getText().toString().trim().equals(et_confirmPassword.getText().toString().trim())) {
                textInputLayoutConfirmPassword.setError(getString(R.string.Alert_Password_DidNot_Match_Message));
                et_confirmPassword.requestFocus();
            } else {
                ret = true;
            }
        } else {
            // Package descriptions "8", "9" and "0" are the ones setComponents limits to numeric
            // input of 64 characters, so the pattern message has its "15" replaced with "64" to
            // match that filter.
            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPackageDescription().equals("8") || deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPackageDescription().equals("9") || deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPackageDescription().equals("0")) {

                textInputLayoutCreatePassword.setError(getString(R.string.Alert_Password_Pattern_Message).replace("15", "64"));
            } else {
                textInputLayoutCreatePassword.setError(getString(R.string.Alert_Password_Pattern_Message));
            }
            et_createPassword.requestFocus();
        }
        return ret;
    }

    /**
     * The toolbar's navigation click also routes here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns null before the service connects and after onDestroy, so callers must check.
     */
    public static CreatePasswordActivity getInstance() {
        return createPasswordActivity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        alert = false;

    }

    /**
     * A success or a close from the recovery screen unlocks the drive and then finishes. Any other
     * result code, such as RESULT_CANCELED from a back press, leaves this screen open and locked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY) {
            if (resultCode == RESULT_SUCCESS) {
                unlockDevice();
                finish();
            } else if (resultCode == RESULT_CLOSED) {
                unlockDevice();
                finish();
            }

        }
    }

    /**
     * Sends a GET request whose URL holds the SHA1 of a fixed prefix joined to the drive serial by
     * "|", the Uri-encoded stored password, the client code and the security version, with the app
     * secret and a bearer token as headers. On failure, AppConstants.handleError may invoke
     * onError, which resends the request with the same token.
     */
    private void passwordChangedRequest(final String accessToken) {
        progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        int gattIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
        DeviceData device = deviceList.get(gattIndex);
        try {
            String url = WebServices.CHANGE_RESTORE_DRIVE_PASSWORD + "&driveHash=" + AppConstants.SHA1("UAC_DI_1_0" + "|" + device.getSerialNumber())
                    + "&passwordHash=" + Uri.encode(device.getPassword()) + "&clientAppCode=" + WebServices.CLIENTCODE_BT + "&security=" + WebServices.SECURITY_VERSION;

            VolleyRequest req = new VolleyRequest(Request.Method.GET, url, new OnSuccessListener() {
                @Override
                public void onResponse(String response) {
                    progressDialog.dismiss();
                    // RESULT_CANCELED is the default result here; processResponse replaces it with
                    // RESULT_SUCCESS when the server answers Ok.
                    setResult(RESULT_CANCELED);
                    // Resets the shared error counter that AppConstants.handleError works with,
                    // now that a call has succeeded.
                    AppConstants.errorCounter = 0;
                    processResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    AppConstants.handleError(CreatePasswordActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            passwordChangedRequest(accessToken);
                        }
                    });

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("RENRANOR-USER-APP-SECRET", AppController.getInstance().appUUID);
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
            };
            RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
            // The request waits 25000 ms before its first timeout, with Volley's default retry
            // count and backoff.
            req.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the XML response and reads the "Ok" value of each GeneralAnswer element, so the last
     * element decides the outcome. For example, answers "true" then "false" give false. No
     * GeneralAnswer element also leaves status false and shows the failure toast.
     */
    private void processResponse(String response) {
        AppLog.d("API Response : ", response);
        boolean status = false;
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(response); // getting DOM element
        NodeList nl = doc.getElementsByTagName("GeneralAnswer");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            status = parser.getValue(e, "Ok").equalsIgnoreCase("true");
        }
        AppLog.i("Api Status : ", "" + status);
        if (status) {
            // On success the recovery prompt appears once. The unlock itself then comes from that
            // dialog's buttons or from onActivityResult, not from here.
            if (this.shouldShowPasswordRecovery) {
                showAlertEnablePasswordRecovery();
                this.shouldShowPasswordRecovery = false;
            }
            setResult(RESULT_SUCCESS);
        } else {
            Toast.makeText(getApplicationContext(), "Failed to change", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Advances and stores the device's encryption counter first, so the secureUnlock command
     * carries the new counter value, together with the session key and the trimmed stored
     * password.
     */
    private void unlockDevice() {
        int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
        deviceList.get(deviceIndex).setEncryptionCounter(deviceList.get(deviceIndex).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), mContext, mContext.getResources().getString(R.string.app_name_bt));
        mBluetoothLeService.secureUnlock(Mac, deviceList.get(deviceIndex).getComputeSessionKeyC(), "" + deviceList.get(deviceIndex).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), deviceList.get(deviceIndex).getPassword().trim(), false, false);
    }

    /**
     * Only binds the service here; views are filled in later from onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_password);
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Stops the device's command timer if the service is connected. Exceptions such as
     * unregistering a receiver that was never registered are caught and printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBluetoothLeService != null) mBluetoothLeService.closeCommandTimer(Mac);
        try {
            createPasswordActivity = null;
            unregisterReceiver(mUIUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created in setComponents, so it stays null until the service connects; the receiver's early
     * return protects against that.
     */
    ProgressDialog progressDialog;

    /**
     * Returns true when any three characters in a row are equal: "xaaay" gives true, "abab" gives
     * false, and strings shorter than three give false. Its result is only written to the log by
     * the create button.
     */
    public boolean hasConsecutiveCharacters(String word) {
        String[] charArray = word.split("");
        for (int i = 0; i < charArray.length - 2; i++) {
            //Check three letters if all same, they are consecutive
            if (charArray[i].equals(charArray[i + 1]) && charArray[i + 1].equals(charArray[i + 2])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the views, attaches watchers that clear each field's error as soon as it is edited,
     * and applies numeric 64-character input for package descriptions "8", "9" and "0". It then
     * creates the progress dialog, shows the device name and hands off to setControls.
     */
    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_FirmwareVersion = findViewById(R.id.tv_FirmwareVersion);
        tv_DeviceName = findViewById(R.id.tv_DeviceName);
        et_createPassword = findViewById(R.id.et_createPassword);
        et_confirmPassword = findViewById(R.id.et_confirmPassword);
        textInputLayoutCreatePassword = findViewById(R.id.til_createPassword);
        textInputLayoutConfirmPassword = findViewById(R.id.til_confirmPassword);

        et_createPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                textInputLayoutCreatePassword.setError(null);
            }
        });
        et_confirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                textInputLayoutConfirmPassword.setError(null);
            }
        });

        // This check must stay in step with the one in PWDValid so that the 64-character filter
        // and the 64 in the error message agree.
        if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPackageDescription().equals("8") || deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPackageDescription().equals("9") || deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPackageDescription().equals("0")) {
            et_createPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            et_confirmPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            et_createPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            et_confirmPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        }
        btn_createPassword = findViewById(R.id.btn_createPassword);
        progressDialog = new ProgressDialog(mContext);
        tv_DeviceName.setText(AppConstants.getDisplayableName(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getDeviceName()).trim());
        setControls();
    }

    /**
     * Sets up the toolbar menu, back icon and title, masks both password fields, and shows the
     * device's firmware version.
     */
    private void setControls() {
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        tv_title.setText(R.string.New_Password_User_Title);
        et_confirmPassword.setTypeface(Typeface.DEFAULT);
        et_confirmPassword.setTransformationMethod(new PasswordTransformationMethod());
        et_createPassword.setTypeface(Typeface.DEFAULT);
        et_createPassword.setTransformationMethod(new PasswordTransformationMethod());
        tv_FirmwareVersion.setText(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getFirmwareVersion());
    }

    /**
     * The help item opens HelpActivity with the same Mac, the navigation icon behaves as back, and
     * the create button runs validation and then sends the device command.
     */
    private void setListeners() {

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_help) {
                    Intent helpIntent = new Intent(mContext, HelpActivity.class);
                    helpIntent.putExtra("Mac", Mac);
                    startActivity(helpIntent);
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
        btn_createPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.e(TAG, "onClick: " + hasConsecutiveCharacters(et_createPassword.getText().toString()));
                validateAndProceed();
            }
        });
    }

    /**
     * Consumer drives get no create command: the stored unlock pass is cleared and a secureUnlock
     * with an empty password is sent. Other drives store the typed password on the device data and
     * in preferences, advance the counter and send secureCreatePassword. Either reply comes back
     * to mUIUpdateReceiver.
     */
    private void validateAndProceed() {
        if (PWDValid()) {
            int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
            if (deviceList.get(deviceIndex).isConsumerDrive()) {
                Preferences.setValue(mContext, "COMMAND_UNLOCK_PASS", "");
                deviceList.get(deviceIndex).setEncryptionCounter(deviceList.get(deviceIndex).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), mContext, mContext.getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureUnlock(Mac, deviceList.get(deviceIndex).getComputeSessionKeyC(), "" + deviceList.get(deviceIndex).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), "", false, false);
            } else {
                deviceList.get(deviceIndex).setPassword(et_createPassword.getText().toString().trim());
                Preferences.setValue(mContext, "COMMAND_UNLOCK_PASS", et_createPassword.getText().toString().trim());
                deviceList.get(deviceIndex).setEncryptionCounter(deviceList.get(deviceIndex).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), mContext, mContext.getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureCreatePassword(Mac, deviceList.get(deviceIndex).getDeviceID(), et_createPassword.getText().toString().trim(), deviceList.get(deviceIndex).getComputeSessionKeyC(), "" + deviceList.get(deviceIndex).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), false, false, false);
            }
        }
    }

    /**
     * Performs the non-consumer branch of validateAndProceed without running PWDValid. It is
     * public so it can be reached through getInstance.
     */
    public void createPassword() {
        int deviceIndex = mBluetoothLeService.getGattObjectPosition(Mac, null);
        deviceList.get(deviceIndex).setPassword(et_createPassword.getText().toString().trim());
        Preferences.setValue(mContext, "COMMAND_UNLOCK_PASS", et_createPassword.getText().toString().trim());
        deviceList.get(deviceIndex).setEncryptionCounter(deviceList.get(deviceIndex).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), mContext, mContext.getResources().getString(R.string.app_name_bt));
        mBluetoothLeService.secureCreatePassword(Mac, deviceList.get(deviceIndex).getDeviceID(), et_createPassword.getText().toString().trim(), deviceList.get(deviceIndex).getComputeSessionKeyC(), "" + deviceList.get(deviceIndex).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)), false, false, false);
    }

    private Timer timeOutTimer = null;

}
