/*
 * Shows the signed-in user's notifications, where the user is stored in NOTIFICATIONS_OTHER_USER,
 * newest first, with tab buttons leading to the other main screens. queryNotifications fetches the
 * list into notificationsArray, and showDataInListView builds an adapter over that field. Each row
 * fetches the sender in the background before filling its texts and avatar. A tap opens the
 * sender's profile, a long press deletes the notification on the server and then from the list,
 * and a pull to refresh runs the query again.
 */
package com.lormeren.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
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

import java.util.List;
import java.util.Objects;

public class NotificationsScreen extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

  Context ctx = this;
  ListView notificationsListView;
  List<ParseObject> notificationsArray;
  SwipeRefreshLayout refreshControl;


  @Override
  protected void onStart() {
    super.onStart();
    //  if user has not logged in, send him/her to the Intro screen to sign in or sign up
    if(ParseUser.getCurrentUser().getObjectId() == null) {
      Intent intent = new Intent(ctx, Intro.class);
      startActivity(intent);
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notifications_screen);
    //  force portrait
    super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    //  hide actionbar
    Objects.requireNonNull(getSupportActionBar()).hide();


    //   notifications listview from xml
    notificationsListView = findViewById(R.id.notNotificationslistView);
    //   swipe to refresh
    refreshControl = findViewById(R.id.refreshControl);
    refreshControl.setOnRefreshListener(this);

    //   tabs from xml
    Button homeTabButt = findViewById(R.id.tab1);
    Button followingTabButt = findViewById(R.id.tab2);
    Button chatsTabButt = findViewById(R.id.tab4);
    Button accountTabButt = findViewById(R.id.tab5);


    homeTabButt.setOnClickListener(v -> {
      startActivity(new Intent(ctx, Home.class));
    });
    followingTabButt.setOnClickListener(v -> {
      startActivity(new Intent(ctx, FollowingAds.class));
    });
    chatsTabButt.setOnClickListener(v -> {
      startActivity(new Intent(ctx, Chats.class));
    });
    accountTabButt.setOnClickListener(v -> {
      startActivity(new Intent(ctx, Account.class));
    });

    // The first query runs only for a user with an objectId. Otherwise the list stays empty.
    if(ParseUser.getCurrentUser().getObjectId() != null) {
      //  load notifications
      queryNotifications();
    }
  }


  //   query notifications
  void queryNotifications() {
    //   get internet connectivity status
    boolean isConnected = Configurations.isInternetConnectionAvailable(ctx);

    // When offline, no query runs and notificationsArray keeps its previous value, which may be
    // null.
    if (!isConnected) {
      Configurations.simpleAlert("Votre connexion Internet semble être déconnectée, vérifiez et connectez-vous soit via WiFi, soit via les données mobiles.", ctx);
    } else {
      ParseUser currUser = ParseUser.getCurrentUser();
      //   show hud
      Configurations.showHUD(ctx);

      //   perform query
      ParseQuery<ParseObject> notificationsQuery = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME);
      // The filter matches the pointer to the current user, and sorting by creation time puts the
      // newest notification at the top.
      notificationsQuery.whereEqualTo(Configurations.NOTIFICATIONS_OTHER_USER, currUser);
      notificationsQuery.orderByDescending(Configurations.NOTIFICATIONS_CREATED_AT);
      notificationsQuery.findInBackground((notificationsArray, e) -> {
        if(e == null) {
          Configurations.hideHUD();
          // The callback's list replaces the field that the adapter and the click handlers read.
          this.notificationsArray = notificationsArray;
          showDataInListView();
        } else {
          //   hide hud
          Configurations.hideHUD();
          //   show alert
          Configurations.simpleAlert(e.getMessage(), ctx);
        }
      });
    }

  }

  //   show notifications in listview
  void showDataInListView() {
    //  create adapter class
    class ListAdapter extends BaseAdapter {
      private Context context;
      ListAdapter(Context context, List<ParseObject> items) {
        this.context = context;
      }
      @Override
      public int getCount() {
        return notificationsArray.size();
      }
      @Override
      public Object getItem(int pos) {
        return notificationsArray.get(pos);
      }
      @Override
      public long getItemId(int pos) {
        return pos;
      }
      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its views, and its texts from the previous notification stay until
        // the fetch below replaces them.
        if (convertView == null) {
          LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = inflater.inflate(R.layout.cell_notification, null);
        }

        //   avatar
        CircleImageView avatarImg = convertView.findViewById(R.id.cnotAvatarimg);
        //   fullname
        TextView fullnameTxt = convertView.findViewById(R.id.cnotFullnameTxt);
        fullnameTxt.setTypeface(Configurations.osBold);
        //   date
        TextView dateTxt = convertView.findViewById(R.id.cnotDateTxt);
        dateTxt.setTypeface(Configurations.osRegular);
        //   notification
        TextView notificationTxt = convertView.findViewById(R.id.cnotNotificationTxt);
        notificationTxt.setTypeface(Configurations.osRegular);

        ParseObject nObj = notificationsArray.get(position);
        ParseObject fromUser = nObj.getParseObject(Configurations.NOTIFICATIONS_CURRENT_USER);
        // The row remembers the notification it shows now, so a fetch that returns after the row
        // was reused for another notification is dropped.
        fullnameTxt.setTag(nObj);
        // The sender is loaded only if its data is not present yet. All four views are filled only
        // once this returns.
        fromUser.fetchIfNeededInBackground((object, e) -> {
          if(fullnameTxt.getTag() != nObj) {
            return;
          }
          if(e == null) {
            //   get profile picture
            Configurations.getParseImage(avatarImg, object, Configurations.USER_AVATAR);
            fullnameTxt.setText(object.getString(Configurations.USER_FULLNAME));
            dateTxt.setText(Configurations.timeAgoSinceDate(nObj.getCreatedAt()));
            notificationTxt.setText(nObj.getString(Configurations.NOTIFICATIONS_TEXT));

          } else {
            // A failed fetch leaves the row's previous texts and shows the error.
            Configurations.simpleAlert(e.getMessage(), ctx);
          }
        });

        return convertView;
      }
    }
    //  instantiate adapter class
    ListAdapter adapter = new ListAdapter(ctx, notificationsArray);
    //   set adapter for listview
    notificationsListView.setAdapter(adapter);
    //   listview item click listener
    notificationsListView.setOnItemClickListener((parent, view, position, id) -> {
      //   get object
      ParseObject nObj = notificationsArray.get(position);
      //  current user
      ParseUser currentUser = ParseUser.getCurrentUser();
      //  get user who made the notification
      ParseObject notifUser = nObj.getParseObject(Configurations.NOTIFICATIONS_CURRENT_USER);
      // The sender is fetched again here, because its objectId is compared with the current user's
      // to choose the screen.
      notifUser.fetchIfNeededInBackground((object, e) -> {
        if(e == null) {
          // The current user's own notification opens Account with isCurrentUser set. Any other
          // sender opens UserProfile by userID.
          if(object.getObjectId().matches(currentUser.getObjectId())) {
            //  show current user profile
            Intent intent = new Intent(ctx, Account.class);
            Bundle extras = new Bundle();
            extras.putBoolean("isCurrentUser", true);
            intent.putExtras(extras);
            startActivity(intent);

          } else {
            Intent intent = new Intent(ctx, UserProfile.class);
            Bundle extras = new Bundle();
            extras.putString("userID", object.getObjectId());
            intent.putExtras(extras);
            startActivity(intent);
          }
        } else {
          Configurations.simpleAlert(e.getMessage(), ctx);
        }
      });
    });
    //   listview item long-click listener
    notificationsListView.setOnItemLongClickListener((parent, view, position, id) -> {
      //   get object
      ParseObject nObj = notificationsArray.get(position);

      //   delete notification
      Configurations.showHUD(ctx);
      // The row is removed locally only after the server delete succeeds. It uses the position
      // captured when the press began.
      nObj.deleteInBackground(e -> {
        if(e == null) {
          //   hide hud
          Configurations.hideHUD();
          //   remove from array
          notificationsArray.remove(position);
          adapter.notifyDataSetChanged();
          notificationsListView.invalidateViews();
          notificationsListView.refreshDrawableState();
        } else {
          //   hide hud
          Configurations.hideHUD();
          //   show alert
          Configurations.simpleAlert(e.getMessage(), ctx);
        }
      });

      // Returning true consumes the long press, so the tap handler does not also run.
      return true;
    });
  }


  //   refresh notification control
  @Override
  public void onRefresh() {
    //  load notifications again
    queryNotifications();
    // The spinner is stopped right away, without waiting for the query's result.
    if(refreshControl.isRefreshing()) {
      refreshControl.setRefreshing(false);
    }
  }

}
