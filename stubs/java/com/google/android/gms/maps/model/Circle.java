// Stand-in for Google Maps' Circle: a circle added to the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {
  private LatLng center;

  /** Made by the stand-in GoogleMap.addCircle. */
  public Circle(CircleOptions options) {
    this.center = options.center;
  }

  public void setCenter(LatLng center) {
    this.center = center;
  }

  public LatLng getCenter() {
    return center;
  }
}
