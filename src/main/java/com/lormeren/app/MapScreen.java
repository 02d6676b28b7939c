/*
 * Lets the user pick a point on a Google map, and in buying mode a search radius drawn as a
 * circle, then saves the choice into Configurations and closes. The start point is the previously
 * saved Configurations.chosenLocation, else the device's location, else
 * Configurations.DEFAULT_LOCATION. Every path first sets coords and then calls refreshMapView.
 * refreshMapView asks the MapView for its map, and onMapReady then moves the camera to coords,
 * zooms to the value derived from radius and draws the circle. After that, each camera stop moves
 * coords to the map centre, and the set button saves that centre.
 */
package com.lormeren.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The activity is its own map callback and its own LocationListener, so both onMapReady and
 * onLocationChanged run on this instance.
 */
public class MapScreen extends AppCompatActivity implements OnMapReadyCallback,
    LocationListener {

  Context ctx = this;
  GoogleMap gMap;
  MapView mapView;
  Bundle mBundle;
  EditText searchLocationTxt;
  Button currLocationButt, dismissButt, setLocationButt;

  LocationManager locationManager;
  Location location;
  /**
   * The point currently chosen. It is null until a location, search result or camera move sets it,
   * and the set button refuses to save while it is null.
   */
  LatLng coords;

  /**
   * Read once from the launching intent. When true, the distance controls are hidden, no circle is
   * drawn and zoom stays at 14.
   */
  boolean isSelling = false;

  TextView distanceTxt;
  SeekBar distanceSeekBar;
  /**
   * distance is the radius in km from the slider, radius is the same value in metres, and zoom is
   * derived from radius.
   */
  int distance = 0;
  double radius = 1000;
  float zoom = 14;

  @SuppressLint("SetTextI18n")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.map_screen);
    //  force portrait
    super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    //  hide actionbar
    Objects.requireNonNull(getSupportActionBar()).hide();

    // The launching intent must carry extras, since getExtras() is dereferenced without a check.
    isSelling = this.getIntent().getExtras().getBoolean("isSelling");

    //   top layout items
    dismissButt = findViewById(R.id.msDismissButt);
    searchLocationTxt = findViewById(R.id.msSearchLocationTxt);
    searchLocationTxt.setTypeface(Configurations.osRegular);
    currLocationButt = findViewById(R.id.msCurrLocationButt);

    //   bottom layout items
    distanceTxt = findViewById(R.id.msDistanceTxt);
    distanceTxt.setTypeface(Configurations.osRegular);
    setLocationButt = findViewById(R.id.msSetLocationButt);
    setLocationButt.setTypeface(Configurations.osSemibold);
    distanceSeekBar = findViewById(R.id.msDistanceSeekBar);

    //  mapview from xml
    mapView = findViewById(R.id.msMapView);

    //  start mapview
    MapsInitializer.initialize(ctx);
    // The MapView has to receive onCreate before any getMapAsync call made through refreshMapView
    // below.
    mapView.onCreate(mBundle);

    if (isSelling) {
      distanceTxt.setVisibility(View.INVISIBLE);
      distanceSeekBar.setVisibility(View.INVISIBLE);
    }
    distanceTxt.setText(String.valueOf(Configurations.distanceInKm) + " Km");


    //  get internet connectivity status
    boolean isConnected = Configurations.isInternetConnectionAvailable(ctx);

    // When offline, no location is looked up and the map is never requested, so gMap stays null.
    if (!isConnected) {
      Configurations.simpleAlert("Votre connexion Internet semble être déconnectée, vérifiez et connectez-vous soit via WiFi, soit via les données mobiles.", ctx);
    } else {
      // Reopening the screen starts at the location saved by an earlier press of the set button.
      if (Configurations.chosenLocation != null) {
        Log.i(Configurations.TAG, "CHOSEN LOCATION: " + Configurations.chosenLocation.getLatitude());
        location = new Location("provider");
        location.setLatitude(Configurations.chosenLocation.getLatitude());
        location.setLongitude(Configurations.chosenLocation.getLongitude());
        coords = new LatLng(location.getLatitude(), location.getLongitude());
        refreshMapView();
      } else {
        getCurrentLocation();
      }
    }


    //  search
    searchLocationTxt.setOnEditorActionListener((v, actionId, event) -> {
      // Only the keyboard's search action is handled. Returning false for other actions leaves
      // them to the default handling.
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        String str = searchLocationTxt.getText().toString();
        dismissKeyboard();
        Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
        try {
          // At most one match is asked for. An empty result leaves the map unchanged, and an
          // IOException is only printed.
          List<Address> addresses = geocoder.getFromLocationName(str, 1);
          if (addresses.size() > 0) {
            location = new Location("provider");
            location.setLatitude(addresses.get(0).getLatitude());
            location.setLongitude(addresses.get(0).getLongitude());
            coords = new LatLng(location.getLatitude(), location.getLongitude());
            refreshMapView();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        return true;
      }
      return false;
    });

    // A stored distance below 5 km is raised to 5 and written back, so the slider and the radius
    // never start under the minimum.
    if (Configurations.distanceInKm < 5) {
      Configurations.distanceInKm = 5;
    }
    distance = Configurations.distanceInKm;
    // The first circle and zoom follow the stored radius too, as the slider does below.
    if (!isSelling) {
      radius = distance * 1000;
      // For example, 5 km gives 5000 m, 5000/300 ≈ 16.67, log2 ≈ 4.06 and 14 − 4.06 = 9.94, which
      // truncates to zoom 9.
      zoom = (int) (14 - Math.log(radius / 300) / Math.log(2));
    }
    distanceSeekBar.setProgress(Configurations.distanceInKm);
    distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Holds the slider at a minimum of 5 while it is dragged. Values under 5 are pushed back
        // up to 5.
        if (progress >= 5) {
          seekBar.setProgress(progress);
        } else {
          seekBar.setProgress(5);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // The radius is only committed when the finger is lifted, not on every progress step.
        distance = seekBar.getProgress();
        if (distance < 5) {
          distance = 5;
        }
        distanceTxt.setText(String.valueOf(distance) + " Km");

        // The radius is in metres, the slider is in km: for example 10 gives 10000 m.
        radius = distance * 1000;
        double scale = radius / 300;
        // Each doubling of the radius takes one zoom level off: 10 km gives 10000/300 ≈ 33.3, log2
        // ≈ 5.06, and 14 − 5.06 = 8.94, which truncates to 8.
        zoom = (int) (14 - Math.log(scale) / Math.log(2));
        // gMap is null until onMapReady has run at least once, e.g. when the screen opened offline
        // or no location is known yet: then there is no map to redraw.
        if (gMap != null) {
          gMap.clear();
          refreshMapView();
        }
      }
    });


    //  get current coordinates
    currLocationButt.setOnClickListener(v -> getCurrentLocation());

    //  set location
    setLocationButt.setOnClickListener(v -> {
      // A null point or a latitude of exactly 0 counts as no choice, and an alert is shown
      // instead.
      if (coords != null && coords.latitude != 0) {
        if (distance < 5) {
          distance = 5;
        }
        // Both values go into Configurations, where onCreate reads them the next time this screen
        // opens.
        Configurations.distanceInKm = distance;
        Configurations.chosenLocation = new Location("provider");
        Configurations.chosenLocation.setLatitude(coords.latitude);
        Configurations.chosenLocation.setLongitude(coords.longitude);
        Log.i(Configurations.TAG, "SET LOCATION AT: " + coords);
        finish();
      } else {
        Configurations.simpleAlert("Vous devez déplacer la carte et pour choisir un emplacement, ou simplement fermer cet écran", ctx);
      }
    });

    //  dismiss
    dismissButt.setOnClickListener(v -> finish());

  }


  //  get current location
  protected void getCurrentLocation() {
    // With enabledOnly set to true, getBestProvider returns an enabled provider matching these
    // criteria, or null when none is enabled.
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    criteria.setPowerRequirement(Criteria.POWER_LOW);
    criteria.setAltitudeRequired(false);
    criteria.setBearingRequired(false);

    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    String provider = locationManager.getBestProvider(criteria, true);

    // Without either location permission, the method returns silently: no map is requested and no
    // alert is shown.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // With every provider switched off no fix can come: take the no-location path at once.
    if (provider == null) {
      onLocationChanged((Location) null);
      return;
    }
    // A cached fix is used at once if there is one. Otherwise updates are requested every 1000 ms
    // with no minimum distance, and they arrive in onLocationChanged.
    location = locationManager.getLastKnownLocation(provider);
    if (location != null) {
      coords = new LatLng(location.getLatitude(), location.getLongitude());
      refreshMapView();
    } else {
      //  if there is a problem to get current location
      locationManager.requestLocationUpdates(provider, 1000, 0, this);
    }
  }

  @Override
  public void onLocationChanged(Location loc) {
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // Only one fix is wanted, so updates stop at the first call. This also covers the null call
    // made from getCurrentLocation.
    locationManager.removeUpdates(this);
    location = loc;
    if (location != null) {
      coords = new LatLng(location.getLatitude(), location.getLongitude());
      refreshMapView();
    } else {
      //  set a default value
      Configurations.simpleAlert("Failed to get your Location.\nGo into Settings and make sure Location Service is enabled", ctx);
      // With no fix, the map still opens, centred on the default location.
      setDefaultLocation();
    }
  }
  @Override
  public void onProviderEnabled(String provider) {
  }
  @Override
  public void onProviderDisabled(String provider) {
  }
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }


  //  refresh mapview
  void refreshMapView() {
    // Each call makes onMapReady run again, so the camera, zoom and circle are redrawn from the
    // current coords, zoom and radius.
    mapView.getMapAsync(this);
  }

  //  set default location
  void setDefaultLocation() {
    location = new Location("provider");
    location.setLatitude(Configurations.DEFAULT_LOCATION.latitude);
    location.setLongitude(Configurations.DEFAULT_LOCATION.longitude);
    coords = Configurations.DEFAULT_LOCATION;
    refreshMapView();
  }


  //  mapview ready
  @Override
  public void onMapReady(GoogleMap googleMap) {
    gMap = googleMap;
    Log.i(Configurations.TAG, "COORDS ON MAP READY: " + coords);

    // Without permission, the camera is not moved and no circle is drawn, although gMap is already
    // set.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    gMap.setMyLocationEnabled(true);
    gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    // coords is set before every refreshMapView call, so it is non-null here.
    gMap.moveCamera(CameraUpdateFactory.newLatLng(coords));
    // The zoom worked out from the selected radius, so the circle fits the view.
    gMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));

    if (!isSelling) {
      setCircle();
    }

    //  camera changed
    gMap.setOnCameraIdleListener(() -> {
      CameraPosition cameraPosition = gMap.getCameraPosition();
      coords = new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude);
      Log.i(Configurations.TAG, "NEW COORDS: " + coords);

      if (!isSelling) {
        setCircle();
      }
    });
  }

  void setCircle() {
    // Clearing first removes the previous circle, so only one circle is on the map at a time.
    gMap.clear();
    Circle c = gMap.addCircle(new CircleOptions()
        .center(coords)
        .radius(radius)
        .strokeColor(Color.parseColor(Configurations.MAIN_COLOR))
        .strokeWidth(1)
        .fillColor(Color.parseColor("#3260C1F1")));
    c.setCenter(coords);
  }


  void dismissKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the keyboard opened for the search field, using that field's window token.
    imm.hideSoftInputFromWindow(searchLocationTxt.getWindowToken(), 0);
  }


  //  when MapScreen performs the following lifecycle actions ...
  @Override
  public void onResume() {
    super.onResume();
    // The MapView needs each lifecycle call forwarded from the activity to keep its map running
    // and to release it.
    mapView.onResume();
  }
  @Override
  public void onPause() {
    super.onPause();
    mapView.onPause();
  }
  @Override
  public void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();
    // A fix still awaited is no longer needed.
    if (locationManager != null) {
      // locationManager is null if getCurrentLocation never ran, for example when the screen
      // opened offline or with a saved location.
      locationManager.removeUpdates(this);
    }
  }


}
