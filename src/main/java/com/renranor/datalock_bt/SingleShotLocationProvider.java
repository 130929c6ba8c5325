/*
 * Fetches one location fix. requestSingleUpdate forwards to getLocation, which registers a
 * listener with the fused location client on the calling thread's looper and removes it as soon as
 * the first result arrives. The caller's LocationCallback receives that fix. GPSCoordinates is a
 * separate holder that stores latitude and longitude as floats.
 */
package com.renranor.datalock_bt;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.renranor.datalock_resources.utils.AppLog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Asks the fused location provider for balanced-power updates and passes on the newest fix of the
 * first result.
 */
public class SingleShotLocationProvider {
   /**
    * Called at most once per request, and never if the first result holds no locations.
    */
   public interface LocationCallback {
        void onNewLocationAvailable(Location location);
   }
  /**
   * Fetching updates needs a location permission granted beforehand; the fused client throws
   * SecurityException without one.
   */
  public static void requestSingleUpdate(final Context context,final LocationCallback callback) {
       getLocation(context,callback);
    }
    private static void getLocation(Context context,final LocationCallback callback) {
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // The first result removes this update request, so the callback fires once.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                AppLog.e("TAG", "onLocationResult: ");
                // Removal comes before the size check, so an empty first result still ends the
                // request without calling back.
                mFusedLocationClient.removeLocationUpdates(this);
                List<Location> locationList = locationResult.getLocations();
                if (locationList.size() > 0 ){
                    Location location = locationList.get(locationList.size() - 1 );
                    callback.onNewLocationAvailable(location);
                }
            }
        }, Looper.myLooper());
    }
    /**
     * Both constructors take latitude first; the double version narrows to float, keeping about
     * seven significant digits.
     */
    public static class GPSCoordinates {
        public float longitude;
        public float latitude;

        public GPSCoordinates(float theLatitude, float theLongitude) {
            longitude = theLongitude;
            latitude = theLatitude;
        }

        public GPSCoordinates(double theLatitude, double theLongitude) {
            longitude = (float) theLongitude;
            latitude = (float) theLatitude;
        }
    }


}
