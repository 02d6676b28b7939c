/*
 * Tests the Intro screen. Signing up through the form creates and logs in a user with the full
 * name and an empty blocked list, and logging back in restores that same user. An empty field or a
 * wrong password raises an alert and leaves no one signed in.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.parse.ParseUser;

import org.junit.Test;

import java.util.UUID;

public class IntroTest extends AppTest {


    @Test
    public void signUpThenLogInThroughTheScreen() throws Exception {
        // A random 13-character username, "i" plus 12 UUID characters, so repeated runs against
        // one server do not collide.
        String name = "i" + UUID.randomUUID().toString().substring(0, 12);
        Intro in = open(Intro.class);
        type(in, R.id.inUsernameTxt, name);
        type(in, R.id.inPasswordTxt, "secret");
        type(in, R.id.inEmailTxt, name + "@example.com");
        type(in, R.id.inFullnameTxt, "Ines Intro");
        in.findViewById(R.id.inSignUpButt).performClick();
        // Intro finishes once sign-up succeeds, so finishing is the signal to read the current
        // user.
        waitFor(in::isFinishing);
        String id = ParseUser.getCurrentUser().getObjectId();
        ParseUser saved = ParseUser.getQuery().whereEqualTo("username", name).getFirst();
        assertEquals(id, saved.getObjectId());
        assertEquals("Ines Intro", saved.getString(Configurations.USER_FULLNAME));
        // Sign-up stores the blocked list as an existing, empty list.
        assertTrue(saved.getList(Configurations.USER_HAS_BLOCKED).isEmpty());

        ParseUser.logOut();
        Intro again = open(Intro.class);
        type(again, R.id.inUsernameTxt, name);
        type(again, R.id.inPasswordTxt, "secret");
        again.findViewById(R.id.inLoginButt).performClick();
        waitFor(again::isFinishing);
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void emptyFieldAndWrongPasswordAlert() throws Exception {
        ParseUser user = signUp("Ines Intro");
        ParseUser.logOut();
        Intro in = open(Intro.class);
        type(in, R.id.inUsernameTxt, user.getUsername());
        in.findViewById(R.id.inLoginButt).performClick();
        // With the password empty, login is refused with this alert.
        alert("Vous devez remplir tous les champs.");
        type(in, R.id.inPasswordTxt, "wrong");
        in.findViewById(R.id.inLoginButt).performClick();
        alert("Invalid username/password.");
        // A failed login keeps Intro open, and the current user has no object id.
        assertTrue(!in.isFinishing() && ParseUser.getCurrentUser().getObjectId() == null);
    }
}
