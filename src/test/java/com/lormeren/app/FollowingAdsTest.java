/*
 * Checks three things: following a seller from their profile puts that seller's ad on the
 * FollowingAds grid, tapping the cell opens AdInfo for that ad, and a logged-out user is sent to
 * Intro.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.GridView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;

import java.util.Arrays;

public class FollowingAdsTest extends AppTest {

    @Test
    public void followedSellersAdsShowAndOpenAdInfo() throws Exception {
        ParseUser seller = signUp("Sam Seller");
        ParseObject ad = postAd(seller, "Lampe", 10);
        ParseUser fan = signUp("Fay Fan");
        UserProfile p = UserProfileTest.profile(seller);
        Button follow = p.findViewById(R.id.upFollowButt);
        // Waits until the profile has loaded its follow state and shows Suivre, so the click
        // follows.
        waitFor(() -> follow.getText().toString().equals("Suivre"));
        follow.performClick();
        // The follow is stored on the ad's followed-by list, so the test waits for the server copy
        // to hold the fan's id.
        waitForServer(() -> ad.fetch().getList(Configurations.ADS_FOLLOWED_BY).contains(fan.getObjectId()));

        FollowingAds following = open(FollowingAds.class);
        GridView grid = following.findViewById(R.id.faAdsGridView);
        waitFor(() -> titles(grid).equals(Arrays.asList("Lampe")));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(ad.getObjectId(), started(following, AdInfo.class).getStringExtra("objectID"));

        ParseUser.logOut();
        // With no current user, FollowingAds starts Intro.
        started(open(FollowingAds.class), Intro.class);
    }
}
