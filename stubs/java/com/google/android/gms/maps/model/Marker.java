// Stand-in for Google Maps' Marker: a marker added to the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
  private final LatLng position;

  /** Made by the stand-in GoogleMap.addMarker. */
  public Marker(MarkerOptions options) {
    this.position = options.position;
  }

  public LatLng getPosition() {
    return position;
  }
}
