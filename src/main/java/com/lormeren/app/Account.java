package com.lormeren.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.parse.ParseUser;

/**
 * The signed-in user's own profile: UserProfile opened on the current user, without the follow and
 * options buttons, plus a Settings button and the tab bar.
 */
public class Account extends UserProfile {

    @Override
    protected void onStart() {
        super.onStart();
        //  if user has not logged in, send him/her to the Intro screen to sign in or sign up
        if (ParseUser.getCurrentUser().getObjectId() == null) {
            startActivity(new Intent(ctx, Intro.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // UserProfile shows the user whose id is in the extras: here the current user. A guest has
        // no id, so UserProfile's fetch fails (caught there) and the profile stays empty while
        // onStart sends them to Intro.
        getIntent().putExtra("userID", ParseUser.getCurrentUser().getObjectId());
        super.onCreate(savedInstanceState);

        //  your own profile: nothing to follow, block or report
        followButt.setVisibility(View.INVISIBLE);
        optionsButt.setVisibility(View.INVISIBLE);

        //  settings
        Button settingsButt = findViewById(R.id.accSettingsButt);
        settingsButt.setTypeface(Configurations.osSemibold);
        settingsButt.setOnClickListener(v -> startActivity(new Intent(ctx, Settings.class)));

        //   tabs from xml
        Button homeTabButt = findViewById(R.id.tab1);
        Button followingTabButt = findViewById(R.id.tab2);
        Button notificationsTabButt = findViewById(R.id.tab3);
        Button chatsTabButt = findViewById(R.id.tab4);

        homeTabButt.setOnClickListener(v -> startActivity(new Intent(ctx, Home.class)));
        followingTabButt.setOnClickListener(v -> startActivity(new Intent(ctx, FollowingAds.class)));
        notificationsTabButt.setOnClickListener(v -> startActivity(new Intent(ctx, NotificationsScreen.class)));
        chatsTabButt.setOnClickListener(v -> startActivity(new Intent(ctx, Chats.class)));
    }

    //  UserProfile's layout is shown inside account.xml, with the Settings button and the tab bar
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.account);
    }
}
