/*
 * Robolectric tests that drive the splash, login, drawer and logout screens, then check two kinds
 * of state: the session kept in the app's default shared preferences, and the user records in
 * BackendStub.data(), which the app's server calls change in memory. Most tests enter through
 * login or pressLogin. They then wait on what the app does after the server answers: a started
 * activity, a toast, a closed dialog or a failure. Some tests edit the backend records directly,
 * by removing the users table or changing an id, so that the next call fails. PlaceGeocoder is
 * active only in the test that names it in @Config.
 */
package com.brivilor.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import backend.BackendStub;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 4: the start, the login, the drawer and the logout. */
public class SessionTest extends AppTestBase {

    /** The device's geocoder, which names one place for any fix. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * While this shadow is active, Robolectric runs this method in place of
         * Geocoder.getFromLocation. Any coordinates and any maxResults give one address whose
         * lines sit at indices 0 to 3 in array order. The login test expects those lines joined by
         * commas in that same order, so reordering the array breaks its address check.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.US);
            String[] lines = {"Al Rigga Rd", "Deira", "Dubai", "UAE"};
            for (int i = 0; i < lines.length; i++) {
                place.setAddressLine(i, lines[i]);
            }
            return Collections.singletonList(place);
        }
    }

    /**
     * The login session is kept in the app's default shared preferences, under keys such as
     * is_login, name, user_id, api_key and type.
     */
    private SharedPreferences session() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Scans the backend's users array and returns the live record, not a copy. A put on the
     * result, as in the logout test, changes what the server answers next. An unknown username
     * gives null. Once the users table has been removed, getJSONArray throws instead.
     */
    private JSONObject backendUser(String username) throws Exception {
        JSONArray users = BackendStub.data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The app may start the next screen only after a server answer, so this first waits until a
     * start is queued. peekNextStartedActivity leaves the intent in place; getNextStartedActivity
     * then takes it. A later getNextStartedActivity on the same activity therefore sees only
     * starts made after this one.
     */
    private static Intent nextStarted(android.app.Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Turns the intent's component into a Class so that tests can compare screens with assertSame.
     * An intent without a component would throw here.
     */
    private static Class<?> screen(Intent intent) throws Exception {
        return Class.forName(intent.getComponent().getClassName());
    }

    // Job 1: the splash shows its progress, then routes on the stored session.
    @Test
    public void splashOpensLoginThenMainOnceSignedIn() throws Exception {
        // setup() takes the activity through create, start and resume, so the progress bar is
        // already showing before the splash routes anywhere.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ProgressBar progress = splash.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // No session is stored at this point, so the splash routes to login. The bar is expected
        // to read 80 once that start has been queued.
        assertSame(LoginActivity.class, screen(nextStarted(splash)));
        assertEquals(80, progress.getProgress());
        assertTrue(splash.isFinishing());

        // The order of these steps matters. The session has to be stored before the second splash
        // is built, because the splash chooses its target from the stored session.
        login("de1", "de1pass");
        SplashScreen again = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertSame(MainActivity.class, screen(nextStarted(again)));
    }

    // Job 2: a DE signs in with the push token and the address; the session is stored.
    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void deSignsInAndSessionIsStored() throws Exception {
        // The network provider's last known fix is what the login screen reads. PlaceGeocoder
        // ignores these coordinates, so any values lead to the same address.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(25.27);
        fix.setLongitude(55.32);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        LoginActivity login = pressLogin("de1", "de1pass");
        assertSame(MainActivity.class, screen(nextStarted(login)));
        assertEquals("Login successfully", toastText());

        SharedPreferences session = session();
        // The backend's login puts a fresh random api_key, plus the sent reg_id and address, on
        // this record. The stored key is therefore compared with the record rather than with a
        // fixed text.
        JSONObject kept = backendUser("de1");
        assertTrue(session.getBoolean("is_login", false));
        assertEquals("Ravi Kumar", session.getString("name", null));
        assertEquals("1", session.getString("user_id", null));
        assertEquals(kept.getString("api_key"), session.getString("api_key", null));
        assertEquals("1", session.getString("cluster_id", null));
        assertEquals("0", session.getString("is_supervisor", null));
        assertEquals("DE", session.getString("type", null));
        // The four address lines arrive joined with commas and no spaces. This shows both what the
        // app sends and that the backend kept it unchanged.
        assertEquals("Al Rigga Rd,Deira,Dubai,UAE", kept.getString("address"));
        String token = FirebaseInstanceId.getInstance().getToken();
        // The backend stores a missing or null reg_id as an empty text. A null token is therefore
        // expected as "".
        assertEquals(token == null ? "" : token, kept.getString("reg_id"));
    }

    // Job 2's checks before the server: permission, network and GPS as last sampled, empty fields.
    @Test
    public void loginChecksPermissionNetworkGpsAndFieldsFirst() {
        // Denying fine location means the login screen has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity asking = Robolectric.buildActivity(LoginActivity.class).setup().get();
        PermissionsRequest atStart = shadowOf(asking).getLastRequestedPermission();
        asking.findViewById(R.id.login_button).performClick();
        PermissionsRequest onPress = shadowOf(asking).getLastRequestedPermission();
        // assertNotSame proves that pressing the button issued a new request, whether or not one
        // was made at start. If none was made at start, atStart is null.
        assertNotSame(atStart, onPress);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, onPress.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so that it can be restored after the offline step.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        setGps(false);
        LoginActivity login = pressLogin("de1", "de1pass");
        TextView error = login.findViewById(R.id.error);
        // Network and GPS are both off here, yet the network message is the one shown, so the
        // network is checked first.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Please Connect to the Internet", error.getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The header calls GPS and network "last sampled": the screen reads them again when it
        // regains focus. Without this call it would still see the offline state at the next click.
        login.onWindowFocusChanged(true);
        login.findViewById(R.id.login_button).performClick();
        assertEquals("No GPS Signal Found", error.getText().toString());

        setGps(true);
        login.onWindowFocusChanged(true);
        // With GPS back on, regaining focus alone hides the error, with no click needed.
        assertEquals(View.GONE, error.getVisibility());
        ((EditText) login.findViewById(R.id.password)).setText("");
        login.findViewById(R.id.login_button).performClick();
        // The empty field is caught in the app, after the network and GPS checks pass, and no
        // server call is made.
        assertEquals("Fill username and password", toastText());
    }

    // Job 2's server refusals: a wrong password, a user who is not a DE.
    @Test
    public void loginRefusesWrongPasswordAndNonDe() {
        // The backend itself answers a wrong password with this message.
        LoginActivity wrong = pressLogin("de1", "nope");
        waitForToast("Invalid username or password");
        // The backend accepts cc1's correct password like any other. "Wrong User" must therefore
        // come from the app's own check of the user type after a successful answer.
        LoginActivity customerCare = pressLogin("cc1", "cc1pass");
        waitForToast("Wrong User");
        // Running the main looper's pending work first makes any late start visible to the null
        // checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertNull(shadowOf(customerCare).getNextStartedActivity());
        assertFalse(session().getBoolean("is_login", false));

        // Without a users table, the backend's lookup throws a JSONException. The backend's
        // handler turns that into a 400 answer, which the app must treat as a failed login.
        BackendStub.data().remove("users");
        pressLogin("de1", "de1pass");
        waitForFailure();
        assertFalse(session().getBoolean("is_login", false));
    }

    // Job 3: a supervisor's drawer names the user and opens each screen in containerView.
    @Test
    public void drawerOpensEachScreen() {
        // A supervisor account, so every drawer item below is expected to be visible.
        MainActivity main = login("sup1", "sup1pass");
        TextView header = main.findViewById(R.id.tv_user_name);
        assertEquals("Sara Thomas", header.getText().toString());
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        // Pairs each menu item id with the fragment class expected in the container. Two items,
        // myorders and ctc_orders, both lead to MyOrdersFragment.
        Object[][] screens = {
            {R.id.dashboard, DashboardFragment.class},
            {R.id.neworder, NewOrdersFragment.class},
            {R.id.myorders, MyOrdersFragment.class},
            {R.id.attendence, DeliveryExecutivesFragment.class},
            {R.id.ctc_orders, MyOrdersFragment.class},
            {R.id.ctc_orders_history, CcHistoryOrdersFragment.class},
            {R.id.delivered_orders, DeliveredOrdersFragment.class},
            {R.id.placeorder, PlaceOrderFragment.class},
            {R.id.runningorders, RunningOrdersFragment.class},
        };
        for (Object[] item : screens) {
            assertTrue(menu.findItem((Integer) item[0]).isVisible());
            assertSame(item[1], openItem(main, (Integer) item[0]).getClass());
            // A screen may show a progress dialog while it loads. Waiting until none is showing
            // keeps one screen's load from running into the next item's check.
            waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        }
    }

    // Job 3's branches: a DE sees no supervisor items, back closes the drawer, fragmentNumber.
    @Test
    public void drawerHidesSupervisorItemsClosesOnBackAndOpensMyOrders() {
        MainActivity main = login("de1", "de1pass");
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        // These supervisor items are hidden for a DE.
        for (int id : new int[] {R.id.placeorder, R.id.attendence, R.id.runningorders}) {
            assertFalse(menu.findItem(id).isVisible());
        }

        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // Opening without animation makes isDrawerOpen true at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back is expected to close the drawer and not finish the activity,
        // as the assertion below checks.
        main.onBackPressed();
        // The closing slide is animated. Letting a second of looper time pass lets the drag helper
        // reach its final position before computeScroll settles it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that ends the slide, which a drawn window runs
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        // A fragmentNumber of 0 is expected to open MyOrdersFragment as the first screen, as a
        // notification tap would.
        Intent fromNotice = new Intent(app, MainActivity.class).putExtra("fragmentNumber", 0);
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, fromNotice).setup().get();
        // Lets the fragment transaction commit before shown() reads the container.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(MyOrdersFragment.class, shown(opened).getClass());
    }

    // Job 4: a DE gives a reason, the server keeps it, the session is cleared.
    @Test
    public void deLogsOutWithReason() throws Exception {
        MainActivity main = login("de1", "de1pass");
        openItem(main, R.id.logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.reason)).setText("Shift over");
        dialog.findViewById(R.id.ok).performClick();
        // The backend's logout stores the reason and removes the user's api_key. The app then
        // clears the whole session, which is why contains is checked rather than the value of
        // is_login.
        assertSame(LoginActivity.class, screen(nextStarted(main)));
        assertEquals("Shift over", backendUser("de1").getString("logout_reason"));
        assertFalse(session().contains("is_login"));
        assertTrue(main.isFinishing());
    }

    // Job 4's supervisor branch: logged out at once, with no dialog and no server call.
    @Test
    public void supervisorLogsOutAtOnce() throws Exception {
        MainActivity main = login("sup1", "sup1pass");
        Dialog before = ShadowDialog.getLatestDialog();
        openItem(main, R.id.logout);
        // The latest dialog is the same object before and after, so no reason dialog was opened.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertSame(LoginActivity.class, screen(nextStarted(main)));
        assertFalse(session().contains("name"));
        // No logout_reason on the record shows that the supervisor's logout never reached the
        // server.
        assertFalse(backendUser("sup1").has("logout_reason"));
    }

    // Job 4's refusals: an empty reason, then the server's failure, keep the session.
    @Test
    public void logoutKeepsSessionOnEmptyReasonOrServerFailure() throws Exception {
        MainActivity main = login("de1", "de1pass");
        openItem(main, R.id.logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
        // The app's own toast, not the backend's "Enter the logout reason", so the empty reason
        // never reaches the server.
        assertEquals("Enter Reason", toastText());
        assertTrue(dialog.isShowing());

        // The record's id becomes 99 while the session still holds user_id "1". The backend's
        // lookup by id then finds no user and answers "Unknown user".
        backendUser("de1").put("id", 99);
        ((EditText) dialog.findViewById(R.id.reason)).setText("Shift over");
        dialog.findViewById(R.id.ok).performClick();
        // The latest dialog is now the progress dialog shown during the call. Waiting for it to
        // close means the failed answer has been handled.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());

        // As in the login test, a missing users table makes the backend throw and answer 400.
        BackendStub.data().remove("users");
        openItem(main, R.id.logout);
        ((EditText) dialog.findViewById(R.id.reason)).setText("Shift over");
        dialog.findViewById(R.id.ok).performClick();
        waitForFailure();
        assertNull(shadowOf(main).getNextStartedActivity());
        // After both kinds of failure the session stays stored and the main screen stays open.
        assertTrue(session().getBoolean("is_login", false));
        assertFalse(main.isFinishing());
    }
}
