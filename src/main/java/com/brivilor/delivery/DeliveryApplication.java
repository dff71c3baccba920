/*
 * Keeps a static active flag that other code can set, clear and read, and builds one Volley
 * RequestQueue lazily on the Application object, which any Context reaches through its application
 * context.
 */
package com.brivilor.delivery;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class DeliveryApplication extends Application {

    /**
     * Static, so it belongs to the class rather than the Application instance, and starts false
     * each time the process loads the class.
     */
    static private boolean active = false;

    /** The one request queue of the app, made on first use; its threads serve every request. */
    private RequestQueue requestQueue;

    public static void deactivate() {
        active = false;
    }

    public static void activate() {
        active = true;
    }

    public static boolean isActive() {
        return active;
    }

    public static RequestQueue getRequestQueue(Context context) {
        DeliveryApplication application = (DeliveryApplication) context.getApplicationContext();
        // Created on the first call only; later calls from any screen get the same queue.
        if (application.requestQueue == null) {
            application.requestQueue = Volley.newRequestQueue(application);
        }
        return application.requestQueue;
    }
}
