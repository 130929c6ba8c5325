package com.renranor.datalock_bt.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.renranor.datalock_resources.services.BluetoothScanQueueService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Stand-in for the parts of the Android system that Robolectric, the app's host here, leaves to
 * the caller: a phone with Bluetooth LE and a working internet connection, the user granting the
 * permissions the app asks for, Bluetooth switched on, and the
 * system creating BluetoothScanQueueService when a screen binds to it.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    /** Grants the BLE permissions, turns Bluetooth on, goes online and makes the app's service bindable. */
    public static BluetoothScanQueueService start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        BluetoothScanQueueService service = Robolectric.buildService(BluetoothScanQueueService.class).create().get();
        ComponentName name = new ComponentName(app, BluetoothScanQueueService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, BluetoothScanQueueService.class), name, service.onBind(null));
        return service;
    }

    /** Creates the surface of each SurfaceView in the activity's window, as the window system does once it is shown. */
    public static void createSurfaces(Activity activity) {
        createSurfaces(activity.getWindow().getDecorView());
    }

    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
