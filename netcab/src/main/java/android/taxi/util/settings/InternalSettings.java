/*
 * Fetches settings JSON for the current company from a server, caches the text and the save time
 * in the private "settings" SharedPreferences, and parses it into BaseSettings with Gson. A
 * successful response is saved first and then passed to initialize, on OkHttp's background thread.
 * shouldRequestSettings checks the saved time against a one-hour period so callers can skip the
 * request.
 */
package android.taxi.util.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalSettings extends BaseSettings{
    private final Logger log = LoggerFactory.getLogger(InternalSettings.class);
    private final long refreshSettingsRateInMillis = 3600*1000;//1h
    private Context context;

    public InternalSettings(Context context){
        log.info("InternalSettings constuructor()");
        this.context = context;
    }

    public void initialize(String jsonString){
        log.info("InternalSettings initialize(String jsonString)");

        // Deletes every occurrence of that substring, so {"keepGpsAfterNoSignal":true} becomes
        // {"":true} and the value no longer reaches a field of that name.
        String jsonStringWithoutBug = jsonString.replace("keepGpsAfterNoSignal","");
        try {
            JSONObject jsonObject = new JSONObject(jsonStringWithoutBug);
            // org.json first rejects malformed text with a JSONException, caught below; its output
            // is then re-parsed and re-serialized by Gson before fromJson.
            JsonObject gsonObject = new JsonParser().parse(jsonObject.toString()).getAsJsonObject();
            Gson gson = new GsonBuilder().create();
            String serialized = gson.toJson(gsonObject);

            // With no arguments, this replaces Gson's default of skipping static and transient
            // fields, so those fields are filled from the JSON too.
            Gson baseGson =new GsonBuilder().excludeFieldsWithModifiers().create();
            BaseSettings settings = baseGson.fromJson(serialized, BaseSettings.class);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public void getSettingsFromServer(){
        log.info("InternalSettings getSettingsFromServer");

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
        Request request = new Request.Builder()
                .url("https://settings.example/api/driverapplicationsettings/" +companyId)
                .build();

        // enqueue returns at once and the callbacks run later on a background thread, so code
        // after this call does not yet see the new settings.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();


            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                if(response.body() != null){
                    String jsonStr = response.body().string();
                    log.debug("InternalSettings onResponse() " + jsonStr);
                    // The body can be read only once, so one string feeds both steps; saving first
                    // keeps the text and timestamp even if parsing fails.
                    saveSettingsToSharedPreferences(jsonStr);
                    initialize(jsonStr);
                }
            }
        });
    }

    private void saveSettingsToSharedPreferences(String settingsJsonString){
        log.info("InternalSettings saveSettingsToSharedPrefrences()");
        final SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("settingsJsonString", settingsJsonString);
        editor.putLong("lastTimeSaved", System.currentTimeMillis());
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    String getSettingsFromSharedPreferences(){
        log.info("InternalSettings getSettingsFromSharedPreferences()");
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Returns the literal "noPrefs" when nothing has been saved, so callers must check for it
        // before treating the result as JSON.
        return prefs.getString("settingsJsonString", "noPrefs");
    }

    private long getLastTimeSettingsSaved(){
        SharedPreferences prefsSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        long baggage = prefsSettings.getLong("lastTimeSaved", 0);
        log.info("InternalSettings getLastTimeSettingsSaved() lastTime=" + baggage);
        return prefsSettings.getLong("lastTimeSaved", 0);
    }

    /**
     * Never saved gives lastTime 0, so timePassed is the full epoch time, far above 3,600,000, and
     * the result is true; saved 20 minutes ago gives 1,200,000 and false. A clock set back makes
     * timePassed negative and also gives false.
     */
    boolean shouldRequestSettings(){
        long timePassed = System.currentTimeMillis()-getLastTimeSettingsSaved();
        if(timePassed >= refreshSettingsRateInMillis){
            return true;
        }else{
            log.info("Request settings skipped! timePassed: " + timePassed + "requestRate in milliseconds: "+refreshSettingsRateInMillis);
            return false;
        }
    }
}
