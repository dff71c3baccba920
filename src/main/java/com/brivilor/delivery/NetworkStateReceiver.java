/*
 * Works both as a broadcast receiver and as a helper. As a receiver, it starts LocationService for
 * any broadcast it gets while the application is not marked active. As a helper, it runs the
 * connectivity, GPS and address checks LoginActivity uses. checkGpsEnabled caches its result in
 * gpsEnabled, and getCurrentAddress reads that cache. Call checkGpsEnabled first on the same
 * instance; otherwise getCurrentAddress returns null.
 */
package com.brivilor.delivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class NetworkStateReceiver extends BroadcastReceiver {
    public double latitude;
    public double longitude;
    public LocationManager locationManager;
    boolean gpsEnabled;

    /**
     * Ignores both arguments and returns DeliveryApplication.isActive().
     */
    public static boolean isTrackingActive(Context context,Class<?> serviceClass){
        if(DeliveryApplication.isActive())
            return true;
        else
            return false;
    }

    /**
     * Returns false when there is no active network or the active one is not yet connected.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


    public boolean checkGpsEnabled(Context context) {

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gpsEnabled;
    }

    public String getCurrentAddress(Context context) throws IOException {
        Location location;
        Log.v("Status----->Net",""+gpsEnabled);
        if (gpsEnabled) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);

            // Uses the network provider's last cached fix, not a fresh GPS reading, so it is null
            // when no fix is cached.
            location = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Log.v("Location","----"+location);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                Geocoder geocoder;
                List<Address> addresses;
                geocoder = new Geocoder(context, Locale.getDefault());

                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses == null || addresses.isEmpty()) {
                    return null;
                }

                String address = addresses.get(0).getAddressLine(0);
                String address1 = addresses.get(0).getAddressLine(1);
                String city = addresses.get(0).getAddressLine(2);
                String country = addresses.get(0).getAddressLine(3);
                return address + "," + address1 + "," + city + "," + country;
            }
            return null;
        } else {
            return null;
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts LocationService only when the application is not marked active.
        if(!isTrackingActive(context,LocationService.class)){
            context.startService(new Intent(context,LocationService.class));
        }
    }
}
