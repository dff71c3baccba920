package com.brivilor.delivery;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import backend.BackendStub;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as Android starts it, against the backend stand-in: the manifest's Firebase init
 * provider runs first, the location permission is granted and GPS is on unless a test says not.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @BeforeClass
    public static void startBackend() {
        BackendStub.start();
    }

    @Before
    public void startApp() {
        BackendStub.reset();
        app = RuntimeEnvironment.getApplication();
        // Cleared before the provider runs, so that it can make the default app again instead of
        // finding the one from the test before.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "com.brivilor.delivery.firebaseinitprovider");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setGps(true);
    }

    protected void setGps(boolean enabled) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /** Runs the main looper, where Volley hands in the backend's answers, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Each round idles the main looper, checks the condition, then sleeps 20 ms so that
        // Volley's threads can progress. After 15 seconds, fail throws and ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the latest custom toast (mycustom_toast_green or _red), or null. */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Both custom layouts share the error_from_server view, so one lookup reads either the
        // green or the red toast.
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.error_from_server)).getText().toString();
    }

    protected static void waitForToast(String text) {
        // The expected text is the receiver, so a null from toastText simply compares as false.
        waitFor(() -> text.equals(toastText()));
    }

    protected static boolean progressShowing() {
        return ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing());
    }

    /**
     * Waits until no progress dialog shows and the latest toast, a custom or a plain one, tells of
     * a failed request (Volley's error, such as a ClientError for the stand-in's 400).
     */
    protected static void waitForFailure() {
        waitFor(() -> {
            Toast toast = ShadowToast.getLatestToast();
            View custom = toast == null || toast.getView() == null ? null
                    : toast.getView().findViewById(R.id.error_from_server);
            String text = custom != null ? ((TextView) custom).getText().toString() : ShadowToast.getTextOfLatestToast();
            // A dialog still showing means the request has not finished, so its toast is not taken
            // as the failure yet.
            return !progressShowing() && text != null && text.contains("Error");
        });
        // Cleared so that a later wait cannot match this same toast again.
        ShadowToast.reset();
    }

    /** The live threads of Volley's request queues. */
    protected static long volleyThreads() {
        // Volley's dispatchers are Thread subclasses, so counting NetworkDispatcher instances
        // among all live threads shows how many request queues are running.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof com.android.volley.NetworkDispatcher).count();
    }

    /** Types the credentials into LoginActivity and presses login. */
    protected LoginActivity pressLogin(String username, String password) {
        // setup takes the activity through create, start and resume before the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Signs in through LoginActivity and opens the MainActivity that it starts. */
    protected MainActivity login(String username, String password) {
        LoginActivity login = pressLogin(username, password);
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        // Runs the tasks MainActivity posted while starting, so the caller gets a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Picks a drawer item as a tap on it does. */
    protected static Fragment openItem(MainActivity main, int itemId) {
        openItemNow(main, itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return shown(main);
    }

    /** Picks a drawer item and makes its screen at once, before any answer of the backend comes in. */
    protected static Fragment openItemNow(MainActivity main, int itemId) {
        com.google.android.material.navigation.NavigationView navigation =
                main.findViewById(R.id.navigation);
        // performIdentifierAction calls the same selection handler that a tap on the item does.
        navigation.getMenu().performIdentifierAction(itemId, 0);
        // Commits the fragment change now, so shown returns the new screen before the looper
        // delivers any backend answer.
        main.getSupportFragmentManager().executePendingTransactions();
        return shown(main);
    }

    /** The stand-in's live record of an order. */
    protected static JSONObject order(int id) throws Exception {
        JSONArray orders = BackendStub.data().getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getInt("order_id") == id) {
                return orders.getJSONObject(i);
            }
        }
        throw new AssertionError("no order " + id);
    }

    protected static Fragment shown(MainActivity main) {
        // containerView is where both the drawer items and RunningOrdersAdapter's successful
        // cancel place their screens.
        return main.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }
}
