// Stand-in for Google Maps' MapView: a plain light view (no tiles) holding one GoogleMap,
// handed to callbacks on the main thread like the real one.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final GoogleMap map = new GoogleMap();

  public MapView(Context context) {
    this(context, null);
  }

  public MapView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    if (getBackground() == null) setBackgroundColor(0xFFE8EEF2);
  }

  public void onCreate(Bundle savedInstanceState) {}

  public void onResume() {}

  public void onPause() {}

  public void onDestroy() {
    mainHandler.removeCallbacksAndMessages(null);
  }

  /** Posts callback.onMapReady(map) to the main looper; each call posts once more. */
  public void getMapAsync(final OnMapReadyCallback callback) {
    mainHandler.post(new Runnable() {
      @Override public void run() {
        callback.onMapReady(map);
      }
    });
  }

  /** Test hook: this view's only GoogleMap, the one getMapAsync hands out. */
  public GoogleMap getMap() {
    return map;
  }
}
