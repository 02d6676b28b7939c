/*
 * Lets the current Parse user publish a new classified ad or edit, mark as sold or delete an
 * existing one, stored as a Parse object of the ads class. The launching Intent picks the mode:
 * with an objectID, onCreate fetches the ad and showItemDetails fills the form; without one, a
 * fresh object is built and the camera opens at once for the first photo. Five photo slots are
 * filled through the camera or gallery in onActivityResult, with photoID naming the slot,
 * photoAttachedIDs recording filled slots and showPhotosInButtons offering the next empty one. The
 * ad's position lives in the shared Configurations.chosenLocation, which comes from the map
 * screen, a device fix, a default or the stored ad, and setAdLocation turns it into a place name.
 * Publishing validates the form, writes fields, keywords and photos, saves, then notifies the
 * seller's followers and records them on the ad.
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
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SellEditStuff extends AppCompatActivity implements LocationListener {

    /**
     * The activity itself, kept as a Context so the anonymous listeners below can build dialogs
     * and alerts, where this would name the listener instead.
     */
    Context ctx = this;

    TextView titleTxt;
    TextView priceTxt;

    LinearLayout photosLayout;

    Button dismissButt;
    Button sellButt;

    ImageView photo1Butt;
    ImageView photo2Butt;
    ImageView photo3Butt;
    ImageView photo4Butt;
    ImageView photo5Butt;

    EditText adTitleTxt;
    EditText adPriceTxt;

    Switch negotiableSwitch;

    EditText descriptionTxt;

    Button locationButt;
    Button categoryButt;

    Button markAsSoldButt;
    Button deleteItemButt;

    /**
     * True while a new ad's opening camera shot is still pending; read from the Intent in
     * onCreate, cleared once slot 0 receives a photo, and checked when a pick is canceled so that
     * canceling that first shot closes the screen.
     */
    boolean isFirstPhoto = false;

    /**
     * The five slot views in screen order, so a view's index here equals the tag set in onCreate,
     * the photoID value and the image number used when saving (index 0 is image1).
     */
    List<ImageView> photoButtons = new ArrayList<>();

    /**
     * Raw device fix from getCurrentLocation or onLocationChanged; setAdLocation copies it into
     * Configurations.chosenLocation only while that shared value is still null.
     */
    Location adLocation;

    /**
     * Slot index 0 to 4 that the next picked picture goes into. It is set by a slot tap or by
     * showItemDetails and read by onActivityResult and showPhotosInButtons; its default of 0 makes
     * the camera launched from onCreate for a new ad fill the first slot.
     */
    int photoID = 0;

    /**
     * Starts true and is inverted on every switch change, so it only mirrors the switch while both
     * begin in agreement.
     */
    boolean isNegotiable = true;

    /**
     * Indexes of slots that hold a photo. The save loop and the replace step in onActivityResult
     * both rely on it being 0, 1, ... n-1 in order, so that each entry equals its position.
     */
    List<Integer> photoAttachedIDs = new ArrayList<>();

    /**
     * An empty string means no category was chosen; the publish check rejects it.
     */
    String category = "";

    /**
     * Written to the ad on publish; for an edit it keeps the value loaded in showItemDetails, for
     * a new ad it stays false.
     */
    boolean isSold = false;

    Uri imageURI;
    /**
     * Target of the camera shot. It is kept as a field because EXTRA_OUTPUT makes the camera write
     * the picture to this file instead of returning it in the result Intent, so onActivityResult
     * reads it back from here.
     */
    File file;

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * tell a camera result from a gallery result.
     */
    int CAMERA = 0;
    int GALLERY = 1;

    /**
     * Null means a new ad; otherwise the id of the stored ad being edited, which also selects the
     * follower message wording when publishing.
     */
    String objectID;
    ParseObject adObj;

    /**
     * Kept so onLocationChanged and onStop can cancel the update request made in
     * getCurrentLocation.
     */
    LocationManager locationManager;

    @Override
    protected void onStart() {
        super.onStart();

        // An instance started with this shared flag set clears it and closes. finish does not end
        // the method, so the location and slot code below still runs this once.
        if (Configurations.mustDismiss) {

            Configurations.mustDismiss = false;
            finish();
        }

        // onCreate runs before onStart, so when editing, showItemDetails has already placed the
        // ad's point here, and after the map screen the picked point is here too; then only the
        // place name is refreshed, otherwise a device fix is sought.
        if (Configurations.chosenLocation == null) {

            getCurrentLocation();
        }
        else {
            setAdLocation();
        }

        // Redraws the add-photo button after the slot named by photoID, so the offer stays correct
        // each time the screen becomes visible again.
        showPhotosInButtons();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_edit_stuff);

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // requireNonNull throws NullPointerException if the theme gives this activity no action
        // bar.
        Objects.requireNonNull(getSupportActionBar()).hide();

        titleTxt = findViewById(R.id.sesTitleTxt);

        photosLayout = findViewById(R.id.sesPhotosLayout);

        dismissButt = findViewById(R.id.sesDismissButt);
        sellButt = findViewById(R.id.sesSellButt);
        sellButt.setTypeface(Configurations.osSemibold);

        photo1Butt = findViewById(R.id.sesPhoto1Butt);
        photo2Butt = findViewById(R.id.sesPhoto2Butt);
        photo3Butt = findViewById(R.id.sesPhoto3Butt);
        photo4Butt = findViewById(R.id.sesPhoto4Butt);
        photo5Butt = findViewById(R.id.sesPhoto5Butt);

        adTitleTxt = findViewById(R.id.sesAdTitleTxt);
        adTitleTxt.setTypeface(Configurations.osRegular);

        priceTxt = findViewById(R.id.sesPriceTxt);

        adPriceTxt = findViewById(R.id.sesAdPriceTxt);
        adPriceTxt.setTypeface(Configurations.osRegular);

        negotiableSwitch = findViewById(R.id.sesNegotiableSwitch);

        descriptionTxt = findViewById(R.id.sesDescriptionTxt);
        descriptionTxt.setTypeface(Configurations.osRegular);

        locationButt = findViewById(R.id.sesLocationButt);
        locationButt.setTypeface(Configurations.osRegular);

        categoryButt = findViewById(R.id.sesCategoryButt);
        categoryButt.setTypeface(Configurations.osRegular);

        markAsSoldButt = findViewById(R.id.sesMarkAsSoldButt);
        markAsSoldButt.setTypeface(Configurations.osBold);

        deleteItemButt = findViewById(R.id.sesdeleteItemButt);
        deleteItemButt.setTypeface(Configurations.osBold);

        //reset variables on next selling
        if (isFirstPhoto) {

            isFirstPhoto = false;
        }

        // read the data passed by the previous screen

        Bundle dataBundle = getIntent().getExtras();

        // getExtras returns null when the Intent carries no extras, so the launching screen must
        // always attach a Bundle. A missing isFirstPhoto key reads as false and a missing objectID
        // as null, which selects the new-ad path below.
        isFirstPhoto = dataBundle.getBoolean("isFirstPhoto");

        objectID = dataBundle.getString("objectID");

        Log.i(Configurations.TAG, "IS FIRST PHOTO: " + isFirstPhoto);
        Log.i(Configurations.TAG, "AD OBJECT ID: " + objectID);

        // The mode is decided only by whether an objectID was passed.
        if (objectID != null) {

            // Creates a reference that holds just the id; its fields are not present until the
            // fetch below.
            adObj = ParseObject.createWithoutData(Configurations.ADS_CLASS_NAME, objectID);

            try {
                // fetchIfNeeded waits until the ad's fields are loaded, which showItemDetails
                // needs. On ParseException the edit buttons stay hidden, the error is shown and
                // the unloaded ad cannot be published over the stored one.
                adObj.fetchIfNeeded().getParseObject(Configurations.ADS_CLASS_NAME);

                // Edit mode: titles change and the sold and delete actions become visible only
                // after the fetch succeeds.
                titleTxt.setText("Modifier");
                sellButt.setText("Update");

                markAsSoldButt.setVisibility(View.VISIBLE);
                deleteItemButt.setVisibility(View.VISIBLE);

                showItemDetails();

            } catch (ParseException e) {
                e.printStackTrace();
                Configurations.simpleAlert(e.getMessage(), ctx);
                sellButt.setEnabled(false);
            }

        } else {

            // New ad: an unsaved object of the ads class that sellButt fills and saves, creating
            // the stored record on its first save.
            adObj = new ParseObject(Configurations.ADS_CLASS_NAME);

            titleTxt.setText("Je vends");
            sellButt.setText("Publier");

            // Opens the camera straight away with photoID 0; if the Intent set isFirstPhoto,
            // canceling this shot finishes the screen in onActivityResult.
            openCamera();
        }

        // The price label always shows the configured currency code, which is also what gets
        // stored with the ad.
        priceTxt.setText("PRIX - " + Configurations.CURRENCY_CODE);

        // configure photos buttons from XML

        photoButtons.add(photo1Butt);
        photoButtons.add(photo2Butt);
        photoButtons.add(photo3Butt);
        photoButtons.add(photo4Butt);
        photoButtons.add(photo5Butt);

        // Gives each slot its position as a tag and one shared click behaviour; the tag is what
        // tells the listener which slot was tapped.
        for (int p = 0; p < photoButtons.size(); p++) {

            ImageView photoButt = photoButtons.get(p);
            photoButt.setTag(p);

            // Clips the picture to the view's background outline so a photo follows the rounded
            // slot shape instead of spilling past it.
            photoButt.setClipToOutline(true);

            // pick a photo from camera or gallery
            photoButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Records the tapped slot before the source dialog opens, because the chosen
                    // picture is placed by onActivityResult using this value.
                    photoID = (int) v.getTag();
                    Log.i(Configurations.TAG, "SELECTED PHOTO ID: " + photoID);

                    fireAlertForPhotos();
                }
            });
        }

        negotiableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Flips rather than copying isChecked. showItemDetails sets both the flag and the
                // switch before this listener is attached, so its setChecked call does not flip
                // the flag.
                isNegotiable = !isNegotiable;
                Log.i(Configurations.TAG, "IS NEGOTIABLE: " + isNegotiable);
            }
        });

        locationButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismissKeyboard();

                // Opens the map screen marked as selling; on return onStart finds chosenLocation
                // set and refreshes the place name via setAdLocation.
                Intent segueWithData = new Intent(ctx, MapScreen.class);

                Bundle dataToSend = new Bundle();
                dataToSend.putBoolean("isSelling", true);
                segueWithData.putExtras(dataToSend);

                startActivity(segueWithData);
            }
        });

        categoryButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismissKeyboard();

                // dropdown alert with the available categories
                List categories = Arrays.asList(Configurations.categoriesArray);

                // Copies the configured categories into an array for the dialog; the position
                // tapped indexes this same array.
                final CharSequence[] categoryItems = (CharSequence[]) categories.toArray(new CharSequence[categories.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Choose a Category")
                        .setItems(categoryItems, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {

                                // The picked text is both stored for publishing and shown on the
                                // button; canceling the dialog leaves the previous category
                                // untouched.
                                category = String.valueOf(categoryItems[pos]);

                                categoryButt.setText(category);
                            }
                        })
                        .setNegativeButton("Annuler", null)
                        .setIcon(R.drawable.logo);

                builder.create().show();
            }
        });

        markAsSoldButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("Êtes-vous sûr de vouloir marquer cet article comme Vendu? Vous ne pourrez pas le changer plus tard.")
                        .setTitle(R.string.app_name)
                        .setPositiveButton("Marquer comme vendu", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Configurations.showHUD(ctx);

                                ParseObject adObjToUpdate = adObj;

                                // Only the sold flag is changed on the loaded ad; the confirmation
                                // text warns that this cannot be undone, and this screen offers no
                                // way back.
                                adObjToUpdate.put(Configurations.ADS_IS_SOLD, true);
                                adObjToUpdate.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {

                                        if (e == null) {

                                            Configurations.hideHUD();

                                            markAsSoldButt.setVisibility(View.INVISIBLE);

                                            // Any instance of this screen that starts while the
                                            // flag is set will clear it and finish itself in
                                            // onStart.
                                            Configurations.mustDismiss = true;

                                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                            builder.setMessage("Votre article a été marqué comme Vendu! Les gens pourront toujours trouver cet élément dans l'application jusqu'à ce que vous le supprimiez.")
                                                    .setTitle(R.string.app_name)
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            finish();
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .setIcon(R.drawable.logo);

                                            builder.create().show();

                                        } else {

                                            Configurations.hideHUD();
                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Annuler", null)
                        .setCancelable(false)
                        .setIcon(R.drawable.logo);

                builder.create().show();
            }
        });

        deleteItemButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("Êtes-vous sûr de vouloir supprimer cette annonce")
                        .setTitle(R.string.app_name)
                        .setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Configurations.showHUD(ctx);

                                ParseObject adObjToDelete = adObj;

                                // Deletes the ad first; chats are only looked for after the server
                                // confirms the delete.
                                adObjToDelete.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {

                                        if (e == null) {

                                            Configurations.hideHUD();

                                            // Finds every chat row whose ad pointer refers to the
                                            // deleted ad.
                                            ParseQuery<ParseObject> objectParseQuery = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME);
                                            objectParseQuery.whereEqualTo(Configurations.CHATS_AD_POINTER, adObjToDelete);
                                            objectParseQuery.findInBackground(new FindCallback<ParseObject>() {
                                                @Override
                                                public void done(List<ParseObject> objects, ParseException e) {

                                                    if (e == null) {

                                                        if (objects.size() != 0) {

                                                            // Each chat is deleted without a callback, so the
                                                            // loop does not wait and a failed delete is not
                                                            // reported.
                                                            for (int m = 0; m < objects.size(); m++) {

                                                                ParseObject msgObj = objects.get(m);

                                                                // delete all chats about this ad
                                                                msgObj.deleteInBackground();
                                                            }
                                                        }
                                                    } else {

                                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                                    }
                                                }
                                            });

                                            // The confirmation appears as soon as the ad is
                                            // deleted, without waiting for the chat query or chat
                                            // deletes to finish.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                            builder.setMessage("Votre annonce a bien été supprimée!")
                                                    .setTitle(R.string.app_name)
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            finish();
                                                            // Set after finish so that an instance of this
                                                            // screen started next clears it and finishes too.
                                                            Configurations.mustDismiss = true;
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .setIcon(R.drawable.logo);

                                            builder.create().show();

                                        } else {

                                            Configurations.hideHUD();
                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Annuler", null)
                        .setCancelable(false)
                        .setIcon(R.drawable.logo);

                builder.create().show();
            }
        });

        sellButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No network means nothing is validated or sent; only the alert is shown.
                if (!Configurations.isInternetConnectionAvailable(ctx)) {

                    Configurations.simpleAlert("Votre connexion Internet semble être déconnectée, vérifiez et connectez-vous soit via WiFi, soit via les données mobiles.", ctx);

                } else {

                    ParseUser currentUser = ParseUser.getCurrentUser();

                    // matches("") is true only for a completely empty string, so text of only
                    // spaces passes; the location must have been set by one of the location paths.
                    if (adTitleTxt.getText().toString().matches("") ||
                            adPriceTxt.getText().toString().matches("") ||
                            descriptionTxt.getText().toString().matches("") ||
                            category.matches("") ||
                            Configurations.chosenLocation == null) {

                        Configurations.simpleAlert("Veuillez vous assurer que vous avez inséré les informations suivantes:\n" +
                                "• Titre\n" +
                                "• Prix\n" +
                                "• Description\n" +
                                "• Categorie\n" +
                                "• Emplacement", ctx);

                    } else {

                        Configurations.showHUD(ctx);

                        dismissKeyboard();

                        // save additional information for new ad

                        List<String> likedByUsers = new ArrayList<>();
                        String actionString;
                        // A new ad gets zeroed counters and flags; an edit keeps the stored ones
                        // and only changes the wording of the follower message.
                        if (objectID == null) { //new ad

                            adObj.put(Configurations.ADS_LIKED_BY, likedByUsers);

                            adObj.put(Configurations.ADS_FOLLOWED_BY, likedByUsers);

                            // add likes and views number
                            adObj.put(Configurations.ADS_LIKES, 0);
                            adObj.put(Configurations.ADS_VIEWS, 0);

                            adObj.put(Configurations.ADS_IS_REPORTED, false);

                            // Appended after the seller's full name in the push text, followed by
                            // the quoted ad title.
                            actionString = " vient de publier une annonce: ";

                        }else {
                            actionString = " a mis à jour son annonce: ";
                        }

                        // update regardless

                        // remember who selled this item
                        adObj.put(Configurations.ADS_SELLER_POINTER, currentUser);

                        adObj.put(Configurations.ADS_TITLE, adTitleTxt.getText().toString());
                        adObj.put(Configurations.ADS_CATEGORY, category);

                        // parseInt throws NumberFormatException for text that is not a whole int,
                        // for example a price above 2147483647; nothing in this handler catches
                        // it.
                        adObj.put(Configurations.ADS_PRICE, Integer.parseInt(adPriceTxt.getText().toString()));
                        adObj.put(Configurations.ADS_CURRENCY, Configurations.CURRENCY_CODE);

                        // Configurations.chosenLocation is set by this point (checked above). It
                        // comes from the map screen, the device fix, the default location or, when
                        // editing, the ad's stored point.
                        adObj.put(Configurations.ADS_LOCATION, new ParseGeoPoint(Configurations.chosenLocation.getLatitude(), Configurations.chosenLocation.getLongitude()));

                        adObj.put(Configurations.ADS_DESCRIPTION, descriptionTxt.getText().toString());

                        adObj.put(Configurations.ADS_IS_NEGOTIABLE, isNegotiable);

                        // Stores the value loaded for an edit or false for a new ad; marking as
                        // sold goes through its own button instead.
                        adObj.put(Configurations.ADS_IS_SOLD, isSold);

                        // create keywords for searched activity
                        String titleText = adTitleTxt.getText().toString().toLowerCase().replace(",", " ");
                        String descText = descriptionTxt.getText().toString().toLowerCase().replace(",", " ");

                        // split the string
                        List<String> keyWords = new ArrayList<>();
                        String[] words1 = titleText.split(" ");
                        String[] words2 = descText.split(" ");
                        // The seller's full name is lowercased and split the same way, so
                        // searching by a name part finds the ad.
                        String[] words3 = currentUser.getString(Configurations.USER_FULLNAME).toLowerCase().split(" ");

                        // Title, description and name words are appended in that order; repeats
                        // and empty strings are kept as they are.
                        keyWords.addAll(Arrays.asList(words1));
                        keyWords.addAll(Arrays.asList(words2));
                        keyWords.addAll(Arrays.asList(words3));

                        Log.d("KEYWORDS", "\n" + keyWords + "\n");

                        // add the string to array
                        adObj.put(Configurations.ADS_KEYWORDS, keyWords);

                        // save Ad's photos to Server

                        for (int j = 0; j < photoAttachedIDs.size() ; j++) {

                            ImageView photoButt = photoButtons.get(j);

                            Configurations.saveParseImage(photoButt, adObj, "image" + (j + 1));
                        }

                        // An effectively final copy so the anonymous callbacks below can read the
                        // message wording.
                        final String finalActionString = actionString;

                        // Fields and images are sent in one save; the follower work runs only
                        // after it succeeds.
                        adObj.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {

                                if (e == null) {

                                    // send push notifications to people who follow the seller

                                    ParseQuery<ParseObject> objectParseQuery = ParseQuery.getQuery(Configurations.FOLLOW_CLASS_NAME);
                                    objectParseQuery.whereEqualTo(Configurations.FOLLOW_IS_FOLLOWING, currentUser);
                                    objectParseQuery.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(final List<ParseObject> objects, ParseException e) {

                                            if (e == null) {

                                                if (objects.size() != 0) {

                                                    // Starts from the ad's current follower id list so
                                                    // that ids already recorded by an earlier publish
                                                    // are kept.
                                                    final List<String> followedByUsers = adObj.getList(Configurations.ADS_FOLLOWED_BY);

                                                    // Counts the follower callbacks that have returned.
                                                    final int[] returned = {0};

                                                    for (int k = 0; k < objects.size(); k++) {

                                                        // Each follower user is fetched in the background,
                                                        // so callbacks may return in any order; only the
                                                        // shared counter decides when all are done.
                                                        objects.get(k).getParseUser(Configurations.FOLLOW_CURRENT_USER).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                                            @Override
                                                            public void done(ParseUser object, ParseException e) {

                                                                if (e == null) {

                                                                    // make an array of people who follow the seller

                                                                    // An update finds the followers already listed.
                                                                    if (!followedByUsers.contains(object.getObjectId())) {
                                                                        followedByUsers.add(object.getObjectId());
                                                                    }

                                                                    // Each follower gets the notification.
                                                                    Configurations.sendPushNotification(currentUser.getString(Configurations.USER_FULLNAME) + finalActionString + " '" + adObj.getString(Configurations.ADS_TITLE) + "'", object, ctx);

                                                                } else {

                                                                    Configurations.hideHUD();
                                                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                                                }

                                                                // The follower list is saved once every
                                                                // follower's callback has returned.
                                                                if (++returned[0] == objects.size()) {

                                                                    // With three follow rows the third callback, whether
                                                                    // its fetch succeeded or failed, brings the count to
                                                                    // 3 and triggers this single follower save; a failed
                                                                    // fetch adds no id but still counts.
                                                                    Configurations.hideHUD();

                                                                    adObj.put(Configurations.ADS_FOLLOWED_BY, followedByUsers);
                                                                    // A second save of the ad, now carrying the follower
                                                                    // ids; it has no callback, so its outcome is not
                                                                    // reported.
                                                                    adObj.saveInBackground();

                                                                    Log.i(Configurations.TAG, "FOLLOWED BY: " + followedByUsers);
                                                                }
                                                            }
                                                        });
                                                    }

                                                } else { //if there are no followers

                                                    // Nothing to notify, so the progress indicator is
                                                    // simply closed.
                                                    Configurations.hideHUD();
                                                }

                                            } else {

                                                Configurations.hideHUD();
                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                            }
                                        }
                                    });

                                    // Shown as soon as the main save succeeds; the follower lookup
                                    // and pushes continue in the background and may finish after
                                    // the screen has closed.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setMessage("Félicitation, votre objet a bien été mis en vente!")
                                            .setTitle(R.string.app_name)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    finish();
                                                }
                                            })
                                            .setCancelable(false)
                                            .setIcon(R.drawable.logo);

                                    builder.create().show();

                                } else {

                                    Configurations.hideHUD();
                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                }
                            }
                        });
                    }
                }
            }
        });

        dismissButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            // Leaves without saving; edits on the form and picked photos are not kept.
            finish();
            }
        });
    }

    /**
     * Shows the source picker for the slot already recorded in photoID; the picked picture comes
     * back through onActivityResult.
     */
    void fireAlertForPhotos() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Choisir une source").setIcon(R.drawable.logo)
                .setItems(new CharSequence[]{"Appareil photo", "Photothèque"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item positions follow the array order: 0 is the camera, 1 the
                                // photo library.
                                switch (which){

                                    case 0:
                                        openCamera();
                                        break;

                                    case 1:
                                        openGallery();
                                        break;
                                }
                            }
                        })
                .setNegativeButton("Annuler", null);

        builder.create().show();
    }

    // show the details of an already uploaded ad for editing

    void showItemDetails() {

        // The first image is always loaded and slot 0 always counted as attached, so an edited ad
        // is assumed to have an image1.
        Configurations.getParseImage(photo1Butt, adObj, Configurations.ADS_IMAGE1);

        photoAttachedIDs.add(0);

        // photoID tracks the last slot filled, so each showPhotosInButtons call offers the slot
        // after it.
        photoID = 0;
        showPhotosInButtons();

        // Each later slot is counted only if the ad stores a file for it; with image1 and image2
        // only, attached becomes [0, 1], photoID ends at 1 and the add button appears on slot 3.
        if (adObj.getParseFile(Configurations.ADS_IMAGE2) != null) {

            Configurations.getParseImage(photo2Butt, adObj, Configurations.ADS_IMAGE2);

            photoAttachedIDs.add(1);
            photoID = 1;
            photo2Butt.setEnabled(true);
            showPhotosInButtons();
        }

        if (adObj.getParseFile(Configurations.ADS_IMAGE3) != null) {
            Configurations.getParseImage(photo3Butt, adObj, Configurations.ADS_IMAGE3);

            photoAttachedIDs.add(2);
            photoID = 2;
            photo3Butt.setEnabled(true);
            Log.i(Configurations.TAG, "photoID: " + photoID);
            showPhotosInButtons();
        }

        if (adObj.getParseFile(Configurations.ADS_IMAGE4) != null) {
            Configurations.getParseImage(photo4Butt, adObj, Configurations.ADS_IMAGE4);


            photoAttachedIDs.add(3);
            photoID = 3;
            photo4Butt.setEnabled(true);
            showPhotosInButtons();
        }

        if (adObj.getParseFile(Configurations.ADS_IMAGE5) != null) {
            Configurations.getParseImage(photo5Butt, adObj, Configurations.ADS_IMAGE5);


            photoAttachedIDs.add(4);
            photoID = 4;
            photo5Butt.setEnabled(true);
            showPhotosInButtons();
        }

        Log.i(Configurations.TAG, "PHOTO ATTACHED IDs - ON SHOW ITEM'S DETAILS: " + photoAttachedIDs);

        adTitleTxt.setText(adObj.getString(Configurations.ADS_TITLE));

        // The stored integer price is shown as text so it can be parsed back on publish.
        adPriceTxt.setText(String.valueOf(adObj.getInt(Configurations.ADS_PRICE)));

        // Runs before the switch listener exists in onCreate, so setting the switch here does not
        // invert the flag.
        isNegotiable = adObj.getBoolean(Configurations.ADS_IS_NEGOTIABLE);
        if (isNegotiable) {
            negotiableSwitch.setChecked(true);
        } else {
            negotiableSwitch.setChecked(false);
        }
        descriptionTxt.setText(adObj.getString(Configurations.ADS_DESCRIPTION));

        // Replaces the shared chosenLocation with the stored point, so a publish without visiting
        // the map keeps the ad's place.
        ParseGeoPoint adGeo = adObj.getParseGeoPoint(Configurations.ADS_LOCATION);
        Configurations.chosenLocation = new Location("provider");
        Configurations.chosenLocation.setLatitude(adGeo.getLatitude());
        Configurations.chosenLocation.setLongitude(adGeo.getLongitude());
        Log.i(Configurations.TAG, "CHOSEN LOCATION - ON SHOW AD INFO: " + Configurations.chosenLocation.getLatitude());

        // Turns the stored point into a place name on the location button.
        setAdLocation();

        category = adObj.getString(Configurations.ADS_CATEGORY);
        categoryButt.setText(category);

        // An already sold ad keeps its sold flag, and the mark-as-sold button is hidden for it.
        isSold = adObj.getBoolean(Configurations.ADS_IS_SOLD);
        if (isSold) {

            // hide Sold button if item has been marked as sold
            markAsSoldButt.setVisibility(View.INVISIBLE);

        }else {
            markAsSoldButt.setVisibility(View.VISIBLE);
        }

        deleteItemButt.setVisibility(View.VISIBLE);
    }

    // show the "add photo" button right after the last attached photo

    void showPhotosInButtons() {

        Log.i(Configurations.TAG, "LAST PHOTO ID: " + photoID);

        // Puts the add-photo image on the slot after photoID, unless that slot already holds a
        // photo, and enables slots 2 up to that one; photoID 2 with slot 3 empty shows the add
        // image on photo4Butt and enables slots 2, 3 and 4.
        switch (photoID) {

            case 0:

                if (!photoAttachedIDs.contains(photoID + 1)) {

                    photo2Butt.setImageResource(R.drawable.add_photo_butt);
                    photo2Butt.setBackgroundResource(R.drawable.rounded_photo_butt_white);
                    photo2Butt.setEnabled(true);
                }

                break;

            case 1:

                if (!photoAttachedIDs.contains(photoID + 1)) {

                    photo3Butt.setImageResource(R.drawable.add_photo_butt);
                    photo3Butt.setBackgroundResource(R.drawable.rounded_photo_butt_white);

                    photo2Butt.setEnabled(true);
                    photo3Butt.setEnabled(true);
                }

                break;

            case 2:

                if (!photoAttachedIDs.contains(photoID + 1)) {

                    photo4Butt.setImageResource(R.drawable.add_photo_butt);
                    photo4Butt.setBackgroundResource(R.drawable.rounded_photo_butt_white);

                    photo2Butt.setEnabled(true);
                    photo3Butt.setEnabled(true);
                    photo4Butt.setEnabled(true);
                }

                break;

            case 3:

                if (!photoAttachedIDs.contains(photoID + 1)) {

                    photo5Butt.setImageResource(R.drawable.add_photo_butt);
                    photo5Butt.setBackgroundResource(R.drawable.rounded_photo_butt_white);

                    photo2Butt.setEnabled(true);
                    photo3Butt.setEnabled(true);
                    photo4Butt.setEnabled(true);
                    photo5Butt.setEnabled(true);
                }

                // photoID 4 matches no case, since there is no slot after the fifth.
                break;
        }
    }

    // LOCATION

    // STEP 1

    @SuppressLint("SetTextI18n")
    protected void getCurrentLocation() {

        // Asks for a coarse, low-power provider; altitude and bearing are not needed to place an
        // ad.
        Criteria criteria = new Criteria();

        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // true restricts the choice to enabled providers, so null means none is switched on.
        String bestProvider = locationManager.getBestProvider(criteria, true);
        // Without either location permission nothing happens: chosenLocation stays null, the
        // button keeps its text, and publishing is refused until a point is picked on the map.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // With every provider switched off no fix can come: take the no-location path at once.
        if (bestProvider == null) {
            // Reuses the no-fix branch of onLocationChanged, which sets the default location and
            // explains why.
            onLocationChanged((Location) null);
            return;
        }
        // A cached fix avoids waiting; it may be old, but it is used as is.
        adLocation = locationManager.getLastKnownLocation(bestProvider);

        if (adLocation != null) {

            // set the location for this ad

            setAdLocation();

        } else {

            // Asks for updates at most every 1000 ms with no minimum distance; onLocationChanged
            // cancels them after the first one, so only one fix is taken.
            locationManager.requestLocationUpdates(bestProvider, 1000, 0, this);
        }
    }

    // STEP 2

    @SuppressLint("SetTextI18n")
    @Override
    public void onLocationChanged(Location location) {

        // The same permission check as in getCurrentLocation guards the manager call below.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // Stops updates at the first callback so a single fix decides the ad's location.
        locationManager.removeUpdates(this);

        adLocation = location;

        if (adLocation != null) {

            // set the location for this ad

            setAdLocation();

        } else {

            // With no fix the shared location is set to the configured default and the user is
            // told why.
            setDefaultLocation();

            Configurations.simpleAlert("Cannot get your Location. Please go into Settings, search this app and enable Location service, so you'll be able to see ads nearby you. Otherwise the app will display ads from New York, USA", ctx);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    // STEP 3 set the default location if the device location is unavailable

    @SuppressLint("SetTextI18n")
    void setDefaultLocation() {

        // Overwrites chosenLocation unconditionally with the configured default point.
        Configurations.chosenLocation = new Location("provider");
        Configurations.chosenLocation.setLatitude(Configurations.DEFAULT_LOCATION.latitude);
        Configurations.chosenLocation.setLongitude(Configurations.DEFAULT_LOCATION.longitude);

        // The label is a fixed text, not looked up from the default coordinates.
        locationButt.setText("New York, USA");

        Log.i(Configurations.TAG, "DEF LOCATION LATITUDE: " + Configurations.chosenLocation.getLatitude());
    }

    // STEP 4 set user's selected location where exactly they are

    void setAdLocation() {

        // Precondition: either chosenLocation is already set, or adLocation holds a fix to copy
        // from.
        if (Configurations.chosenLocation == null) {

            Configurations.chosenLocation = new Location("provider");
            Configurations.chosenLocation.setLatitude(adLocation.getLatitude());
            Configurations.chosenLocation.setLongitude(adLocation.getLongitude());
        }

        Log.i(Configurations.TAG, "CHOSEN LOCATION - on set ad location: " + Configurations.chosenLocation.getLatitude());


        // get city and country location based on latitude and longitude
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(ctx, Locale.getDefault());

        try {
            // Asks for at most one address for the point; the call may block while the lookup
            // runs.
            addresses = geocoder.getFromLocation(Configurations.chosenLocation.getLatitude(), Configurations.chosenLocation.getLongitude(), 1);

            // Checked after the lookup; a missing geocoder, an empty result or an IOException all
            // lead to the same alert, and the button then keeps its previous text.
            if (Geocoder.isPresent()) {

                if (addresses != null && !addresses.isEmpty()) {

                    Address returnAddress = addresses.get(0);

                    // Java string concatenation writes the word null when the address has no
                    // locality or country name.
                    String locationText = returnAddress.getLocality() + ", " + returnAddress.getCountryName();

                    // set the location
                    locationButt.setText(locationText);

                } else {

                    Configurations.simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
                }

            } else {

                Configurations.simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
            }

        } catch (IOException e) {

            // The lookup failed, so the button text is left as it was.
            Configurations.simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
        }
    }

    // PHOTO PICKER

    public void openCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The same file name in the external storage root is used for every shot, so each new
        // photo overwrites the previous one.
        file = new File(Environment.getExternalStorageDirectory(), "image.jpg");

        // FileProvider needs this authority, the package name plus .provider, to match a provider
        // declared for the app; the camera app then receives a content URI instead of a file path.
        imageURI = FileProvider.getUriForFile(this.getApplicationContext(),  getPackageName() + ".provider", file);

        // The camera writes the full-size picture to this URI instead of returning it in the
        // result data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);

        startActivityForResult(intent, CAMERA);
    }

    public void openGallery() {

        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(i, "Select Image"), GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Bitmap photoBitmap = null;

        // Any result other than OK counts as a cancel and goes to the else branch below.
        if (resultCode == RESULT_OK) {

            if (requestCode == CAMERA) {

                try {

                    // Reads the orientation tag from the shot file, because the stored pixels may
                    // be turned relative to how the photo was taken.
                    ExifInterface ei = new ExifInterface(file.getPath());
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    int rotate = 0;

                    // Only the three plain rotations are handled; other tag values, such as
                    // mirrored ones, leave rotate at 0.
                    switch (orientation) {

                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                    }

                    Log.i(Configurations.TAG, "ORIENTATION: " + orientation);

                    Matrix matrix = new Matrix();
                    // A rotation of 90 turns the decoded image 90 degrees so it appears upright.
                    matrix.postRotate(rotate);

                    InputStream inStream = new FileInputStream(file);
                    // Decodes the whole file at full size, which is why OutOfMemoryError is caught
                    // along with IOException.
                    Bitmap originalBitmap = BitmapFactory.decodeStream(inStream, null, null);
                    inStream.close();

                    // Builds a rotated copy with filtering; a file that cannot be decoded leaves
                    // photoBitmap null.
                    if (originalBitmap != null) photoBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

                } catch (IOException | OutOfMemoryError e) {

                    // Failure is only logged here; the null check below tells the user and stops.
                    Log.i(Configurations.TAG, String.valueOf(e.getMessage()));
                }

            } else if (requestCode == GALLERY) {

                // For a gallery pick the data Intent carries the URI of the chosen image.
                Uri imageUri = data.getData();

                // An IOException leaves photoBitmap null, which the check below reports.
                try {

                    // get photo from Library
                    photoBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), imageUri);

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }

            // A picture that could not be read fills no slot.
            if (photoBitmap == null) {

                Configurations.simpleAlert("Impossible de lire cette photo.", ctx);
                return;
            }

            // Reduced through the shared helper with 600 as its size argument before it is shown
            // and later saved from the slot view.
            photoBitmap = Configurations.scaleBitmapToMaxSize(600, photoBitmap);

            // A picture landing in the first slot ends the first-shot phase, so a later cancel no
            // longer closes the screen.
            if (photoID == 0) {

                // after first photo
                isFirstPhoto = false;
            }

            Log.i(Configurations.TAG, "IS FIRST PHOTO 2: " + isFirstPhoto);

            // show photo on button
            switch (photoID) {

                // The picture goes into the slot named by photoID, then the next empty slot is
                // offered.
                case 0:
                    photo1Butt.setImageBitmap(photoBitmap);
                    showPhotosInButtons();
                    break;

                case 1:
                    photo2Butt.setImageBitmap(photoBitmap);
                    showPhotosInButtons();
                    break;

                case 2:
                    photo3Butt.setImageBitmap(photoBitmap);
                    showPhotosInButtons();
                    break;

                case 3:
                    photo4Butt.setImageBitmap(photoBitmap);
                    showPhotosInButtons();
                    break;

                case 4:
                    photo5Butt.setImageBitmap(photoBitmap);
                    showPhotosInButtons();
                    break;
            }

            // save changed or attached photo ID
            if (photoAttachedIDs.contains(photoID)) {

                // An int argument selects List.remove by position, not by value; this works
                // because positions equal values, so [0, 1, 2] with photoID 1 becomes [0, 2].
                int photoToRemove = photoID;
                photoAttachedIDs.remove(photoToRemove);
                // Inserts the id back at its own position, restoring [0, 1, 2] in the example
                // above so the list stays ordered.
                photoAttachedIDs.add(photoID, photoID);

            } else {

                // A newly filled slot is appended; filling slots in order keeps the list as
                // 0..n-1.
                photoAttachedIDs.add(photoID);
            }

            Log.i(Configurations.TAG, "PHOTO ATTACHED ID's: " + photoAttachedIDs);

        }else { //if canceled

            // Only canceling the opening camera of a new ad closes the screen; canceling a later
            // pick leaves the form as it was.
            if (isFirstPhoto) {

                finish();
            }
        }
    }

    // A fix still awaited is asked for again by onStart
    @Override
    protected void onStop() {

        super.onStop();

        // locationManager is null when getCurrentLocation never ran, for example when editing or
        // after a map pick, so removal is skipped then.
        if (locationManager != null) {

            locationManager.removeUpdates(this);
        }
    }

    void dismissKeyboard() {

        // Hides the soft keyboard for each text field's window before a dialog, the map screen or
        // publishing takes over.
        InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(adTitleTxt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(adPriceTxt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(descriptionTxt.getWindowToken(), 0);
    }
}
