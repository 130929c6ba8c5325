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

/**
 * Stand-in for Google Play services' fused location provider, a host program this machine lacks
 * (registered for every run in robolectric.properties). A location request gets the phone's
 * location given by the run with {@link #setLocation}, delivered on the request's looper; with
 * none given, no fix arrives.
 */
@Implements(FusedLocationProviderClient.class)
public class FusedLocationStandIn {

    private static Location location;
    /** The test's application the location was given in; Robolectric runs no resetter of this shadow. */
    private static Application given;

    public static void setLocation(double latitude, double longitude) {
        given = RuntimeEnvironment.getApplication();
        location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }

    @Resetter
    public static void reset() {
        location = null;
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Location fix = (given == RuntimeEnvironment.getApplication()) ? location : null;
        if (fix != null) {
            new Handler(looper).post(() -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix))));
        }
        return Tasks.forResult(null);
    }
}
