/*
 * Shows one store's details: name, opening hours with today highlighted, address, distance, phone,
 * image, favorite star and a map marker, with buttons to dial the store and open directions.
 * onCreate asks the data-layer StoreManager for the store named by the "storeID" intent extra and
 * starts the map asynchronously. The store arrives in onMessageDetails and the map in onMapReady,
 * in either order, and showStoreOnMap draws the marker once both the store and googleMap fields
 * are set. bindStoreDetails fills the views and then ends the initial binding, so later star taps
 * are saved as favorites. Call and location permissions are requested with codes 3 and 2 and
 * answered in onRequestPermissionsResult.
 */
package com.jd.jdsports.ui.storelocator;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.d.a.callback.MessageCallback;
import com.shop.app.data.store.Store;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.util.SnackbarManager;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.womens.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the two MessageCallback methods, only onMessageDetails acts; the map comes through
 * OnMapReadyCallback, and onScreenChanged is left empty.
 */
public class StoreDetailActivity extends AppCompatActivity implements MessageCallback, OnMapReadyCallback, ScreenChangeListener {

    /**
     * Null until onMessageDetails delivers a successful result; bindStoreDetails, the map methods
     * and the click listeners all read it.
     */
    private Store store;
    private TextView storeName;
    private TextView monday;
    private TextView tuesday;
    private TextView wednesday;
    private TextView thursday;
    private TextView friday;
    private TextView saturday;
    private TextView sunday;
    private TextView mondayHours;
    private TextView tuesdayHours;
    private TextView wednesdayHours;
    private TextView thursdayHours;
    private TextView fridayHours;
    private TextView saturdayHours;
    private TextView sundayHours;
    private TextView storeAddress;
    private TextView storeDistance;
    private TextView phoneNumber;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Maps each marker id handed out by the map to the id of the store it marks; filled only in
     * addStoreMarker.
     */
    private Map<String, String> markerStoreIds;
    /**
     * Read only when fine-location permission is granted and stays null otherwise, in which case
     * addStoreMarker skips recomputing the distance.
     */
    private LatLng userLocation;
    private Toolbar toolbar;
    private RelativeLayout progressLayout;
    private ToggleButton favoriteToggle;
    private FloatingActionButton callFab, directionsFab;
    /**
     * hasTelephony decides whether the call button gets a click listener. initialBinding stays
     * true until bindStoreDetails finishes, so the setChecked calls that restore the saved
     * favorite state are not sent to StoreManager as user changes.
     */
    private boolean hasTelephony, initialBinding = true;
    private ImageView storeImage;
    /**
     * Loaded once in bindViews. Toggling the star changes the saved favorites through
     * StoreManager but does not update this array.
     */
    private JSONArray favoriteStores;

    /**
     * Used both to fetch the store and to look up the distance cached for the same id in
     * bindStoreDetails.
     */
    private String storeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_detail);

        // set up the action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_action_launcher);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Clicking the toolbar's first child view opens the home screen, while the up arrow
        // finishes this screen in onOptionsItemSelected.
        toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openHome();
            }
        });

        // get the store id passed in the intent
        storeId = getIntent().getStringExtra("storeID");

        // fetch the details of this store
        com.shop.app.data.store.StoreManager.getInstance().fetchStore(this, storeId);

        // The overlay stays up until onMessageDetails hides it, whatever the result.
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.VISIBLE);

        // map
        mapView = (MapView) findViewById(R.id.mapview);
        // MapView needs the activity's lifecycle passed on to it, starting here with the saved
        // state; onResume, onPause and onDestroy pass on the rest.
        mapView.onCreate(savedInstanceState);
        // onMapReady is called back once the map is ready; until then googleMap is null and
        // showStoreOnMap does nothing.
        mapView.getMapAsync(this);

        markerStoreIds = new HashMap<>();

        // bind the views
        bindViews();

        // check for telephony support
        PackageManager packageManager = this.getPackageManager();
        // Checked once here; without telephony the call button gets no click listener in
        // bindStoreDetails.
        hasTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this screen and returns to whatever launched it, rather than
                // starting a new screen.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onScreenChanged(MainActivity.ScreenState current) {
    }

    @Override
    public void onMessage(boolean success, String message) {
        // not used; the store details arrive via onMessageDetails
    }

    @Override
    public void onMessageDetails(boolean success, String message, Store store) {
        // The progress is hidden for every result; binding runs only for a store that arrived.
        // If the map is not ready yet, showStoreOnMap does nothing and onMapReady draws the store
        // later, because store is set by then.
        progressLayout.setVisibility(View.GONE);
        if (success && store != null) {
            this.store = store;
            bindStoreDetails();
            showStoreOnMap();
        }
    }

    // populate the UI with the store details
    private void bindStoreDetails() {

        // name
        storeName.setText(store.getName());

        // hours
        mondayHours.setText(store.getOpenMon());
        tuesdayHours.setText(store.getOpenTues());
        wednesdayHours.setText(store.getOpenWed());
        thursdayHours.setText(store.getOpenThurs());
        fridayHours.setText(store.getOpenFri());
        saturdayHours.setText(store.getOpenSat());
        sundayHours.setText(store.getOpenSun());

        // address
        StringBuilder addressBldr = new StringBuilder();
        // Only address1, address3 and the postcode are used, joined with ", " and skipping any
        // that are null; for example address1 "X", address3 null and postcode "Y" give "X, Y".
        if (store.getAddress1() != null) {
            addressBldr.append(store.getAddress1());
        }

        if (store.getAddress3() != null) {
            addressBldr.append(", " + store.getAddress3());
        }

        if (store.getPostcode() != null) {
            addressBldr.append(", " + store.getPostcode());
        }
        storeAddress.setText(addressBldr.toString());

        // The distance comes from the StoreManager's cached store with the same id and is copied
        // onto the fetched store. A negative distance means unknown, so the distance text keeps
        // its layout value; so does a store that the list no longer holds.
        Store listed = com.shop.app.data.store.StoreManager.getInstance().getStoreById(storeId);
        float distance = listed != null ? listed.getDistance() : -1;

        store.setDistance(distance);
        if (store.getDistance() >= 0) {
            storeDistance.setText(store.getDistanceText());
        }

        // favorite
        for (int index = 0; index < favoriteStores.length(); index++) {
            // The star is set on the first favorite whose "storeID" equals this store's id, and
            // the loop stops there; each mismatch before it clears the star. With favorites [A, B]
            // and this store B, index 0 clears the star and index 1 sets it. An empty array leaves
            // the star as the layout has it, and an entry that fails to parse is printed and
            // skipped.
            try {
                JSONObject favorite = favoriteStores.getJSONObject(index);
                String favoriteId = favorite.getString("storeID");
                if (store.getId().equals(favoriteId)) {
                    favoriteToggle.setChecked(true);
                    break;
                } else {
                    favoriteToggle.setChecked(false);
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        // phone
        if (store.getPhone() != null) {
            phoneNumber.setText(store.getPhone());
        }

        if (hasTelephony) {

            // Dials only when CALL_PHONE is already granted; otherwise the request goes out with
            // code 3, and onRequestPermissionsResult dials once it is granted.
            callFab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // check runtime permissions
                    if (ContextCompat.checkSelfPermission(StoreDetailActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(StoreDetailActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE}, 3);
                    } else {
                        // permission has been granted, so call the store
                        callStore();
                    }
                }
            });
        }

        // store image
        if (store.getImageUri() != null) {
            // The image view becomes visible only when the store has an image URI.
            storeImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(this, store.getImageUri(), storeImage);
        }

        directionsFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // open the directions in Google Maps
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + store.getLatitude() + "," + store.getLongitude());
                // The navigation URI is built from the store's latitude and longitude and is aimed
                // only at the Google Maps app; if that app cannot handle it, resolveActivity
                // returns null and the tap does nothing.
                Intent directionsIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                directionsIntent.setPackage("com.google.android.apps.maps");

                if (directionsIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(directionsIntent);
                }
            }
        });

        // From here on, star changes count as user actions and are saved by the listener set in
        // bindViews.
        initialBinding = false;
    }

    // call the store
    private void callStore() {
        PackageManager packageManager = getPackageManager();
        // Telephony is checked again because this also runs from onRequestPermissionsResult, not
        // only from the call button.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // ACTION_DIAL opens the dialer with the store's number filled in for the user to
            // confirm.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + store.getPhone()));
            startActivity(callIntent);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().b(true);
        googleMap.getUiSettings().a(true);

        // check location permission
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            // The location is only read with fine-location permission. It is stored in
            // StoreManager, where StoreFinderActivity reads it back through getLocation to
            // update distances.
            userLocation = LocationHelper.getInstance().getLastLatLng(this);
            StoreManager.getInstance().setLocation(userLocation);
        } else {
            // The location stays null without the permission; the answer comes back to
            // onRequestPermissionsResult under code 2.
            requestLocationPermission();
        }

        // initialise the maps library
        MapsInitializer.initialize(this);

        // Draws the store now if onMessageDetails has already delivered it; otherwise that
        // callback draws it when it arrives.
        if (store != null) {
            showStoreOnMap();
        }
    }

    // shows the selected store on the map
    private void showStoreOnMap() {

        // Does nothing before onMapReady. The marker is added first, and the camera moves only
        // when both coordinates are present.
        if (googleMap != null) {
            addStoreMarker(userLocation);
            if (store.getLatitude() != null && store.getLongitude() != null) {
                StoreManager.getInstance()
                        .moveCameraToStore(this, googleMap, store, 15);
            }
        }
    }

    // add a marker for the store
    private void addStoreMarker(LatLng userLocation) {

        // The coordinates are strings parsed as floats. With a known user location,
        // LocationHelper.distanceMiles recomputes the distance and overwrites the value copied in
        // bindStoreDetails; the distance text set there is not redrawn here.
        if (store.getLatitude() != null && store.getLongitude() != null) {

            float storeLat = Float.parseFloat(store.getLatitude());
            float storeLng = Float.parseFloat(store.getLongitude());

            // update the store's distance from the user location
            if (userLocation != null) {
                float distance = LocationHelper.getInstance()
                        .distanceMiles((float) userLocation.latitude, (float) userLocation.longitude, storeLat, storeLng);
                store.setDistance(distance);
            }

            // add it to the map
            if (storeLat != 0 && storeLng != 0 && googleMap != null) {
                // Reached only when neither coordinate is exactly 0, since a 0 on either axis is
                // taken as missing and no marker is added.
                LatLng storeLocation = new LatLng(storeLat, storeLng);
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(storeLocation)
                        .title(store.getName());
                Marker mapMarker = googleMap.addMarker(markerOptions);
                // The map generates marker ids, so the store id is recorded against the id of this
                // marker.
                markerStoreIds.put(mapMarker.getId(), store.getId());
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 3 is the CALL_PHONE request made by the call button: a grant dials straight away
        // and a refusal shows a short toast.
        if (requestCode == 3) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callStore();
            } else {
                Toast.makeText(this, getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {

            // an interrupted request returns no results
            if (grantResults.length == 0) {
                return;
            }

            // check if the only required permission has been granted
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The location request is made only from onMapReady, so googleMap is set by the
                // time this runs; the permission is checked again before setMyLocationEnabled, and
                // then the location is read and shared just as in onMapReady.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }

                userLocation = LocationHelper.getInstance().getLastLatLng(this);
                StoreManager.getInstance().setLocation(userLocation);

            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                // check if the "Never ask again" has been ticked
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // shouldShowRequestPermissionRationale returns false after a denial with
                    // "Never ask again", so this branch uses showErrorWithSettings; a plain denial
                    // shows the same reason as an ordinary message.
                    showSnackbar(getResources().getString(R.string.store_finder_location_reason));
                } else {
                    // show the explanation snackbar
                    showSnackbarWithTitle(null, getResources().getString(R.string.store_finder_location_reason));
                }
            }
        }
    }

    /**
     * Both snackbar helpers skip a finishing activity and attach to the CoordinatorLayout with id
     * container.
     */
    public void showSnackbar(String message) {

        if (!isFinishing()) {
            CoordinatorLayout container = (CoordinatorLayout) findViewById(R.id.container);
            SnackbarManager.getInstance().showErrorWithSettings(this, container, message, 0);
        }
    }

    /**
     * The title is not passed on; only the message is shown, through showMessage.
     */
    public void showSnackbarWithTitle(String title, String message) {

        if (!isFinishing()) {
            CoordinatorLayout container = (CoordinatorLayout) findViewById(R.id.container);
            SnackbarManager.getInstance().showMessage(this, message, container, true, 0);
        }
    }

    // request location permission
    private void requestLocationPermission() {
        // location
        ActivityCompat.requestPermissions(StoreDetailActivity.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    }

    // bind the views using the relevant id
    private void bindViews() {

        storeName = (TextView) findViewById(R.id.store_name);
        monday = (TextView) findViewById(R.id.monday);
        tuesday = (TextView) findViewById(R.id.tuesday);
        wednesday = (TextView) findViewById(R.id.wednesday);
        thursday = (TextView) findViewById(R.id.thursday);
        friday = (TextView) findViewById(R.id.friday);
        saturday = (TextView) findViewById(R.id.saturday);
        sunday = (TextView) findViewById(R.id.sunday);
        mondayHours = (TextView) findViewById(R.id.monday_hours);
        tuesdayHours = (TextView) findViewById(R.id.tuesday_hours);
        wednesdayHours = (TextView) findViewById(R.id.wednesday_hours);
        thursdayHours = (TextView) findViewById(R.id.thursday_hours);
        fridayHours = (TextView) findViewById(R.id.friday_hours);
        saturdayHours = (TextView) findViewById(R.id.saturday_hours);
        sundayHours = (TextView) findViewById(R.id.sunday_hours);
        storeAddress = (TextView) findViewById(R.id.store_address);
        storeDistance = (TextView) findViewById(R.id.store_distance);
        phoneNumber = (TextView) findViewById(R.id.phone_number);
        favoriteToggle = (ToggleButton) findViewById(R.id.star);
        callFab = (FloatingActionButton) findViewById(R.id.fab_call);
        directionsFab = (FloatingActionButton) findViewById(R.id.fab_directions);
        storeImage = (ImageView) findViewById(R.id.store_image);

        // getFavoriteStores can throw JSONException, in which case the error is printed and
        // favoriteStores stays null.
        try {
            // get the user's favorite stores
            favoriteStores = StoreManager.getInstance().getFavoriteStores(this);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        // click listener
        favoriteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Changes made before bindStoreDetails ends, including its own setChecked calls,
                // are ignored; after that, each change adds this store to the saved favorites or
                // removes it.
                if (!initialBinding) {
                    if (isChecked) {
                        StoreManager.getInstance().addFavoriteStore(StoreDetailActivity.this, store);
                    } else {
                        StoreManager.getInstance().removeFavoriteStore(StoreDetailActivity.this, store);
                    }
                }

            }
        });

        // get current day of week
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from SUNDAY to SATURDAY in the device's current time zone; the matching
        // day label and its hours are colored with primaryCTA and made bold.
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        // highlight the current day
        switch (day) {
            case Calendar.SUNDAY:
                sunday.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                sundayHours.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                // Every case takes monday's current typeface as the base and adds bold.
                sunday.setTypeface(monday.getTypeface(), Typeface.BOLD);
                sundayHours.setTypeface(monday.getTypeface(), Typeface.BOLD);
                break;
            case Calendar.MONDAY:
                monday.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                mondayHours.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                monday.setTypeface(monday.getTypeface(), Typeface.BOLD);
                mondayHours.setTypeface(monday.getTypeface(), Typeface.BOLD);
                break;
            case Calendar.TUESDAY:
                tuesday.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                tuesdayHours.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                tuesday.setTypeface(monday.getTypeface(), Typeface.BOLD);
                tuesdayHours.setTypeface(monday.getTypeface(), Typeface.BOLD);
                break;
            case Calendar.WEDNESDAY:
                wednesday.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                wednesdayHours.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                wednesday.setTypeface(monday.getTypeface(), Typeface.BOLD);
                wednesdayHours.setTypeface(monday.getTypeface(), Typeface.BOLD);
                break;
            case Calendar.THURSDAY:
                thursday.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                thursdayHours.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                thursday.setTypeface(monday.getTypeface(), Typeface.BOLD);
                thursdayHours.setTypeface(monday.getTypeface(), Typeface.BOLD);
                break;
            case Calendar.FRIDAY:
                friday.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                fridayHours.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                friday.setTypeface(monday.getTypeface(), Typeface.BOLD);
                fridayHours.setTypeface(monday.getTypeface(), Typeface.BOLD);
                break;
            case Calendar.SATURDAY:
                saturday.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                saturdayHours.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primaryCTA));
                saturday.setTypeface(monday.getTypeface(), Typeface.BOLD);
                saturdayHours.setTypeface(monday.getTypeface(), Typeface.BOLD);
                break;
        }
    }

    // open the home screen
    private void openHome() {
        // Navigation is handed to ActivityLauncher, and this screen is not finished here.
        ActivityLauncher.getInstance().startHome(this);
    }
}
