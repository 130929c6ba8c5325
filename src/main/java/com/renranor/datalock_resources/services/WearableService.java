/*
 * Runs as a Wearable listener service that, on creation, builds a Google API client for the
 * Wearable API and starts connecting; it disconnects in onDestroy. When a data item at the start
 * path changes, it looks up the most recently used package from usage statistics. If that package
 * is not com.renranor.datalock_bt, it launches that app's main activity. Stop data items and
 * incoming messages are only logged, and the connection callbacks are empty.
 */
package com.renranor.datalock_resources.services;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renranor.datalock_resources.listeners.OnDeviceDataListener;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WearableService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
   public CopyOnWriteArrayList<DeviceData> deviceList;
    /**
     * Compared against data item URI paths in onDataChanged and message paths in
     * onMessageReceived.
     */
    public static final String CONFIG_DEVICE_DATA = "/config/device_data";
    public static final String CONFIG_NOTIFY_DATA = "/config/notify_data";
    public static final String CONFIG_STOP = "/config/stop";
    public static final String CONFIG_START = "/config/start";

    public OnDeviceDataListener onDeviceDataListener;
    int counter = 0;

    public WearableService() {
        deviceList = new CopyOnWriteArrayList<>();

    }

    // Returns a one-element list holding the most recently used package, or null if none is known
    static public List<String> retriveNewApp(Context context) {
        List<String> Appslist = new ArrayList<>();
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // The query window is the last 1000 * 1000 = 1,000,000 ms (about 16.7 minutes), read from
        // daily-interval buckets, so it can be empty when nothing ran recently.
        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
        String topActivity;
        if (stats != null && stats.size() > 0) {
            // Keyed by last-used time, so lastKey() is the most recent package; entries sharing a
            // timestamp overwrite one another, keeping whichever came later in the list.
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!mySortedMap.isEmpty()) {
                topActivity = mySortedMap.get(mySortedMap.lastKey()).getPackageName();

            } else {
                topActivity = null;
            }
        } else {
            topActivity = null;
        }
        // The null result is added too, so the returned list always has exactly one element.
        Appslist.add(topActivity);
        AppLog.e(ContentValues.TAG, "Current App in foreground is: " + topActivity);
        return Appslist;
    }
    /**
     * Built once per service instance; the null check in onCreate keeps a second onCreate call
     * from replacing it.
     */
    GoogleApiClient mGoogleApiClient;
    @Override
    public void onCreate() {

        super.onCreate();
        AppLog.e("TAG", "onCreate Service Started: ");
        counter=0;
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        if (!mGoogleApiClient.isConnected()) {
            // connect() returns before the connection completes; the result arrives through the
            // empty callbacks at the end of the class.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onDestroy() {

        // Disconnects only if a connection exists or is in progress, so a client that never
        // connected is left alone.
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()))
        {
            // Disconnect from data
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);

        // The start and stop checks are independent ifs, so every event in the buffer is tested
        // against both paths.
        for (DataEvent event : dataEvents) {
            if (event.getDataItem().getUri().getPath().equals(CONFIG_START)) {
                AppLog.e("TAG", "onDataChanged: Start");
                PackageManager manager = getPackageManager();
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, which the null check below handles.
                Intent intent = manager.getLaunchIntentForPackage("com.renranor.datalock_bt");

                List<String> foregroundApps = retriveNewApp(getApplicationContext());
                // retriveNewApp never returns null, so the deciding test is the contains check.
                // For example, if the latest package is com.renranor.datalock_bt, nothing is
                // launched; if it is any other package or null, the launch proceeds.
                if (foregroundApps != null && !foregroundApps.contains("com.renranor.datalock_bt")) {
                    if (intent != null) {
                        // A service has no task of its own, so starting an activity from it
                        // requires FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
            if (event.getDataItem().getUri().getPath().equals(CONFIG_STOP)) {
                AppLog.e("TAG", "onDataChanged: Stop");
            }
        }
    }

    public void setOnDeviceDataListener(OnDeviceDataListener onDeviceDataListener) {
        this.onDeviceDataListener = onDeviceDataListener;
    }


    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        super.onMessageReceived(messageEvent);
        // Only the start path is logged; the stop branch is empty and other paths are ignored.
        if (messageEvent.getPath().equals(CONFIG_START)) {
            AppLog.e("TAG", "onMessageReceived: Activity Started");
        } else {
            if (messageEvent.getPath().equals(CONFIG_STOP)) {

            }
        }

    }

    /**
     * The connection callbacks do nothing, so a successful, suspended or failed connection has no
     * effect on the service.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


}
