/*
 * Runs the screen a driver sees while heading to a pickup. Setters store the job's text and
 * counts, and refreshView copies them into labels, choosing which rows to show from NetCabSettings
 * flags. refreshView also restarts a one-second Timer whose displayTimer ticks update the
 * countdown or count-up text and the no-customer, cancel and at-location buttons, using the job
 * list in Model and values in SharedPreferences. An optional osmdroid map redraws the route to the
 * first job every second on a worker thread, or the host's Google map is used instead. User
 * actions go out through the two callback interfaces that bindInterfaces stores.
 */
package android.taxi.uifragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.taxi.ActivityInterface;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.DriverAtLocationData;
import android.taxi.model.DrivingTimerAtLocationData;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.util.DrivingTimerProcessor;
import android.taxi.util.GoogleMapHandler;
import android.taxi.util.HelperMethods;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every button action is reported through drivingToTargetCallback or mActivityInterface. Both are
 * assigned only in bindInterfaces, so the host has to call it before the user can tap anything.
 * The host also has to push job data through the setters before refreshView runs, either from
 * onResume or from onActivityCreated.
 */
public class DrivingToTargetFragment extends Fragment {

    private final Logger log = LoggerFactory.getLogger(DrivingToTargetFragment.class);

    /**
     * Receiver for pickup, delay, at-location, no-customer, cancel, customer-handled and new-cab
     * actions. It is read inside click listeners, so it may be set after onCreateView but before
     * the first tap.
     */
    private DrivingToTargetInterface drivingToTargetCallback;

    private AlertDialog noCustomerAlertDialog;

    /**
     * Job strings written by the public setters and read by refreshView. timeReceived is an
     * exception: refreshView overwrites it with the current target's dispatch time, so the value
     * formatted by setTimeReceived is replaced on the next refresh.
     */
    private String address, company, preorder, destination, remark, timeReceived, typeOfPayment, preferedTariff, customer, category, comment, timeToTarget, tripRemark,
            passenger, comapnyOrderNote;
    private ImageView imgDTCDenyCustomer;
    private ConstraintLayout atLocationWarning;
    private TextView tvDTCTimeout, tvDTCTargetAddress, tvDTCOrderCompany, tvDTCPreorderTime, tvDTCTimer, tvDTCDestinationAddress, tvDTCRemark,
            tvDTCCustomer, tvDTCPassenger, tvDTCTypeOfPayment, tvDTCPreferedTariff, tvDTCTimeToTarget, tvDTCTripRemark, tvDTCComapnyOrderNote,
            tvDTCCategory, tvTPComment, tvDTCNumberOfCustomers, tvDTCNumberOfCustomersValue, tvDTCNumberOfKids,
            tvDTCNumberOfKidsValue, tvDTCOrderCompanyPreorder;
    private LinearLayout llDTCNoTarget, llDTCNoTargetHide, llDTCCancelCustomerHide, llDTCOrderCompany, llDTCPreorderTime,
            llDTCDestinationAddress, llDTCRemark, llDTCTypeOfPayment, llDTCPreferedTariff, llDTCTimeToTarget, llDTCCustomer, llDTCPassenger,
            llDTCTripRemark, llDTCComapnyOrderNote, llDTCCategory, llDTCNumberOfCustomers, llTPComment, llDTCAtLocation, llDTCIntervention;
    private Button btnNoCustomer, btnDenyCustomer, btnCustomerPickup, btnDelay, btnManual, btnCabOrder, btnAtLocation, btnCustomerHandled,
            btnIntervention;
    /**
     * disableNoCustomerButton is set by disableNoCustomer. onCreateView copies it once into
     * noCustomerDisabled, which decides whether tapping No customer shows an info dialog.
     * displayTimer clears noCustomerDisabled when the at-location data allows a request.
     * delayedPayment shows the company-order label.
     */
    private boolean disableNoCustomerButton = false, noCustomerDisabled = false, delayedPayment = false;
    /**
     * disableNoCustomerTime is in seconds. It stands in for the job's cancel time when no job is
     * found, in both the timer and the cancel-customer calculation.
     */
    private int disableNoCustomerTime = 0, numberOfCustomers, numberOfKids;
    /**
     * Wall-clock milliseconds of the moment the At location button was tapped.
     */
    private long timeAtTarget;
    /**
     * Milliseconds at which the job was received. onCreateView takes it from Model, and
     * displayTimer may replace it from preferences for one company id. It is passed unchanged to
     * onCancelCustomerSelected.
     */
    private long timeReceivedAtTime = 0L;
    private PopupWindow infoPopupWindow_no;
    String PREFS_NAME = AndroidTaxiActivity.PREFS_NAME;
    SharedPreferences settings;
    /**
     * Highest minute option the pickup popup keeps visible. Rows for larger minutes are hidden,
     * and with the default of zero every row is hidden.
     */
    private int maximumTargetPickupMinutes;
    /**
     * Current job. onResume takes the first job when Model has exactly one and the last job when
     * it has more; with no jobs the earlier value stays. setNoTargetNotification can also replace
     * it.
     */
    Target target;

    //Variables for the time setting popup
    private PopupWindow onDelayPopupWindow, onPickupPopupWindow;


    /**
     * Stays null until initMap runs, which only happens when the OSM map is chosen. onPause and
     * onResume check for null before touching it.
     */
    private MapView map = null;
    private LinearLayout llBtnShowHideMap;
    private RelativeLayout llDrivingToCustomer, llDTTCommandsHolder;
    /**
     * Heading in degrees from getBearing, in the range -180 to 180. The map worker thread writes
     * it, and centerMap and onBtnOrientateMap read it on the UI thread.
     */
    private double bearing = 0;
    /**
     * Last fix the map worker compared against. Movement thresholds are measured from here, and
     * the worker replaces it on every changed fix.
     */
    private Location prevLocation = null;
    /**
     * Most recent successful route polyline. When a later routing request fails, this previous
     * route is added back to the map.
     */
    private Polyline roadOverlay = null;
    /**
     * Keeps the one-second map refresh loop alive. showHideOpenStreetMap and onResume set it;
     * onPause and hiding the map clear it.
     */
    private boolean mapIsDisplayed = false;
    /**
     * When true, the map stays at rotation 0 and the taxi marker bitmap is rotated by the bearing.
     * When false, centerMap rotates the whole map by minus the bearing and the marker is left
     * unrotated.
     */
    private boolean mapOrientedToNorth = false;
    /**
     * Raised while onBtnOrientateMap swaps overlays, so the worker's posted invalidate is skipped
     * during the swap.
     */
    private boolean dontUpdateMap = false;
    private ImageButton btnOrientateMap;
    private ImageButton btnMapOnTopBottom;
    private Context context;
    View view;
    LayoutInflater inflater;
    private ImageView btnCallCustomer, btnCallPassenger;
    /**
     * The one-second display timer. refreshView cancels and replaces it, and onPause cancels it
     * and sets it to null.
     */
    private Timer timer;
    /**
     * Counts timer ticks so that the timer text is logged only on every fifteenth tick.
     */
    private int timerLogCount = 0;
    /**
     * Bound to the main looper, so each rescheduled refreshMapView call starts on the UI thread.
     * onPause removes every pending callback.
     */
    private final Handler mapRefreshHandler = new Handler(Looper.getMainLooper());


    private ActivityInterface mActivityInterface;


    /**
     * Returns a new bitmap rotated about its centre with smoothing. For angles that are not
     * multiples of 90 the result grows to the rotated bounding box; a 100x40 image turned 90
     * degrees becomes 40x100. The input bitmap is not changed.
     */
    private static Bitmap rotateMyBitmap(Bitmap bmp, float degrees) {
        // getting width & height of the given image.
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(degrees);
        // return rotated bitmap
        return Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
    }

    /**
     * Renders a drawable resource into a new ARGB_8888 bitmap at its intrinsic size. If loading
     * drawableId throws, the second id is loaded instead; every caller here passes the same id
     * twice. If neither resource loads, requireNonNull throws NullPointerException before any
     * drawing.
     */
    private static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int drawableIdLessThanLollipop) {
        Drawable drawable;
        try {
            drawable = ContextCompat.getDrawable(context, drawableId);
        }  catch(Exception e) {
            e.printStackTrace();
            drawable = ContextCompat.getDrawable(context, drawableIdLessThanLollipop);
        }
        Bitmap bitmap = null;
        if (drawable != null) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(Objects.requireNonNull(bitmap));
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Initial great-circle bearing from start to end in degrees: 0 is north, 90 east, and negative
     * values are west of north. Worked example: start at 0,0 and end at 0,1 gives phi1 = phi2 = 0,
     * y = sin(1 degree) and x = 0, so atan2 returns 90, which is due east.
     */
    private double getBearing(Location startPoint, Location endPoint) {
        double phi2 = Math.toRadians(endPoint.getLatitude());
        double phi1 = Math.toRadians(startPoint.getLatitude());
        double deltaLamdaRadians = Math.toRadians(endPoint.getLongitude() - startPoint.getLongitude());

        double y2 = Math.sin(deltaLamdaRadians) * Math.cos(phi2);
        double x2 = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLamdaRadians);

        double bearingRadians = Math.atan2(y2, x2);
        double bearingDegrees = Math.toDegrees(bearingRadians);

        return bearingDegrees;
    }

    /**
     * Draws the taxi, the target and the route, then keeps itself running while the map is shown.
     * The current fix is read on the calling thread. The worker thread does the movement checks
     * and the blocking OSRM route request off the UI thread, then posts invalidate back to the UI
     * thread. Any exception in the setup is caught and logged.
     */
    private void refreshMapView() {
        try {
            if (context != null) {

                Location location = NetCabService.getCurrentLocation();

                // On the first call prevLocation is seeded with the same fix, so the worker sees
                // no movement and draws nothing on that tick.
                if (prevLocation == null) {
                    prevLocation = location;
                }

                Thread t = new Thread(() -> {
                    GeoPoint target = null;
                    // The worker does nothing unless a fix exists and its coordinates differ from
                    // the previous one. A stationary car therefore triggers no route request and
                    // no overlay rebuild.
                    if (location != null && (location.getLatitude() != prevLocation.getLatitude() || location.getLongitude() != prevLocation.getLongitude())) {
                        // Movements over 3 m update the bearing, and over 6 m also recentre the
                        // map. A 4 m step turns the marker without moving the camera. prevLocation
                        // is replaced even for tiny steps, so repeated moves of 2 m per tick never
                        // update the bearing.
                        if (location.distanceTo(prevLocation) > 3.0f) {
                            bearing = getBearing(prevLocation, location);
                            if (location.distanceTo(prevLocation) > 6.0f) {

                                try {
                                    if (getActivity() != null)
                                        getActivity().runOnUiThread(this::centerMap);
                                } catch (Exception ex) {
                                    log.debug("Exception on map invalidation, getActivity returned null probably", ex);
                                }
                            }
                        }
                        prevLocation = location;

                        // The route always goes to the first job in Model. With no job the worker
                        // returns early and the previous overlays stay on screen.
                        Target tempJob = Model.getMyJobsAtPosition(0);
                        if (tempJob != null) {
                            target = new GeoPoint(tempJob.getLatitude(), tempJob.getLongitude());
                        } else return;

                        GeoPoint me = new GeoPoint(location.getLatitude(), location.getLongitude());

                        List<OverlayItem> list = new ArrayList<>();
                        list.add(new OverlayItem("Me", "My location", me));
                        list.add(new OverlayItem("Target", "Target location", target));
                        ItemizedIconOverlay<OverlayItem> itemizedIconOverlay = new ItemizedIconOverlay<>(list, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                            @Override
                            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                                return false;
                            }

                            @Override
                            public boolean onItemLongPress(final int index, final OverlayItem item) {
                                return false;
                            }
                        }, context);
                        if (context != null) {
                            // The marker is rebuilt from the resource each tick and rotated only
                            // in north-up mode, because in the other mode centerMap rotates the
                            // map itself.
                            Bitmap taximarker = getBitmapFromVectorDrawable(context, R.drawable.taximarker, R.drawable.taximarker);
                            if (mapOrientedToNorth) {
                                taximarker = rotateMyBitmap(taximarker, (float) bearing);
                            }
                            list.get(0).setMarker(new BitmapDrawable(getResources(), taximarker));
                            list.get(0).setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                            list.get(1).setMarker(AppCompatResources.getDrawable(context, R.drawable.ic_map_pearson_marker));

                            // getRoad is a synchronous network call to the configured OSRM
                            // service, which is why this block runs on the worker thread rather
                            // than the UI thread.
                            OSRMRoadManager roadManager = new OSRMRoadManager(context);

                            roadManager.setService(NetCabSettings.getOsrmRoadManagerServiceUrl());
                            ArrayList<GeoPoint> waypoints = new ArrayList<>();
                            waypoints.add(me);
                            waypoints.add(target);
                            Road road = roadManager.getRoad(waypoints);
                            // When the route request fails, roadOverlay keeps the last good route,
                            // and that route is drawn again below.
                            if (road.mStatus == Road.STATUS_OK) {
                                roadOverlay = RoadManager.buildRoadOverlay(road, Color.BLACK, 6);
                            }

                            // Locks the overlay list, which onBtnOrientateMap also locks, so the
                            // two never rebuild it at the same time. The route is added before the
                            // markers so the markers draw on top of it.
                            synchronized (map.getOverlays()) {
                                for (Overlay mapoverlay: map.getOverlays() ) {
                                    map.getOverlays().remove(mapoverlay);
                                }
                                if (roadOverlay != null) map.getOverlays().add(roadOverlay);
                                map.getOverlays().add(itemizedIconOverlay);
                            }

                            try {
                                // requireActivity throws IllegalStateException once the fragment
                                // is detached. That case is caught below and only logged.
                                requireActivity().runOnUiThread(() -> {
                                            if (!dontUpdateMap) {
                                                map.invalidate();
                                            }
                                        }
                                );
                            } catch (Exception ex) {
                                log.debug("Exception on map invalidation, getActivity returned null probably", ex);
                            }
                        }
                    }
                });

                // Reschedules itself every 1000 ms on the main looper while the map is shown.
                // Setting mapIsDisplayed to false ends the loop at the next call.
                if (mapIsDisplayed) {
                    t.start();
                    mapRefreshHandler.postDelayed(this::refreshMapView, 1000);
                } else {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                log.debug("Failed refreshing OSM, context was NULL");
            }

        } catch (Exception e) {
            log.debug("DRIVING_TO_TARGET_FRAGMENT-> Failed refreshing the map", e);
        }

    }

    /**
     * osmdroid tile source: zoom levels 0 to 19, 256-pixel PNG tiles, with requests spread over
     * three mirror hosts.
     */
    private static final OnlineTileSourceBase MAPNIK_DE = new XYTileSource("Mapnik",
            0, 19, 256, ".png", new String[]{
            "https://a.tile.openstreetmap.de/",
            "https://b.tile.openstreetmap.de/",
            "https://c.tile.openstreetmap.de/"});


    /**
     * Sets up the OSM map once per view. It must run after btnMapOnTopBottom and btnOrientateMap
     * are looked up, because it wires both. Zoom starts at 18 within a range of 7 to 20. The disk
     * tile cache is capped at 1024*1024*1024 = 1,073,741,824 bytes and trimmed to 900 MiB, with 8
     * download threads.
     */
    private void initMap() {
        map = this.view.findViewById(R.id.map);
        map.setMultiTouchControls(true);
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        map.getController().setZoom(18.0);

        map.setMinZoomLevel(7.0);
        map.setMaxZoomLevel(20.0);
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
        Configuration.getInstance().setTileDownloadThreads((short) 8);
        Configuration.getInstance().setTileFileSystemCacheMaxBytes((long) 1024 * 1024 * 1024);
        Configuration.getInstance().setTileFileSystemCacheTrimBytes((long) 900 * 1024 * 1024);

        Location location = NetCabService.getCurrentLocation();

        GeoPoint target = null;
        if(Model.getMyJobsAtPosition(0) != null)
            target = new GeoPoint(Model.getMyJobsAtPosition(0).getLatitude(), Model.getMyJobsAtPosition(0).getLongitude());
        GeoPoint me = null;
        if(location != null)
            me = new GeoPoint(location.getLatitude(), location.getLongitude());


        // Centres on the current fix, or on the target when there is no fix, before the first
        // overlay is added.
        centerMap();

        List<OverlayItem> list = new ArrayList<>();
        // The Me item is always at index 0, and the target item is added at index 1 only when a
        // job exists. The list.size() check below relies on that order.
        list.add(new OverlayItem("Me", "My location", me));
        if(target != null)
            list.add(new OverlayItem("Target", "Target location", target));
        // Tapping a marker is consumed (returns true), and setFocusItemsOnTap makes the tapped
        // item the focused one for this focus-capable overlay.
        ItemizedOverlayWithFocus<OverlayItem> itemizedIconOverlay = new ItemizedOverlayWithFocus<>(list, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return true;
            }

            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return false;
            }
        }, context);
        itemizedIconOverlay.setFocusItemsOnTap(true);
        list.get(0).setMarker(AppCompatResources.getDrawable(context, R.drawable.taximarker));
        if (list.size() > 1) list.get(1).setMarker(AppCompatResources.getDrawable(context, R.drawable.ic_map_pearson_marker));
        map.getOverlays().add(itemizedIconOverlay);

        btnMapOnTopBottom.setVisibility(View.VISIBLE);
        btnOrientateMap.setOnClickListener(view -> {
            onBtnOrientateMap();
        });

        btnMapOnTopBottom.setOnClickListener(view -> onBtnMapOnTopBottomClicked());
    }

    /**
     * Switches between north-up and heading-up mode, updates the compass icon and recentres the
     * map. It then rebuilds the marker overlay at once instead of waiting for the next refresh. It
     * reads this.target rather than the first job in Model, so it needs target to be non-null.
     */
    private void onBtnOrientateMap(){
        dontUpdateMap = true;
        mapOrientedToNorth = !mapOrientedToNorth;
        if (!mapOrientedToNorth) btnOrientateMap.setImageResource(R.drawable.ic_compass_circular_variant_cancel);
        else btnOrientateMap.setImageResource(R.drawable.ic_compass_circular_variant);

        centerMap();

        Location location = NetCabService.getCurrentLocation();
        GeoPoint target = new GeoPoint(this.target.getLatitude(), this.target.getLongitude());
        GeoPoint me = null;
        if(location != null)
            me = new GeoPoint(location.getLatitude(), location.getLongitude());

        List<OverlayItem> list = new ArrayList<>();
        list.add(new OverlayItem("Me", "My location", me));
        list.add(new OverlayItem("Target", "Target location", target));
        ItemizedOverlayWithFocus<OverlayItem> itemizedIconOverlay = new ItemizedOverlayWithFocus<>(list, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return false;
            }

            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return false;
            }
        }, context);
        // Same marker preparation as the worker: the bitmap is rotated by the current bearing only
        // in north-up mode.
        Bitmap taximarker = getBitmapFromVectorDrawable(context, R.drawable.taximarker, R.drawable.taximarker);
        if (mapOrientedToNorth) {
            taximarker = rotateMyBitmap(taximarker, (float) bearing);
        }
        list.get(0).setMarker(new BitmapDrawable(getResources(), taximarker));
        list.get(0).setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        list.get(1).setMarker(AppCompatResources.getDrawable(context, R.drawable.ic_map_pearson_marker));

        // Replaces only the marker overlay. After a refresh the list is [route, markers], so index
        // 1 is removed; after initMap alone it holds just the markers at index 0. Example: size 2
        // means remove(1), then the new markers are appended.
        synchronized (map.getOverlays()) {
            if (map.getOverlays().size() > 1) {
                map.getOverlays().remove(1);
            } else {
                map.getOverlays().remove(0);
            }

            map.getOverlays().add(itemizedIconOverlay);
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> map.invalidate());
        }
        // Cleared after the UI-thread invalidate has been requested, so the worker's next
        // invalidate goes through again.
        dontUpdateMap = false;
    }

    /**
     * Uses the host's Google map when it is enabled, a context exists and Play services are
     * available. Otherwise it toggles the embedded OSM map.
     */
    private void onBtnMapOnTopBottomClicked(){
        if (NetCabSettings.googleMapIsEnabled() && context != null && HelperMethods.isGooglePlayServicesAvailable(context)) {
            showGoogleMap();
        } else {
            showHideOpenStreetMap();
        }
    }

    /**
     * Shows or hides the OSM map and moves the button holder to match. Showing it pins the holder
     * to the parent's top and bottom, pads it 84 dp from the bottom and 20 dp from the right, and
     * starts the refresh loop. Hiding it places the holder above llBottomGroup and stops the loop
     * through mapIsDisplayed. At a density of 2.0, 84 dp comes to 168 px.
     */
    private void showHideOpenStreetMap(){
        if (map.getVisibility() == View.GONE) {
            map.setVisibility(View.VISIBLE);
            btnMapOnTopBottom.setImageResource(R.drawable.ic_hide_map);
            btnOrientateMap.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            llBtnShowHideMap.setLayoutParams(params);

            // applyDimension converts dp to pixels for this screen, and the cast truncates any
            // fraction.
            int bottomPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 84,
                    getResources().getDisplayMetrics());
            int rightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    getResources().getDisplayMetrics());
            llBtnShowHideMap.setPadding(0, 0, rightPixels, bottomPixels);



            centerMap();
            // The flag is set before refreshMapView so that its first call already takes the
            // reschedule branch.
            mapIsDisplayed = true;
            refreshMapView();

        } else {
            map.setVisibility(View.GONE);
            mapIsDisplayed = false;
            btnMapOnTopBottom.setImageResource(R.drawable.ic_show_map);
            btnOrientateMap.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ABOVE, R.id.llBottomGroup);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            llBtnShowHideMap.setLayoutParams(params);

            int pixelsMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    getResources().getDisplayMetrics());
            llBtnShowHideMap.setPadding(0, 0, pixelsMarginRight, 0);
        }
    }


    /**
     * Asks the host to show its Google map, then pushes the first job's coordinates to it.
     */
    private void showGoogleMap() {
        mActivityInterface.showGoogleMap();
        setDestinationOnMap();
    }

    /**
     * Animates the camera over 1000 ms at the current zoom. It centres on the fix when one exists,
     * otherwise on the first job, and does nothing when neither exists. In heading-up mode the map
     * is turned by minus the bearing: a bearing of 90 (driving east) gives a rotation of -90,
     * which puts east at the top.
     */
    public void centerMap() {
        Location location = NetCabService.getCurrentLocation();


        GeoPoint target = null;
        if(Model.getMyJobsAtPosition(0) != null)
            target = new GeoPoint(Model.getMyJobsAtPosition(0).getLatitude(), Model.getMyJobsAtPosition(0).getLongitude());
        GeoPoint me = null;
        if(location != null)
            me = new GeoPoint(location.getLatitude(), location.getLongitude());

        if (me != null) {
            if (mapOrientedToNorth) {
                map.getController().animateTo(me, map.getZoomLevelDouble(), (long) 1000.0, 0.0f);
            } else {
                map.getController().animateTo(me, map.getZoomLevelDouble(), (long) 1000.0, (float) -bearing);
            }
        } else if (target != null) {
            map.getController().animateTo(target, map.getZoomLevelDouble(), (long) 1000.0, 0.0f);
        }
    }

    /**
     * Looks up every view, shows or hides each action group from NetCabSettings flags, wires the
     * listeners, and decides whether the OSM map is created. The settings field is assigned here,
     * and displayTimer reads it on every tick. Labels are not filled here; refreshView does that
     * later.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        log.debug("onCreateView()");
        // Fragment's default implementation does not inflate anything, and its return value is
        // ignored; the layout is inflated on the next line.
        super.onCreateView(inflater, container, savedInstanceState);
        this.view = inflater.inflate(R.layout.fragment_driving_to_target, container, false);
        this.inflater = inflater;

        llDTCOrderCompany = (LinearLayout) view.findViewById(R.id.llDTCOrderCompany);
        llDTCPreorderTime = (LinearLayout) view.findViewById(R.id.llDTCPreorderTime);
        llDTCRemark = (LinearLayout) view.findViewById(R.id.llDTCRemark);
        llDTCTripRemark = (LinearLayout) view.findViewById(R.id.llDTCTripRemark);
        llDTCDestinationAddress = (LinearLayout) view.findViewById(R.id.llDTCDestinationAddress);
        llTPComment = view.findViewById(R.id.llTPComment);
        llDTCAtLocation = (LinearLayout) view.findViewById(R.id.llDTCAtLocation);
        llDTCIntervention = view.findViewById(R.id.llDTCIntervention);

        tvDTCTargetAddress = (TextView) view.findViewById(R.id.tvDTCTargetAddress);
        tvDTCOrderCompany = (TextView) view.findViewById(R.id.tvDTCOrderCompany);
        tvDTCPreorderTime = (TextView) view.findViewById(R.id.tvDTCPreorderTime);
        tvDTCTimer = (TextView) view.findViewById(R.id.tvDTCTimer);
        tvDTCDestinationAddress = (TextView) view.findViewById(R.id.tvDTCDestinationAddress);
        tvDTCRemark = (TextView) view.findViewById(R.id.tvDTCRemark);
        tvDTCTripRemark = (TextView) view.findViewById(R.id.tvDTCTripRemark);
        tvDTCTimeout = (TextView) view.findViewById(R.id.tvDTCTimeout);
        tvDTCCustomer = (TextView) view.findViewById(R.id.tvDTCCustomer);
        tvDTCPassenger = (TextView) view.findViewById(R.id.tvDTCPassenger);
        tvDTCTypeOfPayment = (TextView) view.findViewById(R.id.tvDTCTypeOfPayment);
        tvDTCPreferedTariff = (TextView) view.findViewById(R.id.tvDTCPreferedTariff);
        tvDTCComapnyOrderNote = (TextView) view.findViewById(R.id.tvDTCComapnyOrderNote);
        tvDTCCategory = (TextView) view.findViewById(R.id.tvDTCCategory);
        tvDTCNumberOfCustomers = (TextView) view.findViewById(R.id.tvDTCNumberOfCustomers);
        tvDTCNumberOfCustomersValue = (TextView) view.findViewById(R.id.tvDTCNumberOfCustomersValue);
        tvDTCNumberOfKids = (TextView) view.findViewById(R.id.tvDTCNumberOfKids);
        tvDTCNumberOfKidsValue = (TextView) view.findViewById(R.id.tvDTCNumberOfKidsValue);
        tvTPComment = view.findViewById(R.id.tvTPComment);

        LinearLayout llDTCOptions = (LinearLayout) view.findViewById(R.id.llDTCOptions);
        llDTCNoTarget = (LinearLayout) view.findViewById(R.id.llDTCNoTarget);

        llDTCNoTargetHide = (LinearLayout) view.findViewById(R.id.llDTCNoTargetHide);

        imgDTCDenyCustomer = (ImageView) view.findViewById(R.id.imgDTCDenyCustomer);
        llDTCCancelCustomerHide = (LinearLayout) view.findViewById(R.id.llDTCDenyCustomerHide);

        LinearLayout llDTCCustomerHandled = (LinearLayout) view.findViewById(R.id.llDTCCustomerHandled);

        llDTCTimeToTarget = (LinearLayout) view.findViewById(R.id.llDTCTimeToTarget);
        tvDTCTimeToTarget = (TextView) view.findViewById(R.id.tvDTCTimeToTarget);
        llDTCCustomer = (LinearLayout) view.findViewById(R.id.llDTCCustomer);
        llDTCPassenger = (LinearLayout) view.findViewById(R.id.llDTCPassenger);
        llDTCTypeOfPayment = (LinearLayout) view.findViewById(R.id.llDTCTypeOfPayment);
        llDTCPreferedTariff = (LinearLayout) view.findViewById(R.id.llDTCPreferedTariff);
        llDTCComapnyOrderNote = (LinearLayout) view.findViewById(R.id.llDTCComapnyOrderNote);

        LinearLayout llDTCDelayParent = (LinearLayout) view.findViewById(R.id.llDTCDelayParent);
        LinearLayout llDTCCustomerPickupParent = (LinearLayout) view.findViewById(R.id.llDTCCustomerPickupParent);
        LinearLayout llDTCCabOrderParent = (LinearLayout) view.findViewById(R.id.llDTCCabOrderParent);

        llDTCCategory = (LinearLayout) view.findViewById(R.id.llDTCCategory);
        llDTCNumberOfCustomers = (LinearLayout) view.findViewById(R.id.llDTCNumberOfCustomers);
        tvDTCOrderCompanyPreorder = (TextView) view.findViewById(R.id.tvDTCOrderCompanyPreorder);

        LinearLayout llDTCAtLocationParent = (LinearLayout) view.findViewById(R.id.llDTCAtLocationParent);

        LinearLayout llDTTDrivingHolder = (LinearLayout) view.findViewById(R.id.llDTTDrivingHolder);

        llDrivingToCustomer = view.findViewById(R.id.llDrivingToCustomer);

        btnCallCustomer = view.findViewById(R.id.btnCallCustomer);
        btnCallPassenger = view.findViewById(R.id.btnCallPassenger);
        btnManual = view.findViewById(R.id.btnManual);

        btnDelay = view.findViewById(R.id.btnDelay);
        btnCustomerPickup = view.findViewById(R.id.btnCustomerPickup);
        btnCabOrder = view.findViewById(R.id.btnOrderNewCab);
        btnAtLocation = view.findViewById(R.id.btnAtLocation);
        btnCustomerHandled = view.findViewById(R.id.btnCustomerHandled);
        btnNoCustomer = view.findViewById(R.id.btnNoCustomer);
        btnDenyCustomer = view.findViewById(R.id.btnDenyCustomer);
        btnIntervention = view.findViewById(R.id.btnIntervention);

        llDTTCommandsHolder = view.findViewById(R.id.llDTTCommandsHolder);

        atLocationWarning = view.findViewById(R.id.atLocationWarning);


        if (NetCabSettings.getHideAtLocationButton()) {
            llDTCAtLocationParent.setVisibility(View.GONE);
        } else {
            llDTCAtLocationParent.setVisibility(View.VISIBLE);
            // Gives immediate feedback by disabling the button and turning it red. The next
            // displayTimer tick enables it again unless the job is marked at location and the
            // timer is set to stop there.
            btnAtLocation.setOnClickListener(view -> {

                btnAtLocation.setEnabled(false);
                btnAtLocation.setBackgroundColor(getResources().getColor(R.color.red));
                timeAtTarget = System.currentTimeMillis();

                Drawable draw = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.ic_check_green_png);
                if (draw != null) {
                    btnAtLocation.setCompoundDrawables(draw, null, null, null);
                }
                drivingToTargetCallback.onDriverAtLocationClicked();

                // Marks the first job as at location, so that displayTimer switches to the
                // at-location text when getDisableTimerWhenDriverAtLocation is on.
                if (Model.getMyJobsCount() > 0) {
                    Target t = Model.getMyJobsAtPosition(0);
                    if (t != null) {
                        t.setDriverAtLocation(true);
                    }
                }
            });
        }

        //Remove manual button if not needed
        if ((NetCabSettings.getConnectionMode() == TaxiMeterInterface.CONNECTION_MANUAL) || (
                NetCabSettings.getEnableTaximeterManualSwitch() && !TaxiMeterInterface.taximeterStatusAutomatized)
        ) {

            // Starts the meter by hand: it reports HiredManual and resets the fare to 0.
            btnManual.setOnClickListener(view -> {
                log.debug("CLICKED START RIDE BUTTON");
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
                TaxiMeterInterface.setCurrentTaxiFareInt(0);
            });
        } else {
            llDTTDrivingHolder.setVisibility(View.GONE);
        }

        // noCustomerDisabled is copied once when the view is built, so a disableNoCustomer call
        // after this point only affects displayTimer's button handling.
        if (disableNoCustomerButton) {
            noCustomerDisabled = true;
        }

        if (NetCabSettings.getEnableNewCabOrder()) {
            llDTCCabOrderParent.setVisibility(View.VISIBLE);
            btnCabOrder.setOnClickListener(view -> drivingToTargetCallback.onOrderNewCab());
        } else {
            llDTCCabOrderParent.setVisibility(View.GONE);
        }

        // Default action sends a 1-minute pickup estimate. It is replaced by the popup further
        // down when pickup estimation is enabled.
        btnCustomerPickup.setOnClickListener(view -> drivingToTargetCallback.setEstimatedPickupTime(1));

        // While the button is disabled, a tap only shows an info dialog with a dismiss button.
        // Otherwise the no-customer request goes to the host.
        btnNoCustomer.setOnClickListener(view -> {
            if (noCustomerDisabled) {
                View layout = getLayoutInflater().inflate(R.layout.dialog_drivingtotarget_nocustomer, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(layout);
                alertDialogBuilder.setNegativeButton(R.string.popup_DTC_noCustomer_info_dismiss, (dialogInterface, i) -> {
                });
                noCustomerAlertDialog = alertDialogBuilder.create();
                noCustomerAlertDialog.show();

            } else {
                drivingToTargetCallback.onNoTargetSelected();
            }
        });

        // Decides whether the cancel-window delay has passed, using the first job's timing. With
        // no job, elapsed time is 0 and the cancel time is disableNoCustomerTime. The logged
        // timerPassed value is based on timeReceivedAtTime, not on the formula below.
        btnDenyCustomer.setOnClickListener(view -> {
            long currentTime = System.currentTimeMillis();
            long cancelTime = NetCabSettings.getCancelCustomerButtonDelay();

            log.info("CANCELCUSTOMER->" + "currentTime " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(currentTime)));
            log.info("CANCELCUSTOMER->" + "timeReceivedAtTime " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(timeReceivedAtTime)));
            log.info("CANCELCUSTOMER->" + "NetCabSettings.getCancelCustomerButtonDelay() " + cancelTime);
            log.info("CANCELCUSTOMER->" + "timerPassed " + (((currentTime - timeReceivedAtTime) >= cancelTime)));

            Target myJobFirst = Model.getMyJobsAtPosition(0);

            long targetCreationTime = System.currentTimeMillis();
            int secondsToTarget = 0;
            int targetCancelTime = disableNoCustomerTime;
            int driverAnnouncedPickupMin = 0;
            if (myJobFirst != null) {
                targetCreationTime = myJobFirst.getMillisTargetReceived();
                secondsToTarget = myJobFirst.getSecondsToTarget();
                targetCancelTime = myJobFirst.getTargetCancelTime();
                driverAnnouncedPickupMin = myJobFirst.getDriverAnnouncedPickupMin();
            }

            // timerPassed is true when announced*60000 - (secondsToTarget*1000 - elapsed -
            // cancelTime*1000) is at least the delay. Example: announced 5 min, secondsToTarget
            // 600, elapsed 120000 ms, cancelTime 60 s. That gives 300000 - (600000 - 120000 -
            // 60000) = -120000, which is below a delay of 180000, so false is passed.
            if ((driverAnnouncedPickupMin * 60 * 1000) - (secondsToTarget * 1000 - (System.currentTimeMillis() - targetCreationTime) - targetCancelTime * 1000) < cancelTime) {
                drivingToTargetCallback.onCancelCustomerSelected(false, timeReceivedAtTime);
            } else {
                drivingToTargetCallback.onCancelCustomerSelected(true, timeReceivedAtTime);
            }
        });

        if (NetCabSettings.getEnableCustomerHandled()){
            llDTCCustomerHandled.setVisibility(View.VISIBLE);
            btnCustomerHandled.setOnClickListener(view -> {

                log.debug("llDTCCustomerHandled onClick");

                drivingToTargetCallback.onCustomerHandledSelected();

            });
        } else {
            llDTCCustomerHandled.setVisibility(View.GONE);

            // With customer-handled off and both the no-customer and cancel buttons hidden, the
            // options row is collapsed to zero height.
            if (NetCabSettings.getHideNoCustomerButton() && NetCabSettings.getHideCancelCustomerButton())
                llDTCOptions.getLayoutParams().height = 0;
        }

        if (NetCabSettings.getEnableDelayTimeEstimation()){
            llDTCDelayParent.setVisibility(View.VISIBLE);

            // Opens the delay popup on the shared dialog_delay layout. Up to ten buttons are
            // labelled from either the custom delay list or dispatchTimes. Tapping one sends that
            // number of minutes to setEstimatedDelayTime and closes the popup.
            btnDelay.setOnClickListener(view -> {

                // A second tap while the popup is already showing does nothing, so two popups
                // cannot stack.
                if (onDelayPopupWindow != null && onDelayPopupWindow.isShowing()) return;

                LayoutInflater layoutInflater
                        = (LayoutInflater)getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View popupView = layoutInflater.inflate(R.layout.dialog_delay, null);
                onDelayPopupWindow = new PopupWindow(
                        popupView,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                onDelayPopupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                if (Build.VERSION.SDK_INT >= 21) {
                    onDelayPopupWindow.setElevation(20.0F);
                }
                popupView.findViewById(R.id.btnClose).setOnClickListener((v) -> onDelayPopupWindow.dismiss());
                ((TextView)popupView.findViewById(R.id.tvDelayTitle)).setText(getResources().getString(R.string.delay_title));
                popupView.findViewById(R.id.rlPopup).setBackgroundColor(getResources().getColor(AndroidTaxiActivity.selectedTheme == 0 ? R.color.white : R.color.dark_gray));

                PopupWindowCompat.setOverlapAnchor(
                        onDelayPopupWindow,
                        true);
                PopupWindowCompat.showAsDropDown(
                        onDelayPopupWindow,
                        llDTTCommandsHolder,
                        0,
                        0,
                        Gravity.TOP | Gravity.START);

                Button btn1 = popupView.findViewById(R.id.btn1);
                Button btn2 = popupView.findViewById(R.id.btn2);
                Button btn3 = popupView.findViewById(R.id.btn3);
                Button btn4 = popupView.findViewById(R.id.btn4);
                Button btn5 = popupView.findViewById(R.id.btn5);
                Button btn6 = popupView.findViewById(R.id.btn6);
                Button btn7 = popupView.findViewById(R.id.btn7);
                Button btn8 = popupView.findViewById(R.id.btn8);
                Button btn9 = popupView.findViewById(R.id.btn9);
                Button btn10 = popupView.findViewById(R.id.btn10);


                // tvTimes is a field shared with the pickup popup, so it always holds the buttons
                // of whichever popup was built last.
                tvTimes = new ArrayList<>();
                tvTimes.add(btn1);
                tvTimes.add(btn2);
                tvTimes.add(btn3);
                tvTimes.add(btn4);
                tvTimes.add(btn5);
                tvTimes.add(btn6);
                tvTimes.add(btn7);
                tvTimes.add(btn8);
                tvTimes.add(btn9);
                tvTimes.add(btn10);

                // Custom delay values come as strings and are parsed with Integer.valueOf. A
                // non-numeric entry throws NumberFormatException when the labels are set.
                ArrayList<String> delayTimes = new ArrayList<>(Arrays.asList(NetCabSettings.getDriverDelayTimes()));

                // When the host supplied no dispatch times, the field is filled with 1 to 10. That
                // list then stays and is reused by the pickup popup.
                if(dispatchTimes == null || dispatchTimes.size() == 0) {
                    dispatchTimes = new ArrayList<>();
                    for(int i = 0; i < 10; i++)
                        dispatchTimes.add(i + 1);
                }

                int delayTimesSize;

                // The number of labelled buttons follows whichever list is active and is capped at
                // the ten buttons. Example: custom times {"2","5","10"} label the first three
                // buttons "2 min", "5 min" and "10 min", and tapping the second sends 5. The
                // remaining buttons keep their layout text and have no listener.
                if (NetCabSettings.getUseCustomDriverDelayTimes()) {
                    delayTimesSize = delayTimes.size();
                } else {
                    delayTimesSize = dispatchTimes.size();
                }

                for (int i = 0; i < delayTimesSize && i < tvTimes.size(); i++){
                    final int index = i;

                    if (NetCabSettings.getUseCustomDriverDelayTimes())
                        tvTimes.get(i).setText(String.format(Locale.UK, "%d min", Integer.valueOf(delayTimes.get(i))));
                    else
                        tvTimes.get(i).setText(String.format(Locale.UK, "%d min", Integer.valueOf(dispatchTimes.get(i))));


                    // The setting is read again at tap time, and index is captured as a final copy
                    // of the loop variable so each button sends its own entry.
                    tvTimes.get(i).setOnClickListener(view1 -> {
                        if (NetCabSettings.getUseCustomDriverDelayTimes()) {
                            drivingToTargetCallback.setEstimatedDelayTime(Integer.valueOf(delayTimes.get(index)));
                        } else {
                            drivingToTargetCallback.setEstimatedDelayTime(dispatchTimes.get(index));
                        }

                        onDelayPopupWindow.dismiss();
                    });
                }
            });
        } else {
            llDTCDelayParent.setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnablePickupTimeEstimation()) {
            llDTCCustomerPickupParent.setVisibility(View.VISIBLE);
            // Replaces the default 1-minute pickup action with the minute-choice popup.
            btnCustomerPickup.setOnClickListener(view -> showPickupDialog());
        } else {
            llDTCCustomerPickupParent.setVisibility(View.GONE);
        }

        // The whole time-options row is hidden when delay, pickup and new-cab are all off and the
        // At location button is also hidden.
        if (!NetCabSettings.getEnableDelayTimeEstimation() &&
                !NetCabSettings.getEnablePickupTimeEstimation() &&
                !NetCabSettings.getEnableNewCabOrder() &&
                NetCabSettings.getHideAtLocationButton()) {
            this.view.findViewById(R.id.llDTCOptionsTime).setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnableIntervention()) {
            // Sends the first job's id. If Model has no job at the moment of the tap,
            // getMyJobsAtPosition returns null and the call throws.
            btnIntervention.setOnClickListener(view -> {
                log.debug("Intervention button clicked");
                mActivityInterface.onInterventionSelected(Model.getMyJobsAtPosition(0).getIdTargetInt());
            });
        } else {
            llDTCIntervention.setVisibility(View.GONE);
        }

        btnMapOnTopBottom = this.view.findViewById(R.id.btnMapOnTopBottom);
        llBtnShowHideMap = this.view.findViewById(R.id.llBtnShowHideMap);
        btnOrientateMap = this.view.findViewById(R.id.btnOrientateMap);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The user preference is read with the NetCabSettings value as its default. When Google
        // maps can be used, only the toggle button is wired and no OSM map is created. When the
        // preference is off, the toggle is hidden entirely.
        if (sharedPrefs.getBoolean("show_map_while_driving_to_target", NetCabSettings.showMapWhileDrivingToTarget())){
            if(!NetCabSettings.googleMapIsEnabled() || context == null || !HelperMethods.isGooglePlayServicesAvailable(context)) {
                initMap();
            } else {
                btnMapOnTopBottom.setOnClickListener(view -> {
                    onBtnMapOnTopBottomClicked();
                });
            }
        } else {
            llBtnShowHideMap.setVisibility(View.GONE);
        }

        // Read once per view creation. It is passed to the cancel-customer callback and may be
        // replaced by displayTimer.
        timeReceivedAtTime = Model.getTargetReceivedAtTime();
        log.info("onCreateView() " + "timeReceivedAtTime " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(timeReceivedAtTime)));

        return view;
    }

    /**
     * Keeps the host context for the map, dialogs and drawables. Many paths check it for null
     * because they can run before attachment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Builds the pickup-time popup on the same layout as the delay popup. The first ten blocks
     * hide rows above maximumTargetPickupMinutes and attach fixed 1 to 10 listeners. The later
     * loop then relabels those buttons and replaces their listeners with dispatchTimes values. A
     * repeated tap while the popup is showing returns early.
     */
    private void showPickupDialog() {
        if (onPickupPopupWindow != null && onPickupPopupWindow.isShowing()) return;

        LayoutInflater layoutInflater
                = (LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.dialog_delay, null);
        onPickupPopupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        onPickupPopupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        if (Build.VERSION.SDK_INT >= 21) {
            onPickupPopupWindow.setElevation(20.0F);
        }

        // Example with maximumTargetPickupMinutes = 3: rows 4 to 10 are hidden, and the first
        // three buttons first get listeners sending 1, 2 and 3. The loop below then replaces those
        // listeners.
        if (maximumTargetPickupMinutes >= 1){
            popupView.findViewById(R.id.btn1).setOnClickListener((View view) -> {
                drivingToTargetCallback.setEstimatedPickupTime(1);
                onPickupPopupWindow.dismiss();
            });
        } else {
            popupView.findViewById(R.id.llDelay1).setVisibility(View.GONE);
        }

        if (maximumTargetPickupMinutes >= 2){
            popupView.findViewById(R.id.btn2).setOnClickListener((View view) -> {
                drivingToTargetCallback.setEstimatedPickupTime(2);
                onPickupPopupWindow.dismiss();
            });
        } else {
            popupView.findViewById(R.id.llDelay2).setVisibility(View.GONE);
        }

        if (maximumTargetPickupMinutes >= 3){
            popupView.findViewById(R.id.btn3).setOnClickListener((View view) -> {
                drivingToTargetCallback.setEstimatedPickupTime(3);
                onPickupPopupWindow.dismiss();
            });
        } else {
            popupView.findViewById(R.id.llDelay3).setVisibility(View.GONE);
        }

        if (maximumTargetPickupMinutes >= 4){
            popupView.findViewById(R.id.btn4).setOnClickListener((View view) -> {
                drivingToTargetCallback.setEstimatedPickupTime(4);
                onPickupPopupWindow.dismiss();
            });
        } else {
            popupView.findViewById(R.id.llDelay4).setVisibility(View.GONE);
        }

        if (maximumTargetPickupMinutes >= 5){
            popupView.findViewById(R.id.btn5).setOnClickListener((View view) -> {
                drivingToTargetCallback.setEstimatedPickupTime(5);
                onPickupPopupWindow.dismiss();
            });
        } else {
            popupView.findViewById(R.id.llDelay5).setVisibility(View.GONE);
        }

        if (maximumTargetPickupMinutes >= 6){
            popupView.findViewById(R.id.btn6).setOnClickListener((View view) -> {
                drivingToTargetCallback.setEstimatedPickupTime(6);
                onPickupPopupWindow.dismiss();
            });
        } else {
            popupView.findViewById(R.id.llDelay6).setVisibility(View.GONE);
        }

        if (maximumTargetPickupMinutes >= 7){
            popupView.findViewById(R.id.btn7).setOnClickListener((View view) -> {
                drivingToTargetCallback.setEstimatedPickupTime(7);
                onPickupPopupWindow.dismiss();
            });
        } else {
            popupView.findViewById(R.id.llDelay7).setVisibility(View.GONE);
        }

        if (maximumTargetPickupMinutes >= 8){
            popupView.findViewById(R.id.btn8).setOnClickListener((View view) -> {
                drivingToTargetCallback.setEstimatedPickupTime(8);
                onPickupPopupWindow.dismiss();
            });
        } else {
            popupView.findViewById(R.id.llDelay8).setVisibility(View.GONE);
        }

        if (maximumTargetPickupMinutes >= 9){
            popupView.findViewById(R.id.btn9).setOnClickListener((View view) -> {
                drivingToTargetCallback.setEstimatedPickupTime(9);
                onPickupPopupWindow.dismiss();
            });
        } else {
            popupView.findViewById(R.id.llDelay9).setVisibility(View.GONE);
        }

        if (maximumTargetPickupMinutes >= 10){
            popupView.findViewById(R.id.btn10).setOnClickListener((View view) -> {
                drivingToTargetCallback.setEstimatedPickupTime(10);
                onPickupPopupWindow.dismiss();
            });
        } else {
            popupView.findViewById(R.id.llDelay10).setVisibility(View.GONE);
        }


        popupView.findViewById(R.id.btnClose).setOnClickListener((v) -> onPickupPopupWindow.dismiss());
        popupView.findViewById(R.id.rlPopup).setBackgroundColor(getResources().getColor(AndroidTaxiActivity.selectedTheme == 0 ? R.color.white : R.color.dark_gray));

        PopupWindowCompat.setOverlapAnchor(
                onPickupPopupWindow,
                true);
        PopupWindowCompat.showAsDropDown(
                onPickupPopupWindow,
                llDTTCommandsHolder,
                0,
                0,
                Gravity.TOP | Gravity.START);

        ((TextView)popupView.findViewById(R.id.tvDelayTitle)).setText(getResources().getString(R.string.pickup_title));

        Button btn1 = popupView.findViewById(R.id.btn1);
        Button btn2 = popupView.findViewById(R.id.btn2);
        Button btn3 = popupView.findViewById(R.id.btn3);
        Button btn4 = popupView.findViewById(R.id.btn4);
        Button btn5 = popupView.findViewById(R.id.btn5);
        Button btn6 = popupView.findViewById(R.id.btn6);
        Button btn7 = popupView.findViewById(R.id.btn7);
        Button btn8 = popupView.findViewById(R.id.btn8);
        Button btn9 = popupView.findViewById(R.id.btn9);
        Button btn10 = popupView.findViewById(R.id.btn10);


        tvTimes = new ArrayList<>();
        tvTimes.add(btn1);
        tvTimes.add(btn2);
        tvTimes.add(btn3);
        tvTimes.add(btn4);
        tvTimes.add(btn5);
        tvTimes.add(btn6);
        tvTimes.add(btn7);
        tvTimes.add(btn8);
        tvTimes.add(btn9);
        tvTimes.add(btn10);


        // Same fallback as the delay popup: with no host list, the times are 1 to 10 minutes.
        if(dispatchTimes == null || dispatchTimes.size() == 0) {
            dispatchTimes = new ArrayList<>();
            for(int i = 0; i < 10; i++)
                dispatchTimes.add(i + 1);
        }

        // For each index covered by dispatchTimes, the label and the value sent come from
        // dispatchTimes[i], not from i+1. Setting a button VISIBLE does not bring back a row
        // hidden above, because the parent row stays GONE.
        for (int i = 0; i < dispatchTimes.size() && i < tvTimes.size(); i++){
            final int index = i;

            tvTimes.get(i).setText(String.valueOf(dispatchTimes.get(i)) + " min");
            tvTimes.get(i).setVisibility(View.VISIBLE);
            tvTimes.get(i).setOnClickListener(view1 -> {
                drivingToTargetCallback.setEstimatedPickupTime(dispatchTimes.get(index));
                onPickupPopupWindow.dismiss();
            });
        }
    }
    /**
     * Minute values supplied by the host. When null or empty, either popup replaces them with the
     * list 1 to 10.
     */
    ArrayList<Integer> dispatchTimes;
    public void setDispatchTimes(ArrayList <Integer> arrayList){
        dispatchTimes = arrayList;
    }

    ArrayList<Button> tvTimes;

    /**
     * Stops everything that could touch the UI while paused: the display timer, the no-customer
     * dialog, both popups and the map loop. Clearing mapIsDisplayed and removing the queued
     * handler callbacks both stop the loop; a worker thread already running still finishes its
     * pass.
     */
    @Override
    public void onPause() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        if (noCustomerAlertDialog != null && noCustomerAlertDialog.isShowing()) {
            noCustomerAlertDialog.dismiss();
        }



        if (onDelayPopupWindow != null && onDelayPopupWindow.isShowing()) {
            onDelayPopupWindow.dismiss();
            onDelayPopupWindow = null;
        }
        if (onPickupPopupWindow != null && onPickupPopupWindow.isShowing()) {
            onPickupPopupWindow.dismiss();
            onPickupPopupWindow = null;
        }
        mapIsDisplayed = false;
        mapRefreshHandler.removeCallbacksAndMessages(null);
        super.onPause();

        if (map != null) {
            map.onPause();
        }
    }

    /**
     * Chooses the current target, refills the labels through refreshView, and resumes the OSM loop
     * only if the map is visible. When Google maps and both map preferences are on, the map toggle
     * is clicked automatically after 5000 ms.
     */
    @Override
    public void onResume() {
        super.onResume();

        log.info("onResume()");

        if(Model.getMyJobsCount() == 1){
            target = Model.getMyJobsAtPosition(0);
        }
        if(Model.getMyJobsCount() > 1){
            target = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);
        }

        // The saved inflater is passed to Fragment's default implementation, which inflates
        // nothing; the result is discarded.
        super.onCreateView(inflater, null, getArguments());

        refreshView();

        if (map != null) {
            map.onResume();
            if (map.getVisibility() == View.VISIBLE) {
                mapIsDisplayed = true;
                refreshMapView();
            }
        }

        if (NetCabSettings.googleMapIsEnabled() && context != null && HelperMethods.isGooglePlayServicesAvailable(context)
                && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("show_map_while_driving_to_target", NetCabSettings.showMapWhileDrivingToTarget())
                && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("show_map_after_accepting_the_ride", NetCabSettings.showMapAfterAcceptingTheRide())){
            // A Handler created without a Looper uses the current thread's looper, which here is
            // the UI thread, so the delayed toggle runs on the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(this::onBtnMapOnTopBottomClicked, 5000);
        }
    }

    /**
     * Copies the stored job fields into the views and shows or hides each row by content and
     * settings. It restarts the display timer and disables the no-customer button until a tick
     * decides otherwise. All views must already exist, so it is called only after onCreateView.
     */
    public void refreshView(){

        log.info("refreshView() " + address);

        String shownAddress = address;
        // In this mode the remark is appended straight after the address with no separator, and
        // the separate remark row below is hidden.
        if (NetCabSettings.getPanCustomAddress() && remark != null && remark.length() > 0)
            shownAddress = address + this.remark;

        tvDTCTargetAddress.setText(shownAddress);


        // The dispatch time of the current target replaces whatever setTimeReceived stored. With
        // no target, the timer label is hidden.
        if (this.target != null)
            timeReceived = this.target.getDispatchAt();
        else
            timeReceived = null;

        if(timeReceived != null && timeReceived.length() > 0) {
            tvDTCTimer.setText(timeReceived);
            tvDTCTimer.setVisibility(View.VISIBLE);
        } else {
            tvDTCTimer.setVisibility(View.GONE);
        }

        if (company != null && company.length() > 0) {
            tvDTCOrderCompany.setText(company);
            llDTCOrderCompany.setVisibility(View.VISIBLE);
        } else {
            llDTCOrderCompany.setVisibility(View.GONE);
        }

        // The preorder row is shown only when the text is present and the current target is
        // flagged as a preorder.
        if (preorder != null && preorder.length() > 0 && this.target != null && this.target.getIsPreorder()) {
            tvDTCPreorderTime.setText(preorder);
            llDTCPreorderTime.setVisibility(View.VISIBLE);
        } else {
            llDTCPreorderTime.setVisibility(View.GONE);
        }

        if (destination != null && destination.length() > 0) {
            tvDTCDestinationAddress.setText(destination);
            llDTCDestinationAddress.setVisibility(View.VISIBLE);
        } else {
            llDTCDestinationAddress.setVisibility(View.GONE);
        }

        // The customer string is read as "phone,name". Without a comma, index 1 throws and the
        // catch leaves the flag false; then the phone regex decides whether the whole string is a
        // phone or a name. Example: "123456,Office" gives name "Office" and phone "123456", while
        // "+3851234567" becomes the phone with an empty name.
        if (NetCabSettings.getEnableCustomerDisplay() && customer != null && customer.length() > 0) {

            String customerName = "";
            String customerPhone = "";

            boolean customerPhoneNumberCorrectFormat = false;
            try {
                customerName = customer.split(",")[1];
                customerPhone = customer.split(",")[0];

                customerPhoneNumberCorrectFormat = true;
            }  catch (Exception ignored) {}

            if (!customerPhoneNumberCorrectFormat) {
                if (isPhoneRegex(customer)) {
                    customerPhone = customer;
                } else {
                    customerName = customer;
                }
            }


            if (!NetCabSettings.getEnableCustomerPhoneDisplay()) {
                tvDTCCustomer.setText(customerName);
            } else {
                // Shows only the last three digits when this is enabled and the number is longer
                // than three. Example: "0401234567" is shown as "567".
                if (NetCabSettings.getCustomerPhoneDisplayOnlyLastThreeDigits() && customerPhone.length() > 3) {
                    customerPhone = customerPhone.substring(customerPhone.length() - 3);
                    tvDTCCustomer.setText(String.format("%s %s", customerName, customerPhone));
                } else
                    tvDTCCustomer.setText(String.format("%s %s", customerName, customerPhone));
            }


            llDTCCustomer.setVisibility(View.VISIBLE);

            if(NetCabSettings.getCustomerPhoneNumberCallEnabled() && btnCallCustomer != null) {
                btnCallCustomer.setVisibility(View.VISIBLE);
                // Dials the text before the first comma. Without a comma that is the whole
                // customer string, even when it was read as a name.
                String callNumber = customer.split(",")[0];
                btnCallCustomer.setOnClickListener(v -> {
                    try {

                        String uri = "tel:" + callNumber;

                        String string = "customer - " + uri;
                        Log.d("CallIntent", string);
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                        // When CALL_PHONE is not granted, the tap only requests the permission
                        // with request code 1, and no call is placed on that tap.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                        } else {
                            startActivity(intent);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

        } else {
            llDTCCustomer.setVisibility(View.GONE);
        }

        // Passenger strings use the opposite order, "name,phone". The catch runs only when no
        // second part exists, and then the regex picks phone or name.
        if (NetCabSettings.getEnablePassengerDisplay() && passenger != null && passenger.length() > 0) {

            String passengerName = "";
            String passengerPhone = "";

            try {
                passengerName = passenger.split(",")[0];
                passengerPhone = passenger.split(",")[1];
            } catch (Exception ignored) {
                if (isPhoneRegex(passenger)) {
                    passengerName = "";
                    passengerPhone = passenger;
                } else {
                    passengerName = passenger;
                }
            }


            if (!NetCabSettings.getEnablePassengerPhoneDisplay()) {
                tvDTCPassenger.setText(passengerName);
            } else {
                if (NetCabSettings.getPassengerPhoneDisplayOnlyLastThreeDigits() && passengerPhone.length() > 3) {
                    passengerPhone = passengerPhone.substring(passengerPhone.length() - 3);
                    tvDTCPassenger.setText(String.format("%s %s", passengerName, passengerPhone));
                } else
                    tvDTCPassenger.setText(String.format("%s %s", passengerName, passengerPhone));
            }



            llDTCPassenger.setVisibility(View.VISIBLE);

            if(NetCabSettings.getCustomerPhoneNumberCallEnabled() && btnCallPassenger != null) {
                btnCallPassenger.setVisibility(View.VISIBLE);
                try {
                    // A passenger string without a comma throws here, which hides the call button
                    // instead of wiring it.
                    String callNumber = passenger.split(",")[1];
                    btnCallPassenger.setOnClickListener(v -> {
                        try {
                            String uri = "tel:" + callNumber;

                            String string = "passenger - " + uri;
                            Log.d("CallIntent", string);
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[] {Manifest.permission.CALL_PHONE}, 1);
                            } else {
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    btnCallPassenger.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        } else {
            llDTCPassenger.setVisibility(View.GONE);
        }

        if (comapnyOrderNote != null && comapnyOrderNote.length() > 0) {
            tvDTCComapnyOrderNote.setText(comapnyOrderNote);
            llDTCComapnyOrderNote.setVisibility(View.VISIBLE);
        } else {
            llDTCComapnyOrderNote.setVisibility(View.GONE);
        }

        if (!NetCabSettings.getPanCustomAddress() && remark != null && remark.length() > 0) {
            tvDTCRemark.setText(remark);
            llDTCRemark.setVisibility(View.VISIBLE);
        } else {
            llDTCRemark.setVisibility(View.GONE);
        }

        if (tripRemark != null && tripRemark.length() > 0) {
            tvDTCTripRemark.setText(tripRemark);
            llDTCTripRemark.setVisibility(View.VISIBLE);
        } else {
            llDTCTripRemark.setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnableTypeOfPayment() && typeOfPayment != null && typeOfPayment.length() > 0) {
            tvDTCTypeOfPayment.setText(typeOfPayment.toUpperCase());
            llDTCTypeOfPayment.setVisibility(View.VISIBLE);
        } else {
            llDTCTypeOfPayment.setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnablePreferedTariff() && preferedTariff != null && preferedTariff.length() > 0) {
            tvDTCPreferedTariff.setText(preferedTariff.toUpperCase());
            llDTCPreferedTariff.setVisibility(View.VISIBLE);
        } else {
            llDTCPreferedTariff.setVisibility(View.GONE);
        }

        if (category != null && category.length() > 0) {
            tvDTCCategory.setText(category.toUpperCase());
            llDTCCategory.setVisibility(View.VISIBLE);
        } else {
            llDTCCategory.setVisibility(View.GONE);
        }

        if (comment != null && comment.length() > 0) {
            tvTPComment.setText(comment);
            llTPComment.setVisibility(View.VISIBLE);
            log.debug("comment VISIBLE " + comment);
        } else {
            llTPComment.setVisibility(View.GONE);
            log.debug("comment GONE");
        }

        log.debug("setting timer");

        log.debug("status " + NetCabSettings.getEnableTimerDesc());
        log.debug("time " + (timeToTarget != null));

        // The row is hidden before the check, so an empty value from an earlier refresh does not
        // leave it showing.
        llDTCTimeToTarget.setVisibility(View.GONE);
        if (timeToTarget != null && timeToTarget.length() > 0) {
            tvDTCTimeToTarget.setText(timeToTarget);
            llDTCTimeToTarget.setVisibility(View.VISIBLE);
        }

        llDTCNumberOfCustomers.setVisibility(View.GONE);
        // Shown when enabled and at least one of the counts is positive. Other companies get only
        // the adult count and never the kids views. When the adult count is positive and kids is
        // 0, only the adult value is set and the kids views keep their earlier state.
        if (NetCabSettings.getDisplayNumberOfCustomersDrivingToTarget() && (this.numberOfCustomers > 0 || this.numberOfKids > 0)) {

            if (NetCabSettings.getCompanyId() == 808) { // company-specific display with a separate kids count
                if (this.numberOfCustomers > 0 && this.numberOfKids == 0) {
                   tvDTCNumberOfCustomersValue.setText(String.valueOf(this.numberOfCustomers));
                } else if (this.numberOfCustomers == 0) {
                    tvDTCNumberOfKidsValue.setText(String.valueOf(this.numberOfKids));
                    tvDTCNumberOfKids.setVisibility(View.VISIBLE);
                    tvDTCNumberOfCustomers.setVisibility(View.GONE);
                    tvDTCNumberOfCustomersValue.setVisibility(View.GONE);
                } else if (this.numberOfCustomers > 0 && this.numberOfKids > 0) {
                    tvDTCNumberOfCustomersValue.setText(String.valueOf(this.numberOfCustomers));
                    tvDTCNumberOfKidsValue.setText(String.valueOf(this.numberOfKids));
                    tvDTCNumberOfKids.setVisibility(View.VISIBLE);
                    tvDTCNumberOfKidsValue.setVisibility(View.VISIBLE);
                }
            } else {
                tvDTCNumberOfCustomersValue.setText(String.valueOf(this.numberOfCustomers));
                tvDTCNumberOfKids.setVisibility(View.GONE);
                tvDTCNumberOfKidsValue.setVisibility(View.GONE);
            }

            llDTCNumberOfCustomers.setVisibility(View.VISIBLE);
        }



        // The old timer is cancelled before a new one starts, so repeated refreshView calls do not
        // stack tickers. The first tick runs at once and then every 1000 ms on the Timer's own
        // thread.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                displayTimer();
            }
        }, 0, 1000);


        // Always disabled on refresh. displayTimer enables it later only when disableNoCustomer
        // was called and the at-location data allows a request.
        btnNoCustomer.setEnabled(false);


        if (comment != null && comment.length() > 0) {
            tvTPComment.setText(comment);
            llTPComment.setVisibility(View.VISIBLE);
            log.debug("comment VISIBLE " + comment);
        } else {
            llTPComment.setVisibility(View.GONE);
            log.debug("comment GONE");
        }

        // The company-order label is shown for delayed payment unless settings hide it.
        if (delayedPayment && !NetCabSettings.getHideCompanyOrderLabel()) {
            tvDTCOrderCompanyPreorder.setVisibility(View.VISIBLE);
        } else {
            tvDTCOrderCompanyPreorder.setVisibility(View.GONE);
        }

        if ((NetCabSettings.getEnablePredifinedTargetList())) {
            llDrivingToCustomer.setPadding(0, 0, 0, 0);
        }

        // Keeps the host's Google map destination in step with the job on every refresh.
        if(NetCabSettings.googleMapIsEnabled() && context != null && HelperMethods.isGooglePlayServicesAvailable(context)) {
            setDestinationOnMap();
        }
    }

    /**
     * Must be called before the user can tap any button, because every listener dereferences these
     * callbacks.
     */
    public void bindInterfaces(DrivingToTargetInterface drivingToTargetCallback, ActivityInterface activityInterface) {
        this.drivingToTargetCallback = drivingToTargetCallback;
        this.mActivityInterface = activityInterface;
    }

    /**
     * These setters only store values. Nothing on screen changes until refreshView runs, except in
     * setTimeToTarget.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setPreorder(String preorder) {
        this.preorder = preorder;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }


    /**
     * Formats milliseconds as "dd-MM-yyyy HH:mm:ss" in the device time zone; with zone UTC, 0
     * becomes "01-01-1970 00:00:00". refreshView later overwrites this value with the target's
     * dispatch time.
     */
    public void setTimeReceived(long timeReceived) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeReceived);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.UK);

        this.timeReceived = sdf.format(calendar.getTime());
    }

    public void setTypeOfPayment(String typeOfPayment) {
        this.typeOfPayment = typeOfPayment;
    }

    public void setPreferedTariff(String preferedTariff) {
        this.preferedTariff = preferedTariff;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory(){
        return category;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Updates the views at once when they exist and the value is neither empty nor "-". Before
     * onCreateView the views are null, so the NullPointerException is caught and only the stored
     * value is used on the next refresh.
     */
    public void setTimeToTarget(String timeToTarget) {
        this.timeToTarget = timeToTarget;

        if(this.timeToTarget != null && !this.timeToTarget.equals("-") && this.timeToTarget.length() > 0) {
            try {
                tvDTCTimeToTarget.setText(this.timeToTarget);
                llDTCTimeToTarget.setVisibility(View.VISIBLE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public void setMaximumTargetPickupMinutes(int maximumTargetPickupMinutes) {
        this.maximumTargetPickupMinutes = maximumTargetPickupMinutes;
    }

    public void setTripRemark(String tripRemark) {
        this.tripRemark = tripRemark;
    }

    /**
     * Runs on the Timer thread and posts all of its work to the UI thread; it returns at once if
     * the fragment has no activity. Each tick recomputes the remaining or elapsed time for the
     * last job in Model, formats it as m:ss, and updates the no-customer, cancel and at-location
     * buttons. A NullPointerException inside the posted block is caught, so a tick with missing
     * views or context is skipped.
     */
    private void displayTimer() {

        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> {


            try {

                // When another component sets saveTimeReceived, the first tick stores the current
                // time under "timeReceived" and clears the flag. For company id 180 it also resets
                // timeReceivedAtTime, and on every later tick that company reloads it from the
                // stored value.
                if (settings.getBoolean("saveTimeReceived", false)) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("timeReceived", System.currentTimeMillis());
                    editor.putBoolean("saveTimeReceived", false);
                    editor.apply();

                    // company-specific hack
                    if(NetCabSettings.getCompanyId() == 180){
                        timeReceivedAtTime = System.currentTimeMillis();
                        log.info("CANCELCUSTOMER->" + "Hack for Acme timer timeReceivedAtTime " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(timeReceivedAtTime)));

                    }

                } else if(NetCabSettings.getCompanyId() == 180) {
                    timeReceivedAtTime = settings.getLong("timeReceived", timeReceivedAtTime);
                    log.info("CANCELCUSTOMER->" + "Hack for Acme timer ELSE CONDITION timeReceivedAtTime " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(timeReceivedAtTime)));
                }


                // Timing is taken from the last job in Model, whereas the cancel button and the
                // map use the first. With one job these are the same.
                Target myJob = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);

                long targetCreationTime = System.currentTimeMillis();
                int secondsToTarget = 0;
                int targetCancelTime = disableNoCustomerTime;
                int driverAnnouncedPickupMin = 0;
                DrivingTimerAtLocationData atLocationTimer = null;
                if (myJob != null) {
                    targetCreationTime = myJob.getMillisTargetReceived();
                    secondsToTarget = myJob.getSecondsToTarget();
                    targetCancelTime = myJob.getTargetCancelTime();
                    driverAnnouncedPickupMin = myJob.getDriverAnnouncedPickupMin();

                    atLocationTimer = DrivingTimerProcessor.GetAtLocationTimerData(myJob);
                }

                // Milliseconds since the job was received. When no job is found,
                // targetCreationTime is now, so this is about 0.
                long timeCount = System.currentTimeMillis() - targetCreationTime;

                long time;

                // Countdown modes. Default example: secondsToTarget 600, elapsed 90000 ms and
                // cancel time 60 s give 600000 - 90000 - 60000 = 450000, shown as 7:30. Company
                // 150 subtracts the announced pickup minutes instead of the cancel time. Company
                // 815 uses the accept-time value and falls back to the default when that value is
                // 0.
                if (NetCabSettings.getEnableTimerDesc()) {
                    if(NetCabSettings.getCompanyId() == 150)
                        time = ((secondsToTarget * 1000 - timeCount) - driverAnnouncedPickupMin * 60 * 1000);
                    else if(NetCabSettings.getCompanyId() == 815){

                        time = generateTimeToTargetTimerValue(myJob, driverAnnouncedPickupMin);

                        if(time == 0L){
                            time = (secondsToTarget * 1000 - timeCount) - targetCancelTime * 1000;
                        }

                    } else
                        time = (secondsToTarget * 1000 - timeCount) - targetCancelTime * 1000;
                } else {
                    // Count-up mode: announced*60000 + elapsed - secondsToTarget*1000. Example:
                    // announced 5 min, secondsToTarget 300 and elapsed 30000 ms give 30000, shown
                    // as 0:30.
                    time = (driverAnnouncedPickupMin * 60 * 1000) + (timeCount - (secondsToTarget * 1000));
                }

                String timerValueString;

                if (NetCabSettings.getEnableTimerDesc()) {

                    // Negative values are pushed back one more second, so the display reads "-
                    // 0:01" as soon as time drops below zero. Example: -500 becomes -1500, which
                    // is 0 min and 1 s.
                    if (time < 0) {
                        time = time - 1000;
                    }

                    // Minutes and seconds come from the absolute value. 450000 ms gives 7 minutes
                    // and 450000 - 420000 = 30000 ms, which is 30 s.
                    int minutes = (int) (Math.abs(time) / 1000) / 60;
                    int seconds = (int) ((Math.abs(time)) - minutes * 60 * 1000) / 1000;

                    if(isAdded()) {
                        // Overdue time is shown in red except for company ids 100 and 101;
                        // otherwise the colour follows the theme. isAdded guards getResources,
                        // which throws once the fragment is detached.
                        if ((time < 0) &&
                                (NetCabSettings.getCompanyId() != 100 && NetCabSettings.getCompanyId() != 101)
                        ) {
                            tvDTCTimeout.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            if (AndroidTaxiActivity.getAppTheme() == 0) {
                                tvDTCTimeout.setTextColor(getResources().getColor(R.color.dark_red));
                            } else
                                tvDTCTimeout.setTextColor(getResources().getColor(R.color.gray));
                        }
                    }

                    // Seconds of 9 or less get a leading zero. The "- " prefix is used when time
                    // is 0 or less, so an exact 0 shows "- 0:00", except for companies 100 and
                    // 101.
                    if (seconds > 9) {
                        if (time <= 0 &&

                                (NetCabSettings.getCompanyId() != 100 && NetCabSettings.getCompanyId() != 101)) {
                            timerValueString = "- " + minutes + ":" + seconds;
                        } else {
                            timerValueString = minutes + ":" + seconds;
                        }
                    } else {
                        if (time <= 0 &&

                                (NetCabSettings.getCompanyId() != 100 && NetCabSettings.getCompanyId() != 101)) {
                            timerValueString = "- " + minutes + ":0" + seconds;
                        } else {
                            timerValueString = minutes + ":0" + seconds;
                        }
                    }

                    // When the simple ascending timer is enabled, its text from
                    // DrivingTimerProcessor replaces the value computed above.
                    if (NetCabSettings.useSimpleAscendingTimerOnDrivingToCustomer() && myJob != null) {
                        String timerString = DrivingTimerProcessor.GetTimerForDrivingToTarget(myJob);
                        tvDTCTimeout.setText(timerString);
                    } else {
                        tvDTCTimeout.setText(timerValueString);
                    }

                } else {
                    int minutes = (int) (Math.abs(time) / 1000) / 60;
                    int seconds = (int) ((Math.abs(time)) - minutes * 60 * 1000) / 1000;

                    if(isAdded()) {
                        if (AndroidTaxiActivity.getAppTheme() == 0)
                            tvDTCTimeout.setTextColor(getResources().getColor(R.color.dark_red));
                        else
                            tvDTCTimeout.setTextColor(getResources().getColor(R.color.gray));
                    }

                    if (seconds > 9)
                        timerValueString = minutes + ":" + seconds;
                    else
                        timerValueString = minutes + ":0" + seconds;

                    if (NetCabSettings.useSimpleAscendingTimerOnDrivingToCustomer() && myJob != null) {
                        String timerString = DrivingTimerProcessor.GetTimerForDrivingToTarget(myJob);
                        tvDTCTimeout.setText(timerString);
                    } else {
                        tvDTCTimeout.setText(timerValueString);
                    }
                }

                // Logs the shown timer text about every 15 seconds, then resets the counter to 0.
                timerLogCount++;
                if (timerLogCount % 15 == 0) {
                    NetCabService.getClassLogger(DrivingToTargetFragment.class).info("DrivingToTargetFragment -- timer display is: " + timerValueString + ", enableTimerDesc:" +
                            NetCabSettings.getEnableTimerDesc() + ", time:" +
                            time);
                    timerLogCount = 0;
                }

                // No-customer handling applies only after disableNoCustomer. The button stays
                // disabled until the at-location data reports that a request can be sent; then any
                // open no-customer dialog is dismissed and the button is enabled again.
                if (disableNoCustomerButton) {

                    btnNoCustomer.setEnabled(false);

                    if (NetCabSettings.getHideNoCustomerButton())
                        llDTCNoTargetHide.setVisibility(View.GONE);
                    else {
                        if (atLocationTimer != null) {
                            if (atLocationTimer.noCustomerRequestCanBeSent) {
                                btnNoCustomer.setCompoundDrawables(AppCompatResources.getDrawable(context, R.drawable.ic_report_problem_gray_png), null, null, null);
                                btnNoCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_problem_gray_png, 0, 0, 0);

                                if (noCustomerAlertDialog != null && noCustomerAlertDialog.isShowing()) {
                                    noCustomerAlertDialog.dismiss();
                                }

                                btnNoCustomer.setEnabled(true);
                                noCustomerDisabled = false;
                            } else {
                                btnNoCustomer.setCompoundDrawables(AppCompatResources.getDrawable(context, R.drawable.ic_report_problem_gray_png), null, null, null);
                                btnNoCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_problem_gray_png, 0, 0, 0);
                            }
                        }
                    }
                }

                if (NetCabSettings.getHideCancelCustomerButton())
                    llDTCCancelCustomerHide.setVisibility(View.GONE);

                // The else belongs to the inner if, so nothing here runs when the cancel delay is
                // disabled. For ids 150, 110, 111, 100 and 101 the icon is red while
                // announced*60000 - time is below the delay, and gray otherwise. Other companies
                // get the opposite colours, except that red is kept in both cases when cancel
                // reasons are enabled.
                if (NetCabSettings.getEnableCancelCustomerButtonDelay()) if (NetCabSettings.getCompanyId() == 150 ||
                        NetCabSettings.getCompanyId() == 110 || NetCabSettings.getCompanyId() == 111 ||
                        NetCabSettings.getCompanyId() == 100 || NetCabSettings.getCompanyId() == 101) {

                    if ((driverAnnouncedPickupMin * 60 * 1000) - time < NetCabSettings.getCancelCustomerButtonDelay()) {
                        btnDenyCustomer.setCompoundDrawables(AppCompatResources.getDrawable(context, R.drawable.ic_report_red_png), null, null, null);
                        btnDenyCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_red_png, 0, 0, 0);
                    } else {
                        btnDenyCustomer.setCompoundDrawables(AppCompatResources.getDrawable(context, R.drawable.ic_report_gray_png), null, null, null);
                        btnDenyCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_gray_png, 0, 0, 0);
                    }
                } else {
                    if ((driverAnnouncedPickupMin * 60 * 1000) - time < NetCabSettings.getCancelCustomerButtonDelay()) {
                        btnDenyCustomer.setCompoundDrawables(AppCompatResources.getDrawable(context, R.drawable.ic_report_gray_png), null, null, null);
                        btnDenyCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_gray_png, 0, 0, 0);

                        if (NetCabSettings.getEnableCancelCustomerReason()) {
                            btnDenyCustomer.setCompoundDrawables(AppCompatResources.getDrawable(context, R.drawable.ic_report_red_png), null, null, null);
                            btnDenyCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_red_png, 0, 0, 0);
                        }
                    } else {
                        btnDenyCustomer.setCompoundDrawables(AppCompatResources.getDrawable(context, R.drawable.ic_report_red_png), null, null, null);
                        btnDenyCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_red_png, 0, 0, 0);
                    }
                }

                // When the timer is set to stop at the location and the job is marked there, the
                // text becomes the at-location message and the button stays disabled. Otherwise
                // any at-location waiting timer text overrides the countdown, and the button is
                // enabled again on every tick.
                if (NetCabSettings.getDisableTimerWhenDriverAtLocation() && myJob != null && myJob.getDriverAtLocation()) {
                    if(isAdded()) {
                        String timerText = getResources().getString(R.string.you_are_at_location);
                        tvDTCTimeout.setText(timerText);
                        tvDTCTimeout.setTextColor(getResources().getColor(R.color.red));
                        btnAtLocation.setEnabled(false);
                        btnAtLocation.setCompoundDrawables(AppCompatResources.getDrawable(context, R.drawable.ic_check_green_png), null, null, null);
                    }
                } else {
                    if(isAdded()) {

                        if (atLocationTimer != null) {
                            String timerText = getResources().getString(R.string.waiting_at_location) + " " + atLocationTimer.timerVStringValue;
                            tvDTCTimeout.setText(timerText);
                            tvDTCTimeout.setTextColor(getResources().getColor(R.color.red));
                        }

                        btnAtLocation.setEnabled(true);
                        btnAtLocation.setCompoundDrawables(AppCompatResources.getDrawable(context, R.drawable.ic_gps_fixed_black_png), null, null, null);
                    }
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });


    }

    /**
     * Gives announced minutes minus the time since the driver accepted this job, read from a JSON
     * map in preferences keyed by target id. Example: announced 10 min and accepted 240000 ms ago
     * give 600000 - 240000 = 360000, shown as 6:00. It returns 0 when the map, the key or a
     * parsable value is missing, and the caller treats 0 as "use the default formula".
     */
    private long generateTimeToTargetTimerValue(Target myJob, int driverAnnouncedPickupMin) {
        long timeReturn = 0L;

        if(settings != null){
            String targetAcceptTimes = settings.getString("TargetAcceptTimes", "");
            if(targetAcceptTimes != null && !targetAcceptTimes.equals("")){
                HashMap<String, String> targetTakenTimes;

                targetTakenTimes = new Gson().fromJson(targetAcceptTimes, new TypeToken<HashMap<String, String>>(){}.getType());

                if(myJob != null && myJob.getIdTarget() != null && targetTakenTimes != null &&
                        targetTakenTimes.containsKey(myJob.getIdTarget())) {
                    long targetTimer = driverAnnouncedPickupMin * 60 * 1000;
                    try{
                        timeReturn = targetTimer - (System.currentTimeMillis() - Long.valueOf(Objects.requireNonNull(targetTakenTimes.get(myJob.getIdTarget()))));
                    } catch (Exception e){
                        log.debug("Failed converting target accept time, retrieved from SharedPreferences, to long value", e);
                    }
                }
            }
        }

        return timeReturn;
    }

    /**
     * Enables displayTimer's no-customer handling. The given seconds are also the fallback cancel
     * time when no job is found.
     */
    public void disableNoCustomer(int disableNoCustomerTime){
        this.disableNoCustomerButton = true;
        this.disableNoCustomerTime = disableNoCustomerTime;
    }

    public void setCustomer(String customer){
        this.customer = customer;
    }

    public void setPassenger(String passenger){
        this.passenger = passenger;
    }

    public void setComapnyOrderNote(String comapnyOrderNote){
        this.comapnyOrderNote = comapnyOrderNote;
    }

    public void setDelayedPayment(boolean delayedPayment){
        this.delayedPayment = delayedPayment;
    }

    /**
     * Stores the target even when the views do not exist yet. The return value tells whether the
     * no-customer button could be made non-clickable, which needs onCreateView to have run.
     */
    public Boolean setNoTargetNotification(Target target){
        this.target = target;
        if(btnNoCustomer == null) {
            return false;
        }
        btnNoCustomer.setClickable(false);
        return true;
    }

    public interface DrivingToTargetInterface {
        void setEstimatedPickupTime(int delay);

        void setEstimatedDelayTime(int delay);

        void onOrderNewCab();

        void onDriverAtLocationClicked();

        void onNoTargetSelected();

        /**
         * timerPassed is false while announced*60000 minus the job's remaining countdown is below
         * the configured cancel delay, as computed in the cancel button listener.
         */
        void onCancelCustomerSelected(boolean timerPassed, long timeReceivedAtTime);

        void onDriverAtLocationWarningClicked(DriverAtLocationData data);

        void onCustomerHandledSelected();

    }

    public void setNumberOfCustomers(int numberOfCustomers) {
        this.numberOfCustomers = numberOfCustomers;
    }

    public void setNumberOfKids(int numberOfKids) {
        this.numberOfKids = numberOfKids;
    }

    /**
     * Accepts optional leading plus signs, then up to one opening bracket, one to four digits, up
     * to one closing bracket and further digits. "+3851234567" and "(01)234" match; "12-34", "12
     * 34" and an empty string do not, because separators are not allowed and at least one digit is
     * required.
     */
    private static boolean isPhoneRegex(String phoneNo) {
        return phoneNo.matches("^[+]*[(]{0,1}[0-9]{1,4}[)]{0,1}[0-9]*$");
    }

    /**
     * In multi-window mode on Android 7 and later, the labels are refilled when the activity
     * window does not have focus.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        log.debug("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity() != null) {
            // In multi-window mode
            boolean isInMultiWindowMode = requireActivity().isInMultiWindowMode();
            if (isInMultiWindowMode) {
                // Check if app should be visible
                if (!getActivity().hasWindowFocus()) {
                    refreshView();
                }
            }
        }
    }

    /**
     * Sends the first job's coordinates to the host's Google map when the address is non-empty and
     * both coordinates are non-zero. It clears the map when the address is empty or there is no
     * job. With a zero coordinate and an address present, it does neither.
     */
    public void setDestinationOnMap() {
        Target myJob = Model.getMyJobsAtPosition(0);
        if(address != null && !address.equals("") && myJob != null) {
            if(myJob.getLongitude() != 0.0 && myJob.getLatitude() != 0.0) {
                if(mActivityInterface != null) {
                    mActivityInterface.updateDestinationOnGoogleMap(new LatLng(myJob.getLatitude(), myJob.getLongitude()), GoogleMapHandler.GoogleMapType.DRIVING_TO_TARGET);
                }
            }
        } else {
            if(mActivityInterface != null) {
                mActivityInterface.clearGoogleMap();
            }
        }
    }

    /**
     * Shows the at-location warning banner when the current target has no at-location time and the
     * service's data says the driver was told they are close. Tapping the banner forwards that
     * data to the callback. For target ids of 0 or less the banner is left as it was.
     */
    public void checkAtLocationState() {
        if(atLocationWarning != null) {
            if(target != null && (target.getDriverAtLocationTime() == null || target.getDriverAtLocationTime().isEmpty())) {


                if(target.getIdTargetInt() > 0) {
                    DriverAtLocationData data = NetCabService.getDriverAtLocationData(target.getIdTargetInt());
                    if(data != null && data.driverWasNotifiedAboutBeingCloseToTarget()) {
                        atLocationWarning.setVisibility(View.VISIBLE);

                        atLocationWarning.setOnClickListener(v -> drivingToTargetCallback.onDriverAtLocationWarningClicked(data));
                    } else {
                        atLocationWarning.setVisibility(View.GONE);
                    }
                }
            } else {
                atLocationWarning.setVisibility(View.GONE);
            }
        }
    }
}
