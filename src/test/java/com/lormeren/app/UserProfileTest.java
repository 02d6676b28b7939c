/*
 * Robolectric tests of another user's profile, opened by objectId as AdInfo does, seen by the user
 * signed up last. They cover the Selling, Sold and Liked tabs and the verified label. They also
 * cover following and unfollowing, along with the server rows, notification and followedBy list
 * this touches, plus blocking, unblocking and reporting. Fixtures are posted ads and a REST call
 * that marks an email verified.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.Arrays;
import java.util.List;

public class UserProfileTest extends AppTest {

    /** Opens the seller's profile as AdInfo does (extra userID). */
    static UserProfile profile(ParseUser seller) {
        return open(UserProfile.class, "userID", seller.getObjectId());
    }




    @Test
    public void tabsListSellingSoldAndLikedAds() throws Exception {
        ParseUser seller = signUp("Sam Seller");
        postAd(seller, "Lampe", 10);
        ParseObject sold = postAd(seller, "Table", 50);
        // Only this ad is marked sold, so it shows under Sold and not under Selling.
        sold.put(Configurations.ADS_IS_SOLD, true);
        sold.save();
        ParseObject liked = postAd(seller, "Chaise", 20);
        // Chaise is the seller's own ad, liked by the seller; Vase belongs to another user. Both
        // must appear under Liked.
        liked.put(Configurations.ADS_LIKED_BY, Arrays.asList(seller.getObjectId()));
        liked.save();
        ParseObject likedElsewhere = postAd(signUp("Oli Other"), "Vase", 5);
        likedElsewhere.put(Configurations.ADS_LIKED_BY, Arrays.asList(seller.getObjectId()));
        likedElsewhere.save();
        verifyEmail(seller);
        // The viewer is signed up last, so the profile is seen by someone other than the seller.
        signUp("Vic Viewer");

        UserProfile p = profile(seller);
        GridView grid = p.findViewById(R.id.upAdsGridView);
        assertEquals("Sam Seller", text(p, R.id.upFullnameTxt));
        assertEquals("Confirmé", text(p, R.id.upVerifiedTxt));
        // Selling lists unsold ads newest first, and Chaise was posted after Lampe.
        waitFor(() -> titles(grid).equals(Arrays.asList("Chaise", "Lampe")));
        p.findViewById(R.id.upSoldButt).performClick();
        waitFor(() -> titles(grid).equals(Arrays.asList("Table")));
        p.findViewById(R.id.upLikedButt).performClick();
        // Liked lists ads whose ADS_LIKED_BY holds the seller's id, whoever posted them. Vase
        // comes before Chaise because it was posted and saved later.
        waitFor(() -> titles(grid).equals(Arrays.asList("Vase", "Chaise")));

        // a profile that cannot be loaded is reported
        open(UserProfile.class, "userID", "noSuchUser");
        // An unknown id shows the server's error message as an alert.
        alert("Object not found");
    }

    /** Sets the user's emailVerified on the server, as following the verification link does. */
    private static void verifyEmail(ParseUser user) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A PUT to the REST path users/ plus the objectId, under the configured server URL.
        HttpURLConnection put = (HttpURLConnection) new URL(app.getString(R.string.parse_server_url)
                + "users/" + user.getObjectId()).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_app_id));
        // The write is made with the master key rather than as the user.
        put.setRequestProperty("X-Parse-Master-Key", "lormeren-master-key");
        put.setRequestProperty("Content-Type", "application/json");
        put.setDoOutput(true);
        put.getOutputStream().write("{\"emailVerified\":true}".getBytes(StandardCharsets.UTF_8));
        // Any response code other than 200 fails the test here.
        assertEquals(200, put.getResponseCode());
    }

    @Test
    public void followThenUnfollowUpdatesServerAndNotifiesSeller() throws Exception {
        ParseUser seller = signUp("Sam Seller");
        ParseObject ad = postAd(seller, "Lampe", 10);
        ParseUser fan = signUp("Fay Fan");
        // Follow rows from the fan to the seller: one while following, none after unfollowing.
        ParseQuery<ParseObject> follows = ParseQuery.getQuery(Configurations.FOLLOW_CLASS_NAME)
                .whereEqualTo(Configurations.FOLLOW_CURRENT_USER, fan)
                .whereEqualTo(Configurations.FOLLOW_IS_FOLLOWING, seller);

        UserProfile p = profile(seller);
        Button follow = p.findViewById(R.id.upFollowButt);
        waitFor(() -> follow.getText().toString().equals("Suivre"));
        follow.performClick();
        // Following creates one row, adds the fan to ADS_FOLLOWED_BY on the seller's ad, and sends
        // the seller one notification with an English message.
        waitFor(() -> follow.getText().toString().equals("Abonné"));
        assertEquals(1, follows.count());
        waitForServer(() -> ad.fetch().getList(Configurations.ADS_FOLLOWED_BY).contains(fan.getObjectId()));
        waitForServer(() -> {
            List<ParseObject> notes = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME)
                    .whereEqualTo(Configurations.NOTIFICATIONS_CURRENT_USER, fan)
                    .whereEqualTo(Configurations.NOTIFICATIONS_OTHER_USER, seller).find();
            return notes.size() == 1 && notes.get(0).getString(Configurations.NOTIFICATIONS_TEXT).equals("Fay Fan started following you");
        });

        // a second profile screen opened meanwhile still says "Abonné" after the unfollow below
        UserProfile stale = profile(seller);
        Button staleFollow = stale.findViewById(R.id.upFollowButt);
        waitFor(() -> staleFollow.getText().toString().equals("Abonné"));
        follow.performClick();
        waitFor(() -> follow.getText().toString().equals("Suivre"));
        assertEquals(0, follows.count());
        // The stale button still reads Abonné, so its click acts on a follow already removed. It
        // must end at Suivre with followedBy empty, not follow again.
        staleFollow.performClick();
        waitFor(() -> staleFollow.getText().toString().equals("Suivre"));
        waitForServer(() -> ad.fetch().getList(Configurations.ADS_FOLLOWED_BY).isEmpty());
    }

    @Test
    public void blockThenUnblockSavesHasBlocked() throws Exception {
        ParseUser seller = signUp("Sam Seller");
        ParseUser viewer = signUp("Vic Viewer");
        UserProfile p = profile(seller);
        View mask = p.findViewById(R.id.upBlockedLayout);
        assertEquals(View.INVISIBLE, mask.getVisibility());

        p.findViewById(R.id.upOptionsButt).performClick();
        // Blocking shows the mask and stores the seller's id as the only USER_HAS_BLOCKED entry of
        // the viewer.
        pick("Bloquer");
        alert("Vous avez bloqué Sam Seller");
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(Arrays.asList(seller.getObjectId()), ParseUser.getQuery().get(viewer.getObjectId()).getList(Configurations.USER_HAS_BLOCKED));

        p.findViewById(R.id.upOptionsButt).performClick();
        // Unblocking hides the mask and leaves the list empty.
        pick("Débloquer");
        alert("Vous avez débloquer Sam Seller");
        assertEquals(View.INVISIBLE, mask.getVisibility());
        assertTrue(ParseUser.getQuery().get(viewer.getObjectId()).getList(Configurations.USER_HAS_BLOCKED).isEmpty());
    }

    @Test
    public void reportMarksUserAndAllTheirAdsReported() throws Exception {
        ParseUser seller = signUp("Sam Seller");
        ParseObject ad1 = postAd(seller, "Lampe", 10);
        ParseObject ad2 = postAd(seller, "Table", 50);
        signUp("Vic Viewer");

        profile(seller).findViewById(R.id.upOptionsButt).performClick();
        pick("Signalé");
        alert("Merci pour votre signalement");
        // The user's isReported flag is read once, while ADS_IS_REPORTED on both ads is polled
        // because it may be set later.
        assertTrue(ParseUser.getQuery().get(seller.getObjectId()).getBoolean("isReported"));
        waitForServer(() -> ad1.fetch().getBoolean(Configurations.ADS_IS_REPORTED) && ad2.fetch().getBoolean(Configurations.ADS_IS_REPORTED));
    }
}
