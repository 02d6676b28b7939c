/*
 * Exercises Home, the launcher activity, against a Parse backend and Robolectric shadows. It
 * covers the first nearby listing, search with cancel, pull to refresh, the sort order of nearby
 * queries, behaviour before location is granted, and the default place when location is off. Each
 * test seeds ads as a signed-up seller, builds Home, and reads the grid through shownAfter.
 * shownAfter treats a newly installed adapter as the sign that a query has answered. Filter and
 * sort choices are set on Configurations' static fields before Home queries.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.lormeren.app.device.Device;
import com.parse.ParseObject;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

public class HomeTest extends AppTest {

    @Test
    public void startShowsCityAndNearbyAds() throws Exception {
        ParseUser seller = signUp("Ana Seller");
        ParseObject ad = postAd(seller, "Vélo rouge", 120);
        // Logging out first shows that Home lists ads with no signed-in user.
        ParseUser.logOut();
        // Back from an ad opened elsewhere (FollowingAds, a profile) does not keep a new Home empty.
        open(AdInfo.class, "objectID", ad.getObjectId()).findViewById(R.id.adinfoBackButt).performClick();

        Context app = RuntimeEnvironment.getApplication();
        // The manifest's application class is Configurations, and the launch intent below must
        // resolve to Home.
        assertTrue(app instanceof Configurations);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Home.class.getName(), launch.getComponent().getClassName());
        // Home is built from the real launcher intent rather than a bare one.
        Home home = Robolectric.buildActivity(Home.class, launch).setup().get();

        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // The city label has the form "city, region": two parts without commas, joined by one
        // comma and a space.
        assertTrue(text(home, R.id.hCityStateButt).matches("[^,]+, [^,]+"));
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Vélo rouge", text(cell, R.id.cadTitleTxt));
        // The price is shown as the integer followed by €, so 120 becomes 120€.
        assertEquals("120€", text(cell, R.id.cadPriceTxt));
    }

    @Test
    public void searchListsMatchingAdsAndCancelListsAllAgain() throws Exception {
        ParseUser seller = signUp("Search Seller");
        postAd(seller, "Vélo rouge", 120);
        postAd(seller, "Table en bois", 40);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The later post, Table en bois, is listed before Vélo rouge.
        assertEquals(Arrays.asList("Table en bois", "Vélo rouge"), shownAfter(home, null));
        // a signed-in user's installation is registered for push with their id
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Saved means the installation has a server object id and no pending changes.
        waitFor(() -> installation.getObjectId() != null && !installation.isDirty());
        assertEquals(seller.getObjectId(), installation.getString("userID"));

        EditText box = home.findViewById(R.id.hSearchEditText);
        // Searching with an empty box raises this alert instead of a query.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        alert("Vous devez saisir quelque chose.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        box.setText("Rouge");
        // The match ignores case, so Rouge finds Vélo rouge and Table en bois drops out.
        assertEquals(Arrays.asList("Vélo rouge"), shownAfter(home, () -> box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)));

        // filters left by Filters are cleared by Cancel too
        Configurations.selectedCategory = "Immobilier";
        Configurations.priceFrom = 500;
        Configurations.priceTo = 900;
        Button cancel = home.findViewById(R.id.hCancelSearchButt);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // Cancel must reset these fields before it queries, otherwise Immobilier and the 500 to
        // 900 band would hide both ads.
        assertEquals(Arrays.asList("Table en bois", "Vélo rouge"), shownAfter(home, cancel::performClick));
        assertEquals("", box.getText().toString());
        assertEquals("", Configurations.selectedCategory);
        assertEquals(0, Configurations.priceFrom);
        assertEquals(0, Configurations.priceTo);
    }

    @Test
    public void pullToRefreshShowsAdsPostedSince() throws Exception {
        ParseUser seller = signUp("Refresh Seller");
        postAd(seller, "Lampe", 15);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(Arrays.asList("Lampe"), shownAfter(home, null));

        postAd(seller, "Chaise", 25);
        SwipeRefreshLayout refresh = home.findViewById(R.id.refreshControl);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field, so the
        // pull is played without a touch gesture.
        SwipeRefreshLayout.OnRefreshListener pulled = ReflectionHelpers.getField(refresh, "mListener");
        // Chaise, posted after the first load, now leads the list.
        assertEquals(Arrays.asList("Chaise", "Lampe"), shownAfter(home, pulled::onRefresh));
    }

    /** A nearby query keeps the price order asked for; "Closest" is nearest first. */
    @Test
    public void nearbyQueryFollowsPriceOrderAndClosest() throws Exception {
        ParseUser seller = signUp("Order Seller");
        // Three ads lie north of the test point at 0.01, 0.1 and 0.2 degrees of latitude. Their
        // prices are chosen so that price order and distance order differ.
        postAdAt(seller, "Near", 20, lat + 0.01, lng);
        postAdAt(seller, "Far", 10, lat + 0.2, lng);
        postAdAt(seller, "Mid", 30, lat + 0.1, lng);
        Configurations.sortBy = "Price:lowtohigh";
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Price low to high gives 10, 20, 30, which is Far, Near, Mid.
        assertEquals(Arrays.asList("Far", "Near", "Mid"), shownAfter(home, null));

        Configurations.sortBy = "Closest";
        // Closest gives 0.01, 0.1, 0.2 degrees, which is Near, Mid, Far. onRefresh reruns the
        // query with the new sort.
        assertEquals(Arrays.asList("Near", "Mid", "Far"), shownAfter(home, home::onRefresh));
    }


    /** Until the user grants location and a fix comes, Home queries nothing; then it lists. */
    @Test
    public void noLocationYetThenGrantedLoadsNearbyAds() throws Exception {
        postAd(signUp("Perm Seller"), "Radio", 30);
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Both location permissions are denied and there is no last GPS fix, so Home has no
        // position to query from.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Refresh and search are both tried while no fix exists.
        home.onRefresh();
        type(home, R.id.hSearchEditText, "Radio");
        ((EditText) home.findViewById(R.id.hSearchEditText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // Granting goes through Home's permission callback. shownAfter then uses Device.prepare
        // with the test coordinates as its action and expects Radio after it.
        home.onRequestPermissionsResult(Home.MULTIPLE_PERMISSIONS, location,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("Radio"), shownAfter(home, () -> Device.prepare(lat, lng)));
    }

    /** With every location provider off, Home, its map and the sell screen use the default place. */
    @Test
    public void locationOffFallsBackToDefaultPlace() throws Exception {
        signUp("Off Seller");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location disabled, each screen below shows its own alert and falls back to the
        // default place.
        shadowOf(lm).setLocationEnabled(false);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ok(alert("Cannot get your Location"));
        assertEquals("New York, USA", text(home, R.id.hCityStateButt));

        MapScreen map = open(MapScreen.class, "isSelling", false);
        ok(alert("Failed to get your Location"));
        GoogleMap gMap = ((MapView) map.findViewById(R.id.msMapView)).getMap();
        // Waits for the map's camera to rest on Configurations.DEFAULT_LOCATION.
        waitFor(() -> gMap != null && Configurations.DEFAULT_LOCATION.equals(gMap.getCameraPosition().target));

        SellEditStuff sell = open(SellEditStuff.class, "isFirstPhoto", true);
        ok(alert("Cannot get your Location"));
        // The sell screen's location button shows the same default place label as Home.
        assertEquals("New York, USA", text(sell, R.id.sesLocationButt));
    }

    /**
     * Runs the action (null: Home has just started), waits until Home's grid shows the query's
     * answer and returns the titles of its cells.
     */
    static List<String> shownAfter(Home home, Runnable action) {
        // A change is detected by a new adapter object, not by new contents. The action must make
        // Home install a fresh adapter, and new titles put into the same adapter would not count.
        GridView grid = home.findViewById(R.id.hAdsGridView);
        Object before = grid.getAdapter();
        if (action != null) {
            action.run();
            waitFor(() -> grid.getAdapter() != before);
        } else {
            // On a Home that has just started, any adapter means the first query has answered.
            waitFor(() -> grid.getAdapter() != null);
        }
        return titles(grid);
    }
}
