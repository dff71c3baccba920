package com.brivilor.delivery;

import android.app.Application;

public class DeliveryApplication extends Application {

    /**
     * Process-wide flag; it is false at process start until activate() is called.
     */
    static private boolean active = false;

    public static void deactivate() {
        active = false;
    }

    public static void activate() {
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
