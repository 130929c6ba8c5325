/*
 * Holds the process-wide application object: it keeps a static handle to itself, a lazily built
 * Volley request queue, and a per-launch random identifier. Network requests go through
 * addToRequestQueue, where the tagged form first tries to update the platform security provider.
 * callGetTokenAPI builds a token URL that carries that identifier, shows a blocking progress
 * dialog and parses the XML reply. A successful token is cached in appToken for the rest of the
 * process. driveSelectionDialog shows a three-row menu and reports the chosen DriveType to a
 * listener.
 */
package com.renranor.datalock_bt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.DriveType;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.google.android.gms.security.ProviderInstaller;

import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppController extends Application {
    public static final String TAG = AppController.class.getSimpleName();
    /**
     * Assigned in onCreate, so getInstance returns null for any code that runs before the
     * application object is created.
     */
    private static AppController mInstance;
    public static String APP_CODE = "APP_CODE_PLACEHOLDER";
    /**
     * A new random UUID is made on each process start, so every launch sends a different "secret"
     * when it requests a token.
     */
    public String appUUID;
    private RequestQueue mRequestQueue;
    /**
     * Held only in memory: a new process starts with null and must fetch the token again.
     */
    private String appToken;

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The instance is stored first so that code reached from the following calls can already
        // use getInstance.
        mInstance = this;
        DataLockApplication.setContext(getApplicationContext());
        appUUID = UUID.randomUUID().toString();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Built on first use from the application context, so the queue is not tied to any activity;
     * cancelPendingRequests relies on this being null until a request has been queued.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to TAG, so every request queued here carries a tag that
        // cancelPendingRequests can match.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // Runs before every request queued through this overload, so the provider install is
        // attempted before the connection is made.
        updateAndroidSecurityProvider();
        getRequestQueue().add(req);
    }

    private void updateAndroidSecurityProvider() {
        try {
            // Any exception is caught here, so the caller still queues its request whether or not
            // the install succeeded.
            ProviderInstaller.installIfNeeded(this);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the tagged form, this one always uses TAG and does not attempt the security provider
     * update.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // If no request was ever queued the queue does not exist yet, so there is nothing to
        // cancel and the call does nothing.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses
                = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the extra dex files as soon as the base context is attached, before onCreate or
        // any other class loading that might need them.
        MultiDex.install(this);
    }

    /**
     * Each call ends in exactly one callback: onGenerate with a token, or onFail.
     */
    public void callGetTokenAPI(Context context,final OnTokenGenerate onTokenGenerate) {

        // The token is fetched until a response carries Ok true. appToken is then set, so later
        // calls skip the request and the dialog and reuse the stored value.
        if (appToken == null) {

            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Loading));
            // The dialog cannot be dismissed by the user; only the success or error handler closes
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The secret is the appUUID made in onCreate, so the server sees the same value for
            // every request in one process.
            String url = Uri.parse(WebServices.USER_APP_TOKEN_URL).buildUpon()
                    .appendQueryParameter("clientAppCode", WebServices.CLIENTCODE_BT)
                    .appendQueryParameter("security", WebServices.SECURITY_VERSION)
                    .appendQueryParameter("secret", AppController.getInstance().appUUID).toString();

            VolleyRequest stringRequest = new VolleyRequest(Request.Method.GET, url,
                    new OnSuccessListener() {
                        @Override
                        public void onResponse(String response) {
                            // A parsed reply counts as contact with the server, so the shared
                            // error counter is reset even when Ok is false.
                            AppConstants.errorCounter = 0;
                            String accessToken = "";
                            boolean ok = false;

                            XMLParser parser = new XMLParser();
                            Document doc = parser.getDomElement(response);
                            NodeList nl = doc.getElementsByTagName("TokenResult");
                            // If the response holds several TokenResult elements, the last one
                            // wins. If it holds none, accessToken stays "" and ok stays false, so onFail is
                            // called.
                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                accessToken = parser.getValue(e, "AccessToken");
                                ok = parser.getValue(e, "Ok").equalsIgnoreCase("true");
                            }
                            // appToken is stored before the dialog is dismissed and before the
                            // callback runs, so a callback that calls callGetTokenAPI again gets
                            // the cached value without a second request.
                            if (ok)
                                appToken = accessToken;
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            if (ok)
                                onTokenGenerate.onGenerate(accessToken);
                            else
                                onTokenGenerate.onFail();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    // On a network error the dialog is dismissed, handleError runs and the
                    // caller is told through onFail.
                    AppConstants.handleError(context, error, new OnErrorListener() {
                        @Override
                        public void onError() {

                        }
                    });
                    // onFail runs right after handleError is called; the empty OnErrorListener
                    // does not delay it.
                    onTokenGenerate.onFail();
                }
            });

            // The tagged overload is used, so the provider update runs and the request can be
            // cancelled by its tag.
            AppController.getInstance().
                    addToRequestQueue(stringRequest, WebServices.login_tag_req);
        } else {
            onTokenGenerate.onGenerate(appToken);
        }

    }


    /**
     * Each of the three rows dismisses the dialog before it reports its DriveType (SED,
     * CONSUMER_KEYPAD or NORMAL). If the dialog is closed any other way, such as with the back
     * key, the listener is not called.
     */
    public void driveSelectionDialog(final Context context, final OnDriveTypeSelectionListener listener) {

        // Inflated with a null parent, so the layout is attached only when it becomes the dialog's
        // content view.
        View v = LayoutInflater.from(context).inflate(R.layout.drive_type_selection_menu, null, false);
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(v);

        LinearLayout layout_sed = v.findViewById(R.id.ll_sed);
        LinearLayout layout_consumer_keypad = v.findViewById(R.id.ll_consumer_keypad);
        LinearLayout layout_normal = v.findViewById(R.id.ll_normal);

        layout_sed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onTypeSelection(DriveType.SED);
            }
        });

        layout_consumer_keypad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onTypeSelection(DriveType.CONSUMER_KEYPAD);
            }
        });

        layout_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onTypeSelection(DriveType.NORMAL);
            }
        });

        dialog.show();

    }

}
