// Stand-in for Google Maps' UiSettings: only the setting the app changes.
package com.google.android.gms.maps;

public final class UiSettings {
  UiSettings() {}

  /** No gestures reach the stand-in map: tests move it with GoogleMap.moveCamera. */
  public void setScrollGesturesEnabled(boolean enabled) {}
}
