/*
 * Stand-in for the analytics connector's checks, which no registry serves under this name. It
 * holds only the checks that com.google.firebase.analytics.a.AnalyticsConnectorImpl calls, which
 * drops a call that fails any of them.
 */
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

public final class ConnectorChecks {

  private ConnectorChecks() {}

  /** An origin names the library that logs: a short word of lower-case letters. */
  public static boolean isValidOrigin(String origin) {
    return origin != null && origin.matches("[a-z]{1,20}");
  }

  /** An event name and each of its parameter names: a letter, then letters, digits or _. */
  public static boolean hasValidNames(String name, Bundle params) {
    if (!isName(name, 40)) {
      return false;
    }
    for (String key : params.keySet()) {
      if (!isName(key, 40)) {
        return false;
      }
    }
    return true;
  }

  /** At most 25 parameters, each a text, a number or a flag. */
  public static boolean hasValidParams(String origin, String name, Bundle params) {
    if (params.size() > 25) {
      return false;
    }
    for (String key : params.keySet()) {
      Object value = params.get(key);
      if (!(value instanceof String || value instanceof Number || value instanceof Boolean)) {
        return false;
      }
    }
    return true;
  }

  /** A user property name, shorter than an event name. */
  public static boolean isValidUserPropertyName(String origin, String name) {
    return isName(name, 24);
  }

  private static boolean isName(String name, int maxLength) {
    return name != null && name.length() <= maxLength && name.matches("[A-Za-z][A-Za-z0-9_]*");
  }
}
