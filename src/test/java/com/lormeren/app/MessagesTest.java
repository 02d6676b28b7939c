/*
 * Tests the Messages chat screen, which writes rows of the Messages and Chats Parse classes. It
 * covers sending text and photos from an ad, the header links to the profile and the ad, and the
 * options menu for block, unblock, report and delete. Every Messages activity is made through
 * messages(), which records its controller so closeScreens can destroy it after each test. The
 * static helpers query an ad's message and chat rows on the server and count per-user deletions.
 * The tests check those server rows as well as the screen.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesTest extends AppTest {

    /**
     * Controllers of every Messages built by messages(), kept in creation order so closeScreens
     * can end each one.
     */
    private final List<ActivityController<Messages>> screens = new ArrayList<>();

    /** Finishes every Messages screen, which cancels its 20 s refresh timer. */
    @After
    public void closeScreens() {
        // Runs pause, stop and destroy in that order, as a real activity goes away. This keeps the
        // screen's timers from running into later tests.
        for (ActivityController<Messages> c : screens) c.pause().stop().destroy();
    }

    /** Messages built from the intent its caller started, once its first query has listed. */
    Messages messages(Intent intent) {
        ActivityController<Messages> c = Robolectric.buildActivity(Messages.class, intent).setup();
        screens.add(c);
        ListView list = c.get().findViewById(R.id.messMessagesListView);
        // A non-null adapter means the first query has answered, even if the list is still empty.
        waitFor(() -> list.getAdapter() != null);
        return c.get();
    }

    /** Types text and presses send. */
    static void send(Messages m, String text) {
        type(m, R.id.messMessageTxt, text);
        m.findViewById(R.id.messSendButt).performClick();
    }


    /**
     * Returns rows of the given class whose ad pointer is this ad, oldest first by createdAt. The
     * same pointer key is used for both the Messages and the Chats class.
     */
    static List<ParseObject> rows(String cls, ParseObject ad) throws Exception {
        ParseQuery<ParseObject> q = ParseQuery.getQuery(cls);
        q.whereEqualTo(Configurations.MESSAGES_AD_POINTER, ad);
        q.orderByAscending("createdAt");
        return q.find();
    }

    @Test
    public void chatFromAdSendsTextAndPhotos() throws Exception {
        ParseUser seller = signUp("Sara Seller");
        ParseObject ad = postAd(seller, "Lampe ancienne", 40);
        ParseUser buyer = signUp("Bob Buyer");

        AdInfo adInfo = open(AdInfo.class, "objectID", ad.getObjectId());
        adInfo.findViewById(R.id.adinfoChatButt).performClick();
        // The chat button starts Messages only after some asynchronous work, so the test waits for
        // a started intent before reading it.
        waitFor(() -> shadowOf(adInfo).peekNextStartedActivity() != null);
        Messages m = messages(started(adInfo, Messages.class));
        assertEquals("Lampe ancienne", text(m, R.id.messAdTitleTxt));
        assertEquals("Sara Seller", text(m, R.id.messFullnameTxt));
        ListView list = m.findViewById(R.id.messMessagesListView);

        // An empty message is refused with an alert, and nothing is sent.
        send(m, "");
        alert("Vous devez saisir quelque chose");
        send(m, "Toujours dispo ?");
        waitFor(() -> list.getAdapter().getCount() == 1);
        View cell = list.getAdapter().getView(0, null, list);
        TextView text = cell.findViewById(R.id.sMessTxt);
        waitFor(() -> text.getText().toString().equals("Toujours dispo ?"));
        // Once the text is sent, the input box is empty.
        assertEquals("", text(m, R.id.messMessageTxt));
        // The chat row's last message follows the sent text once the server holds it.
        waitForServer(() -> "Toujours dispo ?".equals(lastMessage(ad)));

        // camera, then gallery: each result is sent at once as a photo message
        File photo = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg());
        }
        m.findViewById(R.id.messUploadPicButt).performClick();
        pick("Appareil photo");
        Intent camera = shadowOf(m).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // RESULT_OK with null data stands for a successful capture into the file written above.
        shadowOf(m).receiveResult(camera, Activity.RESULT_OK, null);
        // Each photo message shows [Photo] as the chat's last message.
        waitForServer(() -> list.getAdapter().getCount() == 2 && "[Photo]".equals(lastMessage(ad)));
        m.findViewById(R.id.messUploadPicButt).performClick();
        pick("Photothèque");
        Intent gallery = shadowOf(m).getNextStartedActivity();
        // The gallery goes through a chooser, and its result carries the file's Uri as its data.
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadowOf(m).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> list.getAdapter().getCount() == 3);
        // a cell reused from a photo row shows a text message's words again
        View reused = list.getAdapter().getView(1, null, list);
        waitFor(() -> reused.findViewById(R.id.sMessTxt).getVisibility() == View.INVISIBLE);
        list.getAdapter().getView(0, reused, list);
        waitFor(() -> text(reused, R.id.sMessTxt).equals("Toujours dispo ?"));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.sMessTxt).getVisibility());

        List<ParseObject> sent = rows(Configurations.MESSAGES_CLASS_NAME, ad);
        // Three messages, one text and two photos, in the oldest-first order rows() returns.
        assertEquals(3, sent.size());
        ParseObject first = sent.get(0);
        assertEquals(buyer.getObjectId(), first.getParseUser(Configurations.MESSAGES_SENDER).getObjectId());
        assertEquals(seller.getObjectId(), first.getParseUser(Configurations.MESSAGES_RECEIVER).getObjectId());
        assertEquals("Toujours dispo ?", first.getString(Configurations.MESSAGES_MESSAGE));
        // A text message carries no image file.
        assertNull(first.getParseFile(Configurations.MESSAGES_IMAGE));
        for (ParseObject p : sent.subList(1, 3)) {
            assertEquals("[Photo]", p.getString(Configurations.MESSAGES_MESSAGE));
            assertTrue(p.getParseFile(Configurations.MESSAGES_IMAGE).getData().length > 0);
        }
        List<ParseObject> chats = rows(Configurations.CHATS_CLASS_NAME, ad);
        assertEquals(1, chats.size());
        // Exactly one chat row exists, and its id is the buyer's object id followed by the
        // seller's.
        assertEquals(buyer.getObjectId() + seller.getObjectId(), chats.get(0).getString(Configurations.CHATS_ID));
    }

    @Test
    public void headerOpensOtherProfileAndAd() throws Exception {
        ParseUser seller = signUp("Sara Seller");
        ParseObject ad = postAd(seller, "Table", 25);
        signUp("Bob Buyer");
        // Opens a chat straight from an intent built as AdInfo's button builds it.
        Messages m = messages(chatWith(ad, seller));

        m.findViewById(R.id.messAvatarImg).performClick();
        // The avatar opens the other user's profile, and the ad image opens the ad.
        assertEquals(seller.getObjectId(), started(m, UserProfile.class).getStringExtra("userID"));
        m.findViewById(R.id.messAdImage).performClick();
        assertEquals(ad.getObjectId(), started(m, AdInfo.class).getStringExtra("objectID"));

        // deleting a conversation with no message yet just closes it
        m.findViewById(R.id.messOptionsButt).performClick();
        pick("Supprimer le message");
        alert("Vous êtes sûr").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(m::isFinishing);
    }

    @Test
    public void optionsBlockReportAndDeleteConversation() throws Exception {
        ParseUser seller = signUp("Sara Seller");
        ParseObject ad = postAd(seller, "Chaise", 15);
        ParseUser buyer = signUp("Bob Buyer");
        Messages m = messages(chatWith(ad, seller));
        send(m, "Bonjour");
        ListView list = m.findViewById(R.id.messMessagesListView);
        waitFor(() -> list.getAdapter().getCount() == 1);

        m.findViewById(R.id.messOptionsButt).performClick();
        // Block adds the seller's id to the buyer's blocked list on the server. The menu then
        // offers Débloquer, which removes it again.
        pick("Bloquer");
        alert("Vous avez bloqué Sara Seller");
        assertTrue(ParseUser.getQuery().get(buyer.getObjectId())
                .getList(Configurations.USER_HAS_BLOCKED).contains(seller.getObjectId()));
        m.findViewById(R.id.messOptionsButt).performClick();
        pick("Débloquer");
        alert("Vous avez débloqué Sara Seller");
        assertFalse(ParseUser.getQuery().get(buyer.getObjectId())
                .getList(Configurations.USER_HAS_BLOCKED).contains(seller.getObjectId()));

        m.findViewById(R.id.messOptionsButt).performClick();
        pick("Signalé l'utilisateur");
        alert("Merci pour votre signalement");
        // Reporting marks the seller as reported at once, and the ad once the server has caught
        // up.
        assertTrue(ParseUser.getQuery().get(seller.getObjectId()).getBoolean("isReported"));
        waitForServer(() -> ParseQuery.getQuery(Configurations.ADS_CLASS_NAME).get(ad.getObjectId())
                .getBoolean(Configurations.ADS_IS_REPORTED));

        // the seller answers, then the buyer (who sees both) deletes the conversation: its rows
        // stay on the server, marked deleted by the buyer, and no longer show for the buyer
        ParseUser.logIn(seller.getUsername(), "secret");
        send(messages(chatWith(ad, buyer)), "Oui");
        waitForServer(() -> "Oui".equals(lastMessage(ad)));
        ParseUser.logIn(buyer.getUsername(), "secret");
        Messages again = messages(chatWith(ad, seller));
        // Both messages show to the buyer: Bonjour from the buyer and Oui from the seller.
        assertEquals(2, ((ListView) again.findViewById(R.id.messMessagesListView)).getAdapter().getCount());
        // each load scrolls down once and leaves no timer thread behind
        long timers = timerThreads();
        again.queryMessages();
        again.queryMessages();
        long start = System.currentTimeMillis();
        // After two back-to-back loads, waits two and a half seconds, then requires no more Timer-
        // threads than before.
        waitFor(() -> System.currentTimeMillis() - start > 2500);
        waitFor(() -> timerThreads() <= timers);
        again.findViewById(R.id.messOptionsButt).performClick();
        pick("Supprimer le message");
        alert("Vous êtes sûr").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delete finishes the screen and marks both message rows as deleted by the buyer instead
        // of removing them.
        waitForServer(() -> again.isFinishing() && deletedBy(ad, buyer) == 2);
        ParseObject chat = rows(Configurations.CHATS_CLASS_NAME, ad).get(0);
        // The chat row also stays, with only the buyer in its deleted-by list.
        assertEquals(Collections.singletonList(buyer.getObjectId()), chat.getList(Configurations.CHATS_DELETED_BY));
        // A fresh Messages for the buyer shows none of the deleted messages, even though the rows
        // still exist.
        assertEquals(0, ((ListView) messages(chatWith(ad, seller)).findViewById(R.id.messMessagesListView))
                .getAdapter().getCount());
    }

    /** The intent AdInfo's chat button (and a Chats row) builds. */
    static Intent chatWith(ParseObject ad, ParseUser other) {
        return new Intent(RuntimeEnvironment.getApplication(), Messages.class)
                .putExtra("objectID", ad.getObjectId()).putExtra("userID", other.getObjectId());
    }

    static String lastMessage(ParseObject ad) throws Exception {
        List<ParseObject> chats = rows(Configurations.CHATS_CLASS_NAME, ad);
        // Returns null unless exactly one chat row exists for the ad, so the waits that use this
        // never pass on a duplicated chat.
        return chats.size() == 1 ? chats.get(0).getString(Configurations.CHATS_LAST_MESSAGE) : null;
    }

    static long timerThreads() {
        // Counts live threads whose names start with Timer-, the name java.util.Timer gives its
        // threads, to detect timers left running.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** How many of the ad's messages the user has deleted. */
    static int deletedBy(ParseObject ad, ParseUser user) throws Exception {
        int n = 0;
        // Each message row counts once if the user's id is in its deleted-by list.
        for (ParseObject p : rows(Configurations.MESSAGES_CLASS_NAME, ad)) {
            if (p.getList(Configurations.MESSAGES_DELETED_BY).contains(user.getObjectId())) n++;
        }
        return n;
    }
}
