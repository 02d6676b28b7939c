// Stand-in for Google Maps' CameraUpdate: a new target and/or zoom for the stand-in GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
  final LatLng target; // null: keep the current target
  final Float zoom;    // null: keep the current zoom

  CameraUpdate(LatLng target, Float zoom) {
    this.target = target;
    this.zoom = zoom;
  }
}
