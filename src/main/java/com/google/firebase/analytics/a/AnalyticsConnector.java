/*
 * Both calls return nothing, so a caller cannot tell whether the implementation acted on an event
 * or a property.
 */
package com.google.firebase.analytics.a;

import android.os.Bundle;

/**
 * The analytics connector that AnalyticsConnectorImpl implements: logs events and sets user
 * properties for an origin.
 */
public interface AnalyticsConnector {

  void logEvent(String origin, String name, Bundle params);

  void setUserProperty(String origin, String name, Object value);
}
