/*
 * Stand-in for the Android device that hosts the apps: Robolectric runs an app's launcher
 * activity, as the manifest's MAIN/LAUNCHER entry names it, and prints what its screen holds.
 * -Dtaps="A;B" names, by id name or else by text, the views to tap in turn (else an item of the options
 * menu by its title, as the device's menu key shows them); "id=text" types the text into that
 * field instead. An activity of the app that a tap starts takes the screen until it finishes. The screen is printed again after each step. Stand-ins the app needs are started first, each given by its
 * class name in -Dstandins (a class with a public static void start()); stubs.ptt.PushToTalkServer,
 * so named, is the push-to-talk app whose service the app binds. -Dsettings="key=value;..."
 * writes those settings, as text, into the app's default preferences before the app starts, as a
 * device's set-up would. As a device would, it has a device id (ANDROID_ID), allows the permissions the manifest asks for,
 * creates the app's services, so that the activity can bind them, and plays the app's sounds. A tap written "@lat,lon" puts
 * the phone there: Play services' fused location client (stubs.location) hands the app that position. Play services are
 * there (ShadowGoogleApiAvailability): a map fragment's map comes from the map renderer (stubs.maps), and what a map on
 * screen holds is printed with the screen, as is an osmdroid map's centre, lines and overlays' items.
 * A tap "taximeter:HIRED" (any HaleDevice.Status) turns the meter of the started stubs.devices.HalePrinter; "taximeter:FOR_HIRE:2.5"
 * ends its hire 2.5 km long, which the device stores as its next trip. -Ddevice="stubs.devices.MiniTaxV5Meter:BROS 17:V5" pairs that
 * device stand-in under that name (its constructor's further arguments follow), a tap "device:hire:2:3.00" calls that method of it,
 * and what the app gives a Bluetooth serial device is printed as it is given.
 * A tap on a list row's text taps the row; "back" presses the back key. -Dfiles="name=path;..." copies files among the app's own
 * files before it starts, as a set-up that restores them would.
 * A tap is a finger's: touched down and up at the view's middle, Android sends the events where they go (a clickable row
 * around a text, the list row); a view further down a list, a RecyclerView or a scroll view is scrolled to first. The
 * screen printed and touched is what lies on top, as a phone gives touches: a popup window or a spinner's drop-down list
 * over the dialog or the activity, else the dialog, else the activity; a popup that takes no focus (a field's error
 * bubble) lets touches reach the windows beneath, which are printed too, and a field's error is printed beside it (typing
 * into the field clears it, as keys do). A tap "slide:<name>" slides a finger across that view from its start to
 * its far end. A text of several lines is named by one of its lines too. A tap "wait:600" lets that
 * many seconds pass on the phone's clock and runs what falls due. The latest toast and the app's notifications are printed
 * with the screen. The phone's shared storage (Environment.getExternalStorageDirectory) is the app module's target/sdcard.
 *
 * Run from an app module's test class path: mvn -pl <app> -am test -Dtest=Launch
 * -Dsurefire.failIfNoSpecifiedTests=false (see README).
 */
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.location.ShadowFusedLocationProviderClient;
import stubs.maps.ShadowSupportMapFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class, ShadowSupportMapFragment.class})
public class Launch {

    @Test
    public void start() throws Exception {
        for (String standIn : System.getProperty("standins", "").split(",")) {
            if (!standIn.isEmpty()) Class.forName(standIn.trim()).getMethod("start").invoke(null);
        }
        String[] device = System.getProperty("device", "").split(":");   // class:name[:argument...], a device stand-in paired under that name
        if (device.length > 1) {
            Class<?> type = Class.forName(device[0]);
            device[0] = DEVICE_MAC;
            for (java.lang.reflect.Constructor<?> constructor : type.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length == device.length && types[0] == String.class) sDevice = constructor.newInstance(arguments(types, device, 0));
            }
            if (sDevice instanceof stubs.devices.SerialDevice) ((stubs.devices.SerialDevice) sDevice).show(device[1]);   // a printer's paper is read
            System.out.println(type.getSimpleName() + " stand-in paired: " + device[1] + " (" + DEVICE_MAC + ")");
        }
        Application context = RuntimeEnvironment.getApplication();
        java.io.File storage = new java.io.File("target/sdcard").getAbsoluteFile();   // the phone's shared storage, kept after the run
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        if (stubs.ptt.PushToTalkServer.started() != null) {   // the push-to-talk app is installed: its service binds
            Intent voice = new Intent("bipr.client.service.UI_CONNECTED").setClassName("de.vontis.vontis", "de.vontis.vontis.service.MumbleService");
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(voice, voice.getComponent(), stubs.ptt.PushToTalkServer.started());
        }
        // Robolectric's player knows no media of its own: each sound lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String setting : System.getProperty("settings", "").split(";")) {
            String[] pair = setting.trim().split("=", 2);
            if (pair.length == 2) settings.putString(pair[0], pair[1]);
        }
        settings.commit();
        for (String file : System.getProperty("files", "").split(";")) {   // name=path: a file the set-up puts among the app's own files
            String[] pair = file.trim().split("=", 2);
            if (pair.length == 2) java.nio.file.Files.copy(java.nio.file.Paths.get(pair[1]), new java.io.File(context.getFilesDir(), pair[0]).toPath());
        }
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "launch-device");
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(context).grantPermissions(info.requestedPermissions);
        for (ServiceInfo service : info.services == null ? new ServiceInfo[0] : info.services) {
            Class<? extends Service> type = Class.forName(service.name).asSubclass(Service.class);
            Intent intent = new Intent(context, type);
            Service created = Robolectric.buildService(type, intent).create().get();
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(context, type), created.onBind(intent));
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        java.util.Deque<Activity> started = new java.util.ArrayDeque<>();
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        print(activity);
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (tap.trim().isEmpty()) continue;
            if (tap.trim().startsWith("@")) {
                String[] position = tap.trim().substring(1).split(",");
                ShadowFusedLocationProviderClient.give(Double.parseDouble(position[0]), Double.parseDouble(position[1]));
                print(activity);
                continue;
            }
            if (tap.trim().startsWith("wait:")) {   // the person waits that many seconds: what the app set on its clock falls due
                ShadowLooper.idleMainLooper(Long.parseLong(tap.trim().substring(5)), TimeUnit.SECONDS);
                Thread.sleep(5000);   // the app's own threads, which look at the clock between real sleeps (UpdateMonitoring every 5 s), see it
                print(activity);
                continue;
            }
            if (tap.trim().startsWith("taximeter:")) {   // the started HALE device's meter turns, e.g. taximeter:HIRED; taximeter:FOR_HIRE:2.5 ends a hire of 2.5 km
                String[] meter = tap.trim().substring(10).split(":");
                at.hale.toolkit.HaleDevice.Status status = at.hale.toolkit.HaleDevice.Status.valueOf(meter[0]);
                if (meter.length > 1) stubs.devices.HalePrinter.started().device.setTaxiStatus(status, (int) Math.round(Double.parseDouble(meter[1]) * 10));
                else stubs.devices.HalePrinter.started().device.setTaxiStatus(status);
                print(activity);
                continue;
            }
            if (tap.trim().startsWith("device:")) {   // device:<method>[:argument...] calls that method of the -Ddevice stand-in, e.g. device:hire:2:3.00
                String[] call = tap.trim().split(":");
                java.lang.reflect.Method method = null;
                for (java.lang.reflect.Method m : sDevice.getClass().getMethods()) {
                    if (m.getName().equals(call[1]) && m.getParameterCount() == call.length - 2 && arguments(m.getParameterTypes(), call, 2) != null) method = m;
                }
                if (method == null) System.out.println("the device has no " + call[1] + " of " + (call.length - 2) + " arguments");
                else method.invoke(sDevice, arguments(method.getParameterTypes(), call, 2));
                print(activity);
                continue;
            }
            boolean slide = tap.trim().startsWith("slide:");   // a finger slides across the view, e.g. slide:driver_at_location_slider
            String[] typed = tap.trim().substring(slide ? 6 : 0).split("=", 2);
            java.util.List<View> windows = screen(activity);
            View target = null;
            for (View window : windows) if (target == null) target = find(window, typed[0]);
            for (View window : windows) if (target == null) target = scrollTo(window, typed[0]);
            MenuItem item = target == null ? menuItem(activity, typed[0]) : null;
            boolean back = target == null && item == null && typed[0].equals("back");   // the device's back key
            if (target == null && item == null && !back) {
                System.out.println("no view shows \"" + typed[0] + "\"");
                continue;
            }
            if (back) activity.onBackPressed();
            else if (item != null) activity.onOptionsItemSelected(item);
            else if (typed.length == 2) {   // typed as keys are, which clear a field's error before the text changes
                ((TextView) target).setError(null);
                ((TextView) target).setText(typed[1]);
            }
            else if (slide) slide(target);
            else touch(target);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // an activity of the app, a new one unless it brings this one to the front
            if (next != null && next.getComponent() != null && context.getPackageName().equals(next.getComponent().getPackageName())
                    && (!next.getComponent().getClassName().equals(activity.getClass().getName())
                    || (next.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP)) == 0)) {
                started.push(activity);
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            while (activity.isFinishing() && !started.isEmpty()) activity = started.pop();
            print(activity);
        }
    }

    /** Where -Ddevice pairs its stand-in. */
    private static final String DEVICE_MAC = "00:11:22:33:44:55";

    /** The device stand-in -Ddevice paired, or null. */
    private static Object sDevice;

    /** The texts from that index on as the types' values (numbers, true/false, a character, an enum's name, text), or null where one can't be. */
    private static Object[] arguments(Class<?>[] types, String[] texts, int index) {
        Object[] values = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                String text = texts[index + i];
                Class<?> type = types[i];
                if (type == int.class) values[i] = Integer.parseInt(text);
                else if (type == long.class) values[i] = Long.parseLong(text);
                else if (type == double.class) values[i] = Double.parseDouble(text);
                else if (type == boolean.class) values[i] = Boolean.parseBoolean(text);
                else if (type == char.class && text.length() == 1) values[i] = text.charAt(0);
                else if (type.isEnum()) values[i] = Enum.valueOf(type.asSubclass(Enum.class), text);
                else if (type == String.class) values[i] = text;
                else return null;
            }
        } catch (IllegalArgumentException e) {   // not a number, or no such constant
            return null;
        }
        return values;
    }

    /**
     * Taps the view as a finger does: scrolled onto the screen where it is off it, then touched down and up at its middle,
     * the events going from its window's top view where Android sends them (the list row it is in, a clickable row around it).
     */
    private static void touch(View view) {
        press(view, view.getWidth() / 2f);
        // the press shows a moment, after which a list row's click comes
        ShadowLooper.idleMainLooper(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS);
    }

    /** Slides a finger across the view as a person slides a slider: pressed at its start, moved to its far end in steps, lifted. */
    private static void slide(View view) {
        float[] steps = new float[11];
        for (int i = 0; i < steps.length; i++) steps[i] = view.getHeight() / 2f + (view.getWidth() - view.getHeight() / 2f) * i / (steps.length - 1);
        press(view, steps);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);   // what the slide sets going (a slider's closing animation) ends
    }

    /**
     * A finger on the view, scrolled onto the screen where it is off it: down at the first of those places (from the view's
     * left, at its middle height), moved through the others, up at the last; the events go from its window's top view.
     */
    private static void press(View view, float... places) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i <= places.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == places.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(now, now + 20 * i, action, at[0] + places[Math.min(i, places.length - 1)], at[1] + view.getHeight() / 2f, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Scrolls a list on the screen to the row that shows the label, as a person would, and finds the view there; else null. */
    private static View scrollTo(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (find(list.getAdapter().getView(i, null, list), label) == null) continue;
                list.setSelection(i);
                ShadowLooper.idleMainLooper();
                return find(list, label);
            }
        }
        if (recycles(view)) {   // a RecyclerView holds only the rows shown: from its top, it is scrolled a screen at a time
            while (view.canScrollVertically(-1)) view.scrollBy(0, -view.getHeight());
            ShadowLooper.idleMainLooper();
            View found = find(view, label);
            while (found == null && view.canScrollVertically(1)) {
                view.scrollBy(0, view.getHeight());
                ShadowLooper.idleMainLooper();
                found = find(view, label);
            }
            if (found != null) return found;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = scrollTo(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether the view is an androidx RecyclerView, which the fiscal app's class path lacks. */
    private static boolean recycles(View view) {
        for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("androidx.recyclerview.widget.RecyclerView")) return true;
        }
        return false;
    }

    /** The shown item of the activity's options menu with that title, or null. */
    private static MenuItem menuItem(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equalsIgnoreCase(String.valueOf(item.getTitle()))) return item;
        }
        return null;
    }

    /** Toasts shown by the last print: a newer one is printed. */
    private static int toasts;

    private static void print(Activity activity) throws InterruptedException {
        for (int i = 0; i < 20; i++) {   // let the app's threads and the main looper settle
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        System.out.println("=== " + activity.getClass().getName() + " ===");
        java.util.List<View> windows = screen(activity);
        for (View window : windows) if (!errorBubble(window)) dump(window, "");
        ShadowSupportMapFragment.shown().forEach(System.out::println);
        for (View window : windows) osmdroidMaps(window);
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        toasts = ShadowToast.shownToastCount();
        Application context = RuntimeEnvironment.getApplication();
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).replace('\n', '|') + "\"");
        }
    }

    /** Prints what each osmdroid map on screen holds: its centre, its lines' points and its overlays' items. */
    private static void osmdroidMaps(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof org.osmdroid.views.MapView) {
            org.osmdroid.views.MapView map = (org.osmdroid.views.MapView) view;
            System.out.println("osmdroid map, centre " + map.getMapCenter());
            for (org.osmdroid.views.overlay.Overlay overlay : map.getOverlays()) {
                if (overlay instanceof org.osmdroid.views.overlay.Polyline) {
                    System.out.println("  line " + ((org.osmdroid.views.overlay.Polyline) overlay).getActualPoints());
                }
                if (!(overlay instanceof org.osmdroid.views.overlay.ItemizedOverlay)) continue;
                org.osmdroid.views.overlay.ItemizedOverlay<?> items = (org.osmdroid.views.overlay.ItemizedOverlay<?>) overlay;
                for (int i = 0; i < items.size(); i++) {
                    System.out.println("  " + items.getItem(i).getTitle() + " \"" + items.getItem(i).getSnippet() + "\" at " + items.getItem(i).getPoint());
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) osmdroidMaps(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * The windows a finger reaches, the top first, as a phone gives touches: the popup windows and drop-down lists shown over
     * the showing dialog's window, else over the activity's, down to the first that holds every touch (one that takes focus
     * and is touch-modal); else down to that window. One that takes no focus (a field's error bubble) lets a touch outside it reach those beneath.
     */
    private static java.util.List<View> screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
        java.util.List<View> windows = new java.util.ArrayList<>(ReflectionHelpers.<java.util.List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        java.util.List<View> reached = new java.util.ArrayList<>();
        for (int i = windows.size() - 1; i >= 0; i--) {   // the window manager's windows, the latest last; a popup's token is its parent window's
            View popup = windows.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
            if (popup.getVisibility() == View.VISIBLE && window.getWindowToken() != null && params.token == window.getWindowToken()) {
                reached.add(popup);
                if ((params.flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0) return reached;
            }
        }
        reached.add(window);
        return reached;
    }

    /** Whether the window is a field's error bubble, whose error is printed beside its field instead. */
    private static boolean errorBubble(View window) {
        return window.getClass().getName().equals("android.widget.PopupWindow$PopupDecorView")
                && ReflectionHelpers.getField(window, "this$0").getClass().getName().equals("android.widget.Editor$ErrorPopup");
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = name(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                + (((TextView) view).getError() != null ? " error \"" + ((TextView) view).getError() + "\"" : "") : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ");
        }
    }

    private static String name(View view) {
        if (view.getId() <= 0) return "";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The shown view whose id name is the label, else the first whose text reads the same, ignoring case; else null. */
    private static View find(View view, String label) {
        View named = find(view, label, false);
        return named != null ? named : find(view, label, true);
    }

    /** Whether the text reads the label, ignoring case: the whole text, or one of its lines with its runs of spaces read as one. */
    private static boolean reads(String text, String label) {
        if (label.equalsIgnoreCase(text)) return true;
        for (String line : text.split("\n")) {
            if (label.equalsIgnoreCase(line.trim().replaceAll(" +", " "))) return true;
        }
        return false;
    }

    private static View find(View view, String label, boolean byText) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (byText ? view instanceof TextView && reads(((TextView) view).getText().toString(), label)
                : label.equals(name(view))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label, byText);
                if (found != null) return found;
            }
        }
        return null;
    }
}
