package stubs.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A stand-in for Play services' answer to a map fragment (Play services can't run under
 * Robolectric): a shadow of com.google.android.gms.maps.SupportMapFragment whose view is the plain
 * view the renderer draws in (MapRenderer draws nothing), not Play services' error, and whose
 * getMapAsync hands the callback, on the main thread, the map of a MapRenderer of its own, as the
 * renderer does once the map is ready. Built by reflection, as the maps library is an AAR that this module can't
 * compile against.
 */
@Implements(className = "com.google.android.gms.maps.SupportMapFragment", isInAndroidSdk = false)
public class ShadowSupportMapFragment {

    /** Each fragment's renderer. */
    private static final Map<Object, MapRenderer> renderers = new ConcurrentHashMap<>();

    @RealObject
    private Object fragment;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        view.setClickable(true);
        return view;
    }

    @Implementation
    protected void getMapAsync(@ClassName("com.google.android.gms.maps.OnMapReadyCallback") Object callback) {
        MapRenderer renderer = renderers.computeIfAbsent(fragment, f -> new MapRenderer());
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ClassLoader loader = ShadowSupportMapFragment.class.getClassLoader();
                loader.loadClass("com.google.android.gms.maps.OnMapReadyCallback")
                        .getMethod("onMapReady", loader.loadClass("com.google.android.gms.maps.GoogleMap"))
                        .invoke(callback, renderer.map());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The renderers of the map fragments on screen. */
    public static List<MapRenderer> shown() {
        return renderers.entrySet().stream().filter(entry -> {
            try {
                return (boolean) entry.getKey().getClass().getMethod("isVisible").invoke(entry.getKey());
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }).map(Map.Entry::getValue).collect(Collectors.toList());
    }
}
