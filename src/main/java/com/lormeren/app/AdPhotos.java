/*
 * Shows every photo of one ad, one under the other. onCreate looks up the ad by the "objectID"
 * extra and fetches its fields, then adds one full-width ImageView for each image column that
 * holds a file and lets Configurations.getParseImage fill each view in the background.
 */
package com.lormeren.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.Objects;

/**
 * All the photos of one ad, looked up by the "objectID" extra, one under the other.
 */
public class AdPhotos extends AppCompatActivity {

    Context ctx = this;
    Button backButt;
    LinearLayout photosLayout;
    ParseObject adObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_photos);
        //-- force portrait
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //-- hide actionbar
        Objects.requireNonNull(getSupportActionBar()).hide();

        //-- init views
        backButt = findViewById(R.id.adphotosBackButt);
        backButt.setTypeface(Configurations.osRegular);
        photosLayout = findViewById(R.id.adphotosPhotosLayout);

        //-- Back button
        backButt.setOnClickListener(v -> finish());

        //-- get the ad passed by AdInfo
        String objectID = getIntent().getStringExtra("objectID");
        // This is only a pointer carrying the id; fetchIfNeeded below loads the fields the loop
        // reads, and if it fails the alert shows and the layout stays empty.
        adObj = ParseObject.createWithoutData(Configurations.ADS_CLASS_NAME, objectID);
        try {
            adObj.fetchIfNeeded();

            //-- one ImageView for each photo the ad has
            String[] imageKeys = {Configurations.ADS_IMAGE1, Configurations.ADS_IMAGE2, Configurations.ADS_IMAGE3, Configurations.ADS_IMAGE4, Configurations.ADS_IMAGE5};
            // Columns without a file are skipped, so an ad with only image1 and image3 gets two
            // views, in that order, with no gap for image2.
            for (String key : imageKeys) {
                if (adObj.getParseFile(key) != null) {
                    ImageView imageView = new ImageView(ctx);
                    // Full width with wrap_content height, plus adjustViewBounds, keeps each
                    // photo's aspect ratio; the 16-pixel bottom padding spaces the photos apart.
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    imageView.setAdjustViewBounds(true);
                    imageView.setPadding(0, 0, 0, 16);
                    photosLayout.addView(imageView);
                    // The view is already in the layout, so it stays blank until the bytes arrive
                    // and decode.
                    Configurations.getParseImage(imageView, adObj, key);
                }
            }
        } catch (ParseException e) {
            Configurations.simpleAlert(e.getMessage(), ctx);
        }
    }
}
