package com.renranor.datalock_bt.host;

import android.app.Application;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider, a host program this machine lacks
 * (registered for every run in robolectric.properties). A location request gets the phone's
 * location given by the run with {@link #setLocation}, delivered on the request's looper; with
 * none given, no fix arrives. As on a phone, a request gets each later location too, until it is
 * removed.
 */
@Implements(FusedLocationProviderClient.class)
public class FusedLocationStandIn {

    private static Location location;
    /** The requests not removed, each with its looper; they and the location belong to {@link #current}. */
    private static final Map<LocationCallback, Looper> requests = new LinkedHashMap<>();
    /** The test's application; Robolectric runs no resetter of this shadow. */
    private static Application current;

    public static void setLocation(double latitude, double longitude) {
        Map<LocationCallback, Looper> pending = requests();
        location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        pending.forEach(FusedLocationStandIn::deliver);
    }

    /** The requests of this test's application; an earlier test's location and requests are dropped. */
    private static Map<LocationCallback, Looper> requests() {
        if (current != RuntimeEnvironment.getApplication()) {
            location = null;
            requests.clear();
            current = RuntimeEnvironment.getApplication();
        }
        return requests;
    }

    private static void deliver(LocationCallback callback, Looper looper) {
        Location fix = location;
        new Handler(looper).post(() -> {
            if (requests().containsKey(callback)) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
            }
        });
    }

    @Resetter
    public static void reset() {
        location = null;
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        requests().put(callback, looper);
        if (location != null) {
            deliver(callback, looper);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        requests().remove(callback);
        return Tasks.forResult(null);
    }
}
