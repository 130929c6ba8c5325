/*
 * Collects a phone number for a Bluetooth device given by the "device_address" extra and asks a
 * web service to enable either password restore or two-factor authentication for that device. The
 * "isFrom" extra picks the title and the request. The flow runs through several steps: validate
 * the number, check the connection, confirm the number in a dialog, fetch an access token, then
 * send a GET request that reads the device's serial number (and, for recovery, its password) from
 * the bound BluetoothScanQueueService. A successful XML answer opens ConfirmOtpActivity with
 * request code 20, and that screen's result code is passed back to this activity's caller before
 * it finishes. A static field exposes the live instance between onCreate and onDestroy.
 */
package com.renranor.datalock_bt;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PasswordRecoveryActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate and again when the service connects, and cleared in onDestroy, so
     * getInstance returns null before creation and after destruction.
     */
    public static PasswordRecoveryActivity passwordRecoveryActivity;
    Toolbar toolbar;
    EditText editTextCarrierNumber;
    CountryCodePicker countryCodePicker;
    TextView countryCode;
    RequestQueue requestQueue;
    ProgressDialog progressDialog;
    /**
     * Read from the launching intent; used to find the device record in the service and forwarded
     * to ConfirmOtpActivity in both success paths.
     */
    String address;
    Button confirmButton;
    /**
     * onActivityResult reacts only to this code; other results are left to the superclass.
     */
    private static final int REQUEST_CODE_CONFIRM_OTP = 20;

    /**
     * Null until onServiceConnected runs; both send methods read the device list through it, so
     * they rely on the binding having completed before the user confirms a number.
     */
    private BluetoothScanQueueService bluetoothScanQueueService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binding is in-process, so the IBinder is the service's local binder and can be
            // cast to reach the service object directly.
            BluetoothScanQueueService.BluetoothQueueServiceLocalBinder binder = (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
            bluetoothScanQueueService = binder.getService();
            passwordRecoveryActivity = PasswordRecoveryActivity.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * May return null, since the static field is cleared in onDestroy and is set only once
     * onCreate has run.
     */
    public static PasswordRecoveryActivity getInstance() {
        return passwordRecoveryActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);
        passwordRecoveryActivity = this;
        setUpViewIds();
        // The launching intent must carry extras, including "device_address"; the same intent must
        // also carry "isFrom", which setUpViewIds and the token callback read.
        address = getIntent().getExtras().getString("device_address");
        // BIND_AUTO_CREATE starts the service if needed; the connection callback arrives later,
        // which is why the service field is filled asynchronously.
        bindService(new Intent(this, BluetoothScanQueueService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        passwordRecoveryActivity = null;
        // Pairs with the bindService call in onCreate so the connection is released with the
        // activity.
        unbindService(mServiceConnection);
    }

    /**
     * Wires the non-cancelable progress dialog, toolbar, confirm button and country picker, and
     * chooses the title from the "isFrom" extra.
     */
    private void setUpViewIds() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Please_Wait));
        progressDialog.setCancelable(false);

        toolbar = findViewById(com.renranor.datalock_resources.R.id.toolbar);
        countryCode = findViewById(R.id.country_code);
        TextView title = toolbar.findViewById(com.renranor.datalock_resources.R.id.tv_title);
        toolbar.setNavigationIcon(getResources().getDrawable(com.mixpanel.android.R.drawable.com_mixpanel_android_close));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 88 tells the caller the screen was closed from the toolbar, distinct
                // from RESULT_CANCELED, which is set after a server answer.
                setResult(88);
                onBackPressed();
            }
        });
        confirmButton = findViewById(R.id.continue_button_password_recovery_activity);
        confirmButton.setOnClickListener(this);
        // The send methods fetch the queue from AppController again rather than using this field.
        requestQueue = AppController.getInstance().getRequestQueue();

        // Only the exact value "2FA" selects the two-factor title; any other value gets the
        // password recovery title, and the token callback in onClick makes the same split when
        // choosing the request.
        if (getIntent() != null && getIntent().getStringExtra("isFrom").equals("2FA")) {
            title.setText(getString(com.renranor.datalock_resources.R.string.Title_2FA));
        } else {
            title.setText(getString(com.renranor.datalock_resources.R.string.Enable_Password_Recovery));
        }

        countryCodePicker = findViewById(R.id.ccp);
        editTextCarrierNumber = findViewById(R.id.phone_number_edit_text_password_recovery_activity);
        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country country) {
                // The label holds "+" and the dialing code, e.g. "+44"; the send methods strip the
                // "+" from this label to build the full number.
                countryCode.setText("+" + country.getPhoneCode());
            }
        });
        // Shows the picker's initial country before any change event fires.
        countryCode.setText("+" + countryCodePicker.getSelectedCountryCode());
    }

    /**
     * Trims the input and removes spaces, parentheses and hyphens, then requires one or more
     * digits. For example, "(555) 123-4567" becomes "5551234567" and passes, "555.1234" fails on
     * the dot, and empty input fails because the pattern needs at least one digit.
     */
    private boolean validatePhoneNumber() {
        String phoneNumber = editTextCarrierNumber.getText().toString().trim();
        phoneNumber = phoneNumber.replace(" ", "");
        phoneNumber = phoneNumber.replace("(", "");
        phoneNumber = phoneNumber.replace(")", "");
        phoneNumber = phoneNumber.replace("-", "");

        if (phoneNumber.matches("[0-9]+")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // An invalid number makes the click do nothing; a valid one goes through a connectivity
        // check with a 5000 ms argument before the confirmation dialog is shown.
        if (v.getId() == R.id.continue_button_password_recovery_activity) {
                if (validatePhoneNumber()) {
                    if (AppConstants.isInternetAvailable(5000L)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(com.renranor.datalock_resources.R.string.Alert_confirm_phone_title);
                        // Shows the label and the number exactly as typed, not in the cleaned form
                        // that is later sent.
                        builder.setMessage(countryCode.getText().toString() + editTextCarrierNumber.getText().toString())
                                .setCancelable(false)
                                .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // The spinner covers the token fetch; onFail dismisses it,
                                        // and on success the chosen send method shows it again
                                        // with the Loading message.
                                        progressDialog.show();
                                        // The token handed to onGenerate becomes the Bearer header
                                        // of the request and, on the recovery path, is passed on
                                        // to ConfirmOtpActivity.
                                        AppController.getInstance().callGetTokenAPI(PasswordRecoveryActivity.this, new OnTokenGenerate() {
                                            @Override
                                            public void onGenerate(String accessToken) {
                                                if (getIntent().getStringExtra("isFrom").equals("2FA")) {
                                                    sendOtpFor2FARequest(accessToken);
                                                } else {
                                                    sendOtpForPasswordRecoveryRequest(accessToken);
                                                }
                                            }

                                            @Override
                                            public void onFail() {
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        AppConstants.ShowAlertWithOneButton(getString(com.renranor.datalock_resources.R.string.Alert_Connection_Error_Title),
                                getString(com.renranor.datalock_resources.R.string.Alert_No_Internet_Message), null, false, this);
                    }
                }
        }
    }

    /**
     * Encodes the UTF-8 bytes of the input with Base64.DEFAULT, which wraps long output and ends
     * it with a newline, so "ab" yields "YWI=\n"; returns null if encoding throws.
     */
    public String base64(String toEncode) {
        String encodedString = null;
        try {
            byte[] data = toEncode.getBytes("UTF-8");
            encodedString = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedString;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every intent started for a result also carries its request code as the "request_code"
        // extra, so ConfirmOtpActivity receives 20.
        intent.putExtra("request_code", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Parses the XML answer, reads "Message" and "Ok" from the document's top-level nodes, and
     * treats "Ok" as success when it equals "true" in any letter case. On success it opens the OTP
     * screen with the address, the token and "PasswordRecovery"; otherwise it shows the server
     * message in an alert.
     */
    private void processResponsePasswrodRecovery(String response, String accessToken) {
        AppLog.d("API Response : ", response);
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(response);
        NodeList nl = doc.getChildNodes();


        String result = "";
        boolean boolOk = false;
        // Each pass overwrites both values, so the last node wins; with no nodes the result stays
        // empty and boolOk stays false, so an alert with an empty message appears.
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            result = parser.getValue(e, "Message");
            boolOk = parser.getValue(e, "Ok").equalsIgnoreCase("true");
        }
        AppLog.i("Api Status : ", boolOk + "");

        AlertDialog.Builder builder;
        if (boolOk) {
            Intent intent = new Intent(PasswordRecoveryActivity.this, ConfirmOtpActivity.class);
            intent.putExtra("device_address", address);
            intent.putExtra("token", accessToken);
            intent.putExtra("isFrom", "PasswordRecovery");
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_OTP);
        } else {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(com.renranor.datalock_resources.R.string.Alert_title);
            builder.setMessage(result)
                    .setCancelable(false)
                    .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Same pattern as the recovery parser, but it searches "GeneralAnswer" elements anywhere in
     * the document and also reads "ConfirmationCode", which is passed as the "otp" extra instead
     * of a token.
     */
    private void processResponse2FA(String response) {
        AppLog.d("API Response : ", response);
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(response);
        NodeList nl = doc.getElementsByTagName("GeneralAnswer");

        String result = "";
        boolean boolOk = false;
        String otp = "";
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            result = parser.getValue(e, "Message");
            boolOk = parser.getValue(e, "Ok").equalsIgnoreCase("true");
            otp = parser.getValue(e, "ConfirmationCode");
        }
        AppLog.i("Api Status : ", boolOk + "");

        AlertDialog.Builder builder;
        if (boolOk) {
            Intent intent = new Intent(PasswordRecoveryActivity.this, ConfirmOtpActivity.class);
            intent.putExtra("otp", otp);
            intent.putExtra("device_address", address);
            intent.putExtra("isFrom", "2FA");
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_OTP);
        } else {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(com.renranor.datalock_resources.R.string.Alert_title);
            builder.setMessage(result)
                    .setCancelable(false)
                    .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Builds the full number from the label without "+" and the cleaned input; for example, "+44"
     * with "7700 900-123" gives "447700900123". The device record is looked up by passing the
     * position returned by getGattObjectPosition(address, null) as an index into the service's
     * device list.
     */
    private void sendOtpForPasswordRecoveryRequest(String accessToken) {
        String carrierPhoneNumber = editTextCarrierNumber.getText().toString().trim();
        carrierPhoneNumber = carrierPhoneNumber.replace(" ", "");
        carrierPhoneNumber = carrierPhoneNumber.replace("(", "");
        carrierPhoneNumber = carrierPhoneNumber.replace(")", "");
        carrierPhoneNumber = carrierPhoneNumber.replace("-", "");
        final String carrierNumber = countryCode.getText().toString().replace("+", "") + carrierPhoneNumber;
        DeviceData deviceToBeRestored = bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.getGattObjectPosition(address, null));
        String soapResource = "";
        try {
            // The query enables restore and sends the device serial, the device's stored password,
            // the number, the default locale as a language tag (e.g. "en-US"), the client code and
            // the security version, with the encoded parts passed through Uri.encode.
            soapResource = WebServices.ENABLE_RESTORE_PASSWORD

                    + "enabled=True"

                    + "&driveInfo="
                    + Uri.encode("UAC_DI_1_0|")
                    + deviceToBeRestored.getSerialNumber()
                    + "&passwordHash="

                    + Uri.encode(deviceToBeRestored.getPassword())

                    + "&phoneNumber=" + Uri.encode(carrierNumber)
                    + "&cultureCode=" + Uri.encode(Locale.getDefault().toLanguageTag())
                    + "&clientAppCode=" + WebServices.CLIENTCODE_BT
                    + "&security=" + WebServices.SECURITY_VERSION;
            // The dialog switches to the Loading text and stays up until the success or error
            // callback dismisses it.
            progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            VolleyRequest webReq = new VolleyRequest(com.android.volley.Request.Method.GET, soapResource,
                    new OnSuccessListener() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            // Any server answer first sets RESULT_CANCELED; onActivityResult
                            // replaces it with the OTP screen's result if that screen is reached
                            // and returns.
                            setResult(RESULT_CANCELED);
                            AppConstants.errorCounter = 0;
                            processResponsePasswrodRecovery(response, accessToken);
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    // Errors go to AppConstants.handleError; this callback is empty, so recovery
                    // requests are not resent, whereas the 2FA request resends from its callback.
                    AppConstants.handleError(PasswordRecoveryActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                        }
                    });
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("RENRANOR-USER-APP-SECRET", AppController.getInstance().appUUID);
                    params.put("Authorization", "Bearer " + accessToken);
                    return params;
                }
            };
            RequestQueue requestQueue = AppController.getInstance().getRequestQueue();

            // Uses a 25000 ms initial timeout with Volley's default retry count and backoff
            // multiplier.
            webReq.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(webReq);

        } catch (Exception e) {
            // Exceptions thrown while building or queueing the request are printed and not
            // rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Two-factor variant of the recovery request: it builds the number the same way, but the query
     * carries a localized SMS text instead of the password and locale. On success it takes the
     * confirmation code from the answer rather than passing the token on.
     */
    private void sendOtpFor2FARequest(String accessToken) {
        String carrierPhoneNumber = editTextCarrierNumber.getText().toString().trim();
        carrierPhoneNumber = carrierPhoneNumber.replace(" ", "");
        carrierPhoneNumber = carrierPhoneNumber.replace("(", "");
        carrierPhoneNumber = carrierPhoneNumber.replace(")", "");
        carrierPhoneNumber = carrierPhoneNumber.replace("-", "");
        final String carrierNumber = countryCode.getText().toString().replace("+", "") + carrierPhoneNumber;
        DeviceData deviceToBeRestored = bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.getGattObjectPosition(address, null));
        String soapResource = "";
        try {
            soapResource = WebServices.ENABLE_2FA

                    + "enabled=True"

                    + "&driveInfo="
                    + Uri.encode("UAC_DI_1_0|") + deviceToBeRestored.getSerialNumber()

                    + "&phoneNumber=" + Uri.encode(carrierNumber)
                    + "&smsMessageText=" + Uri.encode(getResources().getString(com.renranor.datalock_resources.R.string.enable_2FA_message_text))
                    + "&clientAppCode=" + WebServices.CLIENTCODE_BT
                    + "&security=" + WebServices.SECURITY_VERSION;
            // Logs the full request URL at error level through AppLog.
            AppLog.e("TAG", soapResource);
            progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            VolleyRequest webReq = new VolleyRequest(com.android.volley.Request.Method.GET, soapResource,
                    new OnSuccessListener() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            setResult(RESULT_CANCELED);
                            AppConstants.errorCounter = 0;
                            processResponse2FA(response);

                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    AppConstants.handleError(PasswordRecoveryActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            // Resends with the same token each time handleError invokes this
                            // callback, queueing a fresh request.
                            sendOtpFor2FARequest(accessToken);
                        }
                    });
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("RENRANOR-USER-APP-SECRET", AppController.getInstance().appUUID);
                    params.put("Authorization", "Bearer " + accessToken);
                    return params;
                }
            };
            RequestQueue requestQueue = AppController.getInstance().getRequestQueue();

            webReq.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(webReq);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the OTP screen's result code straight to this activity's caller and finishes, so the
     * caller sees the outcome of the OTP step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CONFIRM_OTP) {
            setResult(resultCode);
            finish();
        }
    }
}
