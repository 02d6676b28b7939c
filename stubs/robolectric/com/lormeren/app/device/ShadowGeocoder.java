// Stand-in for the device's Geocoder in Robolectric tests (Robolectric's own answers nothing):
// answers from a small fixed table of cities. Registered for all tests in robolectric.properties.
package com.lormeren.app.device;

import android.location.Address;
import android.location.Geocoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoder {

  /** locality, country, latitude, longitude */
  private static final Object[][] PLACES = {
    {"New York", "USA", 40.7128, -74.0060},
    {"Paris", "France", 48.8566, 2.3522},
    {"Lyon", "France", 45.764, 4.8357},
    {"Marseille", "France", 43.2965, 5.3698},
    {"London", "United Kingdom", 51.5074, -0.1278},
  };

  @Implementation
  protected static boolean isPresent() {
    return true;
  }

  /** The table's places, nearest first, at most max. */
  @Implementation
  protected List<Address> getFromLocation(final double lat, final double lng, int max) {
    List<Object[]> places = new ArrayList<>();
    Collections.addAll(places, PLACES);
    Collections.sort(places, new Comparator<Object[]>() {
      @Override public int compare(Object[] a, Object[] b) {
        return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
      }
    });
    return toAddresses(places, max);
  }

  /**
   * The table's places whose locality contains name or is contained in it ("par", "Paris, France"),
   * ignoring case, at most max.
   */
  @Implementation
  protected List<Address> getFromLocationName(String name, int max) {
    String wanted = name.trim().toLowerCase(Locale.ROOT);
    List<Object[]> places = new ArrayList<>();
    for (Object[] p : PLACES) {
      String locality = ((String) p[0]).toLowerCase(Locale.ROOT);
      if (!wanted.isEmpty() && (locality.contains(wanted) || wanted.contains(locality))) {
        places.add(p);
      }
    }
    return toAddresses(places, max);
  }

  private static double distance(Object[] p, double lat, double lng) {
    double dLat = (Double) p[2] - lat;
    double dLng = ((Double) p[3] - lng) * Math.cos(Math.toRadians((lat + (Double) p[2]) / 2));
    return dLat * dLat + dLng * dLng;
  }

  private static List<Address> toAddresses(List<Object[]> places, int max) {
    List<Address> out = new ArrayList<>();
    for (Object[] p : places) {
      if (out.size() >= max) break;
      Address a = new Address(Locale.getDefault());
      a.setLocality((String) p[0]);
      a.setCountryName((String) p[1]);
      a.setLatitude((Double) p[2]);
      a.setLongitude((Double) p[3]);
      out.add(a);
    }
    return out;
  }
}
