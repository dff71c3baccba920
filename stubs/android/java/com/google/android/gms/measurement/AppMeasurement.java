/*
 * Stand-in for AppMeasurement of Google's measurement library, which no registry serves here.
 * It holds only the members that com.google.firebase.analytics.a.AnalyticsConnectorImpl calls.
 * The analytics service behind it is not rebuilt: each call is passed on to the log, tag
 * "AppMeasurement".
 */
package com.google.android.gms.measurement;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppMeasurement {

  private static final String TAG = "AppMeasurement";
  private static AppMeasurement instance;

  private AppMeasurement(Bundle settings) {
    Log.i(TAG, "settings " + settings);
  }

  /** The measurement instance of the process, made with the settings of its first call. */
  public static synchronized AppMeasurement getInstance(Context context, Bundle settings) {
    // The context argument is ignored here. The library's instance is built on the app's context.
    if (instance == null) {
      instance = new AppMeasurement(settings);
    }
    return instance;
  }

  public void logEventInternal(String origin, String name, Bundle params) {
    Log.i(TAG, "event " + origin + " " + name + " " + params);
  }

  /** Sets a user property. */
  public void setUserPropertyInternal(String origin, String name, Object value) {
    Log.i(TAG, "user property " + origin + " " + name + "=" + value);
  }

  /** Turns measurement on or off. */
  public void setMeasurementEnabled(boolean enabled) {
    Log.i(TAG, "measurement enabled " + enabled);
  }
}
