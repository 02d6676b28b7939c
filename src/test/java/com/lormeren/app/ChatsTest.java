/*
 * Tests the Chats list: a seller sees one row for each ad a buyer wrote about, with the latest
 * message first, and a tap opens that conversation in Messages. sendFromAd builds each
 * conversation through the real Messages screen and waits until the server holds the message. A
 * guest is sent to Intro, and a user with no chats sees the empty label.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChatsTest extends AppTest {

    /** Sends text from Messages opened with the extras AdInfo's chat button puts, then closes it. */
    static void sendFromAd(ParseObject ad, ParseUser seller, String text) {
        // The extras come from MessagesTest.chatWith, matching what AdInfo's chat button sends.
        ActivityController<Messages> c = Robolectric.buildActivity(Messages.class, MessagesTest.chatWith(ad, seller)).setup();
        MessagesTest.send(c.get(), text);
        // Waits until the server's last message for the ad is this text, so the next send gets a
        // later time.
        waitForServer(() -> text.equals(MessagesTest.lastMessage(ad)));
        // The screen is torn down so it stops running before the next one is built.
        c.pause().stop().destroy();
    }


    @Test
    public void sellerSeesConversationsNewestFirstAndOpensOne() throws Exception {
        ParseUser seller = signUp("Sara Seller");
        ParseObject lamp = postAd(seller, "Lampe", 40);
        ParseObject table = postAd(seller, "Table", 25);
        ParseUser buyer = signUp("Bob Buyer");
        sendFromAd(lamp, seller, "Dispo ?");
        // Sent second, so the table conversation is the newest and must head the list.
        sendFromAd(table, seller, "Prix ferme ?");

        ParseUser.logIn(seller.getUsername(), "secret");
        Chats chats = open(Chats.class);
        ListView list = chats.findViewById(R.id.chatsListView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, chats.findViewById(R.id.chatsNoResultsTxt).getVisibility());
        // Row 0 shows the buyer's full name, the ad title and the last message text.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Buyer", text(row, R.id.cchatFullnameTxt));
        assertEquals("Table", text(row, R.id.cchatAdTitleTxt));
        assertEquals("Prix ferme ?", text(row, R.id.cchatLastMessTxt));
        assertEquals("Lampe", text(list.getAdapter().getView(1, null, list), R.id.cchatAdTitleTxt));

        // Tapping the row opens Messages for that ad, with the buyer as the other user.
        list.performItemClick(row, 0, 0);
        Intent intent = started(chats, Messages.class);
        assertEquals(table.getObjectId(), intent.getStringExtra("objectID"));
        assertEquals(buyer.getObjectId(), intent.getStringExtra("userID"));
        ActivityController<Messages> c = Robolectric.buildActivity(Messages.class, intent).setup();
        ListView messages = c.get().findViewById(R.id.messMessagesListView);
        // The conversation holds exactly one message; its text loads into the cell afterwards.
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        View cell = messages.getAdapter().getView(0, null, messages);
        waitFor(() -> text(cell, R.id.rMessTxt).equals("Prix ferme ?"));
        c.pause().stop().destroy();
    }

    @Test
    public void guestGoesToIntroAndNoChatsShowsLabel() throws Exception {
        // Without a current user, Chats sends the guest to Intro.
        ParseUser.logOut();
        started(open(Chats.class), Intro.class);

        signUp("Nina New");
        Chats chats = open(Chats.class);
        waitFor(() -> ((ListView) chats.findViewById(R.id.chatsListView)).getAdapter() != null);
        // A new user with no chats sees the no-results label instead of rows.
        assertEquals(View.VISIBLE, chats.findViewById(R.id.chatsNoResultsTxt).getVisibility());
    }
}
