/*
 * Shows the app's terms text from a string resource in portrait, with the action bar hidden, and a
 * back button that closes the screen.
 */
package com.lormeren.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import java.util.Objects;

/**
 * The app's terms of use, from the terms_of_use string.
 */
public class TermsOfUse extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_of_use);
        //-- force portrait
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //-- hide actionbar
        Objects.requireNonNull(getSupportActionBar()).hide();

        //-- init views
        TextView titleTxt = findViewById(R.id.touTitleTxt);
        titleTxt.setTypeface(Configurations.osBold);
        TextView termsTxt = findViewById(R.id.touTermsTxt);
        termsTxt.setTypeface(Configurations.osRegular);
        // The text is set from the resource id, so it follows the device language if the resource
        // has translations.
        termsTxt.setText(R.string.terms_of_use);

        //-- Back button
        Button backButt = findViewById(R.id.touBackButt);
        backButt.setTypeface(Configurations.osRegular);
        backButt.setOnClickListener(v -> finish());
    }
}
