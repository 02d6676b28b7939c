// Stand-in for Google Maps' GoogleMap (the Play services Maven repo is unreachable): keeps the
// camera, markers and circles in memory and calls the app's listeners. Tests drive it with
// moveCamera (a user's drag) and performClick (a user's tap).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
  public static final int MAP_TYPE_NORMAL = 1;

  public interface OnMapClickListener {
    void onMapClick(LatLng point);
  }

  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }

  public interface OnCameraIdleListener {
    void onCameraIdle();
  }

  private final UiSettings uiSettings = new UiSettings();
  private final List<Marker> markers = new ArrayList<>();
  private final List<Circle> circles = new ArrayList<>();
  private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
  private OnMapClickListener mapClickListener;
  private OnMarkerClickListener markerClickListener;
  private OnCameraIdleListener cameraIdleListener;

  GoogleMap() {}

  /** Nothing is drawn here, so there is no own-position dot to show. */
  public void setMyLocationEnabled(boolean enabled) {}

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public void setMapType(int type) {}

  public CameraPosition getCameraPosition() {
    return camera;
  }

  /** Moves at once, then tells the camera-idle listener; a test calls this to simulate a drag. */
  public void moveCamera(CameraUpdate update) {
    LatLng target = update.target != null ? update.target : camera.target;
    float zoom = update.zoom != null ? update.zoom : camera.zoom;
    camera = new CameraPosition(target, zoom);
    if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
  }

  /** No animation here: same as moveCamera. */
  public void animateCamera(CameraUpdate update) {
    moveCamera(update);
  }

  public Marker addMarker(MarkerOptions options) {
    Marker m = new Marker(options);
    markers.add(m);
    return m;
  }

  public Circle addCircle(CircleOptions options) {
    Circle c = new Circle(options);
    circles.add(c);
    return c;
  }

  public void clear() {
    markers.clear();
    circles.clear();
  }

  public void setOnMapClickListener(OnMapClickListener listener) {
    mapClickListener = listener;
  }

  public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    markerClickListener = listener;
  }

  public void setOnCameraIdleListener(OnCameraIdleListener listener) {
    cameraIdleListener = listener;
  }

  /**
   * Test hook, a user's tap at point: a marker at exactly that position gets the marker-click
   * listener, otherwise the map-click listener gets the point.
   */
  public void performClick(LatLng point) {
    for (Marker m : new ArrayList<>(markers)) {
      if (m.getPosition() != null && m.getPosition().equals(point)) {
        if (markerClickListener != null) markerClickListener.onMarkerClick(m);
        return;
      }
    }
    if (mapClickListener != null) mapClickListener.onMapClick(point);
  }
}
