package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendStub;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: starts the backend stand-in, then the app under Robolectric (the app's host
 * here) from the launcher activity of its manifest, follows the activities that it opens, and
 * prints the screen that it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the single launch test passed, so a script can tell a
        // failed start from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        BackendStub.start();
        // Android's part before the first activity: the manifest's content provider.
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "com.brivilor.delivery.firebaseinitprovider");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = null;
        while (intent != null) {
            // An explicit intent names its class. The first, implicit launcher intent is resolved
            // through the package manager and takes the first match, so the manifest must declare
            // a launcher activity or get(0) throws.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : packageManager.queryIntentActivities(intent, 0).get(0).activityInfo.name;
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();
            // Cleared so that the loop ends unless this screen starts another one during the wait
            // below.
            intent = null;
            // The splash screen opens the next screen from a worker thread after its progress.
            for (int i = 0; i < 100 && intent == null && !activity.isFinishing(); i++) {
                Thread.sleep(50);
                // Runs the tasks posted to the main looper, such as one a worker thread posts to
                // start the next screen, so that getNextStartedActivity can see its intent.
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
            // Only the app's own screens are followed: a permission request is not one.
            if (intent != null && intent.getComponent() == null) {
                intent = null;
            }
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        show(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the tree depth first, two spaces deeper per level. An invisible or gone view is
     * skipped together with its whole subtree.
     */
    private static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = view.getClass().getSimpleName();
        // Only positive ids are named, since views without an id report View.NO_ID, which is -1. A
        // TextView with the id entry title and the text Hi prints as TextView #title "Hi".
        if (view.getId() > 0) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The hint part is added only when a hint is set, so plain labels print just their
            // text.
            line += " \"" + text.getText() + "\"" + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : "");
        }
        System.out.println(indent + line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
