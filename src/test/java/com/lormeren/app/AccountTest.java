/*
 * Checks Account opened as the current user's own page, both while logged in and after logging
 * out.
 */
package com.lormeren.app;

import android.widget.GridView;

import com.parse.ParseUser;

import org.junit.Test;

import java.util.Arrays;

public class AccountTest extends AppTest {

    @Test
    public void ownAdsUnderSellingAndWayIntoSettings() throws Exception {
        ParseUser seller = signUp("Sam Seller");
        postAd(seller, "Lampe", 10);
        // as AdInfo opens it from the seller's own ad
        Account account = open(Account.class, "isCurrentUser", true);
        GridView grid = account.findViewById(R.id.upAdsGridView);
        // The grid fills asynchronously, so the test waits until it lists exactly the one ad
        // posted.
        waitFor(() -> titles(grid).equals(Arrays.asList("Lampe")));
        account.findViewById(R.id.accSettingsButt).performClick();
        started(account, Settings.class);

        ParseUser.logOut();
        // With no current user, the same extras send the guest to Intro instead.
        started(open(Account.class, "isCurrentUser", true), Intro.class);
    }
}
