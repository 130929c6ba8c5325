/*
 * Runs the settings screen for one Bluetooth drive, chosen by the "Mac" intent extra, on top of
 * BluetoothScanQueueService. onCreate only binds the service. Once it connects, the screen looks
 * up its views, fills the switches from SettingsDataManager, Preferences and the service's
 * DeviceData entry, attaches listeners and asks the drive for its inactivity timeout. Drive
 * commands go out with a freshly incremented encryption counter, passed as a decimal string along
 * with the drive's session key. Broadcasts from the service, handled in mUIUpdateReceiver, show or
 * dismiss one shared progress dialog, chain follow-up commands, and close the screen when the
 * drive locks, disconnects or reports blank. Switch changes pass through confirmation dialogs, and
 * isControlsSet together with needToPerformAction stops programmatic switch resets from reopening
 * those dialogs.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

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
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.DriveType;
import com.renranor.datalock_resources.utils.OnAlertButtonListener;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.webservices.SimpleSHA;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SettingsActivity extends DataLockApplication {


    private static final String TAG = SettingsActivity.class.getName();
    /**
     * Success code that onActivityResult compares against, and that processLicenseResponse sets.
     * Its value is 1, so RESULT_OK (-1) and RESULT_CANCELED (0) both count as failure and reset
     * the switch that started the flow.
     */
    private static final int RESULT_SUCCESS = 1;
    private static final int REQUEST_CODE_2FA_ACTIVITY = 11;
    /**
     * Static handle to the live screen. onServiceConnected assigns it and onDestroy sets it to
     * null, so it is null before the service binds and after the screen is destroyed.
     * processLicenseResponse reads it through getInstance before it touches the dialog.
     */
    public static SettingsActivity settingsActivity;
    public static final int REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY = 10;
    /**
     * Created in setComponents, which runs only after the service connects. The receiver branches
     * and callbacks that call it depend on that having happened first.
     */
    ProgressDialog progressDialog;
    Context mContext = this;
    /**
     * Set when a write that turns on the remote wipe bit is sent, either from the enable dialog or
     * after a successful reset request. The SET_APP_DATA branch clears it at the next finished
     * read and starts the license purchase instead of just dismissing the dialog.
     */
    boolean remoteWipeGoingOn = false;
    boolean is2FAGoingOn = false;
    /**
     * Actions registered in onStart. SET_APP_DATA is not in this filter. The handlers that write
     * app data register it separately just before they send, so the receiver sees that action once
     * one of those writes has started.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_RM_MGMT");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_OPTIONAL_DATA_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }
    CardView cvChangeName, cvLockingOption;
    ImageView touchIdImageView, readOnlyImageView, inActivityTimeoutImageView, rememberPasswordImageView, proximityImageView;
    TextView touchIdTextView, readOnlyTextView, inActivityTimeoutTextView, rememberPasswordTextView, proximityTextView, removePasswordTextView;
    TextView tvChangeNameHeading, tvLockingOption, tvResetDelete;
    private LinearLayout touchIdLinearLayout;
    private TextView tv_title, tv_DeviceName, tv_FirmwareVersion, tv_AutoLock_Timing;
    private LinearLayout ll_ChangeName, ll_ChangePassword, ll_RememberPassword, ll_ResetDrive, ll_RemoteWipe;
    private FrameLayout fl_LockDevice;
    private LinearLayout ll_InactivityAutoLock, ll_2FA, ll_ProximityAutoLock, ll_ReadOnly, ll_RemovePassword, ll_LockOverride;
    /**
     * Public so code holding the instance from getInstance can reach these switches. Each one is
     * bound in setComponents and stays null until then.
     */
    public SwitchCompat touchIdSwitch, sc_2FASwitch, sc_RememberPassword, sc_ReadOnly, sc_OnlyThisPhone, remoteWipeSwitchCompat, sc_ProximityAutoLock, lockOverrideSwitch, lastLocationSwitch;
    private Toolbar toolbar;

    private SwitchCompat passwordRecoverySwitch;

    /**
     * Local service reference, null until onServiceConnected. Almost every handler gets positions
     * through it, so those paths assume binding has finished. Within the receiver, only the
     * disconnect branch checks for null.
     */
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * Set once the remove-password unlock has been sent, and never set back to false in this
     * class. While it is true, the unlock-screen broadcast keeps the progress dialog up and chains
     * the password change, and a disconnect of this drive shows a reconnect alert before closing.
     */
    public boolean fromRemovePassword = false;
    private Timer timeOutTimer;
    /**
     * Set right after the 2FA-off write is sent. The write completion branch then sends
     * setRemoteEnforced for consumer drives, once, and clears it.
     */
    private boolean is2FAPerform = false;
    /**
     * Address of the drive this screen edits, read from the "Mac" extra in onCreate. Every device
     * lookup goes through getGattObjectPosition(Mac, null). The preference keys use the address
     * with its colons removed, for example STR_REMEMBER_ followed by the colon-free address.
     */
    private String Mac;

    /**
     * The service's own list, taken in onServiceConnected. Positions from getGattObjectPosition
     * index straight into it, and a position of -1 means the drive is not listed.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;

    /**
     * One receiver handles every service broadcast. Each broadcast carries a flag saying whether
     * the progress dialog should show, plus a message for it. Most branches use the flag to show
     * or dismiss progressDialog, and some compare the message with string resources to tell which
     * step just finished.
     */
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean isShowProgressDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
            String progressDialogMessage = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");

            AppLog.e(TAG, "Settings onReceive: " + isShowProgressDialog + "   " + progressDialogMessage +"   "+action);


            switch (action) {
                // Sent after remote-management changes. Once a broadcast arrives without the
                // show-dialog flag, the screen re-reads the drive's app data with a freshly
                // incremented counter value.
                case "com.renranor.datalock_bt.ACTION_UPDATE_UI_RM_MGMT":
                    if (!isShowProgressDialog) {
                        int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        int enc = mBluetoothLeService.getDeviceList().get(p).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.secureGetAppDataCommand(Mac, mBluetoothLeService.getDeviceList().get(p).getComputeSessionKeyC(), Integer.toString(enc), false);

                    }
                    break;

                case "com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN":
                case "com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN":
                    // Acts only when the drive entry reports that its current operation has
                    // completed. If the broadcast asks for the dialog, it is shown with the sent
                    // message and cannot be cancelled. Otherwise it is hidden, and the screen
                    // closes if the drive now reports locked, so settings do not stay open over a
                    // locked drive.
                    if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isOperationCompleted()) {
                        if (isShowProgressDialog) {
                            progressDialog.setMessage(progressDialogMessage);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        } else {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            int pos = mBluetoothLeService.getGattObjectPosition(Mac, null);
                            AppLog.e(TAG, "READ ONLY TEST" + deviceList.get(pos).isDeviceLocked());
                            if (deviceList.get(pos).isDeviceLocked())
                                finish();
                        }
                    }
                    break;
                case "com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED":
                    final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    // Before the service binds, a disconnect of this screen's drive still closes it.
                    if (mBluetoothLeService == null) {
                        if (Mac.equals(address))
                            finish();
                        break;
                    }
                    // Looks up the entry for the address in the broadcast, not for Mac, and waits
                    // until that entry's operation has completed. The screen closes only when that
                    // address is this screen's drive.
                    int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(address, null);
                    DeviceData deviceData = deviceList.get(gattObjectPosition);
                    if (deviceData.isOperationCompleted()) {
                        try {
                            if (address.equals(Mac)) {
                                // After a password removal, the user is told to reconnect the
                                // drive. The screen then closes from the alert's button rather
                                // than at once.
                                if (fromRemovePassword) {
                                    AppConstants.ShowAlertWithOneButton("Password Removed", "Please remove and reconnect drive.", getString(R.string.Alert_Ok), false, SettingsActivity.this, new OnAlertButtonListener() {
                                        @Override
                                        public void onClick() {
                                            finish();
                                        }
                                    });
                                } else {
                                    finish();
                                }
                            }
                        } catch (Exception e) {
                            finish();
                        }
                    }
                    break;
                // Mirrors lock override progress: shows the dialog with the sent message, or
                // dismisses it when the step ends.
                case "com.renranor.datalock_bt.ACTION_UPDATE_UI__LOCK_OVERRIDE":
                    if (isShowProgressDialog) {
                        progressDialog.setMessage(progressDialogMessage);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                    break;
                case "com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN":
                    // While the flag asks for the dialog, only two cases raise it: the
                    // remove-password flow, or a message equal to the Resetting_Device string.
                    // Other progress from the unlock screen is ignored here.
                    if (isShowProgressDialog) {
                        if (fromRemovePassword) {
                            progressDialog.setMessage(progressDialogMessage);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        } else if (progressDialogMessage.equals(getString(R.string.Resetting_Device))) {
                            progressDialog.setMessage(progressDialogMessage);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    } else {
                        if (fromRemovePassword) {
                            int position = mBluetoothLeService.getGattObjectPosition(Mac, null);
                            // At the end of an unlock during password removal, the password change
                            // is triggered when the message is unlocking or authenticating and the
                            // first two lock status bytes are 0x17 and 0x00. The position check
                            // comes before the two byte reads, so the && chain stops before
                            // indexing with -1. The dialog stays up in this flow, and
                            // changePasswordCommand shows it again.
                            if ((progressDialogMessage.equals(getString(R.string.unlocking_device)) || progressDialogMessage.equals(getString(R.string.authenticating_device))) && position != -1 && deviceList.get(position).getLockStatusBytes()[0] == 0x17 && deviceList.get(position).getLockStatusBytes()[1] == 0x00) {
                                changePasswordCommand();
                            }
                        } else if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                    break;
                // Shows the fixed removing_password text rather than the message in the broadcast.
                case "com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN":
                    if (isShowProgressDialog) {
                        progressDialog.setMessage(getString(R.string.removing_password));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                    break;
                // Closes the screen when this drive reports blank, or reports locked while no
                // progress dialog is showing. A showing dialog keeps a locked drive's screen open.
                // Exceptions, such as a null address, are logged and the screen stays.
                case "com.renranor.datalock_bt.ACTION_STATUS_UPDATED":
                    try {
                        final String mac = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                        if (mac.equals(Mac)) {
                            int pos = mBluetoothLeService.getGattObjectPosition(Mac, null);
                            AppLog.e("Testing", deviceList.get(pos).isBlank() + "=>" + pos);
                            if (deviceList.get(pos).isBlank()) {
                                finish();
                            } else if (deviceList.get(pos).isDeviceLocked()) {
                                if (!progressDialog.isShowing())
                                    finish();
                            }
                        }
                    } catch (Exception e) {

                        AppLog.e("Exception Raised", e.toString());
                    }
                    break;
                // Refreshes the auto-lock label from the drive's timing string. For "5", parseInt
                // gives 5, and the plural resource is picked with quantity 5 and formatted with 5.
                // "0" uses the zero string. An empty or non-numeric value throws
                // NumberFormatException, which lands in the catch and blanks the label.
                case "com.renranor.datalock_bt.ACTION_OPTIONAL_DATA_UPDATED":
                    try {
                        final String mac = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                        if (mac.equals(Mac)) {

                            int pos = mBluetoothLeService.getGattObjectPosition(Mac, null);
                            int autoLockTiming = Integer.parseInt(deviceList.get(pos).getAutoLockTiming());
                            if (autoLockTiming == 0) {
                                tv_AutoLock_Timing.setText(getResources().getString(R.string.AutoLockString_zero));
                            } else
                                tv_AutoLock_Timing.setText(getResources().getQuantityString(R.plurals.AutoLockString,
                                        autoLockTiming, autoLockTiming));

                        }
                    } catch (Exception e) {
                        tv_AutoLock_Timing.setText("");
                        AppLog.e("Exception Raised", e.toString());
                    }
                    break;
                // Arrives once a handler has registered the SET_APP_DATA filter before writing app
                // data. A show request displays the message. An end-of-step broadcast is acted on
                // only while the dialog is still showing, and its message tells a finished read
                // from a finished write.
                case "com.renranor.datalock_bt.SET_APP_DATA":
                    if (isShowProgressDialog) {
                        progressDialog.setMessage(progressDialogMessage);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        if (progressDialog.isShowing()) {


                            // A finished read completes a remote wipe enable. The pending flag is
                            // cleared first, so a later read just dismisses the dialog. If the
                            // internet is reachable, an access token is requested and used for the
                            // license purchase. With no internet, or if the token request fails,
                            // remote wipe is turned off again on the drive. When no enable is
                            // pending, the dialog is simply dismissed.
                            if (progressDialogMessage.equals(getString(R.string.Title_Reading))) {
                                if (remoteWipeGoingOn) {
                                    remoteWipeGoingOn = false;
                                    if (AppConstants.isInternetAvailable(5000))
                                        AppController.getInstance().callGetTokenAPI(mContext, new OnTokenGenerate() {
                                            @Override
                                            public void onGenerate(String accessToken) {
                                                purchaseLicenseRemoteWipe(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)), accessToken);
                                            }

                                            @Override
                                            public void onFail() {
                                                disableRemoteWipe();

                                            }
                                        });
                                    else {
                                        disableRemoteWipe();
                                    }
                                } else {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            } else if (getString(R.string.writing).equals(progressDialogMessage)) {
                                if (is2FAPerform && deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isConsumerDrive()) {
                                    is2FAPerform = false;
                                    int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
                                    int enc = mBluetoothLeService.getDeviceList().get(p).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                                    mBluetoothLeService.setRemoteEnforced(Mac, mBluetoothLeService.getDeviceList().get(p).getComputeSessionKeyC(), Integer.toString(enc), "00");

                                } else {
                                    int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
                                    int enc = mBluetoothLeService.getDeviceList().get(p).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                                    mBluetoothLeService.secureGetAppDataCommand(Mac, mBluetoothLeService.getDeviceList().get(p).getComputeSessionKeyC(), Integer.toString(enc), false);

                                }
                            }

                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Gate for the switch listeners. It stays false until onServiceConnected has bound and filled
     * the controls. onActivityResult clears it so that its own setChecked is ignored, and onResume
     * sets it back. This works because Android delivers onActivityResult before onResume.
     */
    private boolean isControlsSet = false;
    /**
     * Per-drive settings store, fetched for Mac in onServiceConnected before any view setup.
     * setComponents, setControls and setUpProhibitionState all read from it.
     */
    SettingsDataManager settingsDataManager;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            AppLog.i(TAG, "onServiceConnected: .......................");
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
            deviceList = mBluetoothLeService.getDeviceList();

            int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
            // The order matters here. The settings store must exist before setComponents and
            // setControls read it. Listeners are attached only after setControls has set the
            // switch states, so those initial setChecked calls open no dialogs.
            settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), Mac);
            setComponents();
            setListeners();
            isControlsSet = true;
            settingsActivity = SettingsActivity.this;
            // With the drive listed, asks it for its inactivity timeout, passing whether
            // inactivity auto-lock is prohibited, then calls onResume directly. The lifecycle
            // onResume may already have run and returned early at its null-service check, so this
            // call is what fills the name and timing labels.
            if (p != -1) {
                int enc = deviceList.get(p).incrementEncryptionCounter(SettingsActivity.this, mContext.getResources().getString(R.string.app_name_bt));
                if (settingsDataManager.isInactivityAutolockProhibited())
                    mBluetoothLeService.secureGetInActivityTimeOut(Mac, deviceList.get(p).getComputeSessionKeyC(), Integer.toString(enc), true);
                else
                    mBluetoothLeService.secureGetInActivityTimeOut(Mac, deviceList.get(p).getComputeSessionKeyC(), Integer.toString(enc), false);
                // Counter pattern used across this class: incrementEncryptionCounter returns the
                // next value, setEncryptionCounter is handed that same value, and the command
                // carries it as a decimal string with the drive's session key.
                deviceList.get(p).setEncryptionCounter(enc, mContext, mContext.getResources().getString(R.string.app_name_bt));
                onResume();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.i(TAG, "onServiceDisconnected: ");
        }
    };

    /**
     * Returns the live screen, or null before binding and after destruction.
     */
    public static SettingsActivity getInstance() {
        return settingsActivity;
    }

    /**
     * Parses the license purchase reply. Each top-level node of the document is read as an element
     * for its IsLicenseValid and Ok values. Every iteration overwrites both flags, so the last
     * node decides. Both values must equal "true" ignoring case, so "TRUE" counts. On success the
     * result becomes RESULT_SUCCESS, and if the screen is still alive the dialog closes and the
     * enabled alert follows. Any other outcome turns remote wipe off on the drive.
     */
    private void processLicenseResponse(String responseString) {
        AppLog.d("API Response : ", responseString);
        XMLParser parser = new XMLParser();
        String xml = responseString;
        Document doc = parser.getDomElement(xml);
        NodeList nl = doc.getChildNodes();
        boolean isOk = false;
        boolean isLicenseValid=false;
        for (int i = 0; i < nl.getLength(); i++) {

            Element e = (Element) nl.item(i);
            isLicenseValid= parser.getValue(e, "IsLicenseValid").equalsIgnoreCase("true");
            isOk = parser.getValue(e, "Ok").equalsIgnoreCase("true");

        }
        AppLog.i("Api Status : ", isOk+"");
        if (isOk && isLicenseValid) {
            setResult(RESULT_SUCCESS);
            if (getInstance() != null) {
                progressDialog.dismiss();
                ShowAlertRemoteWipeEnabled();

            }

        } else {
            disableRemoteWipe();

        }


    }

    /**
     * Buys a one-day remote wipe license for the drive. The GET URL carries the login string, a
     * drive info value, licenseDays=1 and the security version. The drive info value is the
     * URL-encoded "UAC_DI_1_0|" prefix (the bar becomes %7C) followed by the raw serial number.
     * The request goes on the shared AppController queue, with headers carrying the app UUID and
     * the bearer token from callGetTokenAPI.
     */
    private void purchaseLicenseRemoteWipe(DeviceData deviceData, String accessToken) {
        RequestQueue queue = AppController.getInstance().getRequestQueue();

        try {
            String url = WebServices.PURCHASE_REMOTE_WIPE_LICENCE + "login=" + getString(R.string.username_remote_wipe) + "&driveInfo=" + Uri.encode("UAC_DI_1_0|") + deviceData.getSerialNumber() + "&licenseDays=" + 1 + "&security=" + WebServices.SECURITY_VERSION;
            VolleyRequest request = new VolleyRequest(Request.Method.GET, url, new OnSuccessListener() {
                @Override
                public void onResponse(String response) {
                    // The result is first set to RESULT_CANCELED. processLicenseResponse
                    // overwrites it with RESULT_SUCCESS only when the license checks out.
                    progressDialog.dismiss();
                    setResult(RESULT_CANCELED);
                    processLicenseResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {

                    // On error, the dialog closes and the shared error handler runs. Its callback
                    // turns remote wipe off on the drive and resets the switch through
                    // disableRemoteWipe.
                    progressDialog.dismiss();

                    AppConstants.handleError(SettingsActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            disableRemoteWipe();
                            return;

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
            // Allows 25000 ms for the first attempt, with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the password change that finishes password removal. The dialog is shown on the calling
     * thread. A new thread then looks up the drive, increments its counter and calls
     * secureChangePassword with an empty string as its second argument.
     */
    private void changePasswordCommand() {
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
                int enc = deviceList.get(p).incrementEncryptionCounter(SettingsActivity.this, mContext.getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureChangePassword(Mac, "", deviceList.get(p).getComputeSessionKeyC(), Integer.toString(enc), false, false);

            }
        }).start();
    }

    /**
     * Final step of a successful remote wipe enable. The only button closes both the dialog and
     * the settings screen.
     */
    private void ShowAlertRemoteWipeEnabled() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(R.string.Remote_Wipe_Enabled_Title);

        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.Remote_Wipe_Enabled_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Confirms turning on step-away (proximity) auto-lock. Yes sends secureSetProximity with
     * "true". Cancel sets needToPerformAction to false before unchecking, so the listener run
     * caused by setChecked only re-arms the flag instead of sending "false". That listener still
     * stores false in the proximity preference first.
     */
    private void ShowAlertProximityAutoLock() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.Alert_Active_StepAway_AutoLock_Title);

        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.Alert_Active_StepAway_AutoLock_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                        int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        int enc = deviceList.get(p).incrementEncryptionCounter(SettingsActivity.this, mContext.getResources().getString(R.string.app_name_bt));
                        deviceList.get(p).setEncryptionCounter(enc, mContext, mContext.getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.secureSetProximity(Mac, "true", deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), Integer.toString(enc));

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        needToPerformAction = false;
                        sc_ProximityAutoLock.setChecked(false);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Shown when the read-only switch is turned off. Lock sends secureSetReadOnly with the
     * opposite of the drive's current read-only flag, so the DeviceData state picks the value, not
     * the switch. For example, a drive that reports read-only gets false. Cancel puts the switch
     * back to checked without reopening this dialog.
     */
    private void ShowAlertReadOnlyOFF() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.Alert_Disable_Read_Only_Title);

        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.Alert_Read_Only_Disable_Message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Title_Lock), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        int enc = deviceList.get(p).incrementEncryptionCounter(SettingsActivity.this, mContext.getResources().getString(R.string.app_name_bt));
                        deviceList.get(p).setEncryptionCounter(enc, mContext, mContext.getResources().getString(R.string.app_name_bt));
                        if (deviceList.get(p).isReadOnly()) {
                            mBluetoothLeService.secureSetReadOnly(Mac, false, deviceList.get(p).getComputeSessionKeyC(), Integer.toString(enc), false);
                        } else {
                            mBluetoothLeService.secureSetReadOnly(Mac, true, deviceList.get(p).getComputeSessionKeyC(), Integer.toString(enc), false);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        needToPerformAction = false;
                        sc_ReadOnly.setChecked(true);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Uses the same command path as ShowAlertReadOnlyOFF, but is reached when the switch is turned
     * on. Cancel puts the switch back to unchecked.
     */
    private void ShowAlertReadOnlyON() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.Alert_Enable_Read_Only_Title);

        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.Alert_Read_Only_Enable_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Title_Lock, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        int enc = deviceList.get(p).incrementEncryptionCounter(SettingsActivity.this, mContext.getResources().getString(R.string.app_name_bt));
                        deviceList.get(p).setEncryptionCounter(enc, mContext, mContext.getResources().getString(R.string.app_name_bt));
                        if (deviceList.get(p).isReadOnly()) {
                            mBluetoothLeService.secureSetReadOnly(Mac, false, deviceList.get(p).getComputeSessionKeyC(), Integer.toString(enc), false);
                        } else {
                            mBluetoothLeService.secureSetReadOnly(Mac, true, deviceList.get(p).getComputeSessionKeyC(), Integer.toString(enc), false);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        needToPerformAction = false;
                        sc_ReadOnly.setChecked(false);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Biometric unlock and remember password exclude each other here. With remember password on,
     * the dialog offers only an OK button, which unchecks the biometric switch. Otherwise, Yes
     * stores true under STR_TOUCH_ID_ plus the colon-free address, and Cancel stores false and
     * unchecks.
     */
    private void ShowAlertEnableTouchId() {

        String msg;
        String btnText;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.TouchId_Title);
        if (sc_RememberPassword.isChecked()) {
            // set dialog message
            msg = getString(R.string.Disable_Remember_Password_Biometric);
            btnText = getString(R.string.Alert_Ok);
        } else {
            alertDialogBuilder.setPositiveButton(R.string.Alert_Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                    Preferences.setValue(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac), true);
                }
            });
            // set dialog message
            msg = getString(R.string.Alert_Biometric_Enable_Message);
            btnText = getString(R.string.Alert_Cancel);
        }
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false);
        // Unchecking re-enters the touchIdSwitch listener with false. That listener writes false
        // again, lifts the remember-password prohibition and redraws the prohibition state.
        alertDialogBuilder.setNegativeButton(btnText, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
                touchIdSwitch.setChecked(false);
                Preferences.setValue(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac), false);

            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Mirror of ShowAlertEnableTouchId for remember password. Yes saves the drive's current
     * password under STR_REMEMBER_ plus the colon-free address. For SED drives it also saves it
     * under COMMAND_SED_PASS plus the serial number. setControls later reads a non-empty
     * STR_REMEMBER_ value as the switch being on.
     */
    private void ShowAlertRememberPassword() {
        String message = "";
        String buttonText;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.Remember_Password_Title);
        if (touchIdSwitch.isChecked()) {
            message = getString(R.string.Disable_Biometric_Remember_Password);
            buttonText = getString(R.string.Alert_Ok);
        } else {
            alertDialogBuilder.setPositiveButton(R.string.Alert_Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                    if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getDriveType().equals(DriveType.SED.toString())) {
                        Preferences.setValue(mContext, "COMMAND_SED_PASS" + deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getSerialNumber(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPassword());
                    }
                    Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac), deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPassword());


                }
            });

            // set dialog message
            message = getString(R.string.Alert_RemeberPassword_Message);
            buttonText = getString(R.string.Alert_Cancel);
        }
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false);
        // Unchecking re-enters the sc_RememberPassword listener, which blanks the same keys again,
        // including the SED key for SED drives.
        alertDialogBuilder.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
                sc_RememberPassword.setChecked(false);
                Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac), "");

            }
        });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Continue hands 2FA setup to PasswordRecoveryActivity, tagged with isFrom "2FA". Its result
     * arrives in onActivityResult under REQUEST_CODE_2FA_ACTIVITY, where any result other than
     * RESULT_SUCCESS silently unchecks the switch.
     */
    private void ShowAlert2FAON() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.Title_2FA);

        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.Alert_2FA_Message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Title_Continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();


                        Intent i = new Intent(SettingsActivity.this, PasswordRecoveryActivity.class);
                        i.putExtra("device_address", Mac);
                        i.putExtra("isFrom", "2FA");
                        startActivityForResult(i, REQUEST_CODE_2FA_ACTIVITY);

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        needToPerformAction = false;
                        sc_2FASwitch.setChecked(false);

                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();


    }

    /**
     * Turns 2FA off on Yes. It registers SET_APP_DATA so the receiver sees the write, records 2FA
     * as off in the settings store before the drive answers, and writes the app data byte with its
     * top bit cleared.
     */
    private void ShowAlert2FAOFF() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.DISABLE_2FA_Title);

        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.DISABLE_2FA_Message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Alert_Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                        final IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("com.renranor.datalock_bt.SET_APP_DATA");
                        AppConstants.registerAppBroadcast(SettingsActivity.this, mUIUpdateReceiver, intentFilter);
                        is2FAGoingOn = true;
                        settingsDataManager.set2FAEnable(false);
                        // & 0x7F clears bit 7 and keeps the other bits; for example, 0xA4 becomes
                        // 0x24. The second byte of the value is sent as zero.
                        byte b = (byte) (mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getAppData() & 0x7F);
                        int enc = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac, null)).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setEncryptionCounter(enc, SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        byte[] value = {b, (byte) 0};
                        mBluetoothLeService.secureSetAppDataCommand(Mac, value, mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), String.valueOf(enc));
                        is2FAPerform = true;


                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        needToPerformAction = false;
                        sc_2FASwitch.setChecked(true);


                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBluetoothLeService == null)
            return;
        int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
        // A drive no longer in the list has nothing to show.
        if (p == -1)
            return;
        tv_DeviceName.setText(AppConstants.getDisplayableName(deviceList.get(p).getDeviceName()).trim());
        int autoLockTiming = 0;
        if (deviceList.get(p).getAutoLockTiming().length() > 0)
            autoLockTiming = Integer.parseInt(deviceList.get(p).getAutoLockTiming());
        if (autoLockTiming == 0)
            tv_AutoLock_Timing.setText(getResources().getString(R.string.AutoLockString_zero));
        else
            tv_AutoLock_Timing.setText(getResources().getQuantityString(R.plurals.AutoLockString,
                    autoLockTiming, autoLockTiming));

        if (p != -1) {
            if (deviceList.get(p).isDeviceLocked())
                finish();
        }
        isControlsSet = true;

        setUpProhibitionState();
    }

    /**
     * Greys out and disables each row that the settings store marks as prohibited: the icon
     * switches to its disabled drawable, the text turns grey, and the row and switch are disabled.
     * Otherwise it shows the normal icon, black text and enabled controls. The biometric row is
     * hidden entirely when the device lacks biometric support. Inactivity auto-lock only loses its
     * row's enabled state, since it has no switch here.
     */
    private void setUpProhibitionState() {
        if (AppConstants.isBiometricSupported(this))
            touchIdLinearLayout.setVisibility(View.VISIBLE);
        else
            touchIdLinearLayout.setVisibility(View.GONE);

        if (settingsDataManager.getTouchIDProhibited()) {
            touchIdImageView.setImageDrawable(getResources().getDrawable(R.drawable.touch_id_disabled));
            touchIdTextView.setTextColor(getResources().getColor(R.color.grey));
        } else {
            touchIdImageView.setImageDrawable(getResources().getDrawable(R.drawable.touch_id_icon));
            touchIdTextView.setTextColor(getResources().getColor(R.color.black));
        }
        if (settingsDataManager.isReadOnlyProhibited()) {
            readOnlyImageView.setImageDrawable(getResources().getDrawable(R.drawable.read_only_disabled));
            readOnlyTextView.setTextColor(getResources().getColor(R.color.grey));
        } else {
            readOnlyImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_readonly));
            readOnlyTextView.setTextColor(getResources().getColor(R.color.black));
        }
        if (settingsDataManager.isInactivityAutolockProhibited()) {
            inActivityTimeoutImageView.setImageDrawable(getResources().getDrawable(R.drawable.inactivity_disabled));
            inActivityTimeoutTextView.setTextColor(getResources().getColor(R.color.grey));
        } else {
            inActivityTimeoutImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_inactivity_autolock));
            inActivityTimeoutTextView.setTextColor(getResources().getColor(R.color.black));
        }
        if (settingsDataManager.isRememberPasswordProhibited()) {
            rememberPasswordImageView.setImageDrawable(getResources().getDrawable(R.drawable.remember_password_disabled));
            rememberPasswordTextView.setTextColor(getResources().getColor(R.color.grey));
        } else {
            rememberPasswordImageView.setImageDrawable(getResources().getDrawable(R.drawable.remember_password_icon));
            rememberPasswordTextView.setTextColor(getResources().getColor(R.color.black));
        }
        if (settingsDataManager.getStepAwayAutoLockProhibited()) {
            proximityImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_proximity_disable));
            proximityTextView.setTextColor(getResources().getColor(R.color.grey));
        } else {
            proximityImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_proximity_autolock));
            proximityTextView.setTextColor(getResources().getColor(R.color.black));
        }


        ll_ProximityAutoLock.setEnabled(!settingsDataManager.getStepAwayAutoLockProhibited());
        sc_ProximityAutoLock.setEnabled(!settingsDataManager.getStepAwayAutoLockProhibited());
        ll_RememberPassword.setEnabled(!settingsDataManager.isRememberPasswordProhibited());
        sc_RememberPassword.setEnabled(!settingsDataManager.isRememberPasswordProhibited());
        // setChecked notifies a listener only on a real change, and isControlsSet is already true
        // when onResume gets here. So a stored 2FA value that differs from the switch runs the 2FA
        // listener. The last location listener just stores the same value back.
        sc_2FASwitch.setChecked(settingsDataManager.is2FAEnabled());
        lastLocationSwitch.setChecked(settingsDataManager.isLastLocationEnabled());
        ll_InactivityAutoLock.setEnabled(!settingsDataManager.isInactivityAutolockProhibited());

        ll_ReadOnly.setEnabled(!settingsDataManager.isReadOnlyProhibited());
        sc_ReadOnly.setEnabled(!settingsDataManager.isReadOnlyProhibited());
        touchIdLinearLayout.setEnabled(!settingsDataManager.getTouchIDProhibited());
        touchIdSwitch.setEnabled(!settingsDataManager.getTouchIDProhibited());


    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        Mac = getIntent().getStringExtra("Mac");

        final Intent gattServiceIntent = new Intent(SettingsActivity.this, BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running; the result arrives in
        // mServiceConnection.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

    }

    @Override
    protected void onStart() {
        super.onStart();
        AppConstants.registerAppBroadcast(this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeOutTimer != null) {
            timeOutTimer.purge();
            timeOutTimer.cancel();
            timeOutTimer = null;
        }
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        settingsActivity = null;
        try {
            unregisterReceiver(mUIUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Binds every view field and builds the progress dialog, then ends by calling setControls. It
     * runs inside onServiceConnected because it needs the device list. The reset row starts hidden
     * and the remote wipe row visible; consumer drives then lose more rows below.
     */
    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_DeviceName = findViewById(R.id.tv_DeviceName);
        tv_FirmwareVersion = findViewById(R.id.tv_FirmwareVersion);
        tv_AutoLock_Timing = findViewById(R.id.tv_AutoLock_Timing);
        tvChangeNameHeading = findViewById(R.id.change_name_heading);
        tvLockingOption = findViewById(R.id.tv_locking_option);
        tvResetDelete = findViewById(R.id.tv_reset_deleting);
        ll_ChangeName = findViewById(R.id.ll_ChangeName);
        fl_LockDevice = findViewById(R.id.fl_LockDevice);
        ll_ChangePassword = findViewById(R.id.ll_ChangePassword);
        ll_RememberPassword = findViewById(R.id.ll_RememberPassword);
        ll_InactivityAutoLock = findViewById(R.id.ll_InactivityAutoLock);
        ll_ProximityAutoLock = findViewById(R.id.ll_ProximityAutoLock);
        ll_ReadOnly = findViewById(R.id.ll_ReadOnly);
        ll_RemovePassword = findViewById(R.id.ll_RemovePassword);
        removePasswordTextView = findViewById(R.id.tv_remove_password);
        ll_LockOverride = findViewById(R.id.ll_lock_override);
        lockOverrideSwitch = findViewById(R.id.sc_lock_override);
        ll_2FA = findViewById(R.id.ll_2FA);
        ll_ResetDrive = findViewById(R.id.ll_ResetDrive);
        ll_ResetDrive.setVisibility(View.GONE);
        ll_RemoteWipe = findViewById(R.id.ll_remote_wipe);
        ll_RemoteWipe.setVisibility(View.VISIBLE);
        sc_RememberPassword = findViewById(R.id.sc_RememberPassword);
        sc_ProximityAutoLock = findViewById(R.id.sc_ProximityAutoLock);
        proximityImageView = findViewById(R.id.img_proximity_autolock);
        proximityTextView = findViewById(R.id.txt_proximity_autolock);
        sc_ReadOnly = findViewById(R.id.sc_ReadOnly);
        sc_OnlyThisPhone = findViewById(R.id.sc_OnlyThisPhone);
        remoteWipeSwitchCompat = findViewById(R.id.sc_remote_wipe);
        cvChangeName = findViewById(R.id.cv_changeName);
        cvLockingOption = findViewById(R.id.cv_lockingOptions);
        readOnlyTextView = findViewById(R.id.read_only_text_view_settings_activity);
        readOnlyImageView = findViewById(R.id.read_only_image_view_settings_activity);
        inActivityTimeoutTextView = findViewById(R.id.inactivity_autolock_text_view_settings_activity);
        inActivityTimeoutImageView = findViewById(R.id.inactivity_autolock_image_view_settings_activity);
        rememberPasswordTextView = findViewById(R.id.remember_password_text_view_settings_activity);
        rememberPasswordImageView = findViewById(R.id.remember_password_image_view_settings_activity);
        touchIdImageView = findViewById(R.id.touch_id_image_view_settings_activity);
        touchIdTextView = findViewById(R.id.touch_id_text_view_settings_activity);
        touchIdLinearLayout = findViewById(R.id.ll_touch_id);
        touchIdSwitch = findViewById(R.id.sc_touch_id);
        sc_2FASwitch = findViewById(R.id.enable_2FA_switch_settings_activity);
        lastLocationSwitch = findViewById(R.id.sc_last_location);
        passwordRecoverySwitch = findViewById(R.id.password_recovery_switch_settings_activity);

        // Created with the activity as context. Receiver branches, dialog handlers and request
        // callbacks all share this one dialog.
        progressDialog = new ProgressDialog(mContext);
        int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(Mac, null);
        // Consumer drives never show the remote wipe, reset, inactivity or proximity auto-lock
        // rows. The reset row is hidden for every drive where it is looked up, above, in any case.
        if ((gattObjectPosition != -1 && deviceList.get(gattObjectPosition).isConsumerDrive())) {
            ll_RemoteWipe.setVisibility(View.GONE);
            ll_ResetDrive.setVisibility(View.GONE);
            ll_InactivityAutoLock.setVisibility(View.GONE);
            ll_ProximityAutoLock.setVisibility(View.GONE);
            tvResetDelete.setVisibility(View.GONE);
        }
        setControls();

    }

    /**
     * Fills labels and switch states. A package description of "8", "9" or "0" shows the lock
     * override row. "0", "10" or "11" shows remove password and hides the locking options,
     * read-only and change name rows, so "0" gets both. Every description lookup is guarded by p
     * != -1.
     */
    private void setControls() {
        int p = mBluetoothLeService.getGattObjectPosition(Mac, null);

        if (p != -1)
            tv_FirmwareVersion.setText(deviceList.get(p).getFirmwareVersion());
        tv_title.setText(R.string.Label_DriveSetting);
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        if (p != -1 && (deviceList.get(p).getPackageDescription().equals("8") ||
                deviceList.get(p).getPackageDescription().equals("9") || deviceList.get(p).getPackageDescription().equals("0"))) {
            ll_LockOverride.setVisibility(View.VISIBLE);
            findViewById(R.id.view_lock_override).setVisibility(View.VISIBLE);
        } else {
            ll_LockOverride.setVisibility(View.GONE);
            findViewById(R.id.view_lock_override).setVisibility(View.GONE);
        }

        if (p != -1 && (deviceList.get(p).getPackageDescription().equals("0") || deviceList.get(p).getPackageDescription().equals("11")
                || deviceList.get(p).getPackageDescription().equals("10"))) {
            ll_RemovePassword.setVisibility(View.VISIBLE);
            findViewById(R.id.view_remove_pass).setVisibility(View.VISIBLE);

            findViewById(R.id.tv_locking_option).setVisibility(View.GONE);
            findViewById(R.id.cv_lockingOptions).setVisibility(View.GONE);
            ll_ReadOnly.setVisibility(View.GONE);
            ll_ChangeName.setVisibility(View.GONE);
            cvChangeName.setVisibility(View.GONE);
            tvChangeNameHeading.setVisibility(View.GONE);


            // The remove-password click listener is attached here rather than in setListeners, so
            // it exists only for those package descriptions.
            ll_RemovePassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlertRemovePassword();
                }
            });
        } else {
            ll_RemovePassword.setVisibility(View.GONE);
            findViewById(R.id.view_remove_pass).setVisibility(View.GONE);

        }


        // The lock override, password recovery, 2FA, last location and remote wipe switches come
        // from the settings store. Remember password counts as on when its stored string is
        // non-empty. Biometric comes from a boolean in Preferences keyed by the colon-free
        // address.
        lockOverrideSwitch.setChecked(settingsDataManager.getLockOverride());
        passwordRecoverySwitch.setChecked(settingsDataManager.getPasswordRecoveryStatus());
        sc_2FASwitch.setChecked(settingsDataManager.is2FAEnabled());
        lastLocationSwitch.setChecked(settingsDataManager.isLastLocationEnabled());
        sc_RememberPassword.setChecked(Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac)).length() > 0);
        remoteWipeSwitchCompat.setChecked(settingsDataManager.getRemoteWipeStatus());
        touchIdSwitch.setChecked(Preferences.getBoolean(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac)));

        // When step-away auto-lock is prohibited, the proximity switch shows checked. Otherwise it
        // follows the stored per-drive preference.
        if (settingsDataManager.getStepAwayAutoLockProhibited()) {
            sc_ProximityAutoLock.setChecked(true);
        } else {
            sc_ProximityAutoLock.setChecked(Preferences.getBoolean(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(Mac)));
        }

        // The read-only and single-phone switches follow the drive's reported flags, and only when
        // the drive is listed.
        if (mBluetoothLeService.getGattObjectPosition(Mac, null) != -1) {
            sc_ReadOnly.setChecked(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isReadOnly());
            sc_OnlyThisPhone.setChecked(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).is1Phone());

        }


    }

    /**
     * Wires up the rows and switches. Most switch listeners follow one pattern: do nothing while
     * isControlsSet is false; when needToPerformAction is false, consume it by setting it back to
     * true; otherwise open the confirm dialog for the new state. Cancel handlers clear
     * needToPerformAction before resetting a switch, so the reset skips exactly one listener run.
     */
    private void setListeners() {
        ll_ChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ChangeNameActivity.class);
                intent.putExtra("Mac", Mac);
                startActivity(intent);
            }
        });

        // Sends the lock command with a fresh counter. The screen then closes through the receiver
        // once a broadcast reports the drive locked.
        fl_LockDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
                int enc = deviceList.get(p).incrementEncryptionCounter(SettingsActivity.this, mContext.getResources().getString(R.string.app_name_bt));
                deviceList.get(p).setEncryptionCounter(enc, mContext, mContext.getResources().getString(R.string.app_name_bt));
                mBluetoothLeService.secureLockDev(Mac, deviceList.get(p).getComputeSessionKeyC(), Integer.toString(enc));


            }
        });
        ll_ChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With password recovery on, changing the password needs internet, which is
                // checked before the screen opens. When offline, an alert is shown and the change
                // screen does not open.
                if (settingsDataManager.getPasswordRecoveryStatus()) {
                    if (!AppConstants.isInternetAvailable(5000L)) {
                        AppConstants.ShowAlertWithOneButton(mContext.getResources().getString(R.string.Alert_Connection_Error_Title), mContext.getResources().getString(R.string.Alert_No_Internet_Message), mContext.getResources().getString(R.string.Alert_Ok), false, mContext);
                        return;
                    }
                }
                Intent intent = new Intent(mContext, ChangePasswordActivity.class);
                intent.putExtra("Mac", Mac);
                startActivity(intent);
            }
        });

        passwordRecoverySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isControlsSet) {
                    if (needToPerformAction) {
                        if (b) {


                            showAlertEnablePasswordRecovery();

                        } else {
                            showAlertDisablePasswordRecovery();
                        }
                    } else {
                        needToPerformAction = true;
                    }
                }
            }
        });

        lockOverrideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isControlsSet) {
                    if (needToPerformAction) {
                        if (b) {

                            showAlertEnableLockOverride();


                        } else {
                            showAlertDisableLockOverride();
                        }
                    } else {
                        needToPerformAction = true;
                    }
                }
            }
        });


        sc_2FASwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isControlsSet) {
                    if (needToPerformAction) {
                        String packageDescription = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPackageDescription();
                        if (b) {
                            // Package descriptions "8" and "9" cannot turn 2FA on through this
                            // flow. They get a one-button alert instead of the confirm dialog.
                            if (!(packageDescription.equals("8") || packageDescription.equals("9"))) {
                                ShowAlert2FAON();
                            } else {
                                AppConstants.ShowAlertWithOneButton(getString(R.string.Title_2FA), getString(R.string.Duo_2FA_Alert), null, false, SettingsActivity.this);
                                needToPerformAction = true;
                                sc_2FASwitch.setChecked(false);
                                isControlsSet = true;
                            }
                        } else {
                            ShowAlert2FAOFF();
                        }
                    } else {
                        needToPerformAction = true;
                    }
                }

            }
        });
        lastLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stored immediately, with no isControlsSet or needToPerformAction gate, so
                // programmatic setChecked calls also write it.
                settingsDataManager.setLastLocationEnable(b);
            }
        });
        touchIdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isControlsSet) {
                    // Only turning the switch on asks for confirmation. Turning it off stores
                    // false at once and lifts the remember-password prohibition before redrawing.
                    if (b) {

                        ShowAlertEnableTouchId();
                    } else {
                        Preferences.setValue(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Mac), false);
                        settingsDataManager.setRememberPasswordProhibited(false);
                        setUpProhibitionState();
                    }
                }
            }
        });
        sc_RememberPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isControlsSet) {
                    if (b) {

                        ShowAlertRememberPassword();
                    } else {
                        // Turning remember password off needs no dialog. Both stored passwords are
                        // blanked, the SED one only for SED drives.
                        if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getDriveType().equals(DriveType.SED.toString()))
                            Preferences.setValue(mContext, "COMMAND_SED_PASS" + deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getSerialNumber(), "");
                        Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac), "");

                    }
                }
            }
        });
        ll_InactivityAutoLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, InactivityAutoLockActivity.class);
                intent.putExtra("Mac", Mac);
                startActivity(intent);
            }
        });

        sc_ProximityAutoLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isControlsSet) {
                    // The preference is written before the needToPerformAction check, so even a
                    // suppressed run, such as a cancel reset, stores the new state. Turning the
                    // switch off sends secureSetProximity with "false" without a dialog.
                    Preferences.setValue(mContext, "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(Mac), b);
                    if (needToPerformAction) {
                        if (b) {

                            ShowAlertProximityAutoLock();

                        } else {

                            int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
                            int enc = deviceList.get(p).incrementEncryptionCounter(SettingsActivity.this, mContext.getResources().getString(R.string.app_name_bt));
                            deviceList.get(p).setEncryptionCounter(enc, mContext, mContext.getResources().getString(R.string.app_name_bt));
                            mBluetoothLeService.secureSetProximity(Mac, "false", deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), Integer.toString(enc));

                        }
                    } else {
                        needToPerformAction = true;
                    }
                }
            }
        });
        sc_ReadOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isControlsSet) {
                    if (needToPerformAction) {
                        if (b) {
                            ShowAlertReadOnlyON();


                        } else {


                            ShowAlertReadOnlyOFF();
                        }
                    } else {
                        needToPerformAction = true;
                    }
                }
            }
        });
        // Starts the drive reset screen for the drive's address and closes settings; setComponents
        // hides this row.
        ll_ResetDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = mBluetoothLeService.getGattObjectPosition(Mac, null);

                Intent intent = new Intent(SettingsActivity.this, DriveResetActivity.class);
                intent.putExtra("device_address", deviceList.get(pos).getDeviceAddress());
                startActivity(intent);
                finish();
            }
        });

        remoteWipeSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isControlsSet) {
                    // Turning the switch on opens the enable dialog and turning it off opens the
                    // disable dialog, both behind the usual gates.
                    if (needToPerformAction) {
                        if (b) {
                            showAlertEnableRemoteWipe();


                        } else {
                            showAlertDisableRemoteWipe();
                        }
                    } else {
                        needToPerformAction = true;
                    }
                }
            }
        });

        // Only the help item opens a screen; every item click reports itself handled by returning
        // true.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_help) {
                    Intent intent = new Intent(mContext, HelpActivity.class);
                    intent.putExtra("Mac", Mac);
                    startActivity(intent);
                }

                return true;
            }
        });
        // The toolbar back arrow behaves like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * One-shot switch suppression flag, true by default. A cancel or failure path sets it to false
     * just before calling setChecked. The next gated listener run sees false, sets it back to true
     * and does nothing else. For example, cancelling ShowAlertReadOnlyON sets it false and
     * unchecks sc_ReadOnly; the listener consumes the flag, and the next user tap opens a dialog
     * again.
     */
    private boolean needToPerformAction = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY:
                if (resultCode != RESULT_SUCCESS) {
                    needToPerformAction = true;
                    isControlsSet = false;
                    passwordRecoverySwitch.setChecked(false);

                }
                break;
            case REQUEST_CODE_2FA_ACTIVITY:
                if (resultCode != RESULT_SUCCESS) {


                    needToPerformAction = true;
                    isControlsSet = false;
                    sc_2FASwitch.setChecked(false);

                }
                break;
        }
    }

    /**
     * Continue opens PasswordRecoveryActivity with isFrom "PasswordRecovery". Later unchecks the
     * switch without reopening a dialog.
     */
    private void showAlertEnablePasswordRecovery() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.Enable_Password_Recovery);

        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.Alert_Password_Recovery_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Title_Continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(SettingsActivity.this, PasswordRecoveryActivity.class);
                        intent.putExtra("device_address", Mac);
                        intent.putExtra("isFrom", "PasswordRecovery");
                        startActivityForResult(intent, REQUEST_CODE_PASSWORD_RECOVERY_ACTIVITY);

                    }
                })
                .setNegativeButton(getString(R.string.Alert_Later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        needToPerformAction = false;
                        passwordRecoverySwitch.setChecked(false);

                    }
                });

// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

// show it
        alertDialog.show();

    }

    /**
     * After registering SET_APP_DATA, Confirm clears bit 6 of the app data byte (& 0xBF) and
     * writes it with a zero second byte; for example, 0x60 becomes 0x20. When the write's
     * broadcast ends with the writing message, the receiver reads the app data back.
     */
    private void showAlertDisablePasswordRecovery() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.Disable_Password_Recovery);
        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.Alert_Disable_Password_Recovery_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();


                        final IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("com.renranor.datalock_bt.SET_APP_DATA");
                        AppConstants.registerAppBroadcast(SettingsActivity.this, mUIUpdateReceiver, intentFilter);
                        int pos = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        byte b = (byte) (deviceList.get(pos).getAppData() & 0xBF);
                        int enc = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setEncryptionCounter(enc, SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        byte[] value = {b, (byte) 0};
                        mBluetoothLeService.secureSetAppDataCommand(Mac, value, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + enc);


                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        needToPerformAction = false;
                        passwordRecoverySwitch.setChecked(true);

                    }
                });

// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

// show it
        alertDialog.show();

    }

    /**
     * Continue sends setDEKPurgeDelay with true for this drive. Cancel unchecks the switch without
     * reopening a dialog.
     */
    private void showAlertEnableLockOverride() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.Enable_Drive_Lock_Override_Title);
        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.Enable_Drive_Lock_Override_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Title_Continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        int enc = deviceList.get(p).incrementEncryptionCounter(SettingsActivity.this, mContext.getResources().getString(R.string.app_name_bt));
                        deviceList.get(p).setEncryptionCounter(enc, mContext, mContext.getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.setDEKPurgeDelay(Mac, true, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), Integer.toString(enc), false);
                    }
                })
                .setNegativeButton(getString(R.string.Alert_Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        needToPerformAction = false;
                        lockOverrideSwitch.setChecked(false);
                    }
                });

// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

// show it
        alertDialog.show();

    }

    /**
     * Counterpart of showAlertEnableLockOverride that sends false; Cancel re-checks the switch.
     */
    private void showAlertDisableLockOverride() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.Disable_Drive_Lock_Override_Title);
        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.Disable_Drive_Lock_Override_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Title_Continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        int enc = deviceList.get(p).incrementEncryptionCounter(SettingsActivity.this, mContext.getResources().getString(R.string.app_name_bt));
                        deviceList.get(p).setEncryptionCounter(enc, mContext, mContext.getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.setDEKPurgeDelay(Mac, false, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), Integer.toString(enc), false);
                    }
                })
                .setNegativeButton(R.string.Alert_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        needToPerformAction = false;
                        lockOverrideSwitch.setChecked(true);
                    }
                });

// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

// show it
        alertDialog.show();

    }

    /**
     * Enabling remote wipe takes two phases. This write sets bit 5 of the app data byte (| 0x20;
     * for example, 0x80 becomes 0xA0) and marks remoteWipeGoingOn. When the receiver later sees
     * the read finish, it gets a token and buys the license, and any failure there clears the bit
     * again.
     */
    private void showAlertEnableRemoteWipe() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.Title_RemoteWipe);
        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.Alert_Remote_Wipe_Enable_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Enable, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        final IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("com.renranor.datalock_bt.SET_APP_DATA");
                        AppConstants.registerAppBroadcast(SettingsActivity.this, mUIUpdateReceiver, intentFilter);
                        int pos = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        DeviceData deviceData = deviceList.get(pos);
                        byte b = (byte) (deviceData.getAppData() | (1 << 5));
                        int enc = deviceData.incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        deviceData.setEncryptionCounter(enc, SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        remoteWipeGoingOn = true;
                        byte[] value = {b, (byte) 0};
                        mBluetoothLeService.secureSetAppDataCommand(Mac, value, deviceData.getComputeSessionKeyC(), "" + enc);


                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        needToPerformAction = false;
                        remoteWipeSwitchCompat.setChecked(false);
                    }
                });

// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

// show it
        alertDialog.show();

    }


    /**
     * Writes the app data byte with bit 5 cleared (& 0xDF; for example, 0xA0 becomes 0x80), then
     * unchecks the switch with needToPerformAction cleared so the disable dialog does not open. It
     * registers no filter itself. It is reached from the remote wipe enable path, which has
     * already registered SET_APP_DATA.
     */
    void disableRemoteWipe() {
        int pos = mBluetoothLeService.getGattObjectPosition(Mac, null);
        byte b = (byte) (deviceList.get(pos).getAppData() & 0xDF);
        int enc = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).incrementEncryptionCounter(this, getResources().getString(R.string.app_name_bt));
        deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setEncryptionCounter(enc, this, getResources().getString(R.string.app_name_bt));
        byte[] value = {b, (byte) 0};
        mBluetoothLeService.secureSetAppDataCommand(Mac, value, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + enc);
        needToPerformAction = false;
        remoteWipeSwitchCompat.setChecked(false);
    }

    /**
     * OK registers SET_APP_DATA, then clears bit 5 the same way as disableRemoteWipe. Cancel
     * re-checks the switch.
     */
    private void showAlertDisableRemoteWipe() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.Alert_Disable_Remote_Wipe_Title);
        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.Alert_Remote_Wipe_Disable_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        final IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("com.renranor.datalock_bt.SET_APP_DATA");
                        AppConstants.registerAppBroadcast(SettingsActivity.this, mUIUpdateReceiver, intentFilter);
                        int pos = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        byte b = (byte) (deviceList.get(pos).getAppData() & 0xDF);
                        int enc = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setEncryptionCounter(enc, SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        byte[] value = {b, (byte) 0};
                        mBluetoothLeService.secureSetAppDataCommand(Mac, value, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + enc);


                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        needToPerformAction = false;
                        remoteWipeSwitchCompat.setChecked(true);
                    }
                });

// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

// show it
        alertDialog.show();

    }

    /**
     * Remove first unlocks the drive with the stored device password through secureUnlock, then
     * sets fromRemovePassword. The receiver's unlock-screen branch takes the flow from there: on a
     * matching end of unlock it calls changePasswordCommand, and on the later disconnect it asks
     * the user to reconnect.
     */
    private void showAlertRemovePassword() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.Remove_Password_Dialog_Title);
        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.Alert_Remove_Password_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Title_Remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        int pos = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        int encryptionCount = deviceList.get(pos).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        deviceList.get(pos).setEncryptionCounter(encryptionCount, SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                        mBluetoothLeService.secureUnlock(Mac, deviceList.get(pos).getComputeSessionKeyC(), "" + encryptionCount, settingsDataManager.getDevicePassword(), false, true);
                        fromRemovePassword = true;


                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();


                    }
                });

// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

// show it
        alertDialog.show();

    }

    /**
     * Parses a remote wipe reset reply. For each SetRemoteWipeDriveResetResponse element that has
     * a SetRemoteWipeDriveResetResult child, it reads "a:Ok" from that response element, and the
     * last match wins. A "true" value in any case shows a one-button confirmation alert. Anything
     * else, including no match, shows a toast.
     */
    private void processResponse(String responseString) {
        AppLog.d("API Response : ", responseString);
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(responseString);
        NodeList nl = doc.getElementsByTagName("SetRemoteWipeDriveResetResponse");
        boolean isOk = false;
        for (int i = 0; i < nl.getLength(); i++) {
            NodeList childNodes = nl.item(i).getChildNodes();
            for (int j = 0; j < childNodes.getLength(); j++) {
                if (childNodes.item(j).getNodeName().equals("SetRemoteWipeDriveResetResult")) {
                    isOk = parser.getValue((Element) nl.item(i), "a:Ok").equalsIgnoreCase("true");
                }
            }
        }
        AppLog.i("Api Status : ", isOk + "");
        if (isOk) {


            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    SettingsActivity.this);

            // set title
            alertDialogBuilder.setTitle(getResources().getString(R.string.RW_ResetEnabled));

            // set dialog message
            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.ResetCommand_RW_Description))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();


                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

        } else {
            Toast.makeText(getApplicationContext(), "Remote wipe was not enabled", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Sends the remote wipe reset setting to the server, then mirrors it on the drive. The query
     * is built with Uri.Builder, which encodes each parameter. The password hash is the
     * SimpleSHA.SHA1 result of the remote wipe password plus the API salt, with newlines removed.
     * A new Volley queue is created for this call instead of using the shared one.
     */
    private void sendExecuteRemoteWipeRequest(DeviceData data, String val) {

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        SettingsDataManager instance = SettingsDataManager.getInstance(getApplicationContext(), data.getDeviceAddress());
        // This first URL is replaced by the builder's result below.
        String url = getResources().getString(R.string.BASE_URL) + getResources().getString(R.string.set_remote_wipe_reset) + "?";

        try {
            {

                Uri uri = Uri.parse(getResources().getString(R.string.BASE_URL) + getResources().getString(R.string.set_remote_wipe_reset));
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter("login", getString(R.string.username_remote_wipe))
                        .appendQueryParameter("passwordHash", SimpleSHA.SHA1(getString(R.string.password_remote_wipe) + WebServices.API_SALT).replace("\n", ""))
                        .appendQueryParameter("driveInfo=UAC_DI_1_0|", instance.getDeviceSerialNumber())
                        .appendQueryParameter("Reset", val);
                url = builder.toString();
                VolleyRequest request = new VolleyRequest(Request.Method.GET, url, new OnSuccessListener() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        setResult(RESULT_CANCELED);
                        // A value of "true" sets bit 5 of the app data byte and marks
                        // remoteWipeGoingOn, exactly as the enable dialog does, so the license
                        // purchase follows the next finished read. Any other value clears bit 5.
                        // No SET_APP_DATA registration happens here.
                        if (val.equals("true")) {
                            int p = mBluetoothLeService.getGattObjectPosition(Mac, null);
                            DeviceData deviceData = deviceList.get(p);
                            byte b = (byte) (deviceData.getAppData() | (1 << 5));
                            int enc = deviceData.incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                            deviceData.setEncryptionCounter(enc, SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                            remoteWipeGoingOn = true;
                            byte[] value = {b, (byte) 0};
                            mBluetoothLeService.secureSetAppDataCommand(Mac, value, deviceData.getComputeSessionKeyC(), "" + enc);
                        } else {

                            int pos = mBluetoothLeService.getGattObjectPosition(Mac, null);
                            byte b = (byte) (deviceList.get(pos).getAppData() & 0xDF);
                            int enc = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).incrementEncryptionCounter(SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setEncryptionCounter(enc, SettingsActivity.this, getResources().getString(R.string.app_name_bt));
                            byte[] value = {b, (byte) 0};
                            mBluetoothLeService.secureSetAppDataCommand(Mac, value, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + enc);
                        }
                        setResult(RESULT_CANCELED);

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // On error, the dialog closes and the shared handler runs. Its callback
                        // does nothing, so the drive is left unchanged.
                        progressDialog.dismiss();
                        AppConstants.handleError(SettingsActivity.this, error, new OnErrorListener() {
                            @Override
                            public void onError() {
                                return;

                            }
                        });
                    }
                });

                // Uses the same 25000 ms first-attempt timeout and Volley defaults as the license
                // purchase.
                request.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(request);
            }

        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }


}
