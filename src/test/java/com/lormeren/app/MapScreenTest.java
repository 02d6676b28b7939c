/*
 * Tests MapScreen, the place picker opened from Home's city button and from the sell screen. From
 * Home it sets Configurations.chosenLocation and distanceInKm, and Home's next query uses these to
 * limit ads to a place and radius. From the sell screen the radius slider and its label are
 * hidden. Dismiss leaves both fields unchanged, and the slider still works with no network. A
 * screen that is still waiting for a location fix stops listening when it is destroyed.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class MapScreenTest extends AppTest {

    /**
     * The centre of Lyon, compared exactly with the camera target and within 1e-9 with
     * chosenLocation.
     */
    private static final LatLng LYON = new LatLng(45.764, 4.8357);

    @Test
    public void cityButtonPicksPlaceAndRadiusForHomesQuery() throws Exception {
        ParseUser seller = signUp("Lyon Seller");
        // A base-36 tag from the nanosecond clock makes the titles unique, so ads left by earlier
        // runs on the same server cannot match.
        String tag = Long.toString(System.nanoTime(), 36);
        // This ad sits at the test's own position and must drop out once Lyon is chosen.
        postAd(seller, "Chez moi " + tag, 10);
        postAdAt(seller, "Près de Lyon " + tag, 20, LYON.latitude + 0.03, LYON.longitude);   // ~3 km
        postAdAt(seller, "Loin de Lyon " + tag, 30, LYON.latitude + 0.3, LYON.longitude);    // ~33 km
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        assertTrue(HomeTest.shownAfter(home, null).contains("Chez moi " + tag));

        home.findViewById(R.id.hCityStateButt).performClick();
        Intent intent = started(home, MapScreen.class);
        // The default of true means a missing extra would fail the assertion.
        assertFalse(intent.getBooleanExtra("isSelling", true));
        MapScreen map = Robolectric.buildActivity(MapScreen.class, intent).setup().get();
        EditText place = map.findViewById(R.id.msSearchLocationTxt);
        place.setText("Lyon");
        place.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The typed place is looked up and the camera moves to exactly the Lyon coordinates.
        waitFor(() -> LYON.equals(map(map).getCameraPosition().target));
        SeekBar radius = map.findViewById(R.id.msDistanceSeekBar);
        assertEquals(View.VISIBLE, radius.getVisibility());
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand.
        // Progress 20 becomes 20 km, as asserted below.
        radius.setProgress(20);
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        map.findViewById(R.id.msSetLocationButt).performClick();
        assertTrue(map.isFinishing());
        assertEquals(LYON.latitude, Configurations.chosenLocation.getLatitude(), 1e-9);
        assertEquals(LYON.longitude, Configurations.chosenLocation.getLongitude(), 1e-9);
        assertEquals(20, Configurations.distanceInKm);

        // With a 20 km radius around Lyon, the ad about 3 km away stays in, while the one about 33
        // km away and the one at home drop out.
        List<String> shown = HomeTest.shownAfter(home, () -> controller.pause().stop().restart().start().resume());
        assertEquals("Lyon, France", text(home, R.id.hCityStateButt));
        assertTrue(shown.contains("Près de Lyon " + tag));
        assertFalse(shown.contains("Loin de Lyon " + tag));
        assertFalse(shown.contains("Chez moi " + tag));
    }

    @Test
    public void dismissKeepsPlaceAndRadius() {
        MapScreen map = open(MapScreen.class, "isSelling", false);
        // The camera first centres on the test's own coordinates.
        waitFor(() -> new LatLng(lat, lng).equals(map(map).getCameraPosition().target));
        // The camera and the slider are both changed before Dismiss, and neither change may reach
        // Configurations.
        map(map).moveCamera(CameraUpdateFactory.newLatLng(LYON));
        SeekBar radius = map.findViewById(R.id.msDistanceSeekBar);
        radius.setProgress(80);
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        map.findViewById(R.id.msDismissButt).performClick();
        assertTrue(map.isFinishing());
        assertNull(Configurations.chosenLocation);
        // The slider's 80 is dropped, and distanceInKm keeps its earlier 50.
        assertEquals(50, Configurations.distanceInKm);
    }

    @Test
    public void sellScreenPicksPlaceWithoutRadius() throws Exception {
        signUp("Map Seller");
        SellEditStuff sell = open(SellEditStuff.class, "isFirstPhoto", true);
        shadowOf(sell).getNextStartedActivity();   // the camera, opened first
        sell.findViewById(R.id.sesLocationButt).performClick();
        Intent intent = started(sell, MapScreen.class);
        assertTrue(intent.getBooleanExtra("isSelling", false));
        MapScreen map = Robolectric.buildActivity(MapScreen.class, intent).setup().get();
        // In selling mode the radius slider and its label are hidden.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.msDistanceSeekBar).getVisibility());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.msDistanceTxt).getVisibility());

        // Waits until a location has moved the camera off latitude 0.
        waitFor(() -> map(map).getCameraPosition().target.latitude != 0);
        map(map).moveCamera(CameraUpdateFactory.newLatLng(LYON));
        map.findViewById(R.id.msSetLocationButt).performClick();
        assertEquals(LYON.latitude, Configurations.chosenLocation.getLatitude(), 1e-9);
        assertEquals(LYON.longitude, Configurations.chosenLocation.getLongitude(), 1e-9);
        assertEquals(50, Configurations.distanceInKm);   // the hidden slider keeps Home's radius
    }

    /** Offline the map is never asked for, yet the slider works; a fix still awaited ends with the screen. */
    @Test
    public void offlineSliderAndAwaitedFixEndWithScreen() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so the second half can restore it.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the screen shows the offline alert.
        shadowOf(cm).setActiveNetworkInfo(null);
        MapScreen offline = open(MapScreen.class, "isSelling", false);
        ok(alert("Votre connexion Internet semble être déconnectée"));
        SeekBar radius = offline.findViewById(R.id.msDistanceSeekBar);
        radius.setProgress(30);
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        // The label is the slider value followed by Km, so 30 becomes 30 Km.
        assertEquals("30 Km", text(offline, R.id.msDistanceTxt));

        shadowOf(cm).setActiveNetworkInfo(online);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With no last GPS fix, the new screen must register for location updates.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        ActivityController<MapScreen> waiting = Robolectric.buildActivity(MapScreen.class,
                new Intent().putExtra("isSelling", false)).setup();
        // The activity itself is the registered listener, and destroy must unregister it.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(waiting.get()));
        waiting.pause().stop().destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(waiting.get()));
    }

    /**
     * Reads the screen's GoogleMap through MapView.getMap.
     */
    private static GoogleMap map(MapScreen screen) {
        return ((MapView) screen.findViewById(R.id.msMapView)).getMap();
    }

}
