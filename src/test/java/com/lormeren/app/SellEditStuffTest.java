/*
 * Robolectric tests of the form that both posts new ads and edits existing ones. One test walks a
 * new ad from Home through a camera shot, a gallery pick, the text fields, a category and the
 * detected place. It then reads back from the server the saved ad, its keywords and the follower
 * notifications. Another test covers a canceled first photo, an unreadable shot and the alert for
 * each missing field. The third edits an ad posted beforehand, marks it as sold and deletes it,
 * answering each alert through the shared helpers.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class SellEditStuffTest extends AppTest {

    @Test
    public void sellNewAdWithCameraAndGalleryPhotosNotifiesFollowers() throws Exception {
        ParseUser seller = signUp("Sam Seller");
        List<ParseUser> followers = Arrays.asList(signUp("Fay Follower"), signUp("Finn Follower"));
        for (ParseUser follower : followers) {
            // Each Follow row puts the follower under FOLLOW_CURRENT_USER and the seller under
            // FOLLOW_IS_FOLLOWING. These are the two users that publishing later notifies.
            ParseObject follow = new ParseObject(Configurations.FOLLOW_CLASS_NAME);
            follow.put(Configurations.FOLLOW_CURRENT_USER, follower);
            follow.put(Configurations.FOLLOW_IS_FOLLOWING, seller);
            follow.save();
        }
        // The followers were signed up after the seller, so the seller logs back in before Home
        // opens.
        ParseUser.logIn(seller.getUsername(), "secret");

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.hSellStuffButt).performClick();
        // The form is built from the exact intent Home started, so any extras Home sets reach it.
        SellEditStuff sell = Robolectric.buildActivity(SellEditStuff.class, started(home, SellEditStuff.class)).setup().get();

        // The camera opens first; its shot goes to image.jpg and fills the first slot.
        Intent camera = shadowOf(sell).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().endsWith("image.jpg"));
        // The jpeg is written to the path named in the camera intent before the result arrives. A
        // RESULT_OK with null data leaves the form to read that file.
        Files.write(new File(Environment.getExternalStorageDirectory(), "image.jpg").toPath(), jpeg());
        shadowOf(sell).receiveResult(camera, Activity.RESULT_OK, null);
        ImageView slot2 = sell.findViewById(R.id.sesPhoto2Butt);
        // The second slot is enabled only once a first photo is attached.
        assertTrue(slot2.isEnabled());

        // The second slot takes a photo from the gallery.
        slot2.performClick();
        pick("Photothèque");
        Intent chooser = shadowOf(sell).getNextStartedActivityForResult().intent;
        // The gallery goes through a chooser, so the ACTION_GET_CONTENT request is read from the
        // wrapped EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = new File(sell.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg());
        // Unlike the camera, the gallery result carries the picked file's URI as its data.
        shadowOf(sell).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(slot2.getDrawable() instanceof BitmapDrawable);

        type(sell, R.id.sesAdTitleTxt, "Vélo Rouge");
        type(sell, R.id.sesAdPriceTxt, "120");
        type(sell, R.id.sesDescriptionTxt, "Très bon état");
        // The switch is clicked once, and the saved ADS_IS_NEGOTIABLE is checked below to be
        // false.
        sell.findViewById(R.id.sesNegotiableSwitch).performClick();
        sell.findViewById(R.id.sesCategoryButt).performClick();
        pick(Configurations.categoriesArray[2]);
        // With a place available, the location button shows two parts without commas, joined by ",
        // ".
        assertTrue(text(sell, R.id.sesLocationButt).matches("[^,]+, [^,]+"));
        sell.findViewById(R.id.sesSellButt).performClick();
        // The success alert must be answered before the form finishes.
        ok(alert("Félicitation"));
        assertTrue(sell.isFinishing());

        ParseObject ad = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME)
                .whereEqualTo(Configurations.ADS_SELLER_POINTER, seller).getFirst();
        assertEquals("Vélo Rouge", ad.getString(Configurations.ADS_TITLE));
        assertEquals(120, ad.getInt(Configurations.ADS_PRICE));
        assertEquals("€", ad.getString(Configurations.ADS_CURRENCY));
        assertEquals("Multimédia", ad.getString(Configurations.ADS_CATEGORY));
        assertEquals("Très bon état", ad.getString(Configurations.ADS_DESCRIPTION));
        assertFalse(ad.getBoolean(Configurations.ADS_IS_NEGOTIABLE));
        assertFalse(ad.getBoolean(Configurations.ADS_IS_SOLD));
        ParseGeoPoint place = ad.getParseGeoPoint(Configurations.ADS_LOCATION);
        assertEquals(lat, place.getLatitude(), 1e-6);
        assertEquals(lng, place.getLongitude(), 1e-6);
        assertNotNull(ad.getParseFile(Configurations.ADS_IMAGE1).getUrl());
        assertNotNull(ad.getParseFile(Configurations.ADS_IMAGE2).getUrl());
        assertNull(ad.getParseFile(Configurations.ADS_IMAGE3));
        // The keywords are the title, then the description, then the seller's full name, each
        // split on spaces and lower-cased in order. "Vélo Rouge" gives vélo, rouge; "Très bon
        // état" gives très, bon, état; "Sam Seller" gives sam, seller.
        assertEquals(Arrays.asList("vélo", "rouge", "très", "bon", "état", "sam", "seller"),
                ad.getList(Configurations.ADS_KEYWORDS));

        // Each follower gets a notification and is added to the ad's followedBy.
        ParseQuery<ParseObject> notes = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME)
                .whereEqualTo(Configurations.NOTIFICATIONS_CURRENT_USER, seller)
                .whereContainedIn(Configurations.NOTIFICATIONS_OTHER_USER, followers);
        List<String> ids = Arrays.asList(followers.get(0).getObjectId(), followers.get(1).getObjectId());
        // These are polled rather than read once. There must be exactly two notifications from the
        // seller to the followers, and ADS_FOLLOWED_BY must hold both followers' ids.
        waitForServer(() -> notes.count() == 2
                && ad.fetch().getList(Configurations.ADS_FOLLOWED_BY).containsAll(ids));
        // The text holds the seller's full name and the quoted title, with two spaces after the
        // colon.
        assertEquals("Sam Seller vient de publier une annonce:  'Vélo Rouge'",
                notes.getFirst().getString(Configurations.NOTIFICATIONS_TEXT));
    }

    @Test
    public void newAdClosesOnCanceledFirstPhotoAndAlertsMissingFields() throws Exception {
        ParseUser seller = signUp("Mia Seller");
        // Opened with isFirstPhoto true, the form launches the camera at once, and canceling that
        // first shot closes it.
        SellEditStuff canceled = open(SellEditStuff.class, "isFirstPhoto", true);
        shadowOf(canceled).receiveResult(shadowOf(canceled).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(canceled.isFinishing());

        // location denied and no place picked on the map
        Configurations.chosenLocation = null;
        // With no chosen place and both location permissions denied, the form has no location to
        // save.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SellEditStuff sell = open(SellEditStuff.class, "isFirstPhoto", true);
        // a camera shot that cannot be read fills no slot
        shadowOf(sell).receiveResult(shadowOf(sell).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        // This test writes no image.jpg, so the OK result ends in the unreadable-photo alert and
        // no photo id is recorded.
        ok(alert("Impossible de lire cette photo"));
        assertTrue(sell.photoAttachedIDs.isEmpty());
        int[] fields = {R.id.sesAdTitleTxt, R.id.sesAdPriceTxt, R.id.sesDescriptionTxt};
        String[] values = {"Lampe", "15", "Lampe de bureau"};
        for (int i = 0; i < fields.length; i++) {
            type(sell, fields[i], values[i]);
        }
        // No category yet, then each text field left empty in turn.
        for (int missing = -1; missing < fields.length; missing++) {
            if (missing == 0) {
                sell.findViewById(R.id.sesCategoryButt).performClick();
                pick(Configurations.categoriesArray[0]);
            }
            if (missing >= 0) {
                type(sell, fields[missing], "");
            }
            sell.findViewById(R.id.sesSellButt).performClick();
            ok(alert("Veuillez vous assurer"));
            if (missing >= 0) {
                type(sell, fields[missing], values[missing]);
            }
        }
        // With all fields and a category set, the place is what remains missing, listed as "•
        // Emplacement". The form stays open and the server holds no ad from this seller.
        sell.findViewById(R.id.sesSellButt).performClick();
        ok(alert("• Emplacement"));
        assertFalse(sell.isFinishing());
        assertEquals(0, ParseQuery.getQuery(Configurations.ADS_CLASS_NAME)
                .whereEqualTo(Configurations.ADS_SELLER_POINTER, seller).count());
    }

    @Test
    public void editOwnAdUpdatesMarksAsSoldAndDeletes() throws Exception {
                ParseUser seller = signUp("Eve Seller");
        // As the assertions below show, postAd's ad has the description "description of " plus its
        // title, and the first category.
        ParseObject ad = postAd(seller, "Table basse", 40);

        SellEditStuff edit = openEdit(ad);
        assertEquals("Table basse", text(edit, R.id.sesAdTitleTxt));
        assertEquals("40", text(edit, R.id.sesAdPriceTxt));
        assertEquals("description of Table basse", text(edit, R.id.sesDescriptionTxt));
        assertEquals(Configurations.categoriesArray[0], text(edit, R.id.sesCategoryButt));
        // An unsold ad opened for editing shows the mark-as-sold button.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.sesMarkAsSoldButt).getVisibility());
        type(edit, R.id.sesAdTitleTxt, "Table ronde");
        edit.findViewById(R.id.sesSellButt).performClick();
        ok(alert("Félicitation"));
        assertTrue(edit.isFinishing());
        ad.fetch();
        assertEquals("Table ronde", ad.getString(Configurations.ADS_TITLE));
        // Saving rebuilds the keywords from the new title, and the saved location still matches
        // lat.
        assertTrue(ad.getList(Configurations.ADS_KEYWORDS).contains("ronde"));
        assertEquals(lat, ad.getParseGeoPoint(Configurations.ADS_LOCATION).getLatitude(), 1e-6);

        SellEditStuff sold = openEdit(ad);
        sold.findViewById(R.id.sesMarkAsSoldButt).performClick();
        // Marking as sold takes two alerts: a confirmation, then the success message.
        ok(alert("marquer cet article comme Vendu"));
        ok(alert("marqué comme Vendu!"));
        assertTrue(sold.isFinishing());
        assertTrue(ad.fetch().getBoolean(Configurations.ADS_IS_SOLD));
        assertTrue(Configurations.mustDismiss); // AdInfo beneath closes on it and clears it
        // mustDismiss is static, so it is cleared here to keep it from reaching later steps and
        // tests.
        Configurations.mustDismiss = false;

        // Editing a sold ad keeps it sold.
        SellEditStuff soldEdit = openEdit(ad);
        type(soldEdit, R.id.sesAdPriceTxt, "35");
        soldEdit.findViewById(R.id.sesSellButt).performClick();
        ok(alert("Félicitation"));
        assertEquals(35, ad.fetch().getInt(Configurations.ADS_PRICE));
        assertTrue(ad.getBoolean(Configurations.ADS_IS_SOLD));

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Home's first grid cell shows the sold badge for the sold ad.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.cadSoldBadge).getVisibility());

        SellEditStuff delete = openEdit(ad);
        // Once the ad is sold, the edit screen hides the mark-as-sold button (INVISIBLE, not
        // GONE).
        assertEquals(View.INVISIBLE, delete.findViewById(R.id.sesMarkAsSoldButt).getVisibility());
        // Deleting asks for confirmation and reports success before the screen closes. Afterwards
        // the server no longer returns the ad by its id.
        delete.findViewById(R.id.sesdeleteItemButt).performClick();
        ok(alert("supprimer cette annonce"));
        ok(alert("bien été supprimée"));
        assertTrue(delete.isFinishing());
        assertEquals(0, ParseQuery.getQuery(Configurations.ADS_CLASS_NAME)
                .whereEqualTo("objectId", ad.getObjectId()).count());
    }

    /** The edit screen as AdInfo's "Modifier" opens it, once the ad's first photo is shown. */
    private static SellEditStuff openEdit(ParseObject ad) {
        // The ad's id is passed as the objectID extra, the same way AdInfo passes it.
        SellEditStuff edit = open(SellEditStuff.class, "objectID", ad.getObjectId());
        ImageView photo1 = edit.findViewById(R.id.sesPhoto1Butt);
        // Callers read the fields right after this returns, so it waits until the first photo has
        // been decoded into a BitmapDrawable.
        waitFor(() -> photo1.getDrawable() instanceof BitmapDrawable);
        return edit;
    }




}
