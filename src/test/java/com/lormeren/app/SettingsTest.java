/*
 * Robolectric tests of the settings screen. They cover the full-name edit, the password reset,
 * copying the support address, the push switch, the avatar from camera or gallery, the terms page
 * and logout. Helpers find the EditText inside a dialog, read a user's avatar back from the
 * server, and drive the avatar-source dialog through to the picker result. Server writes are
 * checked by polling fresh queries.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.parse.ParseFile;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class SettingsTest extends AppTest {

    static EditText editText(View v) {
        // Depth-first search that returns the first EditText at or under v, or null if there is
        // none. For a view that is not a ViewGroup, the loop condition fails at once.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static ParseFile serverAvatar(ParseUser user) throws Exception {
        // The user is queried by id instead of reading the local ParseUser, so the result shows
        // what the screen saved on the server. It is null while no avatar is set.
        return ParseUser.getQuery().get(user.getObjectId()).getParseFile(Configurations.USER_AVATAR);
    }

    @Test
    public void editFullNameSavesOnServerAndEmptyAlerts() throws Exception {
        ParseUser user = signUp("Old Name");
        Settings s = open(Settings.class);
        s.findViewById(R.id.settFullnameButt).performClick();
        EditText field = s.findViewById(R.id.settOvEditText);
        // The edit overlay opens prefilled with the current full name.
        assertEquals("Old Name", field.getText().toString());
        field.setText("New Name");
        s.findViewById(R.id.settOvSaveButt).performClick();
        // The layout hides at once, while the server copy is polled because it may lag.
        assertEquals(View.GONE, s.findViewById(R.id.settOptionsLayout).getVisibility());
        waitForServer(() -> "New Name".equals(
                ParseUser.getQuery().get(user.getObjectId()).getString(Configurations.USER_FULLNAME)));

        s.findViewById(R.id.settFullnameButt).performClick();
        field.setText("");
        s.findViewById(R.id.settOvSaveButt).performClick();
        // Saving an empty name must bring up this alert.
        alert("Vous devez saisir quelque chose!");
    }

    @Test
    public void resetPasswordThanksAndContactUsCopiesAddress() throws Exception {
        ParseUser user = signUp("Pat");
        Settings s = open(Settings.class);
        s.findViewById(R.id.settResetPasswordButt).performClick();
        AlertDialog ask = alert("Saisissez l'adresse e-mail");
        // The dialog's field is found by walking its decor view with editText.
        editText(ask.getWindow().getDecorView()).setText(user.getEmail());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert("Merci, vous allez bientôt recevoir un email");

        s.findViewById(R.id.settContactUsButt).performClick();
        alert("Notre adresse e-mail a été copiée");
        ClipboardManager clip = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        // Contact us puts SUPPORT_EMAIL_ADDRESS on the clipboard as its first item.
        assertEquals(Configurations.SUPPORT_EMAIL_ADDRESS, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pushSwitchPersistsAcrossRestart() throws Exception {
        signUp("Pat");
        Switch sw = open(Settings.class).findViewById(R.id.settNotificationsSwitch);
        boolean before = sw.isChecked();
        sw.performClick();
        Switch again = open(Settings.class).findViewById(R.id.settNotificationsSwitch);
        assertNotEquals(before, again.isChecked());
        // The default given to getBoolean is the opposite of allowPush. The check therefore passes
        // only if "allowPush" was actually written to prefs and matches the in-memory flag.
        assertEquals(Configurations.allowPush, Configurations.prefs.getBoolean("allowPush", !Configurations.allowPush));
    }

    /** Picks the avatar source (0 camera, 1 gallery) and answers the started picker with data. */
    static void pickAvatar(Settings s, int source, Intent data) {
        s.findViewById(R.id.settProfilePhotoButt).performClick();
        // The source dialog may show after the click, so the wait also requires its list view
        // before any item is clicked.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Index 0 is the camera and 1 the gallery; the index is passed as both position and id.
        lv.performItemClick(lv.getAdapter().getView(source, null, lv), source, source);
        // getNextStartedActivity consumes the started intent, so each call answers exactly one
        // picker.
        Intent picker = shadowOf(s).getNextStartedActivity();
        assertNotNull(picker);
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, data);
    }

    @Test
    public void avatarFromCameraThenGallerySavedOnServer() throws Exception {
        ParseUser user = signUp("Pat");
        Settings s = open(Settings.class);
        File photo = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        Files.write(photo.toPath(), jpeg());
        // The camera result carries no data, so the screen reads the image.jpg written just above.
        pickAvatar(s, 0, null);
        waitForServer(() -> serverAvatar(user) != null);
        String cameraUrl = serverAvatar(user).getUrl();

        File picked = new File(s.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg());
        pickAvatar(s, 1, new Intent().setData(Uri.fromFile(picked)));
        // The gallery upload counts as done once the server URL differs from the camera one.
        waitForServer(() -> !cameraUrl.equals(serverAvatar(user).getUrl()));
        assertNotNull(serverAvatar(user).getData());

        // a camera photo that cannot be read leaves the avatar as it is
        String galleryUrl = serverAvatar(user).getUrl();
        // With image.jpg deleted, the next camera result cannot be read.
        Files.delete(photo.toPath());
        pickAvatar(s, 0, null);
        ok(alert("Impossible de lire cette photo"));
        assertEquals(galleryUrl, serverAvatar(user).getUrl());
    }

    /** Decoding for real, a camera file that holds no picture gives the alert, not a crash. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emptyCameraFileAlertsInsteadOfCrashing() throws Exception {
        // Under NATIVE graphics, bitmap decoding is real, so a zero-byte image.jpg decodes to
        // nothing and must end in the alert.
        signUp("Pat");
        Settings s = open(Settings.class);
        Files.write(new File(Environment.getExternalStorageDirectory(), "image.jpg").toPath(), new byte[0]);
        pickAvatar(s, 0, null);
        ok(alert("Impossible de lire cette photo"));
    }

    @Test
    public void termsOfUseShowTheTerms() throws Exception {
        signUp("Pat");
        Settings s = open(Settings.class);
        s.findViewById(R.id.settTosButt).performClick();
        // TermsOfUse is built from the intent Settings started and must show the terms_of_use
        // string.
        TermsOfUse terms = Robolectric.buildActivity(TermsOfUse.class, started(s, TermsOfUse.class)).setup().get();
        assertEquals(s.getString(R.string.terms_of_use), text(terms, R.id.touTermsTxt));
    }

    @Test
    public void logoutSendsToIntro() throws Exception {
        signUp("Pat");
        Settings s = open(Settings.class);
        s.findViewById(R.id.settLogoutButt).performClick();
        // Logout asks first, and only the positive button goes ahead.
        alert("Vous êtes sûr de vouloir vous déconnecter?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
        started(s, Intro.class);
        // After logout, getCurrentUser still returns an object, but one with no objectId.
        assertNull(ParseUser.getCurrentUser().getObjectId());
    }
}
