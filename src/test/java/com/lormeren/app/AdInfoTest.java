/*
 * Drives AdInfo under Robolectric against a live Parse server, checking details, map, likes,
 * profile links, reporting, seller options and chat. Each test signs up users and posts ads
 * through AppTest, opens the screen with the ad's objectID extra, clicks views, and then checks
 * started intents, alerts or the server's data. Server writes finish in the background, so checks
 * poll with waitForServer instead of asserting once.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AdInfoTest extends AppTest {

    /**
     * Fetches a fresh copy from the server with a blocking query, so the check sees what AdInfo
     * saved rather than the test's local object.
     */
    private static ParseObject onServer(ParseObject o) throws ParseException {
        return ParseQuery.getQuery(o.getClassName()).get(o.getObjectId());
    }



    @Test
    public void detailsFromHomeCountViewShowFieldsMapAndBack() throws Exception {
        // Two ads at the same spot: a negotiable one with set counters, and a fixed-price one
        // checked near the end.
        ParseUser seller = signUp("Ana Seller");
        ParseObject ad = postAd(seller, "Vélo bleu", 120);
        ad.put(Configurations.ADS_IS_NEGOTIABLE, true);
        ad.put(Configurations.ADS_VIEWS, 1500);
        ad.put(Configurations.ADS_LIKES, 7);
        ad.save();
        ParseObject fixed = postAd(seller, "Lampe", 120);
        // Logged out, so the ad is opened by a guest, as from Home.
        ParseUser.logOut();

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // The grid's order is not assumed; the position holding the negotiable ad is found and
        // clicked.
        int pos = ((ParseObject) grid.getAdapter().getItem(0)).getObjectId().equals(ad.getObjectId()) ? 0 : 1;
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        // Home passes only the ad's object id to AdInfo.
        Intent intent = started(home, AdInfo.class);
        assertEquals(ad.getObjectId(), intent.getStringExtra("objectID"));
        AdInfo screen = Robolectric.buildActivity(AdInfo.class, intent).setup().get();

        // Opening the ad adds one view on the server: 1500 becomes 1501.
        waitForServer(() -> onServer(ad).getInt(Configurations.ADS_VIEWS) == 1501);
        assertEquals("Vélo bleu", text(screen, R.id.adinfoAdTitletxt));
        // A negotiable ad shows the amount, then the currency, then a suffix.
        assertEquals("120€ - Negotiable", text(screen, R.id.adinfoPriceTxt));
        assertEquals(Configurations.timeAgoSinceDate(ad.getCreatedAt()), text(screen, R.id.adinfoDateTxt));
        // A count of 1500 is shown shortened, as 1.5K.
        assertEquals("1.5K", text(screen, R.id.adinfoViewsTxt));
        assertEquals("7", text(screen, R.id.adinfoLikesTxt));
        assertEquals("description of Vélo bleu", text(screen, R.id.adinfoDescriptionTxt));
        // The expected location text is built from the same Geocoder lookup on the ad's
        // coordinates: locality, then country.
        Address place = new Geocoder(screen, Locale.getDefault()).getFromLocation(lat, lng, 1).get(0);
        assertEquals(place.getLocality() + ", " + place.getCountryName(), text(screen, R.id.adinfoLocationTxt));

        // the map is centred on the ad's pin; a tap opens the place in a maps app
        GoogleMap map = ((MapView) screen.findViewById(R.id.adinfoMapView)).getMap();
        LatLng pin = new LatLng(lat, lng);
        waitFor(() -> pin.equals(map.getCameraPosition().target));
        // The tap is slightly north of the pin, yet the geo URI below still carries the ad's own
        // coordinates.
        map.performClick(new LatLng(lat + 0.01, lng));
        Intent geo = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // Locale.ENGLISH keeps a dot as decimal separator in the expected URI.
        assertEquals(Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f", lat, lng)), geo.getData());

        screen.findViewById(R.id.adinfoBackButt).performClick();
        assertTrue(screen.isFinishing());
        // Going back sets noReload, so the previous screen keeps its list instead of querying
        // again.
        assertTrue(Configurations.noReload);

        // a fixed price puts the currency first; the ad's pin shows without the location permission too
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        AdInfo other = open(AdInfo.class, "objectID", fixed.getObjectId());
        // A fixed-price ad shows the currency before the amount, with no suffix.
        assertEquals("€120", text(other, R.id.adinfoPriceTxt));
        GoogleMap otherMap = ((MapView) other.findViewById(R.id.adinfoMapView)).getMap();
        // The map may not exist yet, so it is checked for null before reading the camera.
        waitFor(() -> otherMap != null && pin.equals(otherMap.getCameraPosition().target));
    }

    @Test
    public void likeNotifiesSellerUnlikeUndoesGuestGoesToIntro() throws Exception {
        ParseUser seller = signUp("Ana Seller");
        ParseObject ad = postAd(seller, "Guitare", 80);
        String buyerId = signUp("Bob Buyer").getObjectId();
        AdInfo screen = open(AdInfo.class, "objectID", ad.getObjectId());

        // The buyer's first tap sets the likes to 1 and adds the buyer's id to the liked-by list.
        screen.findViewById(R.id.adinfoLikeButt).performClick();
        // Notifications addressed to the seller; exactly one must appear after the like.
        ParseQuery<ParseObject> notes = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME)
                .whereEqualTo(Configurations.NOTIFICATIONS_OTHER_USER, seller);
        waitForServer(() -> {
            ParseObject now = onServer(ad);
            return now.getInt(Configurations.ADS_LIKES) == 1 && notes.count() == 1
                    && now.getList(Configurations.ADS_LIKED_BY).equals(Arrays.asList(buyerId));
        });
        // The notification text names the ad's title.
        assertTrue(notes.getFirst().getString(Configurations.NOTIFICATIONS_TEXT).contains("Guitare"));

        // A second tap by the same user undoes it: the count goes back to 0 and the list is empty.
        screen.findViewById(R.id.adinfoLikeButt).performClick();
        waitForServer(() -> {
            ParseObject now = onServer(ad);
            return now.getInt(Configurations.ADS_LIKES) == 0 && now.getList(Configurations.ADS_LIKED_BY).isEmpty();
        });

        ParseUser.logOut();
        AdInfo guest = open(AdInfo.class, "objectID", ad.getObjectId());
        // A guest cannot like, and is sent to Intro instead.
        guest.findViewById(R.id.adinfoLikeButt).performClick();
        started(guest, Intro.class);
    }

    @Test
    public void avatarOpensSellerProfileOrOwnAccount() throws Exception {
        ParseUser seller = signUp("Ana Seller");
        String sellerName = seller.getUsername();
        ParseObject ad = postAd(seller, "Table", 40);
        signUp("Bob Buyer");
        AdInfo screen = open(AdInfo.class, "objectID", ad.getObjectId());
        // A buyer tapping the avatar goes to UserProfile with the seller's id as the userID extra.
        screen.findViewById(R.id.adinfoAvatarImg).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(seller.getObjectId(), started(screen, UserProfile.class).getStringExtra("userID"));

        // Logged back in as the seller, the same tap opens Account instead of a profile.
        ParseUser.logIn(sellerName, "secret");
        AdInfo own = open(AdInfo.class, "objectID", ad.getObjectId());
        own.findViewById(R.id.adinfoAvatarImg).performClick();
        waitFor(() -> shadowOf(own).peekNextStartedActivity() != null);
        started(own, Account.class);
    }

    @Test
    public void reportHidesTheAdFromHome() throws Exception {
        ParseUser seller = signUp("Ana Seller");
        ParseObject ad = postAd(seller, "Canapé", 300);
        postAd(seller, "Chaise", 20);
        signUp("Bob Buyer");
        AdInfo screen = open(AdInfo.class, "objectID", ad.getObjectId());

        // The options menu is a list dialog; the report item asks for confirmation, then shows a
        // second alert once done.
        screen.findViewById(R.id.adinfoOptionsButt).performClick();
        pick("Signaler l'annonce");
        alert("signalée cette annonce").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert("L'annonce a été signalée");
        // The ad's reported flag must reach the server before Home is checked.
        waitForServer(() -> onServer(ad).getBoolean(Configurations.ADS_IS_REPORTED));

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        GridView grid = home.findViewById(R.id.hAdsGridView);
        // Waits for any result, then requires exactly one, so the reported ad is left out and only
        // the other ad remains.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Chaise", ((ParseObject) grid.getAdapter().getItem(0)).getString(Configurations.ADS_TITLE));
    }

    @Test
    public void sellerOptionsEditShareAndDeleteWithChats() throws Exception {
        ParseUser seller = signUp("Ana Seller");
        ParseObject ad = postAd(seller, "Piano", 900);
        // A chat pointing at the ad, so deleting the ad must remove it too.
        ParseObject chat = new ParseObject(Configurations.CHATS_CLASS_NAME);
        chat.put(Configurations.CHATS_AD_POINTER, ad);
        chat.put(Configurations.CHATS_SENDER, seller);
        chat.save();
        AdInfo screen = open(AdInfo.class, "objectID", ad.getObjectId());

        screen.findViewById(R.id.adinfoOptionsButt).performClick();
        pick("Modifier");
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // Edit hands the ad's object id to SellEditStuff.
        assertEquals(ad.getObjectId(), started(screen, SellEditStuff.class).getStringExtra("objectID"));

        ImageView image = screen.findViewById(R.id.adinfoImage);
        // Share sends the shown picture, so the test waits until the image view holds a loaded
        // bitmap.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        screen.findViewById(R.id.adinfoOptionsButt).performClick();
        pick("Partager");
        // Share opens a chooser that wraps an ACTION_SEND intent with a JPEG passed through a
        // content URI.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text carries both the ad title and the seller's full name.
        assertTrue(shared, shared.contains("Piano") && shared.contains("Ana Seller"));

        screen.findViewById(R.id.adinfoOptionsButt).performClick();
        // Delete asks for confirmation, then removes the chats about the ad and the ad itself.
        pick("Supprimer");
        alert("supprimer cette annonce").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert("Votre annonce a été supprimée!");
        ParseQuery<ParseObject> chats = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME)
                .whereEqualTo("objectId", chat.getObjectId());
        // Chats are polled first; once they are gone, the ad is checked with a single query.
        waitForServer(() -> chats.count() == 0);
        List<ParseObject> left = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME)
                .whereEqualTo("objectId", ad.getObjectId()).find();
        assertTrue(left.isEmpty());
    }

    @Test
    public void chatOpensMessagesUnlessSellerBlockedYou() throws Exception {
        ParseUser seller = signUp("Ana Seller");
        String sellerName = seller.getUsername();
        ParseObject ad = postAd(seller, "Tapis", 60);
        ParseUser buyer = signUp("Bob Buyer");
        String buyerName = buyer.getUsername();
        AdInfo screen = open(AdInfo.class, "objectID", ad.getObjectId());
        // The chat button opens Messages with the ad's id and the seller's id.
        screen.findViewById(R.id.adinfoChatButt).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chat = started(screen, Messages.class);
        assertEquals(ad.getObjectId(), chat.getStringExtra("objectID"));
        assertEquals(seller.getObjectId(), chat.getStringExtra("userID"));

        ParseUser me = ParseUser.logIn(sellerName, "secret");
        // The seller blocks the buyer by listing the buyer's object id in the seller's blocked
        // list.
        me.put(Configurations.USER_HAS_BLOCKED, Arrays.asList(buyer.getObjectId()));
        me.save();
        ParseUser.logIn(buyerName, "secret");
        AdInfo blocked = open(AdInfo.class, "objectID", ad.getObjectId());
        blocked.findViewById(R.id.adinfoChatButt).performClick();
        // The blocked buyer gets an alert naming the seller; no screen starts and AdInfo stays
        // open.
        alert("Ana Seller has blocked you");
        assertNull(shadowOf(blocked).getNextStartedActivity());
        assertFalse(blocked.isFinishing());
    }
}
