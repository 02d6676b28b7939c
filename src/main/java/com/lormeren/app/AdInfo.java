/*
 * Shows one classified ad in full, loaded by the objectId passed in the launching intent, and lets
 * the user act on it. onCreate fetches the ad synchronously, counts a view, fills the screen
 * through showAdInfo, and then attaches the click handlers for photos, like, seller profile,
 * options and chat. setAdLocation stores the ad's coordinates in coords before showAdInfo asks the
 * MapView for its map, so onMapReady can centre on them. The single adObj instance is shared by
 * every handler: likes, reports and deletion change it and save it in the background. Most actions
 * first fetch the seller pointer asynchronously and compare its id with the logged-in user's id to
 * choose a branch.
 */
package com.lormeren.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements OnMapReadyCallback so that showAdInfo can pass this activity to mapView.getMapAsync
 * and receive the map in onMapReady.
 */
public class AdInfo extends AppCompatActivity implements OnMapReadyCallback {

    // widgets
    Button backButt, optionsButt, likeButt, showPhotosButt, chatButt;
    TextView adTitletxt, adPriceTxt, adDateTxt, adViewsTxt, adDescriptionTxt, adLocationTxt, likesTxt, soldTxt;
    CircleImageView avatarImg;
    ImageView adImage;
    MapView mapView;

    // maps
    GoogleMap gMap;
    Bundle mBundle;
    /**
     * Holds the ad's position. setAdLocation writes it, and onMapReady and both tap handlers read
     * it, so it has to be set before the map callback fires.
     */
    LatLng coords;

    // variables
    ParseObject adObj;
    /**
     * Set when the activity is constructed and used as the Context in every listener, dialog and
     * intent, because inside anonymous classes "this" would refer to the listener.
     */
    Context ctx = AdInfo.this;

    @Override
    protected void onStart() {
        // Runs each time the screen becomes visible, including when the user comes back from a
        // screen opened here.
        super.onStart();

        // Configurations.mustDismiss is a static flag shared across screens. It is cleared before
        // finish(), so a single set flag closes only the first screen that checks it.
        if (Configurations.mustDismiss) {
            Configurations.mustDismiss = false;
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before any of the findViewById calls below, or they would
        // return null.
        setContentView(R.layout.ad_info);

        // disable screen rotation
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // get the objectId of the ad passed in the extras
        final Bundle extras = getIntent().getExtras();
        // The caller must supply the ad id under the key "objectID"; the same key is used when
        // this screen passes the ad to AdPhotos, SellEditStuff and Messages.
        String objectIDPassed = extras.getString("objectID");

        // hide the ActionBar
        Objects.requireNonNull(getSupportActionBar()).hide();

        // initialize the widgets and set the fonts
        adImage = findViewById(R.id.adinfoImage);
        optionsButt = findViewById(R.id.adinfoOptionsButt);
        likeButt = findViewById(R.id.adinfoLikeButt);
        likesTxt = findViewById(R.id.adinfoLikesTxt);
        likesTxt.setTypeface(Configurations.osRegular);
        avatarImg = findViewById(R.id.adinfoAvatarImg);
        showPhotosButt = findViewById(R.id.adinfoShowPhotosButt);
        adTitletxt = findViewById(R.id.adinfoAdTitletxt);
        adTitletxt.setTypeface(Configurations.osBold);
        adPriceTxt = findViewById(R.id.adinfoPriceTxt);
        adPriceTxt.setTypeface(Configurations.osBold);
        adDateTxt = findViewById(R.id.adinfoDateTxt);
        adDateTxt.setTypeface(Configurations.osRegular);
        adViewsTxt = findViewById(R.id.adinfoViewsTxt);
        adViewsTxt.setTypeface(Configurations.osRegular);
        adLocationTxt = findViewById(R.id.adinfoLocationTxt);
        adLocationTxt.setTypeface(Configurations.osRegular);
        adDescriptionTxt = findViewById(R.id.adinfoDescriptionTxt);
        adDescriptionTxt.setTypeface(Configurations.osRegular);
        chatButt = findViewById(R.id.adinfoChatButt);
        chatButt.setTypeface(Configurations.osBold);
        soldTxt = findViewById(R.id.adinfoSoldTxt);
        soldTxt.setTypeface(Configurations.osBold);
        backButt = findViewById(R.id.adinfoBackButt);
        mapView = findViewById(R.id.adinfoMapView);

        // initialize MapView
        MapsInitializer.initialize(ctx);
        // MapView requires onCreate before any other use; onResume, onPause and onDestroy below
        // forward the rest of the lifecycle to it.
        mapView.onCreate(mBundle);
        // Clips the map's drawing to the view's outline, so it follows the shape of the view's
        // background instead of the plain rectangle.
        mapView.setClipToOutline(true);

        // create the Ad ParseObject
        adObj = ParseObject.createWithoutData(Configurations.ADS_CLASS_NAME, objectIDPassed);

        try {
            // This blocks until the ad's fields are loaded. The returned value is discarded; only
            // the fetch matters. If it throws, the catch shows the error; none of the listeners
            // below are attached and only the back button works.
            adObj.fetchIfNeeded().getParseObject(Configurations.ADS_CLASS_NAME);

            // increment the number of views on the ad
            adObj.increment(Configurations.ADS_VIEWS, 1);
            adObj.saveInBackground();

            // Runs only after the fetch has succeeded, because it reads the title, price, likes
            // and location from adObj.
            showAdInfo();

            // view ad photos
            showPhotosButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Passes only the ad id; AdPhotos is handed the same "objectID" key that this
                    // screen received.
                    Intent intent = new Intent(ctx, AdPhotos.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("objectID", adObj.getObjectId());
                    intent.putExtras(bundle);
                    AdInfo.this.startActivity(intent);
                }
            });

            // like this ad and send the seller a push notification
            likeButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // the user must be logged in
                    if (ParseUser.getCurrentUser().getObjectId() != null) {

                        final ParseUser currentUser = ParseUser.getCurrentUser();

                        // The list of user ids that liked the ad. Its membership decides whether a
                        // tap likes or unlikes.
                        List<String> likedBy = adObj.getList(Configurations.ADS_LIKED_BY);

                        // user has already liked this ad
                        if (likedBy.contains(currentUser.getObjectId())) {

                            likedBy.remove(currentUser.getObjectId());
                            adObj.put(Configurations.ADS_LIKED_BY, likedBy);
                            adObj.increment(Configurations.ADS_LIKES, -1);
                            adObj.saveInBackground();
                            likeButt.setBackgroundResource(R.drawable.like_butt);
                        }

                        else {

                            // Not yet liked, so the id is appended and the counter goes up by one
                            // (for example 3 to 4). The highlighted drawable is shown at once,
                            // without waiting for the background save to finish.
                            likedBy.add(currentUser.getObjectId());
                            adObj.put(Configurations.ADS_LIKED_BY, likedBy);
                            adObj.increment(Configurations.ADS_LIKES, 1);
                            adObj.saveInBackground();
                            likeButt.setBackgroundResource(R.drawable.liked_butt);

                            // send push notification to owner
                            adObj.getParseObject(Configurations.ADS_SELLER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException e) {
                                    if (e == null) {

                                        // Builds the French push text from the liker's full name
                                        // and the ad title, for example Ana a aimé votre annonce:
                                        // 'Bike'.
                                        String message = currentUser.getString(Configurations.USER_FULLNAME) + " a aimé votre annonce: '" + adObj.getString(Configurations.ADS_TITLE) + "'";

                                        Configurations.sendPushNotification(message, (ParseUser) object, ctx);
                                    }
                                    else Configurations.simpleAlert(e.getMessage(), ctx);
                                }
                            });
                        }
                    }

                    else startActivity(new Intent(ctx, Intro.class));
                }
            });

            // view the Seller profile
            avatarImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Fetches the seller first because the choice of target screen depends on the
                    // seller's objectId.
                    adObj.getParseObject(Configurations.ADS_SELLER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(final ParseObject object, ParseException e) {
                            if (e == null) {

                                if (ParseUser.getCurrentUser().getObjectId() != null) {

                                    ParseUser currentUser = ParseUser.getCurrentUser();

                                    // When the seller is the logged-in user, the Account screen
                                    // opens with isCurrentUser set to true. Any other seller opens
                                    // UserProfile with the seller's id under "userID".
                                    if (object.getObjectId().matches(currentUser.getObjectId())) {
                                        Intent intent = new Intent(ctx, Account.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("isCurrentUser", true);
                                        intent.putExtras(bundle);
                                        AdInfo.this.startActivity(intent);
                                    }

                                    else {
                                        Intent intent = new Intent(ctx, UserProfile.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("userID", object.getObjectId());
                                        intent.putExtras(bundle);
                                        AdInfo.this.startActivity(intent);
                                    }
                                }

                                else {
                                    // Logged-out users can still view a seller's public profile;
                                    // only this branch skips the identity comparison.
                                    Intent intent = new Intent(ctx, UserProfile.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("userID", object.getObjectId());
                                    intent.putExtras(bundle);
                                    AdInfo.this.startActivity(intent);
                                }
                            }
                            else Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    });
                }
            });

            // show the options for this ad
            optionsButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // the user must be logged in
                    if (ParseUser.getCurrentUser().getObjectId() != null) {

                        final ParseUser currentUser = ParseUser.getCurrentUser();

                        // The menu depends on whether the logged-in user owns the ad, so the
                        // seller pointer is fetched before any item is built.
                        adObj.getParseObject(Configurations.ADS_SELLER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(final ParseObject sellerObject, ParseException e) {
                                if (e == null) {

                                    // For a visitor the list becomes [Signaler l'annonce,
                                    // Partager]. For the seller it becomes [Modifier, Supprimer,
                                    // Partager].
                                    final List<String> buttons = new ArrayList<>();

                                    // user is NOT the Seller of this ad, show report button
                                    if (!sellerObject.getObjectId().matches(currentUser.getObjectId())) {
                                        buttons.add("Signaler l'annonce"); // index 0
                                    }

                                    // user is the Seller of the ad, show modify and delete options
                                    else {
                                        buttons.add("Modifier"); // index 0
                                        buttons.add("Supprimer"); // index 1
                                    }

                                    // The share entry is added in both branches and always ends up
                                    // last.
                                    buttons.add("Partager"); //index 2 for current user, 1 for other user

                                    // Converted to an array because AlertDialog.setItems takes
                                    // CharSequence[], and i in the item callback indexes into this
                                    // same array.
                                    final CharSequence[] options = buttons.toArray(new CharSequence[buttons.size()]);

                                    AlertDialog.Builder chooseAlertBuilder = new AlertDialog.Builder(ctx);
                                    chooseAlertBuilder.setTitle("Choisir une option")
                                            .setIcon(R.drawable.logo)
                                            .setItems(options, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                    // Each branch compares the tapped entry against the
                                                    // same string literals that were added to buttons.
                                                    // The action is therefore chosen by label, not by
                                                    // position, so the differing indexes between seller
                                                    // and visitor do not matter.
                                                    if (options[i] == "Signaler l'annonce") {

                                                        AlertDialog.Builder reportBuilder = new AlertDialog.Builder(ctx);
                                                        // A confirmation dialog stands between the tap and
                                                        // the flag. It is not cancelable, so only Oui or Non
                                                        // closes it.
                                                        reportBuilder.setMessage("Êtes-vous sûr de vouloir signalée cette annonce?")
                                                                .setTitle(R.string.app_name)
                                                                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {

                                                                        // Reporting only sets a boolean on the ad and saves
                                                                        // it; the thank-you alert is shown without waiting
                                                                        // for the save to finish.
                                                                        adObj.put(Configurations.ADS_IS_REPORTED, true);
                                                                        adObj.saveInBackground();
                                                                        Configurations.simpleAlert("L'annonce a été signalée! Merci", ctx);
                                                                    }
                                                                })
                                                                .setNegativeButton("Non", null)
                                                                .setCancelable(false)
                                                                .setIcon(R.drawable.logo);
                                                        AlertDialog alert = reportBuilder.create();
                                                        alert.show();
                                                    }

                                                    if (options[i] == "Modifier") {

                                                        // launch the modify ad activity
                                                        Intent intent = new Intent(ctx, SellEditStuff.class);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("objectID", adObj.getObjectId());
                                                        intent.putExtras(bundle);
                                                        AdInfo.this.startActivity(intent);
                                                    }

                                                    if (options[i] == "Supprimer") {

                                                        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(ctx);
                                                        deleteBuilder.setMessage("Êtes-vous sûr de vouloir supprimer cette annonce?")
                                                                .setTitle(R.string.app_name)
                                                                .setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {

                                                                        // delete Ad from the Parse backend
                                                                        adObj.deleteInBackground(new DeleteCallback() {
                                                                            @Override
                                                                            public void done(ParseException e) {
                                                                                if (e == null) {

                                                                                    // find all messages with the deleted Ad and delete too
                                                                                    ParseQuery findQuery = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME);
                                                                                    findQuery.whereEqualTo(Configurations.CHATS_AD_POINTER, adObj);
                                                                                    findQuery.findInBackground(new FindCallback<ParseObject>() {
                                                                                        @Override
                                                                                        public void done(List<ParseObject> objects, ParseException e) {
                                                                                            if (e == null) {

                                                                                                // Each chat is deleted by a separate background call
                                                                                                // with no callback, so a failure on one chat is not
                                                                                                // reported and does not stop the others.
                                                                                                if (objects.size() != 0) {
                                                                                                    for (int j = 0; j < objects.size(); j++) {
                                                                                                        objects.get(j).deleteInBackground();
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                            else {
                                                                                                // On a query error the progress HUD is hidden before
                                                                                                // the error alert is shown.
                                                                                                Configurations.hideHUD();
                                                                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                                                                            }
                                                                                        }
                                                                                    });

                                                                                    // show success message to the User
                                                                                    AlertDialog.Builder deletedBuilder = new AlertDialog.Builder(ctx);
                                                                                    deletedBuilder.setMessage("Votre annonce a été supprimée!")
                                                                                            .setTitle(R.string.app_name)
                                                                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                                                public void onClick(DialogInterface dialog, int id) {
                                                                                                    // OK opens Home rather than returning to the
                                                                                                    // previous screen, which may still be showing the ad
                                                                                                    // that no longer exists.
                                                                                                    startActivity(new Intent(ctx, Home.class));
                                                                                                }
                                                                                            })
                                                                                            .setCancelable(false)
                                                                                            .setIcon(R.drawable.logo);
                                                                                    AlertDialog postAlert = deletedBuilder.create();
                                                                                    postAlert.show();
                                                                                }
                                                                                else Configurations.simpleAlert(e.getMessage(), ctx);
                                                                            }
                                                                        });
                                                                    }
                                                                })
                                                                .setNegativeButton("Annuler", null)
                                                                .setCancelable(false)
                                                                .setIcon(R.drawable.logo);
                                                        AlertDialog alert = deleteBuilder.create();
                                                        alert.show();
                                                    }

                                                    if (options[i] == "Partager") {

                                                        // Shares the first ad image exactly as it is
                                                        // currently shown in adImage, taken from its
                                                        // drawable.
                                                        final Bitmap imageToShare = ((BitmapDrawable) adImage.getDrawable()).getBitmap();
                                                        // Configurations.getImageUri turns the bitmap into a
                                                        // Uri that other apps can read through EXTRA_STREAM.
                                                        Uri bmpUri = Configurations.getImageUri(imageToShare, ctx);

                                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                        shareIntent.setType("image/jpeg");
                                                        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                                        // Example text: "Regardez ce que je viens de trouver
                                                        // sur Lormeren! <app name> - Bike - publié par Ana".
                                                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Regardez ce que je viens de trouver sur Lormeren! " + getString(R.string.app_name) + " - " + adObj.getString(Configurations.ADS_TITLE) + " - publié par " + sellerObject.getString(Configurations.USER_FULLNAME));
                                                        // Wraps the intent in a chooser so the user picks
                                                        // the target app each time, under the title
                                                        // "Partagez sur...".
                                                        startActivity(Intent.createChooser(shareIntent, "Partagez sur..."));
                                                    }
                                                }
                                            })
                                            .setNegativeButton("Annuler", null);
                                    chooseAlertBuilder.create().show();
                                }
                                else Configurations.simpleAlert(e.getMessage(), ctx);
                            }
                        });
                    }

                    else startActivity(new Intent(ctx, Intro.class));
                }
            });

            // launch a chat with the Seller
            chatButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // the user must be logged in
                    if (ParseUser.getCurrentUser().getObjectId() != null) {

                        final ParseUser currentUser = ParseUser.getCurrentUser();

                        adObj.getParseObject(Configurations.ADS_SELLER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(final ParseObject sellerObject, ParseException e) {
                                if (e == null) {

                                    // The seller's own block list, which holds the ids of users
                                    // the seller has blocked.
                                    List<String> hasBlocked = sellerObject.getList(Configurations.USER_HAS_BLOCKED);

                                    // user has blocked current user
                                    if (hasBlocked.contains(currentUser.getObjectId())) {
                                        Configurations.simpleAlert(sellerObject.getString(Configurations.USER_FULLNAME) + " has blocked you, you can no longer chat with this User.", ctx);
                                    }

                                    // continue with the message
                                    else {

                                        // Messages receives both the ad id and the seller id, so
                                        // the conversation is tied to this ad and this seller.
                                        Intent intent = new Intent(ctx, Messages.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("objectID", adObj.getObjectId());
                                        bundle.putString("userID", sellerObject.getObjectId());
                                        intent.putExtras(bundle);
                                        AdInfo.this.startActivity(intent);
                                    }
                                }
                                else Configurations.simpleAlert(e.getMessage(), ctx);
                            }
                        });
                    }

                    else startActivity(new Intent(ctx, Intro.class));
                }
            });

        } catch (ParseException e) {
            // Reached when the synchronous fetch fails. The screen keeps its empty layout and only
            // the back button below still has a listener.
            e.printStackTrace();
            Configurations.simpleAlert(e.getMessage(), ctx);
        }

        // close this screen
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // do not reload the previous screen
                Configurations.noReload = true;
                AdInfo.this.finish();
            }
        });
    }

    // show Ad info
    @SuppressLint("SetTextI18n")
    void showAdInfo() {

        // With no connection the method only shows the alert: no fields are filled, coords stays
        // unset and the map is never requested.
        if (!Configurations.isInternetConnectionAvailable(ctx)) {
            Configurations.simpleAlert("Votre connexion Internet semble être déconnectée, vérifiez et connectez-vous soit via WiFi, soit via les données mobiles.", ctx);
        }

        else {

            // highlight the Like button if the current user liked this ad
            if (ParseUser.getCurrentUser().getObjectId() != null) {

                ParseUser currentUser = ParseUser.getCurrentUser();
                List<String> likedBy = adObj.getList(Configurations.ADS_LIKED_BY);
                if (likedBy.contains(currentUser.getObjectId())) {
                    likeButt.setBackgroundResource(R.drawable.liked_butt);
                }
            }

            // get the Seller image and hide Chat button if the Seller is current user
            adObj.getParseObject(Configurations.ADS_SELLER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {

                        // Loads the seller's avatar file into the circular image view.
                        Configurations.getParseImage(avatarImg, object, Configurations.USER_AVATAR);

                        if (ParseUser.getCurrentUser().getObjectId() != null) {
                            // Hides chat for the seller's own ad, because nobody chats with
                            // themselves. Other users keep the button unless the ad is sold.
                            if (ParseUser.getCurrentUser().getObjectId().matches(object.getObjectId())) {
                                chatButt.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    else Configurations.simpleAlert(e.getMessage(), ctx);
                }
            });

            // show the SOLD label if the Ad has been marked as such
            if (adObj.getBoolean(Configurations.ADS_IS_SOLD)) {
                soldTxt.setVisibility(View.VISIBLE);
                chatButt.setVisibility(View.INVISIBLE);
            }

            else soldTxt.setVisibility(View.INVISIBLE);

            // Only the first image field is shown here; the other photos are reached through the
            // show-photos button.
            Configurations.getParseImage(adImage, adObj, Configurations.ADS_IMAGE1);

            adTitletxt.setText(adObj.getString(Configurations.ADS_TITLE));

            // The field order depends on negotiability. A price of 250 with currency "€" shows as
            // "250€ - Negotiable" when negotiable and as "€250" when not.
            if (adObj.getBoolean(Configurations.ADS_IS_NEGOTIABLE)) {
                adPriceTxt.setText(adObj.getInt(Configurations.ADS_PRICE) + adObj.getString(Configurations.ADS_CURRENCY) + " - Negotiable");
            }

            else adPriceTxt.setText(adObj.getString(Configurations.ADS_CURRENCY) + String.valueOf(adObj.getInt(Configurations.ADS_PRICE)));

            // Shows the ad's creation time in relative form, as produced by
            // Configurations.timeAgoSinceDate.
            adDateTxt.setText(Configurations.timeAgoSinceDate(adObj.getCreatedAt()));

            int numViews = adObj.getInt(Configurations.ADS_VIEWS);
            // Both counters go through Configurations.roundLargeNumber before being shown.
            adViewsTxt.setText(Configurations.roundLargeNumber(numViews));

            int numLikes = adObj.getInt(Configurations.ADS_LIKES);
            likesTxt.setText(Configurations.roundLargeNumber(numLikes));
            adDescriptionTxt.setText(adObj.getString(Configurations.ADS_DESCRIPTION));

            // Must run before getMapAsync, because onMapReady reads the coords that this call
            // sets.
            setAdLocation();

            // show the map after getting coordinates
            mapView.getMapAsync(this);
        }
    }

    // show the ad location using its coordinates
    void setAdLocation() {

        // Reads the ad's stored geo point and keeps it as a LatLng in coords for the map and the
        // geo links.
        ParseGeoPoint adGeo = adObj.getParseGeoPoint(Configurations.ADS_LOCATION);
        coords = new LatLng(adGeo.getLatitude(), adGeo.getLongitude());

        // Uses the device's default locale, so place names come back in the user's language.
        Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
        String city, country;
        List<Address> addresses;

        try {
            // Asks for at most one result, because only the closest match is used.
            addresses = geocoder.getFromLocation(coords.latitude, coords.longitude, 1);

            // When no geocoder service is present, or the lookup returns no address, the user sees
            // an alert and adLocationTxt keeps its layout text.
            if (Geocoder.isPresent()) {

                if (addresses != null && !addresses.isEmpty()) {

                    // Shows "locality, country" from the first match, for example "Lyon, France".
                    Address returnedAddress = addresses.get(0);
                    city = returnedAddress.getLocality();
                    country = returnedAddress.getCountryName();

                    adLocationTxt.setText(city + ", " + country);
                }
                else Configurations.simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
            }
            else Configurations.simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
        }
        catch (IOException e) {
            // A network or service failure during the lookup shows the same alert as the no-result
            // cases; coords is already set, so the map still works.
            Configurations.simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // maps are initialized
        gMap = googleMap;

        // Logs coords so it can be checked that setAdLocation ran before the map was ready.
        Log.i(Configurations.TAG, "COORDS ON MAP READY: " + coords);

        // setMyLocationEnabled needs a location permission. The rest of the set-up (camera,
        // marker, taps) shows the ad's own place and needs none.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            gMap.setMyLocationEnabled(false);
        }

        // Panning is turned off so the map stays on the ad's position; a tap opens an external map
        // app instead.
        gMap.getUiSettings().setScrollGesturesEnabled(false);
        gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Centres the camera on the ad first, then animates to zoom level 9, which shows the area
        // around the place rather than a street view.
        gMap.moveCamera(CameraUpdateFactory.newLatLng(coords));
        gMap.animateCamera(CameraUpdateFactory.zoomTo(9));

        //add a marker
        int resourceID = getResources().getIdentifier("pin_icon2", "drawable", getPackageName());
        // Puts a single pin on the ad's position.
        gMap.addMarker(new MarkerOptions().position(coords).icon(BitmapDescriptorFactory.fromResource(resourceID)));

        gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {

                // Locale.ENGLISH keeps a dot as the decimal separator, because a French locale
                // would write commas and break the URI. For example, 45.75 and 4.85 become
                // "geo:45.750000,4.850000", since %f prints six decimals.
                String uriString = String.format(Locale.ENGLISH, "geo:%f,%f", coords.latitude, coords.longitude);
                // ACTION_VIEW with a geo: URI lets any installed map app open the ad's position.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                startActivity(intent);
            }
        });

        // Opens the same geo: link as a tap on the map, so a tap on the pin and a tap elsewhere
        // behave alike.
        gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                String uriString = String.format(Locale.ENGLISH, "geo:%f,%f", coords.latitude, coords.longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                startActivity(intent);

                // Returning true consumes the click, so the map does not also apply its default
                // marker handling of centring the camera and opening an info window.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding the activity lifecycle to the MapView is required for it to draw and update.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the map together with the activity.
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the map's resources when the activity is destroyed.
        mapView.onDestroy();
    }
}
