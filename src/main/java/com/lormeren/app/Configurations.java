/*
 * Runs once at process start through onCreate, which turns on automatic guest users, initializes
 * Parse from string resources and opens the default SharedPreferences. The constants name the
 * server's classes and columns that the screens' queries read and write. The mutable statics carry
 * filter choices and state between activities; Filters writes the category, price and sort values.
 * The static helpers cover alerts, one shared progress dialog, connectivity checks, loading and
 * saving images as ParseFiles, notification rows with a cloud push, share URIs, relative dates,
 * short number labels, bitmap scaling and interstitial ads.
 */
package com.lormeren.app;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.model.LatLng;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's Application class: starts Parse and holds the constants, the state shared between
 * screens (filters, chosen location) and the helpers every screen calls.
 */
public class Configurations extends Application {

    //-- App settings
    public static final String TAG = "log-";
    public static final String SUPPORT_EMAIL_ADDRESS = "support@lormeren.com";
    public static final String CURRENCY_CODE = "€";
    public static final String MAIN_COLOR = "#2E7D32";
    public static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    public static final LatLng DEFAULT_LOCATION = new LatLng(40.7128, -74.0060);
    /**
     * Filters lists these after its "Toutes" entry, so this order is the order shown there.
     */
    public static final String[] categoriesArray = {
            "Véhicules", "Immobilier", "Multimédia", "Maison", "Mode", "Loisirs", "Emploi", "Services", "Autres"
    };

    //-- Shared state
    public static SharedPreferences prefs;
    /**
     * "" stands for no category; Filters checks "Toutes" for it because "" is not among its
     * entries.
     */
    public static String selectedCategory = "";
    /**
     * 0 means no bound: Filters shows an empty field for 0, and an empty field is stored back as
     * 0.
     */
    public static int priceFrom = 0;
    public static int priceTo = 0;
    public static int distanceInKm = 50;
    /**
     * Must be one of Filters' sortValues strings; any other value makes Filters check its first
     * radio button, Newest.
     */
    public static String sortBy = "Newest";
    public static Location chosenLocation = null;
    public static boolean noReload = false;
    public static boolean mustDismiss = false;
    public static boolean allowPush = false;

    //-- Fonts
    public static Typeface osRegular = Typeface.create("sans-serif", Typeface.NORMAL);
    public static Typeface osSemibold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static Typeface osBold = Typeface.create("sans-serif", Typeface.BOLD);

    //-- USER class
    public static final String USER_CLASS_NAME = "_User";
    public static final String USER_USERNAME = "username";
    public static final String USER_EMAIL = "email";
    public static final String USER_EMAIL_VERIFIED = "emailVerified";
    public static final String USER_FULLNAME = "fullName";
    public static final String USER_AVATAR = "avatar";
    public static final String USER_BIO = "bio";
    public static final String USER_HAS_BLOCKED = "hasBlocked";

    //-- ADS class
    public static final String ADS_CLASS_NAME = "Ads";
    public static final String ADS_SELLER_POINTER = "sellerPointer";
    public static final String ADS_TITLE = "title";
    public static final String ADS_PRICE = "price";
    public static final String ADS_CURRENCY = "currency";
    public static final String ADS_CATEGORY = "category";
    public static final String ADS_LOCATION = "location";
    public static final String ADS_DESCRIPTION = "description";
    public static final String ADS_IMAGE1 = "image1";
    public static final String ADS_IMAGE2 = "image2";
    public static final String ADS_IMAGE3 = "image3";
    public static final String ADS_IMAGE4 = "image4";
    public static final String ADS_IMAGE5 = "image5";
    public static final String ADS_LIKES = "likes";
    public static final String ADS_LIKED_BY = "likedBy";
    public static final String ADS_VIEWS = "views";
    public static final String ADS_IS_REPORTED = "isReported";
    public static final String ADS_IS_SOLD = "isSold";
    public static final String ADS_IS_NEGOTIABLE = "isNegotiable";
    public static final String ADS_KEYWORDS = "keywords";
    public static final String ADS_FOLLOWED_BY = "followedBy";
    public static final String ADS_CREATED_AT = "createdAt";

    //-- CHATS class
    public static final String CHATS_CLASS_NAME = "Chats";
    public static final String CHATS_LAST_MESSAGE = "lastMessage";
    public static final String CHATS_SENDER = "sender";
    public static final String CHATS_RECEIVER = "receiver";
    public static final String CHATS_ID = "chatID";
    public static final String CHATS_AD_POINTER = "adPointer";
    public static final String CHATS_DELETED_BY = "deletedBy";

    //-- MESSAGES class
    public static final String MESSAGES_CLASS_NAME = "Messages";
    public static final String MESSAGES_SENDER = "sender";
    public static final String MESSAGES_RECEIVER = "receiver";
    public static final String MESSAGES_AD_POINTER = "adPointer";
    public static final String MESSAGES_MESSAGE_ID = "messageID";
    public static final String MESSAGES_MESSAGE = "message";
    public static final String MESSAGES_IMAGE = "image";
    public static final String MESSAGES_DELETED_BY = "deletedBy";
    public static final String MESSAGES_CREATED_AT = "createdAt";

    //-- NOTIFICATIONS class
    public static final String NOTIFICATIONS_CLASS_NAME = "Notifications";
    public static final String NOTIFICATIONS_CURRENT_USER = "currentUser";
    public static final String NOTIFICATIONS_OTHER_USER = "otherUser";
    public static final String NOTIFICATIONS_TEXT = "text";
    public static final String NOTIFICATIONS_CREATED_AT = "createdAt";

    //-- FOLLOW class
    public static final String FOLLOW_CLASS_NAME = "Follow";
    public static final String FOLLOW_CURRENT_USER = "currentUser";
    public static final String FOLLOW_IS_FOLLOWING = "isFollowing";

    /**
     * Shared by every screen: showHUD replaces it and hideHUD clears it, so at most one dialog is
     * open and a hideHUD from any callback closes whichever one is showing.
     */
    private static ProgressDialog hud;

    @Override
    public void onCreate() {
        super.onCreate();

        // A guest gets a current user without an objectId, which every screen checks.
        ParseUser.enableAutomaticUser();
        // App id, client key and server URL come from string resources; the Parse calls in the
        // screens rely on this having run first.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        // prefs stays null until this line has run.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    //-- Alert with the app's name, the message and an OK button
    public static void simpleAlert(String msg, Context ctx) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        // The OK button has no listener, so it only dismisses the dialog.
        alert.setMessage(msg)
                .setTitle(R.string.app_name)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.logo);
        alert.create().show();
    }

    //-- One progress dialog at a time
    public static void showHUD(Context ctx) {
        // Dismissing the previous dialog first keeps HUDs from stacking; setCancelable(false)
        // means only hideHUD closes this one.
        hideHUD();
        hud = new ProgressDialog(ctx);
        hud.setMessage("Veuillez patienter...");
        hud.setCancelable(false);
        hud.show();
    }

    public static void hideHUD() {
        // Works with no dialog or an already dismissed one; nulling hud lets the next showHUD
        // start from nothing.
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
        }
        hud = null;
    }

    public static boolean isInternetConnectionAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    //-- Show the image stored under key, if any
    public static void getParseImage(final ImageView imgView, ParseObject parseObj, String key) {
        // With no file under key the view is left as it is, which is why list adapters clear
        // recycled views before calling this.
        ParseFile fileObject = parseObj.getParseFile(key);
        if (fileObject != null) {
            fileObject.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    // A download error is only logged, and bytes that do not decode (bmp null)
                    // also leave the view unchanged.
                    if (e == null && data != null) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bmp != null) {
                            imgView.setImageBitmap(bmp);
                        }
                    } else if (e != null) {
                        Log.i(TAG, "IMAGE ERROR: " + e.getMessage());
                    }
                }
            });
        }
    }

    //-- Put the view's image as a JPEG file under key (the object's save uploads it)
    public static void saveParseImage(ImageView imgView, ParseObject parseObj, String key) {
        // Precondition: the view must hold a BitmapDrawable or the cast throws; the image is
        // compressed as JPEG at quality 80 of 100.
        Bitmap bitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        parseObj.put(key, new ParseFile("image.jpg", stream.toByteArray()));
    }

    //-- Save a Notifications row for the receiver and push the text to them
    public static void sendPushNotification(final String text, final ParseUser toUser, Context ctx) {
        ParseObject notification = new ParseObject(NOTIFICATIONS_CLASS_NAME);
        notification.put(NOTIFICATIONS_CURRENT_USER, ParseUser.getCurrentUser());
        notification.put(NOTIFICATIONS_OTHER_USER, toUser);
        notification.put(NOTIFICATIONS_TEXT, text);
        // The row stores the sender under currentUser and the receiver under otherUser, and it is
        // saved in the background independently of the push below, so it is written even when the
        // cloud call fails.
        notification.saveInBackground();

        HashMap<String, Object> params = new HashMap<>();
        params.put("userObjectID", toUser.getObjectId());
        params.put("data", text);
        // The cloud function pushAndroid receives the receiver's id as userObjectID and the text
        // as data; both success and failure are only logged.
        ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    Log.i(TAG, "PUSH SENT TO: " + toUser.getObjectId() + "\nMESSAGE: " + text);
                } else {
                    Log.i(TAG, "PUSH ERROR: " + e.getMessage());
                }
            }
        });
    }

    //-- A content Uri of the image, for the share intent
    public static Uri getImageUri(Bitmap bitmap, Context ctx) {
        // The file name is fixed, so each share overwrites the previous image; the JPEG is written
        // at full quality.
        File file = new File(Environment.getExternalStorageDirectory(), "share_image.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.i(TAG, "SHARE IMAGE ERROR: " + e.getMessage());
            // Callers get null when the file cannot be written and must handle it.
            return null;
        }
        // FileProvider.getUriForFile needs a provider declared with the authority packageName +
        // ".provider" and a path covering this file, otherwise it throws IllegalArgumentException.
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file);
    }

    public static String timeAgoSinceDate(Date date) {
        // date must not be null; the text is relative to now, uses minutes as its finest unit and
        // follows the device locale.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    //-- e.g. 1500 -> "1.5K"
    public static String roundLargeNumber(int number) {
        // Traces: 999 stays "999"; 1500 gives "1.5" and so "1.5K"; 2000 gives "2.0", the ".0" is
        // removed, so "2K"; 2500000 takes the millions branch and gives "2.5M".
        if (number < 1000) {
            return String.valueOf(number);
        }
        boolean millions = number >= 1000000;
        // Locale.US forces a dot as the decimal separator, which the ".0" replacement depends on;
        // a comma locale would produce "2,0" and keep it.
        String text = String.format(Locale.US, "%.1f", number / (millions ? 1000000.0 : 1000.0)).replace(".0", "");
        return text + (millions ? "M" : "K");
    }

    //-- Scaled so that its longer side is at most maxSize
    public static Bitmap scaleBitmapToMaxSize(int maxSize, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A bitmap already within bounds is returned as the same object, not a copy.
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        // Scales by the longer side: 4000x3000 with maxSize 1000 gives a ratio of 0.25 and a
        // 1000x750 bitmap, keeping the aspect ratio.
        float ratio = (float) maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);
    }

    //-- Interstitial through the ads SDK (its stand-in here never has an ad)
    public static void showAdMobInterstitial(Context ctx) {
        final InterstitialAd interstitial = new InterstitialAd(ctx);
        interstitial.setAdUnitId(ADMOB_INTERSTITIAL_UNIT_ID);
        // The ad is shown only from the load callback, so nothing appears until loading succeeds,
        // and a failed load shows nothing.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
    }
}
