/*
 * Robolectric tests of the app's background work: logging in starts LocationService, and GPS fixes
 * are posted to BackendStub under the logged-in user. Other tests check that location updates
 * follow the fine-location permission and the service's lifetime, that a connectivity broadcast
 * starts tracking only while MainActivity is paused, and that a push message becomes a
 * notification. startedService drains the shadow application's queue of started services. Each
 * test therefore calls it once to clear earlier starts before the step it checks. Login, waitFor,
 * volleyThreads and the shared app come from AppTestBase.
 */
package com.brivilor.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import backend.BackendStub;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Location tracking and push messages. */
public class BackgroundTest extends AppTestBase {

    /**
     * Returns the last service intent started since the previous drain, or null when none was
     * started. Because it drains, a call whose result is ignored resets the queue.
     */
    private Intent startedService() {
        Intent last = null;
        // getNextStartedService removes each intent as it returns it, so the loop ends once the
        // queue is empty.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    @Test
    public void eachGpsFixIsSentWithTheStoredUser() throws Exception {
        login("de1", "de1pass");
        // Login must have started LocationService. The service is built from that same intent, so
        // it runs with the extras login gave it.
        Intent started = startedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, after create().
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.2048);
        fix.setLongitude(55.2708);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow location manager hands the fix to the listeners the service registered.
        shadowOf(locationManager).simulateLocation(fix);

        // The stub's first user must be the logged-in one. Its locations array exists only once
        // the service's request has reached the stub, so the test polls for it.
        JSONObject user = BackendStub.data().getJSONArray("users").getJSONObject(0);
        waitFor(() -> user.optJSONArray("locations") != null);
        JSONArray kept = user.getJSONArray("locations");
        // Coordinates are compared as strings, so the request must carry the same digits that were
        // set on the fix.
        assertEquals("25.2048", kept.getJSONObject(0).getString("lat"));
        assertEquals("55.2708", kept.getJSONObject(0).getString("lng"));

        // The second fix copies the first, with a fresh elapsed-realtime stamp taken after 16
        // seconds of looper time. It must still reach the stub as a second entry.
        long threads = volleyThreads();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Location next = new Location(fix);
        next.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(next);
        waitFor(() -> kept.length() == 2);
        // The value from volleyThreads() must not change across the sends.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void trackingWaitsForThePermissionAndEndsWithTheService() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With fine location denied, starting the service must register no GPS request.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class)
                .create().startCommand(0, 1);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second start command, with start id 2, is sent after the grant, and it must register
        // exactly one request.
        service.startCommand(0, 2);
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // Destroying the service must remove its request.
        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void connectivityChangeStartsTrackingOnlyWhenTheAppIsNotActive() {
        // setup() runs the activity up to resumed, and the following drain drops any starts made
        // during setup, so only the broadcast's effect is checked.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        startedService();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // While MainActivity is resumed, the broadcast must start nothing.
        assertNull(startedService());

        // Once paused, the same broadcast must start LocationService.
        main.pause();
        startedService();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationService.class.getName(), startedService().getComponent().getClassName());
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensMainActivity() {
        // The service is created but never started; onMessageReceived is called on it directly.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class)
                .create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with only data fields must post no notification.
        android.os.Bundle dataOnly = new android.os.Bundle();
        dataOnly.putString("from", "123456789012");
        dataOnly.putString("order", "R100101");
        service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(dataOnly));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // This bundle carries notification fields. Its body must become the notification text,
        // under the title "Courier".
        android.os.Bundle message = new android.os.Bundle();
        message.putString("from", "123456789012");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.body", "New order R100101 in Deira");
        service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(message));

        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Courier", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New order R100101 in Deira", shown.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the intent wrapped by the content PendingIntent, so a tap on the
        // notification must open MainActivity.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
