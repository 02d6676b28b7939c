// Stand-in for Google Maps' LatLng (the Play services Maven repo is unreachable): a plain point.
package com.google.android.gms.maps.model;

public final class LatLng {
  public final double latitude;
  public final double longitude;

  public LatLng(double latitude, double longitude) {
    // As documented for the real class: latitude is clamped, longitude wrapped into [-180, 180).
    this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
    this.longitude = (longitude >= -180.0 && longitude < 180.0)
        ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
  }

  @Override public boolean equals(Object o) {
    if (!(o instanceof LatLng)) return false;
    LatLng p = (LatLng) o;
    return Double.compare(latitude, p.latitude) == 0 && Double.compare(longitude, p.longitude) == 0;
  }

  @Override public int hashCode() {
    return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
  }

  @Override public String toString() {
    return "lat/lng: (" + latitude + "," + longitude + ")";
  }
}
