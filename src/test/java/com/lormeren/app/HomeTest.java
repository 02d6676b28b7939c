package com.lormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends AppTest {

    @Test
    public void startShowsCityAndNearbyAds() throws Exception {
        ParseUser seller = signUp("Ana Seller");
        postAd(seller, "Vélo rouge", 120);
        ParseUser.logOut();

        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Configurations);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Home.class.getName(), launch.getComponent().getClassName());
        Home home = Robolectric.buildActivity(Home.class, launch).setup().get();

        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertTrue(((Button) home.findViewById(R.id.hCityStateButt)).getText().toString().matches("[^,]+, [^,]+"));
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Vélo rouge", ((TextView) cell.findViewById(R.id.cadTitleTxt)).getText().toString());
        assertEquals("120€", ((TextView) cell.findViewById(R.id.cadPriceTxt)).getText().toString());
    }
}
