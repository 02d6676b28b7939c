// Stand-in for Google Maps' CircleOptions: keeps the centre; the look of the circle is not drawn.
package com.google.android.gms.maps.model;

public final class CircleOptions {
  LatLng center;

  public CircleOptions center(LatLng center) {
    this.center = center;
    return this;
  }

  public CircleOptions radius(double radius) {
    return this;
  }

  public CircleOptions strokeColor(int color) {
    return this;
  }

  public CircleOptions strokeWidth(float width) {
    return this;
  }

  public CircleOptions fillColor(int color) {
    return this;
  }
}
