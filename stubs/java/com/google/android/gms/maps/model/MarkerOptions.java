// Stand-in for Google Maps' MarkerOptions: the position of a marker to add (its icon is not drawn).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
  LatLng position;

  public MarkerOptions position(LatLng position) {
    this.position = position;
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor icon) {
    return this;
  }
}
