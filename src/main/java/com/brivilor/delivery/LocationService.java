/*
 * Started service that asks the GPS provider for position fixes and posts each fix as JSON
 * (user_id, lat, lng) through the shared Volley queue. Updates are requested in onStartCommand
 * only if fine-location permission is already granted; otherwise the service runs but sends
 * nothing. Replies are only logged, and errors are silently dropped. START_STICKY asks the system
 * to restart the service if it is killed, and onDestroy stops the updates.
 */
package com.brivilor.delivery;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class LocationService extends Service implements LocationListener
{

    LocationManager locationManager;
    SharedPreferences prefs;
    /**
     * Read again from preferences on every fix, so a change of logged-in user applies to the next
     * post.
     */
    String userId;


    public void sendLocation(String latitude, String longitude)
    {

        com.android.volley.RequestQueue queue;
        queue = DeliveryApplication.getRequestQueue(LocationService.this);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user_id", userId);
        map.put("lat", latitude);
        map.put("lng", longitude);


        com.android.volley.toolbox.JsonObjectRequest request_json = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, "https://backend.example/apiv3/de_locations", new
                JSONObject(map), new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject resp)
            {

                Log.v("response", "" + resp);


            }

        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(com.android.volley.VolleyError err)
            {
            }


        });
        queue.add(request_json);
    }


    @Override
    public IBinder onBind(Intent arg0)
    {
        // Null: the service can be started but not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Without the location permission no updates are asked for.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // 750*20 is a minimum of 15000 ms between fixes, and a distance of 0 means no minimum
            // movement; this service is the listener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 750*20, 0, this);
        }
        // Each start command registers this listener again; the location manager keeps one
        // registration per listener, so repeated starts do not duplicate updates.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // locationManager is assigned in onStartCommand, so this relies on the service having been
        // started.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location)
    {

        prefs = PreferenceManager.getDefaultSharedPreferences(LocationService.this);

        userId = prefs.getString("user_id", "");

        if (location != null)
        {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // String concatenation turns the doubles into decimal text; for example, 25.2 becomes
            // "25.2".
            sendLocation(latitude+"", longitude+"");
        }

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
