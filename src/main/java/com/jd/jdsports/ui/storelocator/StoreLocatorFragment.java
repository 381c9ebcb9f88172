/*
 * Runs a store map screen: once the MapView hands over its GoogleMap, the fragment locates the
 * user if location permission is held, takes the store list from
 * com.shop.app.data.store.StoreManager (or asks it to load and waits for onMessage), and draws a
 * marker for each store with coordinates. Tapping a marker maps it back to a store id, opens the
 * bottom sheet and requests full details, which return through onMessageDetails to fill the sheet
 * and wire the call and directions buttons. Permission results with codes 2 and 3 are resolved in
 * onRequestPermissionsResult, which repeats the located-user path. The MapView depends on this
 * fragment forwarding its lifecycle calls, and a list that arrives through showStores or onMessage
 * before the map is ready is only kept, not drawn.
 */
package com.jd.jdsports.ui.storelocator;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.d.a.callback.MessageCallback;
import com.shop.app.data.store.Store;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.ui.ProgressSpinnerGrey;
import com.jd.jdsports.util.SnackbarManager;
import com.jd.jdsports.womens.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows stores as map markers and a bottom sheet with details of the tapped store. A
 * StoreFinderActivity host is told to reload its lists and shows the snackbars; other hosts
 * (MainActivity, through NavigationManager) get the map alone.
 */
public class StoreLocatorFragment extends Fragment implements MessageCallback, OnMapReadyCallback {
    private View rootView;
    private GoogleMap googleMap;
    private MapView mapView;
    public interface OnFragmentUpdatedListener {
        void reloadStores();
    }
    /**
     * Filled in addMarkers, keyed by marker.getId(), and read back in the marker click listener to
     * turn a tapped marker into a store id.
     */
    private Map<String, String> markerStoreIds;
    /**
     * Holds this fragment itself, so that the anonymous marker click listener can pass the
     * fragment to fetchStore as the callback.
     */
    private MessageCallback listener;
    private BottomSheetBehavior bottomSheet;
    private FloatingActionButton callFab;
    private FloatingActionButton directionsFab;
    private TextView storeNameView;
    private TextView addressView;
    private TextView distanceView;
    private ProgressSpinnerGrey progressSpinner;
    private Activity activity;
    /**
     * Null until a location is read in onMapReady or after the location permission is granted;
     * while null, distances are neither computed nor shown and updateMap falls back to the wide
     * default camera.
     */
    private LatLng userLocation;
    private float centerLatitude;
    private float centerLongitude;
    private LinearLayout infoLayout;
    private List<Store> stores;
    private OnFragmentUpdatedListener updateListener;
    /**
     * The phone of the store whose details were shown last; the call button and the CALL_PHONE
     * permission result both dial whatever this holds at that moment.
     */
    private String selectedPhone;
    private TextView viewMoreView;
    /**
     * Set at a marker tap and again when the details arrive; the directions button reads these
     * fields at click time, so it always navigates to the most recently tapped store.
     */
    private float storeLatitude;
    private float storeLongitude;
    /**
     * Cached once in onCreate; the call button is shown only when the device reports telephony and
     * the store has a phone.
     */
    private boolean hasTelephony;
    private RelativeLayout mainLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        // Only a host that implements OnFragmentUpdatedListener is told to reload after distances
        // change; for any other host updateListener stays null and the reload calls are skipped.
        if (activity instanceof OnFragmentUpdatedListener) {
            updateListener = (OnFragmentUpdatedListener) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = this;
        markerStoreIds = new HashMap<>();
        // Needs the activity, which is available here because onAttach has already run.
        hasTelephony = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        AnalyticsTracker.getInstance().trackScreen("Store Locator Map Fragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_store_finder, container, false);
        mainLayout = rootView.findViewById(R.id.store_locator_main);

        // Gets the MapView from the XML layout
        mapView = rootView.findViewById(R.id.mapview);
        // MapView must receive onCreate with the saved state before getMapAsync; the map is
        // delivered later, to onMapReady.
        mapView.onCreate(savedInstanceState);

        // Gets the GoogleMap from the MapView
        mapView.getMapAsync(this);

        mapView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the map view closes an open bottom sheet and any snackbar the host is
                // showing.
                if (bottomSheet != null && bottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                SnackbarManager.getInstance().dismiss();
            }
        });

        LinearLayout layout = rootView.findViewById(R.id.bottomSheet);
        bottomSheet = BottomSheetBehavior.from(layout);
        // Starts hidden, so the sheet appears only after a marker tap expands it.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                // Keeps the buttons in step with the sheet: hidden shows neither, collapsed shows
                // only directions, and expanded also shows call when a phone is known and the
                // device has telephony.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    callFab.hide();
                    directionsFab.hide();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    callFab.hide();
                    directionsFab.show();

                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    // selectedPhone is set in showStoreDetails and cleared at a marker tap, so it
                    // is the tapped store's phone once its details have arrived.
                    if (selectedPhone != null && hasTelephony) {
                        callFab.show();
                    }
                    directionsFab.show();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a collapsed sheet expands it, which through the state callback also
                // brings back the call button.
                if (bottomSheet != null && bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        progressSpinner = rootView.findViewById(R.id.progressSpinner);
        infoLayout = rootView.findViewById(R.id.info_layout);
        storeNameView = rootView.findViewById(R.id.store_name);
        distanceView = rootView.findViewById(R.id.address_distance);
        addressView = rootView.findViewById(R.id.address);
        callFab = rootView.findViewById(R.id.fab_call);
        directionsFab = rootView.findViewById(R.id.fab_directions);

        viewMoreView = rootView.findViewById(R.id.view_more);
	
        AnalyticsTracker.getInstance().trackScreen("Store finder");
	    
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView has no lifecycle of its own, so each fragment lifecycle step is forwarded to it;
        // without these calls the map would not render or release its resources.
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
        // The map is torn down in onDestroy, not onDestroyView, so it lives as long as the
        // fragment.
        mapView.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;

        // Enable the map's UI controls
        this.googleMap.getUiSettings().b(true);
        this.googleMap.getUiSettings().a(true);

        // Location permission already granted: locate the user and update store distances
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Only called inside the permission check, since setMyLocationEnabled needs location
            // permission.
            this.googleMap.setMyLocationEnabled(true);
            userLocation = LocationHelper.getInstance().getLastLatLng(getActivity());
            // Shares the location with the local StoreManager and, when a list is already held,
            // rewrites its distances so that the host's lists can sort and label by distance.
            StoreManager.getInstance().setLocation(userLocation);
            // In the main screen no list may be held yet; the load below draws it with distances.
            if (com.shop.app.data.store.StoreManager.getInstance().getStores() != null) {
                stores = StoreManager.getInstance().updateDistances(userLocation,
                        com.shop.app.data.store.StoreManager.getInstance().getStores());
                com.shop.app.data.store.StoreManager.getInstance().setStores(stores);
            }
            // Tells the host to rebuild its lists now that the distances have changed.
            if (updateListener != null) updateListener.reloadStores();
        } else {
            // Otherwise permission has not been granted, request it.
            requestLocationPermission();
        }

        // Initialize the Maps SDK
        MapsInitializer.initialize(getActivity());

        // Runs whether or not permission was granted; with no list held yet, loadStores reports
        // back through onMessage, which draws the map then.
        stores = com.shop.app.data.store.StoreManager.getInstance().getStores();
        if (stores != null) {
            updateMap(false);
        } else {
            com.shop.app.data.store.StoreManager.getInstance().loadStores(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    public void showStores(List<Store> stores, boolean isCurrentLocation) {
        this.stores = stores;
        if (stores != null) {
            updateMap(isCurrentLocation);
        }
    }

    private void updateMap(boolean isCurrentLocation) {
        // Does nothing when the map is not ready yet or the list is empty; stores must be non-null
        // here, which every caller checks first.
        if (googleMap != null && stores.size() > 0) {
            // Clears old markers before redrawing, so a new list replaces the old markers instead
            // of adding to them.
            googleMap.clear();
            // Create new markers
            addMarkers(userLocation);

            if (isCurrentLocation) {
                // showStores passes true when the list is built around the current location; the
                // camera then centres on the first store in the list at zoom 7, placed above the
                // bottom sheet.
                StoreManager.getInstance().moveCameraToStore(getContext(), googleMap, stores.get(0), 7);
            } else if (userLocation != null) {
                // User has granted permission to locate his/her current position
                centerLatitude = (float) userLocation.latitude;
                centerLongitude = (float) userLocation.longitude;

                // Zoom in to current position  and change zoom over a 1 second period
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.latitude, userLocation.longitude), 10));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(10), 1000, null);
            } else {
                // Position on UK area, so zoom out to 3 and change zoom over a 1 second period
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(53.8833, -2.1667), 3));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(6), 1000, null);
            }

            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Shows the spinner and hides the old details and buttons until
                    // onMessageDetails answers for this marker.
                    progressSpinner.setVisibility(View.VISIBLE);
                    infoLayout.setVisibility(View.INVISIBLE);
                    callFab.setVisibility(View.INVISIBLE);
                    directionsFab.setVisibility(View.INVISIBLE);
                    // The previous store's phone must not show the call button for this one.
                    selectedPhone = null;

                    // The marker id is the key that addMarkers stored; a marker with no entry
                    // gives a null id, and a store that can't be found leaves the spinner showing
                    // and the sheet unchanged.
                    String storeId = markerStoreIds.get(marker.getId());
                    Store store = com.shop.app.data.store.StoreManager.getInstance().getStoreById(storeId);

                    // Check if the store is already loaded
                    if (store != null) {
                        // Load the full store details
                        com.shop.app.data.store.StoreManager.getInstance().fetchStore(listener, storeId);
                        // Coordinates are taken from the cached store at once, so that directions
                        // work before the full details arrive.
                        storeLatitude = Float.parseFloat(store.getLatitude());
                        storeLongitude = Float.parseFloat(store.getLongitude());

                        int peekHeight = (int) getResources()
                                .getDimensionPixelSize(R.dimen.store_finder_peek_size);
                        bottomSheet.setPeekHeight(peekHeight);
                        // Expanding the sheet fires the state callback, which shows the directions
                        // button; the call button waits until showStoreDetails sets selectedPhone.
                        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        storeNameView.setText(store.getName());
                    }
                    // Returning true consumes the tap, so the map neither centres on the marker
                    // nor opens its info window.
                    return true;
                }
            });
        }
    }

    private void addMarkers(LatLng userLocation) {
        // Also writes each store's distance from the user into the Store object as a side effect.
        // A coordinate string that does not parse throws NumberFormatException out of the loop,
        // and no marker is added for the remaining stores.
        for (int i = 0; i < stores.size(); i++) {

            Store store = stores.get(i);

            if (store.getLatitude() != null && store.getLongitude() != null) {
                float storeLatitude = Float.parseFloat((store.getLatitude()));
                float storeLongitude = Float.parseFloat(store.getLongitude());

                // If the current location is known, set the distance to the store
                if (userLocation != null) {
                    float distance = LocationHelper.getInstance()
                            .distanceMiles((float) userLocation.latitude, (float) userLocation.longitude, storeLatitude, storeLongitude);
                    // Overwrites any distance set earlier by the local StoreManager's
                    // updateDistances for the same store.
                    store.setDistance(distance);
                }

                // Skip stores at (0,0), which have no coordinates
                if (storeLatitude != 0 && storeLongitude != 0 && googleMap != null) {
                    // Draw the marker for the store
                    Marker marker = googleMap.addMarker(
                            new MarkerOptions()
                                    .position(new LatLng(storeLatitude, storeLongitude))
                                    .title(store.getName()));
                    markerStoreIds.put(marker.getId(), store.getId());
                }
            }
        }
    }

    @Override
    public void onMessage(boolean status, String storeId) {
        // The load callback may arrive after the fragment was detached; in that case it is
        // ignored. Only a StoreFinderActivity host shows the error snackbar.
        if (isAdded()) {
            if (status) {
                stores = com.shop.app.data.store.StoreManager.getInstance().getStores();
                if (stores != null) {
                    updateMap(false);
                }
            }  else if (activity instanceof StoreFinderActivity) {
                ((StoreFinderActivity)activity).showErrorSnackbar(R.string.dialog_loading_error_title, R.string.store_finder_error_message);
            }
        }
    }

    @Override
    public void onMessageDetails(boolean status, String storeId, Store store) {
        // The details can arrive after the fragment has left its activity.
        if (!isAdded()) return;
        // Runs for both success and failure, so the spinner never stays up once an answer arrives.
        progressSpinner.setVisibility(View.INVISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
        if (status && store != null) {
            showStoreDetails(store);
        } else if (activity instanceof StoreFinderActivity) {
            ((StoreFinderActivity)activity).showErrorSnackbar(R.string.dialog_loading_error_title, R.string.store_finder_error_message);
        }
    }

    private void showStoreDetails(final Store store) {

        // Joins the parts that are not null with ", ", for example "1 High St", null address3 and
        // "AB1 2CD" give "1 High St, AB1 2CD"; address2 is not used.
        StringBuilder address = new StringBuilder();
        if (store.getAddress1() != null) {
            address.append(store.getAddress1());
        }

        if (store.getAddress3() != null) {
            address.append(", " + store.getAddress3());
        }

        if (store.getPostcode() != null) {
            address.append(", " + store.getPostcode());
        }

        addressView.setText(address.toString());
        storeLatitude = Float.parseFloat(store.getLatitude());
        storeLongitude = Float.parseFloat(store.getLongitude());

        if (userLocation != null) {
            float distance = LocationHelper.getInstance()
                    .distanceMiles((float) userLocation.latitude, (float) userLocation.longitude, storeLatitude, storeLongitude);
            // A negative result from distanceMiles hides the distance line instead of showing a
            // value.
            if (distance >= 0) {
                store.setDistance(distance);
                // Rounds to one decimal in the default locale, for example 12.46 becomes "12.5"
                // followed by the miles label.
                String label = String.format("%.1f", distance) + " " + getResources().getText(R.string.store_finder_miles);
                distanceView.setText(label);
            } else {
                distanceView.setVisibility(View.GONE);
            }
        } else {
            distanceView.setVisibility(View.GONE);
        }

        viewMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
                intent.putExtra("storeID", store.getId());
                startActivity(intent);
            }
        });

        // Set here, after the marker tap cleared it, so the expanded-state callback can show the
        // call button from now on.
        selectedPhone = store.getPhone();

        if (selectedPhone != null && hasTelephony) {
            callFab.setVisibility(View.VISIBLE);
            callFab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without CALL_PHONE the request goes out with code 3 and the dial happens in
                    // onRequestPermissionsResult; with it, the dial happens at once.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 3);
                    } else {
                        dialPhone(selectedPhone);
                    }
                }
            });
        }

        // Shown regardless of the sheet state, since every store shown here has coordinates.
        directionsFab.show();
        directionsFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds, for example, "google.navigation:q=53.48,-2.24" from the stored floats.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + storeLatitude + "," + storeLongitude);

                // Create a Uri from an intent string. Use the result to create an Intent.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                // Make the Intent explicit by setting the Google Maps package
                mapIntent.setPackage("com.google.android.apps.maps");

                // Attempt to start an activity that can handle the Intent
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Starts only when the Google Maps app can handle the intent; otherwise the
                    // tap does nothing.
                    startActivity(mapIntent);
                }
            }
        });
    }

    private void dialPhone(String phone) {
        PackageManager packageManager = getActivity().getPackageManager();
        // Checks the telephony feature again because this method is also reached from the
        // permission result.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone));
            startActivity(intent);
        }
    }

    /**
     * Requests the {@link android.Manifest.permission#ACCESS_FINE_LOCATION} permission.
     */
    private void requestLocationPermission() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Code 2 marks this request as the location request in onRequestPermissionsResult.
        requestPermissions(permissions, 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers no results
        if (grantResults.length == 0) {
            return;
        }

        // Codes 3 and 2 match the call-button and location requests made above; any other code is
        // ignored.
        if (requestCode == 3) {
            // Received permission result for call phone. Check if it was granted.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Dials the phone held at the time of the answer, which is the last store whose
                // details were shown.
                dialPhone(selectedPhone);
            } else {
                // Permission not granted so show message
                Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (requestCode == 2) {
            // Received permission result for location permission. Check if it was granted.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Rechecks the permission itself, since setMyLocationEnabled needs it, then
                // repeats the located-user path of onMapReady.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
                // The list and markers are not redrawn here; only the host's reloadStores reacts
                // to the new location.
                userLocation = LocationHelper.getInstance().getLastLatLng(getActivity());
                StoreManager.getInstance().setLocation(userLocation);
                if (com.shop.app.data.store.StoreManager.getInstance().getStores() != null) {
                    stores = StoreManager.getInstance().updateDistances(userLocation,
                            com.shop.app.data.store.StoreManager.getInstance().getStores());
                    com.shop.app.data.store.StoreManager.getInstance().setStores(stores);
                }
                if (updateListener != null) updateListener.reloadStores();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED && activity instanceof StoreFinderActivity) {
                // When the rationale is not to be shown, the user chose not to be asked again, and
                // a plain snackbar is used instead of the titled one.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Never ask again selected, or device policy prohibits the app from having that permission.
                    ((StoreFinderActivity)activity).showSnackbar(getResources().getString(R.string.store_finder_location_reason));
                } else {
                    ((StoreFinderActivity)activity).showSnackbarWithTitle(null, getResources().getString(R.string.store_finder_location_reason));
                }
            }
        }
    }
}
