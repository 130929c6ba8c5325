/*
 * Screen for changing the password of one Bluetooth lock device, identified by the "Mac" intent
 * extra, through BluetoothScanQueueService. onCreate binds the service, and only once it connects
 * does the screen build its views and listeners, so the receiver ignores broadcasts until then. A
 * button press validates the fields and sends a secure unlock. The service answers with UI-update
 * broadcasts: the unlocking or authenticating stage triggers changePasswordCommand, and a later
 * broadcast carries the outcome. On success the new password is stored locally and, when password
 * recovery is on and the network answers, sent to a web service with a bearer token. The shared
 * deviceList, pos, isPasswordChanging and progressDialog fields carry state between these
 * callbacks.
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
import android.util.Base64;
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
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Change Password Activity
 */
public class ChangePasswordActivity extends AppCompatActivity implements TextWatcher {


    /**
     * Request code for the recovery flow; when it or 108 arrives as "request_code", the "password"
     * extra is read in onCreate and used in setControls to prefill the old password field.
     */
    public static final  int           REQUEST_CODE_CHANGE_PASSWORD_BY_RECOVERY = 60;
    /**
     * Result passed to setResult after the device accepts the new password and again when the web
     * service reply is handled.
     */
    private static final int           RESULT_SUCCESS                           = 1;
    /**
     * Tag shared by the AppLog calls in this class.
     */
    private static final String        TAG                                      = "Response";
    /**
     * Set in onServiceConnected and cleared in onDestroy, so getInstance yields null before the
     * service connects and after the screen is destroyed.
     */
    public static        ChangePasswordActivity changePasswordActivity;
    /**
     * Bound to this activity when the instance is constructed; used for dialogs, preferences,
     * settings lookups and the encryption counter.
     */
    Context mContext =ChangePasswordActivity.this ;

    private Toolbar        toolbar;
    private TextView       tv_title,tv_old_password,tv_DeviceName;
    private EditText       et_oldPassword, et_NewPassword, et_confirmNewPassword;
    private Button         btn_ChangePassword;
    private TextInputLayout                    inputLayoutOldPassword, inputLayoutNewPassword, inputLayoutConfirmNewPassword;
    /**
     * Device address from the "Mac" extra; it is the key for getGattObjectPosition,
     * SettingsDataManager and the remembered-password preference.
     */
    private String                             Mac;
    /**
     * Created in setComponents, so it exists only after the service has connected; the receiver's
     * early return on a null service keeps it from being used before then.
     */
    ProgressDialog progressDialog;
    /**
     * Returns the static reference kept in changePasswordActivity; callers get null whenever no
     * connected instance exists.
     */
    public static ChangePasswordActivity getInstance()
    {
        return changePasswordActivity;
    }


    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Runs on the main thread once binding completes, and performs all view setup, because
        // setComponents and setControls read deviceList and the service.
        @Override
        public void onServiceConnected( ComponentName componentName , IBinder service )
        {
            // The binder is cast to the service's local binder type, which only works when the
            // service runs in this process.
            mBluetoothLeService = ( ( BluetoothScanQueueService.BluetoothQueueServiceLocalBinder ) service ).getService();
            // The list is the service's own device list; every index from getGattObjectPosition is
            // looked up in it.
            deviceList = mBluetoothLeService.getDeviceList();
            changePasswordActivity =ChangePasswordActivity.this;
            // setComponents comes first because setListeners attaches handlers to the toolbar and
            // button fields that setComponents fills.
            setComponents();
            setListeners();
        }

        @Override
        public void onServiceDisconnected( ComponentName componentName )
        {
            // Only logs; the service and list fields keep their last values.
            AppLog.i( TAG , "onServiceDisconnected: " );
        }
    };
    private BluetoothScanQueueService  mBluetoothLeService;
    private CopyOnWriteArrayList< DeviceData > deviceList;
    /**
     * Index of this device in deviceList, with -1 meaning no match; the receiver recomputes it on
     * each broadcast because positions come from the service.
     */
    int                                        pos = -1;
    /**
     * Broadcast Receiver to receive GATT events from BluetoothService and update ui accordingly
     */
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context , Intent intent )
        {
            final String action = intent.getAction();
            if ( mBluetoothLeService == null ) return; // the screen is set up once the service connects
            // The four screen-update actions are handled the same way; the extras decide what
            // happens.
            if ( "com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN".equals( action )
                 || "com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN".equals( action )
                 || "com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN".equals( action )
                 || "com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTHENTICATE_SCREEN".equals( action ) )
            {
                // When the flag is true, the broadcast only shows the progress dialog with the
                // given message; otherwise it reports a finished step.
                final boolean  showProgressdialog = intent
                                                            .getBooleanExtra(
                                                                    "com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG" ,
                                                                    false );
                final String   message            = intent
                                                            .getStringExtra(
                                                                    "com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE" );

                if ( showProgressdialog )
                {
                    progressDialog.setMessage( message );
                    progressDialog.setCancelable( false );
                    progressDialog.show();
                }

                else
                {
                    // Position is looked up again here rather than trusting the field, since the
                    // service owns the ordering of the list.
                    pos = mBluetoothLeService.getGattObjectPosition( Mac , null );
                    // A message equal to the unlocking or authenticating text means the unlock
                    // sent by unlockDevice has finished; any other message is treated as the
                    // result of the change-password command.
                    if ( message
                            .equals( getString( com.renranor.datalock_resources.R.string.unlocking_device ) )
                         || message
                                    .equals( getString( R.string.authenticating_device ) ) )
                    {


                            // Status bytes 23 then 0 start the change command; the
                            // isPasswordChanging flag makes a repeated broadcast with the same
                            // message send it only once.
                            if ( pos != -1
                                 && deviceList
                                            .get( pos )
                                            .getLockStatusBytes()[ 0 ] == 23
                                 && deviceList
                                            .get( pos )
                                            .getLockStatusBytes()[ 1 ] == 0 ) // Reason: Normal
                            {
                                if ( !isPasswordChanging )
                                    changePasswordCommand();
                            }

                            else if ( pos != -1
                                      && deviceList
                                                 .get( pos )
                                                 .getLockStatusBytes()[ 0 ] == 23
                                      && deviceList
                                                 .get( pos )
                                                 .getLockStatusBytes()[ 1 ] == 4
                                      && deviceList
                                                 .get( pos )
                                                 .getWrongPasswordCounter() > 0 ) // Reason: Incorrect Password
                            {
                                // The dialog is closed before either alert so the alert is not
                                // hidden behind it.
                                if ( progressDialog.isShowing() )
                                    progressDialog.dismiss();

                                // A count of exactly 10 shows the alert that finishes the screen;
                                // any other count, e.g. 3, formats Str_10_Attempts_Remaining with
                                // 3 in both placeholders and keeps the screen open for another
                                // try.
                                if ( deviceList
                                             .get( pos )
                                             .getWrongPasswordCounter() == 10 )
                                {

                                    AppConstants
                                            .ShowAlertWithFinnish(
                                                    getString(
                                                            R.string.incorrect_password_title ) ,
                                                    getString( R.string.Alert_10_Failed_Attempts_Title ) ,
                                                    null ,
                                                    false ,
                                                    ChangePasswordActivity.this );// Alert : 10 attempts failed.
                                }

                                else
                                {
                                    AppConstants
                                            .ShowAlertWithOneButton(
                                                    getString(
                                                            R.string.incorrect_password_title ) ,
                                                    String
                                                            .format(
                                                                    getString(
                                                                            R.string.Str_10_Attempts_Remaining ) ,
                                                                    deviceList
                                                                            .get( pos )
                                                                            .getWrongPasswordCounter() ,
                                                                    deviceList
                                                                            .get( pos )
                                                                            .getWrongPasswordCounter() ) ,
                                                    null ,
                                                    false ,
                                                    ChangePasswordActivity.this );  // Alert : 10 attempts Remaining.
                                }
                            } 
                    }

                    else
                    {

                        // Result stage: nothing is decided unless the service marks the latest
                        // command as executed properly.
                        if ( deviceList
                                     .get( mBluetoothLeService
                                                   .getGattObjectPosition( Mac , null ) )
                                     .isLatestCommandExecutedProperly() ) // if Latest Command Executed Properly
                        {

                            int position=mBluetoothLeService.getGattObjectPosition(Mac,null);
                            // Only first status bytes 26 or 44 are evaluated; with any other value
                            // no branch runs and the progress dialog stays up.
                            if(deviceList.get(position).getLockStatusBytes()[0]==26 ||
                                    deviceList.get(position).getLockStatusBytes()[0]==44)
                            {
                                // Second byte 2 shows the requirement-not-met alert and clears
                                // isPasswordChanging, so a new button press can send the change
                                // again.
                                if(deviceList.get(position).getLockStatusBytes()[1]==2)
                                {
                                    isPasswordChanging = false;
                                    if(progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_title), getString(R.string.Password_Requirement_Not_Met), getString(R.string.Alert_Ok), true, mContext);
                                }
                                else if(deviceList.get(position).getLockStatusBytes()[1]==0) 
                                {
                                    // Second byte 0 is success: the dialog is closed and the
                                    // trimmed new password is written both to the in-memory device
                                    // entry and to the per-device settings.
                                    if(progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    deviceList.get(position).setPassword(et_NewPassword.getText().toString().trim());
                                    SettingsDataManager.getInstance(context,Mac).setDevicePassword(et_NewPassword.getText().toString().trim());

                                    // The remembered password is overwritten only when a non-empty
                                    // one is already stored, so users who never chose to remember
                                    // it get nothing saved.
                                    if(Preferences.getString(mContext, "STR_REMEMBER_"+AppConstants.removeCollons(Mac)).length()>0)
                                    Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Mac), deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getPassword());
                                    AppLog.i(TAG,"SUCCESS : Change Password, Event : Update UI");
                                    // The result is set before any later finish call so the caller
                                    // sees success even if the web step fails or is skipped.
                                    ChangePasswordActivity.this.setResult(RESULT_SUCCESS);

                              
                                        // With recovery enabled, the server copy is updated: a
                                        // token is requested only when the network answers within
                                        // 5000 ms; token failure or no network finishes the screen
                                        // without the web call.
                                        if(SettingsDataManager.getInstance(getApplicationContext(),deviceList.get(position).getDeviceAddress()).getPasswordRecoveryStatus())
                                        {
                                            if (AppConstants.isInternetAvailable(5000L)) {
                                                AppController.getInstance().callGetTokenAPI(mContext, new OnTokenGenerate() {
                                                    @Override
                                                    public void onGenerate(String accessToken) {

                                                        passwordChangedRequest(accessToken);

                                                    }

                                                    @Override
                                                    public void onFail() {
                                                        finish();
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                finish();
                                            }

                                        }

                                        else
                                        {
                                            // With recovery disabled, the prompt to enable it
                                            // appears only when online; offline the screen just
                                            // closes.
                                            if(AppConstants.isInternetAvailable(5000L))
                                             showAlertEnablePasswordRecovery();
                                            else
                                             finish();
                                        }
                                }
                                else
                                {
                                    // Any other second byte shows the failure alert, and its
                                    // callback finishes the screen after the user confirms.
                                    AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_title), getString(R.string.change_password_failed),
                                            getString(R.string.Alert_Ok), false, mContext, () -> {
                                            finish();
                                    });
                                }
                            }

                        }

                        else
                        {
                            // Only logs; the progress dialog is left as it was.
                            AppLog.e( TAG ,
                                    "ERROR : Could not write command Properly." );
                        }
                    }
                }
            }

            else if ( "com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals( action ) )
            {
                // A disconnect closes the screen only when the device's operation is marked
                // completed and the broadcast address matches Mac.
                if ( deviceList.get( mBluetoothLeService.getGattObjectPosition( Mac , null ) ).isOperationCompleted() )
                {
                    try {
                        final String       address           = intent
                                .getStringExtra( "com.renranor.datalock_bt.EXTRA_ADDRESS" );

                        // A missing address makes equals throw, and the catch then finishes the
                        // screen as well.
                        if(address.equals(Mac))
                            finish();

                    } catch (Exception e) {
                        finish();
                    }

                }
            }


            else if ( "com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals( action ) )
            {
               
                try {

                    // Status updates for other devices are ignored; a missing address throws and
                    // is only logged by the catch.
                    final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    if (address.equals(Mac)) {
                        pos = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        // The alert needs both a still-locked device and the unlocking string
                        // comparison to hold, and then uses the wrong-password count for both
                        // format placeholders.
                        if ( !deviceList
                                .get(pos)
                                .isDeviceUnLocked()
                            && getString(com.renranor.datalock_resources.R.string.unlocking_device)
                                   .equals( "" )) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            AppConstants
                                    .ShowAlertWithOneButton(
                                            getString(
                                                    R.string.Alert_Incorrect_Password_Title),
                                            String
                                                    .format(
                                                            getResources()
                                                                    .getString(
                                                                            R.string.Str_10_Attempts_Remaining),
                                                            deviceList
                                                                    .get(pos)
                                                                    .getWrongPasswordCounter(),
                                                            deviceList
                                                                    .get(pos)
                                                                    .getWrongPasswordCounter()),
                                            null,
                                            false,
                                            ChangePasswordActivity.this);  // Alert : 10 attempts Remaining.
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            else if("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action)
                    || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)){

                // Close requests broadcast by the admin and plus packages finish this screen too.
                finish();


           }
        }
    };

    /* To use for broadcasting */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Lists every action the receiver branches on; an action left out here never reaches
        // onReceive.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN" );
        intentFilter.addAction( "com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN" );
        intentFilter.addAction( "com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN" );
        intentFilter.addAction( "com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTHENTICATE_SCREEN" );
        intentFilter.addAction( "com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED" );
        intentFilter.addAction( "com.renranor.datalock_bt.ACTION_STATUS_UPDATED" );
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    /**
     * Holds "request_code" from the intent, defaulting to 50 when the extra is absent.
     */
    int     requestCode;
    /**
     * Password passed by the recovery flow; set only for request codes 60 or 108.
     */
    String password;
    /**
     * Set true when the change command is sent, and reset only in onCreate and when the device
     * reports the requirement as not met.
     */
    private boolean isPasswordChanging = false;






    /**
     * Method to  check password strength
     *
     * @return password state
     */
    private boolean PWDValid() {
        boolean isValid = false;
        if ( !getIntent()
                      .hasExtra( "activity" ) && getIntent()
                                                         .getStringExtra( "activity" ) != null
             && !getIntent()
                         .getStringExtra( "activity" )
                         .equals( "confirm_otp" ) ) {
            // In this branch the trimmed old password must equal the password kept by
            // SettingsDataManager for Mac, otherwise focus moves to that field.
            isValid = true;
            if ( !et_oldPassword
                          .getText()
                          .toString()
                          .trim()
                          .equals( SettingsDataManager.getInstance( mContext , Mac ).getDevicePassword() ) ) {
                inputLayoutOldPassword.setError( getString( R.string.Alert_Old_Password_Not_Match_Message ) );
                et_oldPassword.requestFocus();
                isValid = false;
            } else {
                inputLayoutOldPassword.setError( null );
            }
        } else {
            // Without that check the old password is accepted as entered.
            isValid = true;
        }

        // The length test short-circuits: "abc123" (6 characters) fails without calling
        // isPasswordValid, while a 7-character entry still has to satisfy that check.
        if ( et_NewPassword.getText().toString().trim().length() < 7 || !AppConstants.isPasswordValid( et_NewPassword.getText().toString().trim() ) ) {
            // For package descriptions "8", "9" and "0" the message has "15" replaced by "64", the
            // same limit set by the LengthFilter in setComponents for those devices.
            if ( deviceList
                         .get( mBluetoothLeService.getGattObjectPosition( Mac , null ) )
                         .getPackageDescription()
                         .equals( "8" ) || deviceList
                                                   .get( mBluetoothLeService.getGattObjectPosition( Mac , null ) )
                                                   .getPackageDescription()
                                                   .equals( "9" ) || deviceList
                                                                             .get( mBluetoothLeService.getGattObjectPosition( Mac , null ) )
                                                                             .getPackageDescription()
                                                                             .equals( "0" ) ) {
                inputLayoutNewPassword.setError( getString( R.string.Alert_Password_Pattern_Message )
                        .replace( "15" , "64" ) );
            } else {
                inputLayoutNewPassword.setError( getString( R.string.Alert_Password_Pattern_Message ) );
            }
            isValid = false;
        } else if ( !et_confirmNewPassword
                             .getText()
                             .toString()
                             .trim()
                             .equals( et_NewPassword.getText().toString().trim() ) ) {
            // Confirmation is compared after trimming both fields, so trailing spaces alone never
            // cause a mismatch.
            inputLayoutConfirmNewPassword.setError( getString( R.string.Alert_Password_DidNot_Match_Message ) );
            et_confirmNewPassword.requestFocus();
            isValid = false;
        }
        return isValid;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only reads intent data and binds here; views are bound later in onServiceConnected.
        super.onCreate( savedInstanceState );
        setContentView(com.renranor.datalock_resources.R.layout.activity_change_password );
        isPasswordChanging = false;
        // Mac can be null if the extra is absent, and every later device lookup keys on it.
        Mac = getIntent().getStringExtra( "Mac" );
        requestCode = getIntent().getIntExtra( "request_code" , 50 );
        if ( requestCode == REQUEST_CODE_CHANGE_PASSWORD_BY_RECOVERY
                || requestCode == 108 ) {
            // The recovery password is read only for the two request codes that setControls also
            // checks.
            password = getIntent().getStringExtra( "password" );
        }
        Intent gattServiceIntent = new Intent(this , BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then finishes the
        // setup.
        bindService(gattServiceIntent , mServiceConnection , BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver can be registered before the service connects; its null-service check
        // covers that window.
        AppConstants.registerAppBroadcast( this , mUIUpdateReceiver , makeGattUpdateIntentFilter() );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister and unbind are wrapped so an exception in either is only printed.
        try {
            changePasswordActivity = null;
            unregisterReceiver( mUIUpdateReceiver );
            unbindService( mServiceConnection );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method sets all inputs of the layout to each variable
     */
    private void setComponents() {

        // Needs deviceList and mBluetoothLeService, so it must run after the service connects, as
        // onServiceConnected ensures.
        toolbar = findViewById(com.renranor.datalock_resources.R.id.toolbar );
        tv_title = toolbar.findViewById(com.renranor.datalock_resources.R.id.tv_title );

        tv_DeviceName = findViewById( com.renranor.datalock_resources.R.id.tv_DeviceName );

        et_oldPassword = findViewById(com.renranor.datalock_resources.R.id.et_oldPassword );
        et_NewPassword = findViewById(com.renranor.datalock_resources.R.id.et_NewPassword );
        et_confirmNewPassword = findViewById(com.renranor.datalock_resources.R.id.et_confirmNewPassword );

        btn_ChangePassword = findViewById(com.renranor.datalock_resources.R.id.btn_ChangePassword );

        inputLayoutOldPassword = findViewById(com.renranor.datalock_resources.R.id.til_oldPassword );
        inputLayoutNewPassword = findViewById(com.renranor.datalock_resources.R.id.til_NewPassword );
        inputLayoutConfirmNewPassword = findViewById(com.renranor.datalock_resources.R.id.til_confirmNewPassword );
        tv_old_password = findViewById( com.renranor.datalock_resources.R.id.tv_old_password );
        // The dialog is built here, so receiver branches that show or dismiss it depend on this
        // method having run.
        progressDialog= new ProgressDialog( mContext );
        // Devices with package description "8", "9" or "0" get numeric password keyboards and a
        // 64-character cap on all three fields.
        if ( deviceList
                     .get( mBluetoothLeService.getGattObjectPosition( Mac , null ) )
                     .getPackageDescription()
                     .equals( "8" ) || deviceList
                                               .get( mBluetoothLeService.getGattObjectPosition( Mac , null ) )
                                               .getPackageDescription()
                                               .equals( "9" ) || deviceList
                                                                         .get( mBluetoothLeService.getGattObjectPosition( Mac , null ) )
                                                                         .getPackageDescription()
                                                                         .equals( "0" ) ) {
            et_NewPassword.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD );
            et_oldPassword.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD );
            et_confirmNewPassword.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD );
            et_NewPassword.setFilters( new InputFilter[]{new InputFilter.LengthFilter( 64 )} );
            et_oldPassword.setFilters( new InputFilter[]{new InputFilter.LengthFilter( 64 )} );
            et_confirmNewPassword.setFilters( new InputFilter[]{new InputFilter.LengthFilter( 64 )} );
        }

        // The OTP confirmation flow hides the old-password field and its label and relabels title
        // and button for setting a new password.
        if ( getIntent().hasExtra( "activity" ) && getIntent().getStringExtra( "activity" ).equals( "confirm_otp" ) ) {
            et_oldPassword.setVisibility( View.GONE );
            tv_old_password.setVisibility( View.GONE );
            inputLayoutOldPassword.setVisibility( View.GONE );
            et_NewPassword.setFocusable( true );
            et_NewPassword.requestFocus();
            tv_title.setText( com.renranor.datalock_resources.R.string.New_Password_User_Title );
            btn_ChangePassword.setText( com.renranor.datalock_resources.R.string.New_Password_User_Title );
        } else {
            tv_title.setText( com.renranor.datalock_resources.R.string.Change_Password_Title );
            btn_ChangePassword.setText( com.renranor.datalock_resources.R.string.Change_Password_Title );
        }
        // Called last, once every view field has been assigned.
        setControls();
    }

    /**
     * Method initializes input controls with design stuffs
     */

    private void setControls() {


        // Adds the menu whose help item is handled in setListeners, plus the back icon handled
        // there too.
        toolbar.inflateMenu( com.renranor.datalock_resources.R.menu.menu );
        toolbar.setNavigationIcon( com.renranor.datalock_resources.R.drawable.ic_back );


        // Each field gets the default typeface and masking, so the three inputs look alike
        // whatever input type was set above.
        et_NewPassword.setTypeface(Typeface.DEFAULT);
        et_NewPassword.setTransformationMethod(new PasswordTransformationMethod());

        et_oldPassword.setTypeface(Typeface.DEFAULT);
        et_oldPassword.setTransformationMethod(new PasswordTransformationMethod());

        et_confirmNewPassword.setTypeface(Typeface.DEFAULT);
        et_confirmNewPassword.setTransformationMethod(new PasswordTransformationMethod());

        // One watcher serves all three fields; afterTextChanged clears every error as soon as any
        // field is edited.
        et_oldPassword.addTextChangedListener( this );
        et_NewPassword.addTextChangedListener( this );
        et_confirmNewPassword.addTextChangedListener( this );
        // In the recovery flow the device's in-memory password and the old-password field both
        // take the password passed in the intent.
        if ( requestCode == REQUEST_CODE_CHANGE_PASSWORD_BY_RECOVERY
                || requestCode == 108 ) {
            deviceList
                    .get( mBluetoothLeService.getGattObjectPosition( Mac , null ) )
                    .setPassword( password );
            et_oldPassword.setText( password );
        }

        // The header shows the device name after AppConstants formats it for display.
        tv_DeviceName
                .setText( AppConstants
                                  .getDisplayableName( deviceList
                                                               .get( mBluetoothLeService.getGattObjectPosition( Mac , null ) )
                                                               .getDeviceName() ) );
    }

    /**
     * This method implements all click listener and all interaction inside view post click here
     */
    private void setListeners() {

        toolbar.setOnMenuItemClickListener( new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick( MenuItem item ) {
                if ( item.getItemId() == com.renranor.datalock_resources.R.id.menu_help ) {
                        Intent intent=new Intent(mContext,HelpActivity.class);
                        intent.putExtra( "Mac",Mac);
                        startActivity(intent);
                }
                // Returning true consumes every menu click, including items other than help.
                return true;
            }
        } );
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The toolbar arrow behaves like the system back button.
                onBackPressed();
            }
        } );

        btn_ChangePassword.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                int pos = mBluetoothLeService.getGattObjectPosition( Mac , null );

                // With recovery enabled, a change is later reported to the web service, so the
                // press is refused with a connection alert unless the network answers within 5000
                // ms.
                if(SettingsDataManager.getInstance(getApplicationContext(),deviceList.get(pos).getDeviceAddress()).getPasswordRecoveryStatus()) {

                   if(!AppConstants.isInternetAvailable(5000)){

                       AppConstants.ShowAlertWithOneButton(mContext
                                       .getResources()
                                       .getString(R.string.Alert_Connection_Error_Title),
                               mContext
                                       .getResources()
                                       .getString(R.string.Alert_No_Internet_Message),
                               mContext
                                       .getResources()
                                       .getString(R.string.Alert_Ok), false,
                               mContext);
                   }

                   else
                       validateAndProceed();

                }
                else
                 validateAndProceed();
            }

        } );
    }



    /**
     * Method validates login fields and performs change password operation if successful
     */
    private void validateAndProceed() {
        // Validation failures leave the error texts set by PWDValid in place and send nothing to
        // the device.
        if ( PWDValid() )
            unlockDevice();
    }





    /**
     * Method to send Unlock command with Request code
     */
    private void unlockDevice() {
        // Each secure command first increments the device's encryption counter and sends the new
        // value as a decimal string.
        int pos = mBluetoothLeService.getGattObjectPosition( Mac , null );
        final DeviceData device = deviceList.get( pos );
        final int        counterVal =
                device.incrementEncryptionCounter( mContext ,
                        mContext
                                .getResources()
                                .getString( R.string.app_name_bt ) );

      
        // A "password" extra from the caller overrides the typed old password for the unlock.
        if ( getIntent() != null
                          && getIntent().getStringExtra( "password" ) != null )
            mBluetoothLeService.secureUnlock( Mac , deviceList.get( pos ).getComputeSessionKeyC() , "" + counterVal ,
                    getIntent().getStringExtra( "password" ) , false , true );

        else
            mBluetoothLeService.secureUnlock( Mac , deviceList.get( pos ).getComputeSessionKeyC() , "" + counterVal ,
                    et_oldPassword.getText().toString() , false , true );
    }



    /**
     * Method to send Change Password command with Request code
     */
    private void changePasswordCommand() {
        // Dialog and flag are set on the UI thread before the worker starts, so a repeated unlock
        // broadcast cannot trigger a second command.
        progressDialog.show();
        isPasswordChanging = true;
        new Thread( new Runnable() {
            @Override
            public void run() {

                // Counter increment and command write run off the main thread; the confirmation
                // text is sent trimmed, which PWDValid required to match the new password.
                int    position = mBluetoothLeService.getGattObjectPosition( Mac , null );
                int    counterVal   =
                        deviceList
                                .get( position )
                                .incrementEncryptionCounter( mContext ,
                                        mContext
                                                .getResources()
                                                .getString( R.string.app_name_bt ) );
                if ( getIntent() != null
                     && getIntent().getStringExtra( "password" ) != null )
                    mBluetoothLeService.secureCreatePassword( Mac , deviceList.get( position ).getSerialNumber() , et_confirmNewPassword.getText().toString().trim() , deviceList.get( position ).getComputeSessionKeyC() , "" + counterVal , false , false , true );
                      else
                    mBluetoothLeService.secureCreatePassword(Mac , deviceList.get( position ).getSerialNumber() ,et_confirmNewPassword.getText().toString().trim() , deviceList.get( position ).getComputeSessionKeyC() ,  "" + counterVal , false , false , true);


            }
        } ).start();
    }

    /**
     * create Base 64 string
     *
     * @param str
     * @return converted bas64 string
     */
    public String base64( String str ) {
        // Encodes the UTF-8 bytes with Base64.DEFAULT, which appends a newline, e.g. "abc" becomes
        // "YWJj" plus a newline; any exception is printed and null is returned.
        String strAfterConversion = null;
        try {
            final byte[] pwdInBytes = str.getBytes( "UTF-8" );
            strAfterConversion = Base64.encodeToString( pwdInBytes , Base64.DEFAULT );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strAfterConversion;
    }


    /**
     * The dialog cannot be dismissed by tapping outside; Continue opens PasswordRecoveryActivity
     * with request code 10, and Later closes this screen.
     */
    private void showAlertEnablePasswordRecovery() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.Enable_Password_Recovery);
        builder.setMessage(R.string.Alert_Password_Recovery_Message)
                .setCancelable( false )
                .setPositiveButton( R.string.Title_Continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.dismiss();

                        Intent intent = new Intent(ChangePasswordActivity.this, PasswordRecoveryActivity.class);
                        intent.putExtra("isFrom", "CreatePassword");
                        intent.putExtra("device_address", Mac);
                        startActivityForResult(intent, 10);
                    }
                } )
                .setNegativeButton( getString( R.string.Alert_Later ) , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.dismiss();
                        finish();
                    }
                } );
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode , int resultCode , Intent data) {
        super.onActivityResult( requestCode , resultCode , data );
        // Request code 10 finishes this screen whatever result the recovery screen returned.
        if (requestCode == 10) {
         finish();
        }
    }

    /**
     * Parses the XML reply and reads "Ok" from each GeneralAnswer node; the last node wins, and
     * with no nodes status stays false.
     */
    private void processResponse(String response) {
        AppLog.d( "API Response : " ,response );
        XMLParser xmlParser = new XMLParser();
        Document         doc                                             = xmlParser.getDomElement( response );
        NodeList         nodeList                                        =
                doc.getElementsByTagName( "GeneralAnswer" );                            //Parent key Node
        boolean status = false;
        for ( int i = 0; i < nodeList.getLength(); i++ ) {
            Element e = ( Element ) nodeList.item( i );
            status = (xmlParser.getValue( e , "Ok" ).equalsIgnoreCase( "true" ));
        }
        AppLog.i( "Api Status : " , status + "" );

       // Both outcomes close the screen; a false status adds a "Failed to change" toast.
       if(status)
       {

           setResult( RESULT_SUCCESS );
           finish();
       }
       else
       {

           Toast.makeText(getApplicationContext() , "Failed to change" , Toast.LENGTH_LONG).show();
           finish();
       }


    }

    /**
     * Sends the new device password to the web service with the token from callGetTokenAPI and
     * shows a wait dialog until the reply or error arrives.
     */
    private void passwordChangedRequest( String accessToken) {
       //  Loading bar
        progressDialog.setMessage( getResources().getString( com.renranor.datalock_resources.R.string.Alert_Please_Wait ) );
        progressDialog.setCancelable( false );
        progressDialog.show();

        // Uses the password stored on the device entry, which the success branch of the receiver
        // has just set to the new value.
        final DeviceData device = deviceList.get( mBluetoothLeService.getGattObjectPosition(Mac,null));
        try {

            // The drive is identified by the SHA1 of a fixed prefix joined to the serial number;
            // the password is URI-encoded so reserved characters survive in the query string.
            String URL = WebServices.CHANGE_RESTORE_DRIVE_PASSWORD  +
                    "&driveHash=" + AppConstants.SHA1("UAC_DI_1_0|" + device.getSerialNumber()) +
                    "&passwordHash=" +  Uri.encode(device.getPassword()) +
                    "&clientAppCode=" + WebServices.CLIENTCODE_BT + "&security=" + WebServices.SECURITY_VERSION;

            // Creating volley request obj

            VolleyRequest volleyRequest = new VolleyRequest( Request.Method.GET , URL ,
                                                        new OnSuccessListener() {
                                                            @Override
                                                            public void onResponse( String response ) {
                                                                progressDialog.dismiss();
                                                                // A successful reply resets the shared error counter
                                                                // before the body is parsed.
                                                                AppConstants.errorCounter = 0;
                                                                setResult( RESULT_SUCCESS );

                                                                processResponse(response);

                                                            }

                                                        } ,
                                                        new Response.ErrorListener() {

                                                            @Override
                                                            public void onErrorResponse( VolleyError error ) {
                                                                progressDialog.dismiss();

                                                                // handleError decides what to do with the failure;
                                                                // its retry callback repeats this request with the
                                                                // same access token.
                                                                AppConstants.handleError(ChangePasswordActivity.this, error, new OnErrorListener() {
                                                                    @Override
                                                                    public void onError() {

                                                                        passwordChangedRequest(accessToken);

                                                                    }


                                                                });

                                                            }
                                                        } ) {


                /**
                 * Passing some request headers
                 */
                @Override
                public Map< String , String > getHeaders() throws AuthFailureError {
                    // Every request carries the app secret and a bearer header built from the
                    // token passed in.
                    Map< String , String > headers = new HashMap< String , String >();

                    headers.put( "RENRANOR-USER-APP-SECRET" , AppController.getInstance().appUUID );
                    headers.put( "Authorization" , "Bearer " + accessToken );
                    return headers;
                }

            };
            RequestQueue queue = AppController.getInstance().getRequestQueue();
            // Allows 25000 ms per attempt, with Volley's default retry count and backoff.
            volleyRequest.setRetryPolicy( new DefaultRetryPolicy( 25000 , DefaultRetryPolicy.DEFAULT_MAX_RETRIES , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
            queue.add( volleyRequest );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        inputLayoutOldPassword.setError(null);
        inputLayoutNewPassword.setError(null);
        inputLayoutConfirmNewPassword.setError(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
