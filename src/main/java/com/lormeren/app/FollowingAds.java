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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Shows, newest first, the ads of the sellers the signed-in user follows (the ads whose followedBy
 * list holds the user's id). Tapping a cell opens AdInfo.
 */
public class FollowingAds extends AppCompatActivity {

  Context ctx = this;
  GridView adsGridView;
  TextView noResultsTxt;
  List<ParseObject> adsArray;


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
    setContentView(R.layout.following_ads);
    //  force portrait
    super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    //  hide actionbar
    Objects.requireNonNull(getSupportActionBar()).hide();

    adsGridView = findViewById(R.id.faAdsGridView);
    noResultsTxt = findViewById(R.id.faNoResultsTxt);
    noResultsTxt.setTypeface(Configurations.osRegular);

    //   tabs from xml
    Button homeTabButt = findViewById(R.id.tab1);
    Button notificationsTabButt = findViewById(R.id.tab3);
    Button chatsTabButt = findViewById(R.id.tab4);
    Button accountTabButt = findViewById(R.id.tab5);

    homeTabButt.setOnClickListener(v -> startActivity(new Intent(ctx, Home.class)));
    notificationsTabButt.setOnClickListener(v -> startActivity(new Intent(ctx, NotificationsScreen.class)));
    chatsTabButt.setOnClickListener(v -> startActivity(new Intent(ctx, Chats.class)));
    accountTabButt.setOnClickListener(v -> startActivity(new Intent(ctx, Account.class)));

    // When signed out, nothing is queried and adsArray stays null.
    if(ParseUser.getCurrentUser().getObjectId() != null) {
      queryAds();
    }
  }


  //   query the ads followed by the current user
  void queryAds() {
    if (!Configurations.isInternetConnectionAvailable(ctx)) {
      Configurations.simpleAlert("Votre connexion Internet semble être déconnectée, vérifiez et connectez-vous soit via WiFi, soit via les données mobiles.", ctx);
    } else {
      Configurations.showHUD(ctx);

      ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME);
      // containedIn rather than equalTo on the array column: the PostgreSQL-backed Parse Server
      // only matches an element of an array with containedIn/containsAll.
      query.whereContainedIn(Configurations.ADS_FOLLOWED_BY, Collections.singletonList(ParseUser.getCurrentUser().getObjectId()));
      query.whereEqualTo(Configurations.ADS_IS_REPORTED, false);
      query.orderByDescending(Configurations.ADS_CREATED_AT);
      query.findInBackground((adsArray, e) -> {
        Configurations.hideHUD();
        if (e == null) {
          this.adsArray = adsArray;
          noResultsTxt.setVisibility(adsArray.isEmpty() ? View.VISIBLE : View.GONE);
          showDataInGridView();
        } else {
          Configurations.simpleAlert(e.getMessage(), ctx);
        }
      });
    }
  }


  //   show ads in the two-column grid
  void showDataInGridView() {
    adsGridView.setAdapter(new BaseAdapter() {
      @Override
      public int getCount() {
        return adsArray.size();
      }
      @Override
      public Object getItem(int pos) {
        return adsArray.get(pos);
      }
      @Override
      public long getItemId(int pos) {
        return pos;
      }
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
          convertView = getLayoutInflater().inflate(R.layout.cell_ad, parent, false);
        }
        View cellLayout = convertView.findViewById(R.id.cadCellLayout);
        cellLayout.setClipToOutline(true);
        //  half the screen width per cell
        cellLayout.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels / 2;
        ImageView adImage = convertView.findViewById(R.id.cadAdImage);
        ImageView soldBadge = convertView.findViewById(R.id.cadSoldBadge);
        TextView titleTxt = convertView.findViewById(R.id.cadTitleTxt);
        titleTxt.setTypeface(Configurations.osSemibold);
        TextView priceTxt = convertView.findViewById(R.id.cadPriceTxt);
        priceTxt.setTypeface(Configurations.osRegular);

        ParseObject adObj = adsArray.get(position);
        // a recycled cell must not keep the previous ad's picture
        adImage.setImageDrawable(null);
        Configurations.getParseImage(adImage, adObj, Configurations.ADS_IMAGE1);
        titleTxt.setText(adObj.getString(Configurations.ADS_TITLE));
        priceTxt.setText(adObj.getInt(Configurations.ADS_PRICE) + adObj.getString(Configurations.ADS_CURRENCY));
        soldBadge.setVisibility(adObj.getBoolean(Configurations.ADS_IS_SOLD) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
      }
    });
    adsGridView.setNumColumns(2);

    //   open the ad
    adsGridView.setOnItemClickListener((parent, view, position, id) -> {
      Intent intent = new Intent(ctx, AdInfo.class);
      Bundle extras = new Bundle();
      extras.putString("objectID", adsArray.get(position).getObjectId());
      intent.putExtras(extras);
      startActivity(intent);
    });
  }

}
