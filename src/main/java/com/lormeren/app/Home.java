package com.lormeren.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Home screen listing ads around the current location, filtered by the keyword, category, price
 * range and sort order held in Configurations. It also listens for location updates to get a first
 * device fix.
 */
public class Home extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, LocationListener {

    //-- for location manager
    LocationManager locationManager;

    //-- MISC
    Context ctx = this;
    SwipeRefreshLayout refreshControl;
    String searchTxt = "";
    RelativeLayout noresultsLayout;

    //for permisions in android
    public static final int MULTIPLE_PERMISSIONS = 10;
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    // Set while a permission request is showing, so that no second request is made meanwhile.
    boolean askingPermissions;

    //-- UI
    Button cityStateButt, cancelSearchButt;
    EditText searchEditText;
    Button sellStuffButt;
    Button filtersButt;
    TextView categoryTxt;
    GridView adsGridView;

    //-- array to hold cells
    List<ParseObject> adsArray;

    //-- current location
    Location currentLocation;

    //-- onStart
    @Override
    protected void onStart() {
        // onStart runs each time the screen becomes visible, so returning from Filters or
        // MapScreen reapplies the category and location and can trigger a new query.
        super.onStart();

        //-- register for push notifications
        if (ParseUser.getCurrentUser().getObjectId() != null) {

            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
            installation.put("userID", ParseUser.getCurrentUser().getObjectId());
            installation.put("username", ParseUser.getCurrentUser().getUsername());
            installation.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    Log.i(Configurations.TAG, e == null ? "REGISTERED FOR PUSH NOTIFICATIONS!" : "PUSH REGISTRATION FAILED: " + e.getMessage());
                }
            });

            //-- fetch system settings
            Configurations.allowPush = Configurations.prefs.getBoolean("allowPush", false);
            Log.i(Configurations.TAG, "ALLOW PUSH: " + Configurations.allowPush);

        }

        //for permissions in Android
        if (!checkPermissions()) {
            checkPermissions();
        }

        //-- SEARCH
        if (!searchTxt.matches("")) {
            // Restoring the keyword also fires the TextWatcher, which shows the Cancel button.
            searchEditText.setText(searchTxt);
        }

        //-- CATEGORIES: placeholder Text
        if (Configurations.selectedCategory.matches("")) {
            categoryTxt.setText("Toutes");
        }

        //-- CATEGORIES: get the category selected in Filters class
        if (Configurations.selectedCategory.matches("Toutes")) {
            // "Toutes" is the all-categories choice. It is stored as "" so queryAds adds no
            // category constraint, while the label still shows "Toutes".
            Configurations.selectedCategory = "";
            categoryTxt.setText("Toutes");
        }

        //-- show the category name
        if (!Configurations.selectedCategory.matches("")) {
            categoryTxt.setText(Configurations.selectedCategory);
        }


        //-- CHECK: If user has previously selected a location from MapScreen?
        if (Configurations.chosenLocation != null) {
            Log.i(Configurations.TAG, "CHOSEN LOCATION: " + Configurations.chosenLocation.getLatitude());

            //-- set the location
            currentLocation = new Location("provider");
            currentLocation.setLatitude(Configurations.chosenLocation.getLatitude());
            currentLocation.setLongitude(Configurations.chosenLocation.getLongitude());

            //-- show city & state name of the ad location
            setCityState();

        }
        //-- No location previously selected
        else {

            //-- check if location service is enabled
            if (checkPermissions()) {

                //-- get current location of the device!
                getCurrentLocation();

            }
            //-- Location service is OFF
            else {
                checkPermissions();
            }
        }

    }   //-- end onStart() method


    //-- onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // A Home that is being created returns from no screen, so it always loads its ads.
        Configurations.noReload = false;

        // The screen is locked to portrait, so the two-column cell width is worked out against the
        // portrait screen width.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Hide ActionBar
        Objects.requireNonNull(this.getSupportActionBar()).hide();

        //-- UI
        searchEditText = (EditText) findViewById(R.id.hSearchEditText);
        searchEditText.setTypeface(Configurations.osRegular);
        noresultsLayout = (RelativeLayout) findViewById(R.id.hNoResultsLayout);
        cityStateButt = (Button) findViewById(R.id.hCityStateButt);
        cityStateButt.setTypeface(Configurations.osRegular);
        adsGridView = (GridView) findViewById(R.id.hAdsGridView);
        sellStuffButt = (Button) findViewById(R.id.hSellStuffButt);
        sellStuffButt.setTypeface(Configurations.osSemibold);
        categoryTxt = (TextView) findViewById(R.id.hCategorytxt);
        categoryTxt.setTypeface(Configurations.osSemibold);
        filtersButt = (Button) findViewById(R.id.hFiltersButt);
        cancelSearchButt = (Button) findViewById(R.id.hCancelSearchButt);

        refreshControl = (SwipeRefreshLayout) findViewById(R.id.refreshControl);
        refreshControl.setOnRefreshListener(this);

        //-- Search hint
        searchEditText.setHint("Trouvez dans " + getString(R.string.app_name));

        //-- NAV BUTTONS
        final Button followingButton = (Button) findViewById(R.id.tab2);
        final Button alertsButton = (Button) findViewById(R.id.tab3);
        final Button chatButton = (Button) findViewById(R.id.tab4);
        final Button accountButton  = (Button) findViewById(R.id.tab5);


        //-- Following Button
        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, FollowingAds.class);
                startActivity(i);

            }
        });


        //-- Alerts Button
        alertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, NotificationsScreen.class);
                startActivity(i);

            }
        });


        //-- Chat Button
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, Chats.class);
                startActivity(i);

            }
        });

        //---Account Button
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, Account.class);
                startActivity(i);

            }
        });


        //-- SEARCH BOX Text watcher
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int a, int b, int c) {

                //-- Show "Cancel" button
                cancelSearchButt.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int a, int b, int c) {
            }

            @Override
            public void afterTextChanged(Editable e) {
            }
        });


        //-- SEARCH BOX
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Returning true consumes the search action; other actions return false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // matches("") is true only for an empty string, so text made only of spaces is
                    // still searched.
                    if (!searchEditText.getText().toString().matches("")) {

                        //-- Get the text typed in the search box
                        searchTxt = searchEditText.getText().toString();

                        //-- search in background
                        queryAds();

                        //-- Hide keyboard
                        dismissKeyboard();
                    } else {

                        Configurations.simpleAlert("Vous devez saisir quelque chose.", ctx);
                    }

                    return true;
                }

                return false;
            }
        });


        //-- Cancel button from search box
        cancelSearchButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //-- Clear kayword
                searchTxt = "";

                //-- Clear text from search box
                searchEditText.setText("");

                //-- Dismiss keyboard and remove cursor focus
                searchEditText.clearFocus();
                dismissKeyboard();

                //-- Clear other buttons
                Configurations.selectedCategory = "";
                categoryTxt.setText("Toutes");
                // Zero prices mean "no bound" in queryAds.
                Configurations.priceFrom = 0;
                Configurations.priceTo = 0;

                //-- Hide "Cancel" button
                cancelSearchButt.setVisibility(View.INVISIBLE);

                //-- query for all nearby ads in the background
                queryAds();
            }
        });


        //-- Filters button
        filtersButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //-- jump into Filters class
                Intent filters = new Intent(ctx, Filters.class);
                startActivity(filters);
            }
        });


        //-- CityState button
        cityStateButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //-- check if location service is enabled
                if (checkPermissions()) {

                    //-- jump into Map Screen
                    Intent map = new Intent(ctx, MapScreen.class);
                    map.putExtra("isSelling", false);
                    startActivity(map);
                }
                //-- Location service is OFF
                else {
                    checkPermissions();
                }

            }
        });


        //-- Sell something button
        sellStuffButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a user with an objectId can post; anyone else is sent to Intro first.
                if (ParseUser.getCurrentUser().getObjectId() != null) {

                    //-- jump into posting ad class
                    Intent sell = new Intent(ctx, SellEditStuff.class);
                    Bundle b = new Bundle();
                    // SellEditStuff receives isFirstPhoto as true when opened from here.
                    b.putBoolean("isFirstPhoto", true);
                    sell.putExtras(b);
                    startActivity(sell);

                } else {

                    //-- jump into intro class
                    Intent intro = new Intent(ctx, Intro.class);
                    startActivity(intro);
                }
            }
        });


        //-- SHOW ADmob Interstitial ads
        Configurations.showAdMobInterstitial(ctx);

    }   //-- end onCreate() method


    //--  Query Ads based on keyword & current Location & Filters & Categories
    void queryAds() {

        //-- check for internet connection
        if (!Configurations.isInternetConnectionAvailable(ctx)) {

            Configurations.simpleAlert("Votre connexion Internet semble être déconnectée, vérifiez et connectez-vous soit via WiFi, soit via les données mobiles.", ctx);

        } else if (currentLocation != null) {
            // With no location yet (no fix, or the permission dialog still showing) nothing is
            // queried: the query runs once the location is set.

            // The attached GridAdapter reads this field directly, so until the callback replaces
            // it the grid is backed by this empty list, and is told so.
            adsArray = new ArrayList<>();
            if (adsGridView.getAdapter() != null) {
                ((BaseAdapter) adsGridView.getAdapter()).notifyDataSetChanged();
            }

            //-- hide "no results"
            noresultsLayout.setVisibility(View.INVISIBLE);

            //-- show HUD
            Configurations.showHUD(ctx);

            //-- Split the search keyword by space separator
            String[] kArray = searchTxt.toLowerCase().split(" ");
            List<String> keywordsArray = new ArrayList<>(Arrays.asList(kArray));
            Log.i(Configurations.TAG, "KEYWORDS: " + keywordsArray + " -- SELECTED CATEGORY: " + Configurations.selectedCategory);
            Log.i(Configurations.TAG, "PRICE FROM: " + Configurations.priceFrom + " -- PRICE TO: " + Configurations.priceTo);
            Log.i(Configurations.TAG, "SORT BY: " + Configurations.sortBy);
            Log.i(Configurations.TAG, "CURRENT LOCATION: " + currentLocation.getLatitude());
            if (Configurations.chosenLocation != null) {
                Log.i(Configurations.TAG, "CHOSEN LOCATION: " + Configurations.chosenLocation.getLatitude());
            }

            //-- 1st query
            ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME);
            query.whereEqualTo(Configurations.ADS_IS_REPORTED, false);

            //-- search for similar objects by keywords
            if (!searchTxt.matches("")) {
                // An ad matches if any one term equals an element of its keywords array. The terms
                // are lowercase, so only lowercase stored keywords can match.
                query.whereContainedIn(Configurations.ADS_KEYWORDS, keywordsArray);
            }

            //-- search in a category
            if (!Configurations.selectedCategory.matches("")) {
                query.whereEqualTo(Configurations.ADS_CATEGORY, Configurations.selectedCategory);
            }

            //-- price range from
            if (Configurations.priceFrom != 0) {
                // Zero means no lower bound, so a minimum of exactly 0 cannot be expressed.
                query.whereGreaterThanOrEqualTo(Configurations.ADS_PRICE, Configurations.priceFrom);
            }

            //-- price range to
            if (Configurations.priceTo != 0) {
                // Zero means no upper bound as well.
                query.whereLessThanOrEqualTo(Configurations.ADS_PRICE, Configurations.priceTo);
            }

            //-- limit query to objects within the indicated kilometers
            ParseGeoPoint point = new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
            // The radius constraint always applies, whether the location came from MapScreen, the
            // device or the default.
            query.whereWithinKilometers(Configurations.ADS_LOCATION, point, Configurations.distanceInKm);


            // The case labels must match the sortBy strings exactly; any other value adds no
            // explicit ordering.
            switch (Configurations.sortBy) {

                //-- sort from newer to older items
                case "Newest":
                    query.orderByDescending(Configurations.ADS_CREATED_AT);
                    break;

                //-- sort from nearer to further items
                case "Closest":
                    // whereWithinKilometers already lists the nearest first; an order on the
                    // location column would override that.
                    break;

                //-- sort from lower price to higher
                case "Price:lowtohigh":
                    query.orderByAscending(Configurations.ADS_PRICE);
                    break;

                //-- sort from higher price to lower
                case "Price:hightolow":
                    query.orderByDescending(Configurations.ADS_PRICE);
                    break;

                //-- sort from most liked to lower one
                case "MostLiked":
                    query.orderByDescending(Configurations.ADS_LIKES);
                    break;

            }


            //-- Fetch from Parse (background thread)
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> adsList, ParseException e) {

                    //-- if found objects
                    if (e == null) {

                        //-- RESULTS
                        adsArray = adsList;

                        //-- hide HUD
                        Configurations.hideHUD();

                        //-- show data in GridView
                        showDataInGridView();

                        //-- if no data found - show "0 Results" label
                        if (adsArray.size() == 0) {
                            noresultsLayout.setVisibility(View.VISIBLE);
                        } else {
                            noresultsLayout.setVisibility(View.INVISIBLE);
                        }

                    }
                    //-- error
                    else {

                        //-- hide HUD
                        Configurations.hideHUD();

                        //-- show alert
                        Configurations.simpleAlert(e.getMessage(), ctx);
                    }
                }
            });

        }   //-- end internet connection and location condition

    }   //-- end queryAds() method


    //-- Show data in Grid View
    void showDataInGridView() {

        // getView, getCount and getItem read the activity's adsArray field, so the grid always
        // reflects whatever list that field holds at draw time.
        class GridAdapter extends BaseAdapter {
            private final Context context;

            //-- constructor
            GridAdapter(Context ctx, List<ParseObject> adsArray) {
                this.context = ctx;
            }

            //-- get View for each row
            @SuppressLint("SetTextI18n")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                //-- get view for each cell in Grid View
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.cell_ad, null);
                }

                //-- Layout
                RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.cadCellLayout);
                // Clips the cell's children, including the image, to the outline of the cell
                // background.
                layout.setClipToOutline(true);

                //-- ImageView
                ImageView adImage = (ImageView) convertView.findViewById(R.id.cadAdImage);

                //-- ImageView  (SOLD)
                ImageView soldBadge = (ImageView) convertView.findViewById(R.id.cadSoldBadge);

                //-- Title
                TextView titleTxt = (TextView) convertView.findViewById(R.id.cadTitleTxt);
                titleTxt.setTypeface(Configurations.osSemibold);

                //-- Price
                TextView priceTxt = (TextView) convertView.findViewById(R.id.cadPriceTxt);
                priceTxt.setTypeface(Configurations.osRegular);

                //-- get screen width
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Each cell is set to half the screen width to fill the two columns, e.g. 1080 px
                // wide gives 540 px cells.
                int screenWidth = metrics.widthPixels;

                //-- adjust cell dimensions
                layout.getLayoutParams().width = screenWidth / 2;

                //-- get single row/object
                ParseObject singleAd = adsArray.get(position);

                //-- get image
                Configurations.getParseImage(adImage, singleAd, Configurations.ADS_IMAGE1);

                //-- Title
                titleTxt.setText(singleAd.getString(Configurations.ADS_TITLE));

                //-- Price
                priceTxt.setText(singleAd.getInt(Configurations.ADS_PRICE) +
                        singleAd.getString(Configurations.ADS_CURRENCY));

                //-- SOLD Badge
                if (singleAd.getBoolean(Configurations.ADS_IS_SOLD)) {
                    soldBadge.setVisibility(View.VISIBLE);
                } else {
                    soldBadge.setVisibility(View.INVISIBLE);
                }

                return convertView;
            }


            @Override
            public int getCount() {
                return adsArray.size();
            }

            @Override
            public Object getItem(int position) {
                return adsArray.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the item id; nothing here relies on stable ids.
                return position;
            }

        }   //-- end GridAdapter class


        //-- show Grid View
        GridAdapter gridAdapter = new GridAdapter(ctx, adsArray);
        adsGridView.setAdapter(gridAdapter);
        // Two columns, matching the half-width cells set in getView.
        adsGridView.setNumColumns(2);

        //-- cell click
        adsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                //-- get clicked cell
                ParseObject ad = adsArray.get(position);

                //-- jump tp AdInfo class
                Intent adInfo = new Intent(ctx, AdInfo.class);

                //-- pass objectId of the clicked ad
                Bundle bundle = new Bundle();
                // The key "objectID" must match what AdInfo reads.
                bundle.putString("objectID", ad.getObjectId());
                adInfo.putExtras(bundle);

                startActivity(adInfo);
            }
        });

    }   //-- end showDataInGridView() method



    //---------------------------
    //-- GET LCOATION
    //---------------------------
    @SuppressLint({"MissingPermission", "SetTextI18n"})
    protected void getCurrentLocation() {

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly true, only providers that are currently switched on are considered.
        String bestProvider = locationManager.getBestProvider(criteria, true);

        //-- Check Location service
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {

            // If neither location permission is held, the method returns silently and leaves
            // currentLocation as it was.
            return;
        }

        // With every provider switched off no fix can come: take the no-location path at once.
        if (bestProvider == null) {
            onLocationChanged((Location) null);
            return;
        }

        // This can be null when the provider has no cached fix, in which case live updates are
        // requested below.
        currentLocation = locationManager.getLastKnownLocation(bestProvider);

        //-- if user has previously granted access to Location Service
        if (currentLocation != null) {

            //-- show city & state name of the ad location
            setCityState();

        }

        //-- Request Location update
        else {
            // Updates every 1000 ms with no minimum distance; onLocationChanged removes the
            // listener on the first fix, so this acts as a one-shot request.
            locationManager.requestLocationUpdates(bestProvider, 1000, 0, this);
        }

    }   //-- end getCurrentLocation() method


    //-- user has granted access to Location Service - Get current location
    @Override
    @SuppressLint("SetTextI18n")
    public void onLocationChanged(Location location) {

        //-- Check Location service
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // Unregister first so that only the first fix is used and later fixes do not trigger
        // repeated queries.
        locationManager.removeUpdates(this);

        currentLocation = location;

        if (currentLocation != null) {

            //-- show city & state name of the ad location
            setCityState();

        }
        //-- Could not get Location? Use the default location
        else {

            setDefaultLocation();

            Configurations.simpleAlert("Cannot get your Location. Please go into Settings, search this app and enable Location service, so you'll be able to see ads nearby you. Otherwise the app will display ads from New York, USA", ctx);

        }
    }


    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }


    //-- User doesn't allow Location service, use default Location
    @SuppressLint("SetTextI18n")
    void setDefaultLocation() {

        //-- set default coordinates
        currentLocation = new Location("provider");
        // The coordinates come from Configurations; the label below is hard-coded to match them.
        currentLocation.setLatitude(Configurations.DEFAULT_LOCATION.latitude);
        currentLocation.setLongitude(Configurations.DEFAULT_LOCATION.longitude);

        //-- set city & state name
        cityStateButt.setText("New York, USA");
        Log.i(Configurations.TAG, "DEFAULT LOCATION: " + currentLocation.getLatitude() + " -- " + currentLocation.getLongitude());

        //-- Call query if this is not returning from MapScreen
        if (!Configurations.noReload) {

            //-- hide HUD
            Configurations.hideHUD();

            //-- call query in background
            queryAds();
        } else {
            Configurations.noReload = false;
        }

    } //-- end setDefaultLocation() method




    //-- show city & state name of the ad location
    void setCityState() {

        try {

            // The lookup below is synchronous and may throw IOException when the geocoding service
            // cannot be reached.
            Geocoder geo = new Geocoder(ctx, Locale.getDefault());
            // At most one address is needed for the label.
            List<Address> addresses = geo.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);

            if (Geocoder.isPresent()) {
                if (addresses != null && !addresses.isEmpty()) {

                    Address address = addresses.get(0);
                    String locality = address.getLocality();

                    //-- city, state
                    String cityState = locality + ", " + address.getCountryName();

                    //-- show city & state name
                    cityStateButt.setText(cityState);

                    //-- call query if this is not returning from MapScreen
                    if (!Configurations.noReload) {

                        //-- hide HUD
                        Configurations.hideHUD();

                        //-- call query in background
                        queryAds();
                    } else {
                        Configurations.noReload = false;
                    }

                }
                //-- no address found
                else {
                    // On every failure path the alert is shown and queryAds is not called, so the
                    // grid keeps its previous contents.
                    Configurations.simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
                }
            }
            //-- no geocoder for this location
            else {
                Configurations.simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
            }

        } catch (IOException e) {
            Configurations.simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
        }

    } //-- end setCityState() method


    // for android runtime permissions
    private  boolean checkPermissions() {

        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // The request is asynchronous; the answer arrives in onRequestPermissionsResult, and
            // this call reports false even if the user then grants everything.
            if (!askingPermissions) {
                askingPermissions = true;
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            }
            // True only when all five permissions are granted, so camera or storage being denied
            // also blocks reading the device location.
            return false;
        }

        return true;
    }

    //permissions result
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        askingPermissions = false;

        switch (requestCode) {
            case MULTIPLE_PERMISSIONS: {
                // Only the first result is examined, which is the first permission that was still
                // missing, in the order of the permissions array. For example, with storage and
                // camera already granted, index 0 is coarse location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(Configurations.TAG, "ALL PERMISSIONS GRANTED!");
                    // Now the device location can be read, unless a place was chosen on the map.
                    if (Configurations.chosenLocation == null) {
                        getCurrentLocation();
                    }
                } else {
                    // The first requested permission was refused, so fall back to the default
                    // coordinates, which also runs the query.
                    setDefaultLocation();
                }
                return;
            }
        }


    }


    //-- A fix still awaited is asked for again by onStart
    @Override
    protected void onStop() {
        super.onStop();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }


    //--------------------------------
    //-- PULL TO REFRESH
    //--------------------------------
    @Override
    public void onRefresh() {

        //-- call query in the background
        queryAds();

        //-- stop swipe refresh indicator
        if (refreshControl.isRefreshing()) {
            // The indicator is stopped right after the asynchronous query starts, not when it
            // finishes; the HUD covers the wait instead.
            refreshControl.setRefreshing(false);
        }
    }

    //-- DISSMISS KEYBOARD
    void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search box's window token, so the keyboard is hidden for the window that holds
        // that field.
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }


    //-- END Class
}
