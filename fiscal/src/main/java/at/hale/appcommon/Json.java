package at.hale.appcommon;

import at.hale.toolkit.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

public class Json {
    private final static Gson sGson = new Gson();

    /**
     * convert json to given class
     *
     * @param jsonObject json-object input
     * @param classOfT   the type of the desired object
     * @param <T>        the type of the desired object
     * @return an object of type T from the json. Null if deserialization failed
     */
    @SuppressWarnings("SameParameterValue")
    public static <T> T from(final String jsonObject, Class<T> classOfT) {
        JsonReader jsonReader = new JsonReader(new StringReader(jsonObject));
        // Lenient mode also accepts non-standard JSON, such as unquoted names or single-quoted
        // strings.
        jsonReader.setLenient(true);
        T t = null;
        try {
            // Only syntax errors become a null result. Other Gson exceptions reach the caller.
            t = sGson.fromJson(jsonReader, classOfT);
        } catch (JsonSyntaxException e) {
            Log.d(e);
        }
        return t;
    }

    /**
     * convert an object to a json-string
     */
    public static String to(final Object object) {
        // A null object gives null, not the string "null".
        return object == null ? null : sGson.toJson(object);
    }
}
