/*
 * Checks that AdInfo's photos button opens AdPhotos for the ad, and that AdPhotos adds one image
 * view for each stored photo and loads each into a bitmap.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AdPhotosTest extends AppTest {

    @Test
    public void photosButtonShowsEveryPhotoOfTheAd() throws Exception {
        ParseUser seller = signUp("Ana Seller");
        ParseObject ad = postAd(seller, "Commode", 150);
        // A second image besides the first one that postAd stores, so the ad has two photos.
        ad.put(Configurations.ADS_IMAGE2, new ParseFile("image.jpg", jpeg()));
        ad.save();
        ParseUser.logOut();

        AdInfo info = open(AdInfo.class, "objectID", ad.getObjectId());
        info.findViewById(R.id.adinfoShowPhotosButt).performClick();
        Intent intent = started(info, AdPhotos.class);
        assertEquals(ad.getObjectId(), intent.getStringExtra("objectID"));

        AdPhotos photos = Robolectric.buildActivity(AdPhotos.class, intent).setup().get();
        LinearLayout layout = photos.findViewById(R.id.adphotosPhotosLayout);
        // The views exist as soon as setup ends, one for each photo set on the ad.
        assertEquals(2, layout.getChildCount());
        // The pictures are downloaded asynchronously, so the test waits until both image views
        // hold bitmaps.
        waitFor(() -> ((ImageView) layout.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) layout.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
    }
}
