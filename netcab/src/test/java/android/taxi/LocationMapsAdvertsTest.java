/*
 * Runs the real activity and service under Robolectric against local dispatch, web-service, advert
 * and routing servers, checking position reports, the tracking feed, the routes drawn on both
 * kinds of map, and the two advert screens. setUp matches HousekeepingTest but also sets the
 * advert host, the routing URL and the older advert path. Map tests cast a MapRenderer to
 * GoogleMap, or use ShadowSupportMapFragment, and read back the shapes and camera it records.
 * Advert tests call the web view's client callbacks directly and check what the fragment shows.
 * tearDown stops all four servers and turns adverts back off.
 */
package android.taxi;

import static android.taxi.NetCabTesting.idle;
import static android.taxi.NetCabTesting.waitFor;
import static android.taxi.NetCabTesting.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.taxi.dialog.LoginDialog;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.uifragments.AdvertisementFragment;
import android.taxi.uifragments.AdvertisementWebViewFragment;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.DrivingToTargetFragment;
import android.taxi.uifragments.LoginFragment;
import android.taxi.util.GoogleMapHandler;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.adverts.AdvertServer;
import stubs.maps.MapRenderer;
import stubs.maps.ShadowSupportMapFragment;
import stubs.routing.RoutingServer;
import stubs.tomtom.TrackingServer;
import stubs.dispatch.DispatchServer;
import stubs.webservice.WebServiceServer;

/**
 * Position reports and adverts through the real activity and service, against the dispatch,
 * web-service and advert stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationMapsAdvertsTest {

    /**
     * Stored as ANDROID_ID, and it comes back at the head of each $P position frame.
     */
    private static final String DEVICE = "device-1";

    private DispatchServer dispatch;
    private WebServiceServer webService;
    private AdvertServer adverts;
    /**
     * Records each route request's coordinate pair in requests, so tests can assert where a route
     * was asked from and to.
     */
    private RoutingServer routing;
    private ServiceController<NetCabService> service;
    private ActivityController<AndroidTaxiActivity> controller;
    private AndroidTaxiActivity activity;

    @Before
    public void setUp() throws Exception {
        dispatch = new DispatchServer(0);
        webService = new WebServiceServer(0);
        adverts = new AdvertServer(0);
        routing = new RoutingServer(0);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        SettingsFactory.getInstance(app).initialize();   // each test starts from the app's own settings
        // The advert path and host are chosen before the activity starts; enableAdverts stays off
        // until a test turns it on.
        BaseSettings.useOldAdvertisements = true;
        BaseSettings.advertisementHost = "127.0.0.1:" + adverts.getPort();
        BaseSettings.host = "127.0.0.1";
        // Route requests recorded by this server are the coordinate pairs after this prefix,
        // longitude before latitude, such as 15.97,45.81;15.98,45.8.
        BaseSettings.osrmRoadManagerServiceUrl = "http://127.0.0.1:" + routing.getPort() + "/route/v1/driving/";
        BaseSettings.port = String.valueOf(dispatch.getPort());
        BaseSettings.serviceHost = "127.0.0.1:" + webService.getPort();
        BaseSettings.reconnectionInterval = 200;
        BaseSettings.loginDriverWithSelectedVehicle = false;
        BaseSettings.enableEndShiftDialogDistance = false;
        BaseSettings.enableVehicleDistanceReport = false;
        BaseSettings.enableVehicleDistanceReportAtLogout = false;
        BaseSettings.enableRequestLogout = false;
        BaseSettings.enableImr = false;
        BaseSettings.enableTaxiMeterUnpluggedNotification = false;
        BaseSettings.forceBluetoothConnection = false;
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        service = Robolectric.buildService(NetCabService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetCabService.class),
                service.get().onBind(new Intent(app, NetCabService.class)));
        controller = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        activity = controller.get();
        service.create();
        // The service must greet dispatch with $ZI and the device id before the login screen is
        // expected.
        assertNotNull(received(dispatch, "$ZI" + DEVICE));
        waitFor(() -> Model.getDriverState() == Model.DriverState.LoggedOut && screen() instanceof LoginFragment);
        logIn("1234");
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        service.destroy();
        dispatch.stop();
        webService.stop();
        adverts.stop();
        // Only enableAdverts among the flags tests change is reset here.
        BaseSettings.enableAdverts = false;
        routing.stop();
    }

    @Test
    public void positionReachesTheServer() throws Exception {
        // the tracker passes the longitude first
        service.get().sendLocation(15.97, 45.81, 36.0, 1, 90f, 120);
        // 15.97 and 45.81 come out latitude first, as 45.810000 then 15.970000 with six decimals,
        // then 36.0, the float 90f as 90, and 120, all split by ||; the argument 1 does not
        // appear.
        assertEquals("$P" + DEVICE + "||45.810000||15.970000||36.0||90||120*", received(dispatch, "$P"));
        // The service also keeps this fix as its current location, read back through the static
        // getter.
        assertEquals(45.81, NetCabService.getCurrentLocation().getLatitude(), 1e-9);
        assertEquals(15.97, NetCabService.getCurrentLocation().getLongitude(), 1e-9);
    }

    @Test
    public void tomTomTrackingGoesWhereTheSettingSays() throws Exception {
        TrackingServer tomTom = new TrackingServer(0);
        // The feed is https, so the JVM's default trust store properties point at the server's own
        // store for this test and are saved in was first.
        String[] trust = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
        String[] was = {System.getProperty(trust[0]), System.getProperty(trust[1]), System.getProperty(trust[2])};
        String[] now = {TrackingServer.trustStore().getPath(), "standin", "PKCS12"};
        for (int i = 0; i < trust.length; i++) {
            System.setProperty(trust[i], now[i]);
        }
        BaseSettings.sendingTomTomTrackingDataEnabled = true;
        BaseSettings.tomTomTrackingUrl = "https://127.0.0.1:" + tomTom.getPort() + "/feed";
        try {
            // Ten reports must turn into ten rows on the feed, all sent under one user name.
            for (int i = 0; i < 10; i++) {
                service.get().sendLocation(15.97, 45.81, 36.0, 1, 90f, 120);
            }
            waitFor(() -> tomTom.rows.size() == 10);
            assertEquals(Arrays.asList("evaluation-1"), tomTom.users);
            // Each row is digits, a UTC time to the second ending in Z, latitude 45.81, longitude
            // 15.97 and the word taxi, comma-separated; the row itself is the failure message.
            assertTrue(tomTom.rows.get(0), tomTom.rows.get(0).matches("\\d+,\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ,45.81,15.97,taxi"));
        } finally {
            BaseSettings.sendingTomTomTrackingDataEnabled = false;
            for (int i = 0; i < trust.length; i++) {
                // A property that was unset before is cleared, not set to null, so later tests see
                // the JVM defaults again.
                if (was[i] == null) {
                    System.clearProperty(trust[i]);
                } else {
                    System.setProperty(trust[i], was[i]);
                }
            }
            tomTom.stop();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void routeToTheCustomerComesFromTheRoutingServer() throws Exception {
        // A fix is set first, because the route request runs from the driver's position,
        // 15.97,45.81, to the destination 15.98,45.8.
        service.get().sendLocation(15.97, 45.81, 36.0, 1, 90f, 120);
        MapRenderer renderer = new MapRenderer();
        activity.updateDestinationOnGoogleMap(new LatLng(45.80, 15.98), GoogleMapHandler.GoogleMapType.DRIVING_TO_TARGET);
        // The destination is stored before the map is ready; onMapReady with the renderer then
        // draws that route.
        activity.onMapReady((GoogleMap) renderer.map());
        // Two polylines are expected, and the first is checked as the route in the
        // driving-to-target colour.
        waitFor(() -> lines(renderer).size() == 2);
        assertEquals("15.97,45.81;15.98,45.8", routing.requests.get(0));
        Map<String, Object> route = lines(renderer).get(0);
        assertEquals(activity.getColor(R.color.route_color_driving_to_target), route.get("color"));
        // The road's points run from 45.81,15.97 south to 45.80,15.97, then east to 45.80,15.98.
        assertEquals(Arrays.asList(new LatLng(45.81, 15.97), new LatLng(45.80, 15.97), new LatLng(45.80, 15.98)), route.get("points"));
        // the camera turns to the road's first leg, south
        assertEquals(180f, ((CameraPosition) renderer.camera).bearing, 0.5f);

        // Clearing the map must remove every polyline the renderer holds.
        activity.clearGoogleMap();
        assertTrue(lines(renderer).isEmpty());
    }

    @Test
    @Config(shadows = ShadowSupportMapFragment.class)
    public void mapFollowsTheDriver() throws Exception {
        service.get().sendLocation(15.97, 45.81, 36.0, 1, 90f, 120);
        // DRIVING here, unlike DRIVING_TO_TARGET above; the route is still requested and drawn as
        // two lines.
        activity.updateDestinationOnGoogleMap(new LatLng(45.80, 15.98), GoogleMapHandler.GoogleMapType.DRIVING);
        activity.showGoogleMap();
        waitFor(() -> ShadowSupportMapFragment.shown().size() == 1);
        MapRenderer renderer = ShadowSupportMapFragment.shown().get(0);
        waitFor(() -> lines(renderer).size() == 2);

        // A new fix at 15.99,45.83 must cause a second route request from there, move the camera
        // target to it and place a marker at it.
        service.get().sendLocation(15.99, 45.83, 36.0, 1, 90f, 120);
        LatLng driver = new LatLng(45.83, 15.99);
        waitFor(() -> routing.requests.size() == 2 && driver.equals(((CameraPosition) renderer.camera).target));
        assertEquals("15.99,45.83;15.98,45.8", routing.requests.get(1));
        assertTrue(renderer.shapes.stream().anyMatch(s -> "Marker".equals(s.get("kind")) && driver.equals(s.get("position"))));
    }

    @Test
    public void openStreetMapToTheCustomerFollowsTheDriverAndItsRoad() throws Exception {
        // With this flag on, the driving-to-target screen carries an osmdroid map, which the map
        // button makes visible.
        BaseSettings.showMapWhileDrivingToTarget = true;
        service.get().sendLocation(15.97, 45.81, 36.0, 1, 90f, 120);
        // Job 1020 is offered; choosing the first item in the offer dialog's list leads to
        // DrivingToTargetFragment.
        dispatch.offerJob(1020, "Ilica 1", "Vukovarska 5");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor(() -> screen() instanceof DrivingToTargetFragment && screen().getView() != null);
        org.osmdroid.views.MapView map = screen().getView().findViewById(R.id.map);
        screen().getView().findViewById(R.id.btnMapOnTopBottom).performClick();
        assertEquals(View.VISIBLE, map.getVisibility());

        service.get().sendLocation(15.99, 45.83, 36.0, 1, 90f, 120);
        // After the move, a route must be asked for from 15.99,45.83 to 15.982,45.815; that target
        // appears only in the routing request, not in the offer.
        waitFor(() -> routing.requests.contains("15.99,45.83;15.982,45.815"));
        // The driver's icon overlay is found by its first item sitting at latitude 45.83, the new
        // fix.
        waitFor(() -> map.getOverlays().stream().anyMatch(o -> o instanceof org.osmdroid.views.overlay.ItemizedIconOverlay
                && ((org.osmdroid.views.overlay.ItemizedIconOverlay<?>) o).getItem(0).getPoint().getLatitude() == 45.83));
    }

    private static List<Map<String, Object>> lines(MapRenderer renderer) {
        // Keeps only shapes recorded with kind Polyline; markers and other shapes are dropped.
        return renderer.shapes.stream().filter(s -> "Polyline".equals(s.get("kind"))).collect(Collectors.toList());
    }

    @Test
    public void showsAdvertsFromTheServerAndATapLeavesThem() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the downloaded file has a known length to compare.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        adverts.put("adverts/a.png", png.toByteArray());
        AdvertisementFragment advert = new AdvertisementFragment();
        advert.bindInterfaces(activity, activity);
        // The fragment is placed by hand, and commitNow makes its view exist before the next
        // lines.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.flFragmentContainer, advert).commitNow();

        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "a.png");
        // The advert list AndroidTaxiAdverts.xml must have been requested, and a.png saved in the
        // external pictures folder at exactly the PNG's length.
        waitFor(() -> adverts.requests.contains("AndroidTaxiAdverts.xml") && file.length() == png.size());
        // Tapping the advert image leaves the advert for the available screen.
        advert.getView().findViewById(R.id.advertisementImage).performClick();
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @Test
    public void webAdvertsFollowAnUntouchedAvailableScreenAndATapLeavesThem() throws Exception {
        BaseSettings.enableAdverts = true;
        BaseSettings.oldAdvertisementFragment = false;
        BaseSettings.advertisementTimeout = 100;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        adverts.put("adverts/b.png", png.toByteArray());
        // With adverts on, the web advert fragment selected and advertisementTimeout at 100, this
        // interaction is followed by no other, so the available screen gives way to the web
        // advert.
        activity.onUserInteraction();
        waitFor(() -> screen() instanceof AdvertisementWebViewFragment);
        WebView web = screen().getView().findViewById(R.id.adWebView);
        String page = "http://127.0.0.1:" + adverts.getPort() + "/AndroidTaxiAdverts.aspx";
        // The page loaded is AndroidTaxiAdverts.aspx on the advert host.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // Robolectric's web view loads nothing: the test asks for the page's image as a browser would
        Uri image = Uri.parse(page.replace("AndroidTaxiAdverts.aspx", "adverts/b.png"));
        // Intercepting the image request must return a response and leave b.png in the cache
        // directory.
        assertNotNull(web.getWebViewClient().shouldInterceptRequest(web, get(image)));
        assertTrue(new File(activity.getCacheDir(), "b.png").exists());
        web.getWebViewClient().onPageFinished(web, page);
        // A page that finishes without an error hides the fallback image.
        assertEquals(View.GONE, screen().getView().findViewById(R.id.adWebViewFallbackImage).getVisibility());

        // A single touch down on the page is enough to leave it for the available screen.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @Test
    public void advertPageThatFailsKeepsTheFallbackImage() {
        BaseSettings.enableAdverts = true;
        BaseSettings.oldAdvertisementFragment = false;
        BaseSettings.advertisementTimeout = 100;
        activity.onUserInteraction();
        waitFor(() -> screen() instanceof AdvertisementWebViewFragment);
        WebView web = screen().getView().findViewById(R.id.adWebView);
        View fallback = screen().getView().findViewById(R.id.adWebViewFallbackImage);
        String page = shadowOf(web).getLastLoadedUrl();
        // A clean finish hides the fallback first, so the later check shows that the error alone
        // brings it back.
        web.getWebViewClient().onPageFinished(web, page);
        assertEquals(View.GONE, fallback.getVisibility());

        web.getWebViewClient().onPageStarted(web, page, null);
        // The host lookup error is reported between onPageStarted and onPageFinished, and after
        // that finish the fallback must be visible again.
        web.getWebViewClient().onReceivedError(web, get(Uri.parse(page)), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        });
        web.getWebViewClient().onPageFinished(web, page);
        assertEquals(View.VISIBLE, fallback.getVisibility());
    }

    private static WebResourceRequest get(Uri url) {
        // A bare GET for the given URL, not the main frame, with no redirect, no gesture and no
        // headers, enough for client callbacks that take a WebResourceRequest.
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private Fragment screen() {
        // The fragment in the main container, or null when none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private void logIn(String password) {
        // Taps the login area, waits for the login dialog to show, enters the password and taps
        // login, then idles the main looper; the caller waits for the next screen.
        activity.findViewById(R.id.rlLogin).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.findViewById(R.id.btnLogin).performClick();
        idle();
    }
}
