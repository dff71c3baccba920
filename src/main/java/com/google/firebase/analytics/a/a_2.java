package com.google.firebase.analytics.a;

import android.os.Bundle;

/**
 * The analytics connector that b_2 implements: logs events and sets user properties for an origin.
 */
public interface a_2 {

  void a(String origin, String name, Bundle params);

  void a(String origin, String name, Object value);
}
