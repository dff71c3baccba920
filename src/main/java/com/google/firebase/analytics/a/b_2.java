package com.google.firebase.analytics.a;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.android.gms.measurement.AppMeasurement;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Forwards events and values to AppMeasurement only after every connector check passes; a failing
 * check drops the call silently.
 */
public class b_2 implements a_2 {

  private static volatile a_2 b;
  private final AppMeasurement a;

  private b_2(AppMeasurement appMeasurement) {
    Preconditions.checkNotNull(appMeasurement);
    this.a = appMeasurement;
    new ConcurrentHashMap();
  }

  @Override
  public void a(String origin, String name, Bundle params) {
    // A null params becomes an empty Bundle so the checks and logging always receive one.
    if (params == null) {
      params = new Bundle();
    }
    if (!com.google.firebase.analytics.connector.internal.a_2.a(origin)) {
      return;
    }

    if (!com.google.firebase.analytics.connector.internal.a_2.a(name, params)) {
      return;
    }

    if (!com.google.firebase.analytics.connector.internal.a_2.a(origin, name, params)) {
      return;
    }
    a.logEventInternal(origin, name, params);
  }

  @Override
  public void a(String origin, String name, Object value) {
    if (!com.google.firebase.analytics.connector.internal.a_2.a(origin)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.a_2.a(origin, name)) {
      return;
    }
    a.a(origin, name, value);
  }

  public static a_2 a(
      FirebaseApp app,
      Context context,
      Subscriber subscriber) {
    Preconditions.checkNotNull(app);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(context.getApplicationContext());
    // Double-checked locking on the volatile field: only the first call builds the instance, and
    // later calls return it whatever arguments they pass.
    if (b == null) {
      synchronized (b_2.class) {
        if (b == null) {
          Bundle bundle = new Bundle(1);
          if (app.isDefaultApp()) {
            // Forward data collection changes to the measurement instance
            subscriber.subscribe(
                DataCollectionDefaultChange.class,
                Runnable::run,
                event -> {
                  boolean enabled = ((DataCollectionDefaultChange) event.getPayload()).enabled;
                  // Taking the class lock makes the handler wait until the instance being built
                  // has been stored in b.
                  synchronized (b_2.class) {
                    ((b_2) b).a.a(enabled);
                  }
                });
            // Set only when app.isDefaultApp() holds; otherwise AppMeasurement gets an empty bundle.
            bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
          }
          b = new b_2(AppMeasurement.a(context, bundle));
        }
      }
    }
    return b;
  }
}
