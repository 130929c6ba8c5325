/*
 * Confirms and sends a remote wipe reset for one Bluetooth device. The user must type the device's
 * name, and only on a case-insensitive match with internet reachable does it fetch an access token
 * and send a GET reset request. The activity binds to BluetoothScanQueueService in onCreate and
 * unbinds in onDestroy; the bound service's device list, searched by the "device_address" extra,
 * supplies both the description text and the name checked on click. The XML reply is read for an
 * "Ok" value: true shows a confirmation dialog that finishes with result 1, anything else shows a
 * toast.
 */
package com.renranor.datalock_bt;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RemoteWipeActivity extends AppCompatActivity implements View.OnClickListener {
    Button confirmButton;
    AppCompatEditText serialNumberEditText;
    TextView descriptionTextView;
    Toolbar toolbar;
    String address;
    RequestQueue requestQueue;
    private BluetoothScanQueueService bluetoothScanQueueService;
    RemoteWipeActivity remoteWipeActivity;
    ProgressDialog progressDialog;
    /**
     * Binding is asynchronous, so bluetoothScanQueueService stays null until onServiceConnected
     * runs; the disconnect callback leaves the last service reference in place.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The IBinder is cast to the service's local binder class, which only works because
            // the service runs in this process.
            BluetoothScanQueueService.BluetoothQueueServiceLocalBinder binder = (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
            bluetoothScanQueueService = binder.getService();
            remoteWipeActivity = RemoteWipeActivity.this;
            // The device's name is looked up by the stored address, put into the title string
            // resource and rendered as legacy HTML.
            descriptionTextView.setText(HtmlCompat.fromHtml(getString(R.string.label_AlertText_Title, bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.getGattObjectPosition(address, null)).getDeviceName()), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_wipe);
        setUpViewIds();
        // The launching intent must carry extras with a "device_address" string; that address is
        // the key for every device lookup here.
        address = getIntent().getExtras().getString("device_address");
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running, for as long as this
        // binding lasts.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(mServiceConnection);
    }

    /**
     * Builds a non-cancelable progress dialog that stays up while the token and reset calls run;
     * the toolbar's back arrow behaves like the system back button.
     */
    private void setUpViewIds() {
        progressDialog =new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));
        progressDialog.setCancelable(false);
        toolbar = findViewById(R.id.toolbar);
        TextView tvTitle = toolbar.findViewById(R.id.tv_title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        confirmButton = findViewById(R.id.continue_button_remote_wipe_activity);
        confirmButton.setOnClickListener(this);
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        tvTitle.setText(getString(R.string.Title_RemoteWipe));
        descriptionTextView = findViewById(R.id.desc);
        serialNumberEditText = findViewById(R.id.serial_number_edit_text_remote_wipe_activity);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.continue_button_remote_wipe_activity) {

                // The device is fetched again on each click rather than cached, so the name
                // compared is the one in the service's list at that moment.
                final DeviceData deviceData = bluetoothScanQueueService.getDeviceList().get(bluetoothScanQueueService.getGattObjectPosition(address, null));
                String userInput = serialNumberEditText.getText().toString();
                // equalsIgnoreCase means typing "mydrive" matches a device named "MyDrive"; a
                // mismatch only shows a toast and sends nothing.
                if (userInput.equalsIgnoreCase(deviceData.getDeviceName())) {
                    if (AppConstants.isInternetAvailable(5000)) {
                        progressDialog.show();
                        // The token is requested first; success passes it straight into the reset
                        // request, while failure only removes the progress dialog.
                        AppController.getInstance().callGetTokenAPI(this, new OnTokenGenerate() {
                            @Override
                            public void onGenerate(String accessToken) {
                                sendExecuteRemoteWipeRequest(deviceData, accessToken);
                            }

                            @Override
                            public void onFail() {
                                progressDialog.dismiss();
                            }
                        });

                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.Drive_Name_Mismatch), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Parses the XML reply and shows the outcome; the activity result is already RESULT_CANCELED
     * when this runs.
     */
    private void processResponse(String apiResponse) {
        AppLog.d("API Response : ", apiResponse);
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(apiResponse); // getting DOM element
        NodeList nl = doc.getChildNodes();
        String apiStatus = "";
        boolean status = false;
        // Each top-level child overwrites apiStatus and status, so the last one read decides the
        // outcome; with a single root element that root's "Ok" value decides it.
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            apiStatus = parser.getValue(e, "Ok");
            // Any letter case counts, so "True" or "TRUE" both mean success.
            status = apiStatus.equalsIgnoreCase("true");
        }
        AppLog.i("Api Status : ", "" + status);

        if (status) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.RW_ResetEnabled);

            // The dialog cannot be cancelled, so OK is the only way out and always finishes the
            // activity.
            builder.setMessage(R.string.ResetCommand_RW_Description)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Result 1 replaces the RESULT_CANCELED set in onResponse, which tells
                            // the caller the reset was enabled.
                            RemoteWipeActivity.this.setResult(1);
                            finish();

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The activity stays open here, with RESULT_CANCELED as its result.
            Toast.makeText(getApplicationContext(), "Remote wipe was not enabled", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the reset request with the token from callGetTokenAPI. driveHash is the SHA1 of
     * "UAC_DI_1_0|" plus the device serial, so serial ABC123 hashes the text "UAC_DI_1_0|ABC123".
     */
    private void sendExecuteRemoteWipeRequest(final DeviceData deviceData, final String accessToken) {
        try {
            String url = WebServices.SET_REMOTE_WIPE_RESET
                    + "login=" + getString(R.string.username_remote_wipe)
                    + "&driveHash=" + AppConstants.SHA1("UAC_DI_1_0" + "|" + deviceData.getSerialNumber())
                    + "&Reset=true"
                    + "&security=" + WebServices.SECURITY_VERSION;
           VolleyRequest resetRequest = new VolleyRequest(Request.Method.GET, url,
                    new OnSuccessListener() {

                        @Override
                        public void onResponse(String response) {
                            // The progress dialog is dismissed before parsing, and the shared
                            // error counter is reset to 0 after a reply arrives.
                            progressDialog.dismiss();
                            setResult(RESULT_CANCELED);
                            AppConstants.errorCounter = 0;
                            processResponse(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    // handleError decides what to do with the failure; its onError callback
                    // resends with the same device and token, so each retry goes back through
                    // handleError.
                    AppConstants.handleError(RemoteWipeActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            sendExecuteRemoteWipeRequest( deviceData,accessToken);
                        }
                    });
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("RENRANOR-USER-APP-SECRET", AppController.getInstance().appUUID);
                    params.put("Authorization", "Bearer " + accessToken);
                    return params;
                }
            };
            RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
            // Each attempt may take up to 25000 ms before timing out, with Volley's default retry
            // count and backoff.
            resetRequest.setRetryPolicy(new DefaultRetryPolicy(
                    25000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            requestQueue.add(resetRequest);

        } catch (Exception e) {
            // A failure while building or queuing the request is only printed; neither listener is
            // called.
            e.printStackTrace();
        }
    }
}
