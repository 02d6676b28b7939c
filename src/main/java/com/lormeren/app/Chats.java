/*
 * Lists the signed-in user's conversations. onCreate wires the tab bar and, only when the current
 * user has an objectId, runs queryChats, which fetches in the background the Chats rows where the
 * user is sender or receiver and is not in deletedBy. Its callback stores the rows in chatsArray
 * and calls showDataInListView. The adapter and the row click both read chatsArray by position,
 * and otherUser picks the other side of each row for the name, the avatar and the extras passed to
 * Messages. onStart sends guests to Intro.
 */
package com.lormeren.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Lists the signed-in user's conversations (one Chats row per pair of users and ad), newest first.
 * Tapping a row opens Messages with that ad and the other user.
 */
public class Chats extends AppCompatActivity {

  Context ctx = this;
  ListView chatsListView;
  TextView noResultsTxt;
  /**
   * Null until the first successful query; the adapter and the click listener index into it, which
   * is why they are only installed from the query callback.
   */
  List<ParseObject> chatsArray;


  @Override
  protected void onStart() {
    super.onStart();
    //  if user has not logged in, send him/her to the Intro screen to sign in or sign up
    if(ParseUser.getCurrentUser().getObjectId() == null) {
      startActivity(new Intent(ctx, Intro.class));
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.chats);
    //  force portrait
    super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    //  hide actionbar
    Objects.requireNonNull(getSupportActionBar()).hide();

    chatsListView = findViewById(R.id.chatsListView);
    noResultsTxt = findViewById(R.id.chatsNoResultsTxt);
    noResultsTxt.setTypeface(Configurations.osRegular);

    //   tabs from xml
    Button homeTabButt = findViewById(R.id.tab1);
    Button followingTabButt = findViewById(R.id.tab2);
    Button notificationsTabButt = findViewById(R.id.tab3);
    Button accountTabButt = findViewById(R.id.tab5);

    homeTabButt.setOnClickListener(v -> startActivity(new Intent(ctx, Home.class)));
    followingTabButt.setOnClickListener(v -> startActivity(new Intent(ctx, FollowingAds.class)));
    notificationsTabButt.setOnClickListener(v -> startActivity(new Intent(ctx, NotificationsScreen.class)));
    accountTabButt.setOnClickListener(v -> startActivity(new Intent(ctx, Account.class)));

    // When signed out, nothing is queried and chatsArray stays null.
    if(ParseUser.getCurrentUser().getObjectId() != null) {
      queryChats();
    }
  }


  //   query the chats where the current user is the sender or the receiver and that they haven't deleted
  void queryChats() {
    // Offline, only the alert shows: no HUD, no query, and the list is not touched.
    if (!Configurations.isInternetConnectionAvailable(ctx)) {
      Configurations.simpleAlert("Votre connexion Internet semble être déconnectée, vérifiez et connectez-vous soit via WiFi, soit via les données mobiles.", ctx);
    } else {
      ParseUser currUser = ParseUser.getCurrentUser();
      Configurations.showHUD(ctx);

      ParseQuery<ParseObject> sentQuery = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME);
      sentQuery.whereEqualTo(Configurations.CHATS_SENDER, currUser);
      ParseQuery<ParseObject> receivedQuery = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME);
      receivedQuery.whereEqualTo(Configurations.CHATS_RECEIVER, currUser);

      // The or of the two queries matches rows where the user is on either side; the constraints
      // added after it apply to the combined query.
      ParseQuery<ParseObject> query = ParseQuery.or(Arrays.asList(sentQuery, receivedQuery));
      // deletedBy holds user ids, so a chat the current user deleted is hidden from them while
      // still matching for the other user unless their id is there too.
      query.whereNotContainedIn(Configurations.CHATS_DELETED_BY, Collections.singletonList(currUser.getObjectId()));
      // The includes bring the sender, receiver and ad objects along with the rows, so getView can
      // read names, avatars and the ad title without further fetches.
      query.include(Configurations.CHATS_SENDER);
      query.include(Configurations.CHATS_RECEIVER);
      query.include(Configurations.CHATS_AD_POINTER);
      // updatedAt is also the date each row shows, so the top row is the most recently updated
      // conversation.
      query.orderByDescending("updatedAt");
      query.findInBackground((chatsArray, e) -> {
        Configurations.hideHUD();
        if (e == null) {
          // The lambda parameter shadows the field, hence this.; an empty result still replaces
          // the list, so the adapter shows zero rows while the no-results text is visible.
          this.chatsArray = chatsArray;
          noResultsTxt.setVisibility(chatsArray.isEmpty() ? View.VISIBLE : View.GONE);
          showDataInListView();
        } else {
          Configurations.simpleAlert(e.getMessage(), ctx);
        }
      });
    }
  }


  //   the other user of a chat: the sender, unless it is the current user
  ParseUser otherUser(ParseObject chatObj) {
    ParseUser sender = chatObj.getParseUser(Configurations.CHATS_SENDER);
    // Compares by objectId, so the outcome does not depend on which ParseUser instance the
    // included pointer returned; when the current user is the sender, the receiver is the other
    // side.
    if (sender.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
      return chatObj.getParseUser(Configurations.CHATS_RECEIVER);
    }
    return sender;
  }


  //   show chats in listview
  void showDataInListView() {
    chatsListView.setAdapter(new BaseAdapter() {
      @Override
      public int getCount() {
        return chatsArray.size();
      }
      @Override
      public Object getItem(int pos) {
        return chatsArray.get(pos);
      }
      @Override
      public long getItemId(int pos) {
        return pos;
      }
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
          // A row is inflated only when no recycled one is given; everything below runs for every
          // row, so each field is set again for the current position.
          convertView = getLayoutInflater().inflate(R.layout.cell_chat, parent, false);
        }
        CircleImageView avatarImg = convertView.findViewById(R.id.cchatAvatarImg);
        TextView fullnameTxt = convertView.findViewById(R.id.cchatFullnameTxt);
        fullnameTxt.setTypeface(Configurations.osBold);
        TextView adTitleTxt = convertView.findViewById(R.id.cchatAdTitleTxt);
        adTitleTxt.setTypeface(Configurations.osSemibold);
        TextView lastMessTxt = convertView.findViewById(R.id.cchatLastMessTxt);
        lastMessTxt.setTypeface(Configurations.osRegular);
        TextView dateTxt = convertView.findViewById(R.id.cchatDateTxt);
        dateTxt.setTypeface(Configurations.osRegular);

        ParseObject chatObj = chatsArray.get(position);
        ParseUser userObj = otherUser(chatObj);
        // a recycled row must not keep the previous user's picture
        avatarImg.setImageDrawable(null);
        Configurations.getParseImage(avatarImg, userObj, Configurations.USER_AVATAR);
        fullnameTxt.setText(userObj.getString(Configurations.USER_FULLNAME));
        // The title comes from the included ad object; the same ad pointer's id is what a tap
        // passes to Messages.
        adTitleTxt.setText(chatObj.getParseObject(Configurations.CHATS_AD_POINTER).getString(Configurations.ADS_TITLE));
        lastMessTxt.setText(chatObj.getString(Configurations.CHATS_LAST_MESSAGE));
        dateTxt.setText(Configurations.timeAgoSinceDate(chatObj.getUpdatedAt()));
        return convertView;
      }
    });

    //   open the conversation
    chatsListView.setOnItemClickListener((parent, view, position, id) -> {
      ParseObject chatObj = chatsArray.get(position);
      Intent intent = new Intent(ctx, Messages.class);
      Bundle extras = new Bundle();
      // Messages gets the ad id under "objectID" and the other user's id under "userID"; position
      // indexes chatsArray exactly as getView does.
      extras.putString("objectID", chatObj.getParseObject(Configurations.CHATS_AD_POINTER).getObjectId());
      extras.putString("userID", otherUser(chatObj).getObjectId());
      intent.putExtras(extras);
      startActivity(intent);
    });
  }

}
