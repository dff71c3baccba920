/*
 * Keeps one process-wide connector around an AppMeasurement instance that is made on the first
 * getInstance call. logEvent and setUserProperty run the ConnectorChecks in turn (the origin
 * first, then the names and parameters or the property name) and forward a call only when every
 * check passes. For the default app, getInstance also passes the app's data-collection default to
 * AppMeasurement and subscribes to DataCollectionDefaultChange events, so that later changes turn
 * measurement on or off.
 */
package com.google.firebase.analytics.a;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.ConnectorChecks;
import com.google.firebase.events.Subscriber;
import com.google.android.gms.measurement.AppMeasurement;

/**
 * Forwards events and values to AppMeasurement only after every connector check passes; a failing
 * check drops the call silently.
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector {

  /**
   * volatile, so a thread that sees a non-null reference outside the lock also sees the fully
   * built object.
   */
  private static volatile AnalyticsConnector instance;
  private final AppMeasurement appMeasurement;

  private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
    Preconditions.checkNotNull(appMeasurement);
    this.appMeasurement = appMeasurement;
  }

  @Override
  public void logEvent(String origin, String name, Bundle params) {
    // A null params becomes an empty Bundle so the checks and logging always receive one.
    if (params == null) {
      params = new Bundle();
    }
    // The origin is checked first, so a call with a bad origin never reaches the name or parameter
    // checks.
    if (!ConnectorChecks.isValidOrigin(origin)) {
      return;
    }

    if (!ConnectorChecks.hasValidNames(name, params)) {
      return;
    }

    if (!ConnectorChecks.hasValidParams(origin, name, params)) {
      return;
    }
    appMeasurement.logEventInternal(origin, name, params);
  }

  @Override
  public void setUserProperty(String origin, String name, Object value) {
    if (!ConnectorChecks.isValidOrigin(origin)) {
      return;
    }
    if (!ConnectorChecks.isValidUserPropertyName(origin, name)) {
      return;
    }
    // The value is passed on without any check of its own.
    appMeasurement.setUserPropertyInternal(origin, name, value);
  }

  public static AnalyticsConnector getInstance(
      FirebaseApp app,
      Context context,
      Subscriber subscriber) {
    Preconditions.checkNotNull(app);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(context.getApplicationContext());
    // Double-checked locking on the volatile field: only the first call builds the instance, and
    // later calls return it whatever arguments they pass.
    if (instance == null) {
      synchronized (AnalyticsConnectorImpl.class) {
        if (instance == null) {
          // Sized for the single flag it may hold.
          Bundle bundle = new Bundle(1);
          if (app.isDefaultApp()) {
            // Forward data collection changes to the measurement instance
            subscriber.subscribe(
                DataCollectionDefaultChange.class,
                Runnable::run,
                event -> {
                  boolean enabled = event.getPayload().enabled;
                  // Taking the class lock makes the handler wait until the instance being built
                  // has been stored in instance.
                  synchronized (AnalyticsConnectorImpl.class) {
                    ((AnalyticsConnectorImpl) instance)
                        .appMeasurement.setMeasurementEnabled(enabled);
                  }
                });
            // Set only when app.isDefaultApp() holds; otherwise AppMeasurement gets an empty bundle.
            bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
          }
          instance = new AnalyticsConnectorImpl(AppMeasurement.getInstance(context, bundle));
        }
      }
    }
    return instance;
  }
}
