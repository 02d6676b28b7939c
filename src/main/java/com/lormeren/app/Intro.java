/*
 * Lets a guest log in or sign up against the Parse backend from one screen with four text fields.
 * Both buttons first reject empty fields with a local alert, then show a progress HUD and run the
 * Parse call in the background. The callback hides the HUD and either finishes the screen on
 * success or shows the server's error message. The close button just finishes.
 */
package com.lormeren.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Sign up or log in. On success the screen closes, so the user is back where they came from, now
 * signed in. A guest can also close it and keep browsing without an account.
 */
public class Intro extends AppCompatActivity {

    /**
     * The activity itself, kept so the click listeners can pass it to the alert and HUD helpers.
     */
    Context ctx = this;
    /**
     * Log in reads only the username and password fields; sign up reads all four.
     */
    EditText usernameTxt, passwordTxt, emailTxt, fullnameTxt;
    Button signUpButt, loginButt, closeButt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        //-- force portrait
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //-- hide actionbar
        Objects.requireNonNull(getSupportActionBar()).hide();

        //-- init views
        TextView titleTxt = findViewById(R.id.inTitleTxt);
        // Fonts come from shared typefaces in Configurations, so those must be loaded before this
        // screen is created.
        titleTxt.setTypeface(Configurations.osBold);
        usernameTxt = findViewById(R.id.inUsernameTxt);
        usernameTxt.setTypeface(Configurations.osRegular);
        passwordTxt = findViewById(R.id.inPasswordTxt);
        passwordTxt.setTypeface(Configurations.osRegular);
        emailTxt = findViewById(R.id.inEmailTxt);
        emailTxt.setTypeface(Configurations.osRegular);
        fullnameTxt = findViewById(R.id.inFullnameTxt);
        fullnameTxt.setTypeface(Configurations.osRegular);
        loginButt = findViewById(R.id.inLoginButt);
        loginButt.setTypeface(Configurations.osSemibold);
        signUpButt = findViewById(R.id.inSignUpButt);
        signUpButt.setTypeface(Configurations.osSemibold);
        closeButt = findViewById(R.id.inCloseButt);
        closeButt.setTypeface(Configurations.osRegular);


        //-- Log in button: username and password only
        loginButt.setOnClickListener(v -> {
            String username = usernameTxt.getText().toString();
            String password = passwordTxt.getText().toString();
            // matches("") is true only for empty text, so a field holding only spaces passes this
            // check and goes to the server.
            if (username.matches("") || password.matches("")) {
                Configurations.simpleAlert("Vous devez remplir tous les champs.", ctx);
            } else {
                // The HUD stays up until the callback hides it, so each path through the callback
                // must call hideHUD.
                Configurations.showHUD(ctx);
                ParseUser.logInInBackground(username, password, (user, e) -> {
                    // Hidden before the outcome is checked, so it goes away on success and on
                    // error alike.
                    Configurations.hideHUD();
                    if (e == null) {
                        // On success Parse holds the logged-in user as the current user, and the
                        // screen that opened this one gets control back.
                        finish();
                    } else {
                        // The alert shows the text of the ParseException, for example a wrong
                        // password or an unknown username.
                        Configurations.simpleAlert(e.getMessage(), ctx);
                    }
                });
            }
        });


        //-- Sign up button: all four fields
        signUpButt.setOnClickListener(v -> {
            String username = usernameTxt.getText().toString();
            String password = passwordTxt.getText().toString();
            String email = emailTxt.getText().toString();
            String fullName = fullnameTxt.getText().toString();
            // Sign up needs all four fields to be non-empty; the same empty-text rule applies as
            // for log in.
            if (username.matches("") || password.matches("") || email.matches("") || fullName.matches("")) {
                Configurations.simpleAlert("Vous devez remplir tous les champs.", ctx);
            } else {
                Configurations.showHUD(ctx);
                ParseUser user = new ParseUser();
                user.setUsername(username);
                user.setPassword(password);
                user.setEmail(email);
                // The full name is stored under the custom USER_FULLNAME column, apart from the
                // built-in username.
                user.put(Configurations.USER_FULLNAME, fullName);
                // AdInfo and Messages read this list, so it must exist from the start.
                user.put(Configurations.USER_HAS_BLOCKED, new ArrayList<String>());
                // The user is created on the server only here; the values above are local until
                // this call succeeds.
                user.signUpInBackground(e -> {
                    Configurations.hideHUD();
                    if (e == null) {
                        finish();
                    } else {
                        Configurations.simpleAlert(e.getMessage(), ctx);
                    }
                });
            }
        });


        //-- Close button: stay a guest
        closeButt.setOnClickListener(v -> finish());
    }
}
