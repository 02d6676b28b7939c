/*
 * Shows another user's profile. onCreate fetches the user whose id arrives in the launching
 * Intent, then fills in the name, verification state, avatar and bio, and lists ads in a
 * two-column grid under three tabs: selling, sold and liked. The tab buttons set isSelling and
 * isLiked and call queryAds, which builds a Parse query from those flags; on success it stores the
 * rows in the shared adsArray field and builds the grid with showDataInGridView. The follow button
 * creates or deletes a Follow row, then rewrites the followed-by list on each of this seller's
 * ads. The options button blocks, unblocks or reports the user; the listeners need the fetch in
 * onCreate to have succeeded, because they read the user's fields.
 */
package com.lormeren.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import static com.lormeren.app.Configurations.*;

public class UserProfile extends AppCompatActivity {

    Button optionsButt, backButt, followButt, sellingButt, soldButt, likedButt;
    CircleImageView avatarImg;
    TextView fullnameTxt, verifiedTxt, bioTxt, noResultsTxt;
    GridView adsGridView;
    RelativeLayout blockedLayout;

    /**
     * Shared state between queryAds, which replaces it on each query, and the grid adapter and
     * item click listener, which index into it by position; reassigning it is how new results
     * reach the adapter.
     */
    List<ParseObject> adsArray;
    /**
     * The profile owner. It starts as a pointer holding only the id from the Intent and is filled
     * by the fetch in onCreate; every query, filter and block check here matches on it or on its
     * object id.
     */
    ParseUser userObj;

    /**
     * The activity itself, kept so anonymous listeners can use it for dialogs and intents; getView
     * also casts it to Activity to read the screen width.
     */
    Context ctx = this;

    /**
     * Together with isLiked this picks one of three tabs: (true, false) is Selling, (false, false)
     * is Sold, and (false, true) is Liked. The tab listeners never set (true, true), and the
     * defaults open on Selling.
     */
    boolean isSelling = true; // true means "Selling" is selected || false means "Sold" is selected
    boolean isLiked = false; // true means "Liked" is selected

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requireNonNull throws a NullPointerException if the activity has no support action bar,
        // instead of failing later at hide().
        Objects.requireNonNull(getSupportActionBar()).hide();

        fullnameTxt = (TextView) findViewById(R.id.upFullnameTxt);
        fullnameTxt.setTypeface(osBold);
        avatarImg = (CircleImageView) findViewById(R.id.upAvatarImg);
        verifiedTxt = (TextView) findViewById(R.id.upVerifiedTxt);
        verifiedTxt.setTypeface(osRegular);
        bioTxt = (TextView) findViewById(R.id.upBioTxt);
        bioTxt.setTypeface(osRegular);
        sellingButt = (Button) findViewById(R.id.upSellingButt);
        sellingButt.setTypeface(osRegular);
        soldButt = (Button) findViewById(R.id.upSoldButt);
        soldButt.setTypeface(osRegular);
        likedButt = (Button) findViewById(R.id.upLikedButt);
        likedButt.setTypeface(osRegular);
        noResultsTxt = (TextView) findViewById(R.id.upNoResultsTxt);
        adsGridView = (GridView) findViewById(R.id.upAdsGridView);
        backButt = (Button) findViewById(R.id.upBackButt);
        followButt = (Button) findViewById(R.id.upFollowButt);
        followButt.setTypeface(osRegular);
        blockedLayout = (RelativeLayout) findViewById(R.id.upBlockedLayout);
        optionsButt = (Button) findViewById(R.id.upOptionsButt);

        // GET USER'S ID SENT FROM PREVIOUS CLASS
        Bundle extras = getIntent().getExtras();
        // The launching activity must put the profile owner's object id under the key "userID".
        String userID = extras.getString("userID");
        // createWithoutData makes a pointer with only the id set; no fields can be read until the
        // fetch below. The cast holds only when USER_CLASS_NAME names Parse's user class, for
        // which the SDK builds a ParseUser.
        userObj = (ParseUser) ParseObject.createWithoutData(USER_CLASS_NAME, userID);
        try {
            // fetchIfNeeded runs synchronously and loads the user's fields, which showUserInfo,
            // the push text and the block messages read. If it throws, the catch shows the error, and
            // the tab, follow and options buttons get no listeners; only the back button works.
            userObj.fetchIfNeeded().getParseObject(USER_CLASS_NAME);
            // This must follow the fetch: showUserInfo reads the name, bio, avatar and
            // email-verified fields synchronously.
            showUserInfo();
            // On first load the flags are at their defaults, so this loads the Selling tab.
            queryAds();
            // SELLING BUTT CLICK
            sellingButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tab listener sets both flags, moves the underline to its own button,
                    // clears it from the other two and then re-queries. The flags must be set
                    // before queryAds, because it reads them to build the filters.
                    isSelling = true;
                    isLiked = false;
                    sellingButt.setBackgroundResource(R.drawable.underline);
                    soldButt.setBackgroundResource(R.drawable.null_image);
                    likedButt.setBackgroundResource(R.drawable.null_image);
                    queryAds();
                }
            });

            // SOLD BUTT CLICK
            soldButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isSelling = false;
                    isLiked = false;
                    soldButt.setBackgroundResource(R.drawable.underline);
                    sellingButt.setBackgroundResource(R.drawable.null_image);
                    likedButt.setBackgroundResource(R.drawable.null_image);
                    queryAds();
                }
            });

            // LIKED BUTT CLICK
            likedButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isSelling = false;
                    isLiked = true;
                    likedButt.setBackgroundResource(R.drawable.underline);
                    sellingButt.setBackgroundResource(R.drawable.null_image);
                    soldButt.setBackgroundResource(R.drawable.null_image);
                    queryAds();
                }
            });

            // FOLLOW BUTTON
            followButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ParseUser currentUser = ParseUser.getCurrentUser();
                    // The button's own label holds the follow state. showUserInfo and the
                    // callbacks below set it to "Suivre" or "Abonné", so "Suivre" means not yet
                    // following. matches is a whole-string regex test, and this plain word has no
                    // special characters, so it acts as an equality check.
                    if (followButt.getText().toString().matches("Suivre")) {
                        // SAVE FOLLOW BUTTON
                        ParseObject userFollow = new ParseObject(FOLLOW_CLASS_NAME);
                        userFollow.put(FOLLOW_CURRENT_USER, currentUser);
                        userFollow.put(FOLLOW_IS_FOLLOWING, userObj);
                        // The label changes only once the save succeeds, so a failed save leaves
                        // the button as it was and shows the error.
                        userFollow.saveInBackground(new SaveCallback() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    followButt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
                                    followButt.setText("Abonné");
                                    followButt.setTextColor(Color.parseColor(MAIN_COLOR));
                                    // SEND PUSH NOTIFICATION
                                    sendPushNotification(currentUser.getString(USER_FULLNAME) + " started following you", userObj, ctx);
                                    // UPDATE CORRESPONDANT ADS' FOLLOWED_BY COLUMN
                                    ParseQuery<ParseObject> queryAds = ParseQuery.getQuery(ADS_CLASS_NAME);
                                    queryAds.whereEqualTo(ADS_SELLER_POINTER, userObj);
                                    queryAds.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> ads, ParseException e) {
                                            if (e == null) {
                                                // The current user's object id is appended to each
                                                // of the seller's ads' followed-by array. Each ad is
                                                // saved in the background with no callback, so these
                                                // saves run independently of one another.
                                                for (int i = 0; i < ads.size(); i++) {
                                                    ParseObject singleAd = ads.get(i);
                                                    List followedBy = singleAd.getList(ADS_FOLLOWED_BY);
                                                    followedBy.add(currentUser.getObjectId());
                                                    singleAd.put(ADS_FOLLOWED_BY, followedBy);
                                                    singleAd.saveInBackground();
                                                }
                                            } else {
                                                simpleAlert(e.getMessage(), ctx);
                                            }
                                        }
                                    });
                                } else {
                                    simpleAlert(e.getMessage(), ctx);
                                }
                            }
                        });
                    } else {
                        // UNFOLLOW SELLER
                        ParseQuery<ParseObject> queryFollow = ParseQuery.getQuery(FOLLOW_CLASS_NAME);
                        // The two conditions match the same (follower, followed) pair that the
                        // follow branch writes.
                        queryFollow.whereEqualTo(FOLLOW_IS_FOLLOWING, userObj);
                        queryFollow.whereEqualTo(FOLLOW_CURRENT_USER, currentUser);
                        queryFollow.findInBackground(new FindCallback<ParseObject>() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (e == null) {
                                    // No Follow row left (removed elsewhere): show the real state.
                                    if (objects.isEmpty()) {
                                        showUserInfo();
                                        return;
                                    }
                                    // Only the first matching row is deleted.
                                    ParseObject unFollowObj = objects.get(0);
                                    unFollowObj.deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                // The label and colors return to the "Suivre" state
                                                // before the ads are updated, so the next click
                                                // takes the follow branch.
                                                followButt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(MAIN_COLOR)));
                                                followButt.setText("Suivre");
                                                followButt.setTextColor(Color.WHITE);
                                                // UPDATE CORRESPONDANT ADS' FOLLOWED_BY
                                                ParseQuery<ParseObject> queryAds = ParseQuery.getQuery(ADS_CLASS_NAME);
                                                queryAds.whereEqualTo(ADS_SELLER_POINTER, userObj);
                                                queryAds.findInBackground(new FindCallback<ParseObject>() {
                                                    @Override
                                                    public void done(List<ParseObject> ads, ParseException e) {
                                                        if (e == null) {
                                                            for (int i = 0; i < ads.size(); i++) {
                                                                ParseObject singleAd = ads.get(i);
                                                                List followedBy = singleAd.getList(ADS_FOLLOWED_BY);
                                                                // List.remove(Object) drops only the first entry
                                                                // equal to the id, and it leaves the list unchanged
                                                                // when the id is absent. Each ad is then saved back
                                                                // in the background with no callback.
                                                                followedBy.remove(currentUser.getObjectId());
                                                                singleAd.put(ADS_FOLLOWED_BY, followedBy);
                                                                singleAd.saveInBackground();
                                                            }
                                                        } else {
                                                            simpleAlert(e.getMessage(), ctx);
                                                        }
                                                    }
                                                });
                                            } else {
                                                simpleAlert(e.getMessage(), ctx);
                                            }
                                        }
                                    });
                                } else {
                                    simpleAlert(e.getMessage(), ctx);
                                }
                            }
                        });
                    }
                }
            });

            // REPORT/BLOCK USER BUTTON CLICK
            optionsButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // GET THE CURRENT USER'S blockedUsers ARRAY
                    if (ParseUser.getCurrentUser().getObjectId() != null) {
                        final ParseUser currentUser = ParseUser.getCurrentUser();
                        // The list holds object id strings, not user objects, so the check and the
                        // add/remove calls below all use userObj.getObjectId().
                        final List hasBlocked = currentUser.getList(USER_HAS_BLOCKED);
                        String blockOrUnblockTitle;
                        // SHOW THIS USER IS ALREADY BLOCKED OR NOT
                        if (hasBlocked.contains(userObj.getObjectId())) {
                            blockOrUnblockTitle = "Débloquer";
                        } else {
                            blockOrUnblockTitle = "Bloquer";
                        }
                        AlertDialog.Builder optionsDialog = new AlertDialog.Builder(ctx);
                        // Copied to a final local so the anonymous listener can read it. The title
                        // is fixed when the dialog opens, so the action follows the block state at
                        // that moment.
                        final String blockTitle = blockOrUnblockTitle;
                        // Item 0 is block or unblock and item 1 is report; the switch below
                        // depends on this order.
                        optionsDialog.setTitle("Choisir une option").setIcon(R.drawable.logo).setItems(new CharSequence[]{blockOrUnblockTitle, "Signalé"}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // USER BLOCK
                                        if (blockTitle.matches("Bloquer")) {
                                            // hasBlocked is the list taken from currentUser. It is
                                            // changed in place and then put back so the whole
                                            // array is saved. If the save fails, the change is
                                            // undone and the error shown; the mask does not change.
                                            hasBlocked.add(userObj.getObjectId());
                                            currentUser.put(USER_HAS_BLOCKED, hasBlocked);
                                            currentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        simpleAlert("Vous avez bloqué " + userObj.getString(USER_FULLNAME), ctx);
                                                        blockedLayout.setVisibility(View.VISIBLE);
                                                    } else {
                                                        hasBlocked.remove(userObj.getObjectId());
                                                        simpleAlert(e.getMessage(), ctx);
                                                    }
                                                }
                                            });
                                        } else {
                                            // USER UNBLOCK
                                            hasBlocked.remove(userObj.getObjectId());
                                            currentUser.put(USER_HAS_BLOCKED, hasBlocked);
                                            currentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        simpleAlert("Vous avez débloquer " + userObj.getString(USER_FULLNAME), ctx);
                                                        // INVISIBLE hides the mask but keeps its space in
                                                        // the layout.
                                                        blockedLayout.setVisibility(View.INVISIBLE);
                                                    } else {
                                                        hasBlocked.add(userObj.getObjectId());
                                                        simpleAlert(e.getMessage(), ctx);
                                                    }
                                                }
                                            });
                                        }
                                        break;

                                    case 1:
                                        // REPORT USER
                                        showHUD(ctx);
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        // The cloud function "reportUser" receives the reported
                                        // user's id and a fixed message; what it does with them
                                        // runs on the server.
                                        params.put("userId", userObj.getObjectId());
                                        params.put("reportMessage", "Inappropriate user");
                                        ParseCloud.callFunctionInBackground("reportUser", params, new FunctionCallback<Object>() {
                                            @Override
                                            public void done(Object object, ParseException e) {
                                                if (e == null) {
                                                    hideHUD();
                                                    simpleAlert("Merci pour votre signalement, nous prendrons les mesures nécessaires dans les 24h.", ctx);
                                                    // UPDATE THIS USER ALL ADS TO BE REPORTED
                                                    ParseQuery<ParseObject> queryReportAds = ParseQuery.getQuery(ADS_CLASS_NAME);
                                                    queryReportAds.whereEqualTo(ADS_SELLER_POINTER, userObj);
                                                    queryReportAds.findInBackground(new FindCallback<ParseObject>() {
                                                        @Override
                                                        public void done(List<ParseObject> ads, ParseException e) {
                                                            if (e == null) {
                                                                for (int i=0; i<ads.size(); i++) {
                                                                    ParseObject ad = ads.get(i);
                                                                    ad.put(ADS_IS_REPORTED, true);
                                                                    ad.saveInBackground();
                                                                }
                                                            } else {
                                                                hideHUD();
                                                                simpleAlert(e.getMessage(), ctx);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    hideHUD();
                                                    simpleAlert(e.getMessage(), ctx);
                                                }
                                            }
                                        });
                                        break;
                                }
                            }
                        }).setNegativeButton("Annuler", null);
                        AlertDialog alert = optionsDialog.create();
                        alert.show();
                    } else {
                        // Intro is started without finishing this activity, so pressing back
                        // returns to this profile.
                        startActivity(new Intent(ctx, Intro.class));
                    }
                }
            });

        } catch (ParseException e) {
            e.printStackTrace();
            // Reached when fetchIfNeeded throws. At that point showUserInfo and queryAds have not
            // run, so the screen keeps its layout defaults.
            simpleAlert(e.getMessage(), ctx);
        }

        // CLICK TO BACK
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        // SHOW ADS INTERSTITIAL (ADMOB)
        showAdMobInterstitial(ctx);
    }

    // SHOW USER INFO
    @SuppressLint("SetTextI18n")
    void showUserInfo() {
        // IS EMAIL VERIFIED
        if (userObj.getBoolean(USER_EMAIL_VERIFIED)) {
            verifiedTxt.setText("Confirmé");
        } else {
            verifiedTxt.setText("Non confirmé");
        }
        // Called from onCreate after the fetch, and again when an unfollow finds no Follow row.
        // The user fields are read synchronously here; the follow label is set later, in a
        // background callback.
        fullnameTxt.setText(userObj.getString(USER_FULLNAME));
        getParseImage(avatarImg, userObj, USER_AVATAR);
        // USER BIO
        if (userObj.getString(USER_BIO) != null) {
            bioTxt.setText(userObj.getString(USER_BIO));
        } else {
            bioTxt.setText("");
        }
        // CHECK IF THIS USER HAS ALREADY BEEN BLOCKED BY CURRENT USER
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            // SHOW THE "BLOCKED" MASK
            List checkBlockedArray = ParseUser.getCurrentUser().getList(USER_HAS_BLOCKED);
            if (checkBlockedArray.contains(userObj.getObjectId())) {
                blockedLayout.setVisibility(View.VISIBLE);
            } else {
                blockedLayout.setVisibility(View.INVISIBLE);
            }
        }
        // HIDE FOLLOW BUTTON IF NO USER IS LOGGED IN
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            final ParseUser currentUser = ParseUser.getCurrentUser();
            // CHECK IF USER IS ALREADY FOLLOWED OR NOT
            ParseQuery<ParseObject> queryFollow = ParseQuery.getQuery(FOLLOW_CLASS_NAME);
            queryFollow.whereEqualTo(FOLLOW_IS_FOLLOWING, userObj);
            queryFollow.whereEqualTo(FOLLOW_CURRENT_USER, currentUser);
            queryFollow.findInBackground(new FindCallback<ParseObject>() {
                @SuppressLint("SetTextI18n")
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        // Example: one or more matching rows gives the "Abonné" style; zero rows
                        // gives "Suivre" in MAIN_COLOR with white text.
                        if (objects.size() != 0) {
                            followButt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
                            followButt.setText("Abonné");
                            followButt.setTextColor(Color.parseColor(MAIN_COLOR));
                        } else {
                            followButt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(MAIN_COLOR)));
                            followButt.setText("Suivre");
                            followButt.setTextColor(Color.WHITE);
                        }
                    } else {
                        simpleAlert(e.getMessage(), ctx);
                    }
                }
            });
        } else {
            // A visitor who is not logged in cannot follow, so the button is hidden; INVISIBLE
            // keeps its layout space.
            followButt.setVisibility(View.INVISIBLE);
        }
    }

    // QUERY ADS
    void queryAds() {
        // When offline, only the alert is shown. No query runs, so adsArray and the grid keep what
        // they held before.
        if (!isInternetConnectionAvailable(ctx)) {
            String msg = "Votre connexion Internet semble être déconnectée, vérifiez et connectez-vous soit via WiFi, soit via les données mobiles.";
            simpleAlert(msg, ctx);
        } else {
            // A new empty list is assigned before the query, so the grid shows nothing while
            // loading instead of the previous tab's ads.
            adsArray = new ArrayList<>();
            // The grid's adapter reads adsArray, so it is told that its count changed.
            if (adsGridView.getAdapter() != null) {
                ((BaseAdapter) adsGridView.getAdapter()).notifyDataSetChanged();
            }
            // Forces visible cells to redraw from the now-empty list.
            adsGridView.invalidateViews();
            adsGridView.refreshDrawableState();
            // whereContainedIn on an array column matches rows whose array shares any element with
            // this list. A one-element list of the user's id therefore finds ads whose liked-by
            // array contains that id.
            List<String> searchInArray = new ArrayList<String>();
            searchInArray.add(userObj.getObjectId());
            // QUERY
            showHUD(ctx);
            ParseQuery<ParseObject> query = ParseQuery.getQuery(ADS_CLASS_NAME);
            // Selling and Sold list this user's own ads; Liked lists the ads they liked, whoever
            // sells them.
            if (!isLiked) {
                query.whereEqualTo(ADS_SELLER_POINTER, userObj);
            }
            // Trace: Selling (true, false) filters on this seller and not sold; Sold (false,
            // false) filters on this seller and sold; Liked (false, true) skips both filters and
            // uses only the liked-by test below.
            if (isSelling && !isLiked) {
                query.whereEqualTo(ADS_IS_SOLD, false);
            } else if (!isSelling && !isLiked) {
                query.whereEqualTo(ADS_IS_SOLD, true);
            }
            if (isLiked && !isSelling) {
                query.whereContainedIn(ADS_LIKED_BY, searchInArray);
            }
            // Newest ads come first.
            query.orderByDescending(ADS_CREATED_AT);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> ads, ParseException e) {
                    if (e == null) {
                        // The results replace adsArray. When the list is empty, the grid keeps the
                        // cleared adapter and only the "no results" text shows. Otherwise
                        // showDataInGridView builds a fresh adapter over the new list.
                        adsArray = ads;
                        // The HUD is hidden in both the success and error branches, so it never
                        // stays up after the query returns.
                        hideHUD();
                        if (adsArray.size() == 0) {
                            noResultsTxt.setVisibility(View.VISIBLE);
                        } else {
                            noResultsTxt.setVisibility(View.INVISIBLE);
                            // REQUEST SUCCESS, SHOW GRIDVIEW PRODUCTS
                            showDataInGridView();
                        }
                    } else {
                        hideHUD();
                        simpleAlert(e.getMessage(), ctx);
                    }
                }
            });
        }
    }

    // SHOW ADS IN GRIDVIEW
    void showDataInGridView() {
        // A local adapter whose getCount, getItem and getView read the activity's adsArray field
        // directly by position.
        class GridAdapter extends BaseAdapter {
            private Context context;

            GridAdapter(Context context, List<ParseObject> ads) {
                this.context = context;
            }

            public int getCount() {
                return adsArray.size();
            }

            public Object getItem(int i) {
                return adsArray.get(i);
            }

            public long getItemId(int i) {
                // The position doubles as the item id.
                return i;
            }

            @SuppressLint("SetTextI18n")
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A view is inflated only when the grid passes no recycled view. Every field below
                // is set on each call, because a recycled cell still shows the previous ad.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    view =  inflater.inflate(R.layout.cell_ad, null);
                }
                RelativeLayout cellLayout = (RelativeLayout) view.findViewById(R.id.cadCellLayout);
                // Clipping to the outline rounds the cell's content to the shape of its
                // background, on platforms that support outlines.
                cellLayout.setClipToOutline(true);
                ImageView adImage = (ImageView) view.findViewById(R.id.cadAdImage);
                ImageView soldBadge = (ImageView) view.findViewById(R.id.cadSoldBadge);
                TextView titleTxt = (TextView) view.findViewById(R.id.cadTitleTxt);
                titleTxt.setTypeface(osSemibold);
                TextView priceTxt = (TextView) view.findViewById(R.id.cadPriceTxt);
                priceTxt.setTypeface(osRegular);
                // RESIZE CELL
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;
                cellLayout.getLayoutParams().width = screenWidth / 2;

                ParseObject ad = adsArray.get(i);
                getParseImage(adImage, ad, ADS_IMAGE1);
                titleTxt.setText(ad.getString(ADS_TITLE));
                // The price is written as an integer followed directly by the currency string,
                // with no space. Example: 25 and "EUR" give "25EUR".
                priceTxt.setText(String.valueOf(ad.getInt(ADS_PRICE)) + ad.getString(ADS_CURRENCY));

                // The sold badge is set both ways on every bind, so a recycled cell never keeps a
                // badge from an earlier ad.
                if (ad.getBoolean(ADS_IS_SOLD)) {
                    soldBadge.setVisibility(View.VISIBLE);
                } else {
                    soldBadge.setVisibility(View.INVISIBLE);
                }
                return view;
            }
        }
        // SETUP THE GRIDVIEW
        GridAdapter adapter = new GridAdapter(ctx, adsArray);
        adsGridView.setAdapter(adapter);
        adsGridView.setNumColumns(2);
        // ON CELL CLICK
        adsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // get the current cell ad object
                ParseObject ad = adsArray.get(i);
                // send the user to a new page to show up ad info
                Intent intent = new Intent(ctx, AdInfo.class);
                Bundle bundle = new Bundle();
                // The ad's object id is passed under the key "objectID"; AdInfo must read that key
                // to load the ad.
                bundle.putString("objectID", ad.getObjectId());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
