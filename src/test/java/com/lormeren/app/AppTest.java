package com.lormeren.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormeren.app.device.Device;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's screens under Robolectric against the local Parse server (server/start.sh). Each
 * test works at a spot of its own on the map, so other tests' ads stay out of its nearby queries.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final Random RANDOM = new Random();
    protected double lat;
    protected double lng;

    @Before
    public void resetApp() {
        lat = -60 + 120 * RANDOM.nextDouble();
        lng = -180 + 360 * RANDOM.nextDouble();
        Device.prepare(lat, lng);
        Configurations.selectedCategory = "";
        Configurations.priceFrom = 0;
        Configurations.priceTo = 0;
        Configurations.distanceInKm = 50;
        Configurations.sortBy = "Newest";
        Configurations.chosenLocation = null;
        Configurations.noReload = false;
        Configurations.mustDismiss = false;
        Configurations.allowPush = false;
        Configurations.hideHUD();
        // FileProvider keeps its roots across tests, but each test has its own external storage.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void resetParse() {
        ParseTestAccess.destroy();
    }

    /** Signs up a new user, who becomes the current user. */
    protected static ParseUser signUp(String fullName) throws ParseException {
        ParseUser user = new ParseUser();
        String name = "u" + UUID.randomUUID().toString().substring(0, 12);
        user.setUsername(name);
        user.setPassword("secret");
        user.setEmail(name + "@example.com");
        user.put(Configurations.USER_FULLNAME, fullName);
        user.put(Configurations.USER_HAS_BLOCKED, new ArrayList<String>());
        user.signUp();
        return ParseUser.getCurrentUser();
    }

    /** An ad of the seller at this test's spot, saved as SellEditStuff saves one. */
    protected ParseObject postAd(ParseUser seller, String title, int price) throws ParseException {
        return postAdAt(seller, title, price, lat, lng);
    }

    /** An ad of the seller at the given place. */
    protected static ParseObject postAdAt(ParseUser seller, String title, int price, double lat, double lng) throws ParseException {
        ParseObject ad = new ParseObject(Configurations.ADS_CLASS_NAME);
        ad.put(Configurations.ADS_SELLER_POINTER, seller);
        ad.put(Configurations.ADS_TITLE, title);
        ad.put(Configurations.ADS_PRICE, price);
        ad.put(Configurations.ADS_CURRENCY, Configurations.CURRENCY_CODE);
        ad.put(Configurations.ADS_CATEGORY, Configurations.categoriesArray[0]);
        ad.put(Configurations.ADS_LOCATION, new ParseGeoPoint(lat, lng));
        ad.put(Configurations.ADS_DESCRIPTION, "description of " + title);
        ad.put(Configurations.ADS_IS_NEGOTIABLE, false);
        ad.put(Configurations.ADS_IS_SOLD, false);
        ad.put(Configurations.ADS_IS_REPORTED, false);
        ad.put(Configurations.ADS_LIKES, 0);
        ad.put(Configurations.ADS_VIEWS, 0);
        ad.put(Configurations.ADS_LIKED_BY, new ArrayList<String>());
        ad.put(Configurations.ADS_FOLLOWED_BY, new ArrayList<String>());
        ad.put(Configurations.ADS_KEYWORDS, new ArrayList<>(Arrays.asList(title.toLowerCase().split(" "))));
        ad.put(Configurations.ADS_IMAGE1, new ParseFile("image.jpg", jpeg()));
        ad.save();
        return ad;
    }

    /** A small JPEG picture. */
    protected static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Runs the main thread's messages (Parse callbacks among them) until done holds. */
    protected static void waitFor(BooleanSupplier done) {
        Device.runUntil(done, 40);
    }

    /** Waits until the server answers true (queries run blocking from the test thread). */
    protected static void waitForServer(Callable<Boolean> check) {
        waitFor(() -> {
            try {
                return check.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Starts a screen with the given extras (key, value pairs) and waits for its first messages. */
    protected static <T extends Activity> T open(Class<T> screen, Object... extras) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the given one started last, checked to be of the expected class. */
    protected static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for an alert whose message contains the text, and returns it. */
    protected static AlertDialog alert(String text) {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && message((AlertDialog) d).contains(text);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the alert's positive button and runs what it posts. */
    protected static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an item-list dialog that offers the label, and picks that item. */
    protected static void pick(String label) {
        waitFor(() -> itemIndex(label) >= 0);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = itemIndex(label);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static int itemIndex(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof AlertDialog && d.isShowing() ? ((AlertDialog) d).getListView() : null;
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    protected static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The titles of the ads a grid shows. */
    protected static List<String> titles(AdapterView<?> grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            titles.add(text(grid.getAdapter().getView(i, null, grid), R.id.cadTitleTxt));
        }
        return titles;
    }

    protected static String message(AlertDialog dialog) {
        TextView view = dialog.findViewById(android.R.id.message);
        return view == null ? "" : String.valueOf(view.getText());
    }
}
