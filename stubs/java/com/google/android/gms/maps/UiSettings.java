// Stand-in for Google Maps' UiSettings: only the setting the app changes.
package com.google.android.gms.maps;

public final class UiSettings {
  private boolean scrollGesturesEnabled = true;

  UiSettings() {}

  public void setScrollGesturesEnabled(boolean enabled) {
    scrollGesturesEnabled = enabled;
  }
}
