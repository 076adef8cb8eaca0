package stubs.maps;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for Google's map renderer (it comes with Google Play services, which Robolectric can't
 * load): a com.google.android.gms.maps.GoogleMap whose delegate keeps the markers and lines put on
 * it and where its camera was sent, and draws nothing. It also gives the maps library the camera
 * update and bitmap factories the renderer would. Built by reflection, as the maps library is an
 * AAR that this module can't compile against.
 */
public class MapRenderer {

    /** The markers and lines on the map, each as its properties ("kind": "Marker" or "Polyline", "position", "points", "color", ...). */
    public final List<Map<String, Object>> shapes = new CopyOnWriteArrayList<>();
    /** Where the camera was last sent: a CameraPosition, LatLng or LatLngBounds. */
    public volatile Object camera;

    private final ClassLoader loader = MapRenderer.class.getClassLoader();
    private final Object map;

    private interface Call {
        Object call(Method method, Object[] args) throws Exception;
    }

    public MapRenderer() {
        try {
            Class<?> mapDelegate = loader.loadClass("com.google.android.gms.maps.internal.IGoogleMapDelegate");
            map = loader.loadClass("com.google.android.gms.maps.GoogleMap").getConstructor(mapDelegate)
                    .newInstance(proxy(mapDelegate, this::onMapCall));
            Class<?> cameraFactory = loader.loadClass("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
            loader.loadClass("com.google.android.gms.maps.CameraUpdateFactory").getMethod("zza", cameraFactory)
                    .invoke(null, proxy(cameraFactory, (method, args) -> wrap(args.length == 1 ? args[0] : method.getName())));
            Class<?> bitmapFactory = loader.loadClass("com.google.android.gms.internal.maps.zze");
            loader.loadClass("com.google.android.gms.maps.model.BitmapDescriptorFactory").getMethod("zza", bitmapFactory)
                    .invoke(null, proxy(bitmapFactory, (method, args) -> wrap(args.length == 1 ? args[0] : method.getName())));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The com.google.android.gms.maps.GoogleMap to give the app, as the renderer's onMapReady does.
     */
    public Object map() {
        return map;
    }

    /** What the map holds: where its camera is, then each marker or line with its title, position, points and color. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("map, camera " + camera);
        for (Map<String, Object> shape : shapes) {
            text.append("\n  ").append(shape.get("kind"));
            for (String property : new String[]{"title", "position", "points", "color"}) {
                if (shape.containsKey(property)) {
                    text.append(' ').append(property).append('=').append(shape.get(property));
                }
            }
        }
        return text.toString();
    }

    /**
     * addMarker, addPolyline, ... keep a shape with the properties of its options; the camera
     * calls keep where the camera goes.
     */
    private Object onMapCall(Method method, Object[] args) throws Exception {
        String name = method.getName();
        if (name.startsWith("add") && args.length == 1 && method.getReturnType().isInterface()) {
            Map<String, Object> shape = new ConcurrentHashMap<>();
            shape.put("kind", name.substring(3));
            for (Method getter : args[0].getClass().getMethods()) {
                String property = property(getter);
                if (property != null && getter.getParameterCount() == 0 && !Modifier.isStatic(getter.getModifiers())) {
                    Object value = getter.invoke(args[0]);
                    if (value != null) {
                        shape.put(property, value);
                    }
                }
            }
            shapes.add(shape);
            return proxy(method.getReturnType(), (shapeMethod, shapeArgs) -> onShapeCall(shape, shapeMethod, shapeArgs));
        }
        if ((name.startsWith("animateCamera") || name.equals("moveCamera")) && args.length > 0) {
            camera = unwrap(args[0]);
            return null;
        }
        return none(method.getReturnType());
    }

    private Object onShapeCall(Map<String, Object> shape, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("remove")) {
            shapes.removeIf(s -> s == shape);
            return null;
        }
        if (name.startsWith("set") && args.length == 1 && args[0] != null) {
            shape.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), args[0]);
            return null;
        }
        String property = property(method);
        if (property != null && args.length == 0 && shape.containsKey(property)) {
            return shape.get(property);
        }
        return none(method.getReturnType());
    }

    private static String property(Method method) {
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3 && !name.equals("getClass")) {
            return Character.toLowerCase(name.charAt(3)) + name.substring(4);
        }
        if (name.startsWith("is") && name.length() > 2) {
            return Character.toLowerCase(name.charAt(2)) + name.substring(3);
        }
        return null;
    }

    private Object proxy(Class<?> type, Call call) {
        return Proxy.newProxyInstance(loader, new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return type.getName();
                }
            }
            if (method.getName().equals("asBinder")) {
                return null;
            }
            return call.call(method, args == null ? new Object[0] : args);
        });
    }

    private Object wrap(Object value) throws ReflectiveOperationException {
        return loader.loadClass("com.google.android.gms.dynamic.ObjectWrapper").getMethod("wrap", Object.class).invoke(null, value);
    }

    private Object unwrap(Object wrapper) throws ReflectiveOperationException {
        Class<?> type = loader.loadClass("com.google.android.gms.dynamic.IObjectWrapper");
        return loader.loadClass("com.google.android.gms.dynamic.ObjectWrapper").getMethod("unwrap", type).invoke(null, wrapper);
    }

    private static Object none(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == int.class) {
            return 0;
        }
        return null;
    }
}
