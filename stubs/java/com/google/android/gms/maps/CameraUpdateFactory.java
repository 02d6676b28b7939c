// Stand-in for Google Maps' CameraUpdateFactory: only the factories the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {}

  public static CameraUpdate newLatLng(LatLng latLng) {
    if (latLng == null) throw new NullPointerException("latLng must not be null");
    return new CameraUpdate(latLng, null);
  }

  public static CameraUpdate zoomTo(float zoom) {
    return new CameraUpdate(null, zoom);
  }
}
