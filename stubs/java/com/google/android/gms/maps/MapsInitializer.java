// Stand-in for Google Maps' MapsInitializer: nothing to set up, answers 0 (success) like the real one.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
  private MapsInitializer() {}

  public static synchronized int initialize(Context context) {
    return 0;
  }
}
