/*
 * Robolectric tests of the notifications screen, run against the Parse server the tests use.
 * Notifications are saved directly and the receiver logs in. The tests then check the order of the
 * list, what a tap and a long-press do, that pull-to-refresh reloads, and that a logged-out
 * visitor is sent to Intro.
 */
package com.lormeren.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationsScreenTest extends AppTest {

    /** A notification from one user to another, saved as Configurations saves one. */
    static ParseObject notify(ParseUser from, ParseUser to, String text) throws Exception {
        // The sender goes under NOTIFICATIONS_CURRENT_USER and the receiver under
        // NOTIFICATIONS_OTHER_USER. save() blocks, so the row exists before any screen queries it.
        ParseObject n = new ParseObject(Configurations.NOTIFICATIONS_CLASS_NAME);
        n.put(Configurations.NOTIFICATIONS_CURRENT_USER, from);
        n.put(Configurations.NOTIFICATIONS_OTHER_USER, to);
        n.put(Configurations.NOTIFICATIONS_TEXT, text);
        n.save();
        return n;
    }


    @Test
    public void newestFirstTapOpensSenderLongPressDeletes() throws Exception {
        ParseUser me = signUp("Rita Receiver");
        ParseUser sam = signUp("Sam Sender");
        ParseObject older = notify(sam, me, "Sam aime votre annonce");
        ParseUser tom = signUp("Tom Sender");
        notify(tom, me, "Tom vous suit");

        // Tom was signed up after the receiver, so the receiver logs in again before the screen
        // loads.
        ParseUser.logIn(me.getUsername(), "secret");
        NotificationsScreen screen = open(NotificationsScreen.class);
        ListView list = screen.findViewById(R.id.notNotificationslistView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        // Sam's notification was saved before Tom's, so Tom at position 0 and Sam at 1 shows
        // newest-first order. The sender names are polled because they may appear after the cell
        // is built.
        waitFor(() -> text(first, R.id.cnotFullnameTxt).equals("Tom Sender")
                && text(second, R.id.cnotFullnameTxt).equals("Sam Sender"));
        assertEquals("Tom vous suit", text(first, R.id.cnotNotificationTxt));

        // A tap must start UserProfile with the sender's objectId in the "userID" extra. The
        // profile is then built from that same intent.
        list.performItemClick(first, 0, 0);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = started(screen, UserProfile.class);
        assertEquals(tom.getObjectId(), intent.getStringExtra("userID"));
        UserProfile profile = Robolectric.buildActivity(UserProfile.class, intent).setup().get();
        waitFor(() -> text(profile.getWindow().getDecorView(), R.id.upFullnameTxt).equals("Tom Sender"));

        // The long-press goes to Sam's older row, and the server must then hold no row with that
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, second, 1, 1);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME)
                .whereEqualTo("objectId", older.getObjectId()).count());

        // A notification saved after loading appears only once onRefresh reloads, bringing the
        // count back to two.
        notify(sam, me, "Sam vous suit");
        screen.onRefresh();
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void guestGoesToIntro() {
        // With no current user, opening the screen starts Intro.
        ParseUser.logOut();
        started(open(NotificationsScreen.class), Intro.class);
    }
}
