/*
 * Keeps the device's advert files in step with an advert server and hands out the next advert to
 * show. updateAdvertisements fetches the server list, as XML through DownloadString or, in IProm
 * mode, as a JSON array through OkHttp cached in preferences under "AdvertsIProm"; missing files
 * are then downloaded and entries the server no longer lists are removed. The local list lives in
 * memory and as XML under the "localAdvertList" preference, rewritten after each change.
 * changeAdvert and getCurrentAdvertisement step the shared currentAdvert index round that list,
 * and changeAdvert posts impressions for entries that carry a link.
 */
package android.taxi.adverts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taxi.net.DownloadFile;
import android.taxi.net.DownloadString;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Advertisement {

    private static final String TAG = "Advertisement";
    private Context ctx;

    /**
     * Adverts the server currently lists; compared by File path with localAdvertList to pick
     * downloads and deletions.
     */
    private ArrayList<Advert> serverAdvertList;
    /**
     * Adverts believed present on the device, in display order; reloaded from preferences by
     * parseLocalAdvertList and indexed by currentAdvert.
     */
    private ArrayList<Advert> localAdvertList;

    private SharedPreferences preferences;

    /**
     * Base URL: the XML list name and each advert file path are appended to it, while in IProm
     * mode it is the ad request URL itself.
     */
    private String server;
    /**
     * Raised only while the local list is being rewritten after a change; while it is true
     * changeAdvert returns null instead of decoding an image.
     */
    private boolean localAdvertListDirty = false;
    /**
     * Set by the impression thread when the POST gets a non-200 reply; changeAdvert then returns
     * null once and clears it.
     */
    private boolean somethingWentWrong = false;
    /**
     * Device id appended as ";uid=" to the IProm request URL and to impression URLs.
     */
    private String androidId;

    /**
     * Chooses the JSON path over the XML path in fetching, parsing, downloading and deleting.
     */
    private boolean isIPromAd;


    /**
     * Built on the first IProm request and reused for later ones.
     */
    private OkHttpClient httpClient;

    /**
     * Created without a Looper argument, so it delivers on the looper of the thread that
     * constructs this object; DownloadString sends the downloaded list text here.
     */
    private Handler downloadStringHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // An empty download leaves both lists and the stored copy unchanged.
            if (msg.obj.toString().length() > 0) {

                //Download complete. Parse string
                parseRemoteAdvertList(msg.obj.toString());
            }
        }
    };

    public Advertisement(String serverLocation, SharedPreferences pref, boolean isIProm, String androidID, Context ctx) {
        super();
        Log.d(TAG, "Ad constructor, server = " + serverLocation);
        serverAdvertList = new ArrayList<>();
        localAdvertList = new ArrayList<>();
        this.preferences = pref;
        this.server = serverLocation;
        isIPromAd = isIProm;
        this.androidId = androidID;
        this.ctx = ctx;
    }


    /**
     * Reloads the local list from preferences, then returns the bitmap at currentAdvert and
     * advances the index; null means no image to draw, which covers videos, a missing file, an
     * empty list, a list being rewritten or a failed impression.
     */
    public Bitmap changeAdvert() {
        parseLocalAdvertList();
        Bitmap bitmap;
        try {
            // -1 is treated as no selection; an index past the reloaded list's end throws and is
            // caught below.
            if (currentAdvert != -1 && localAdvertList.size() != 0) {
                // Videos produce no bitmap and, unlike images, do not advance currentAdvert here.
                if (localAdvertList.get(currentAdvert).type == Advert.MEDIA_VIDEO) {
                    bitmap = null;
                    if(localAdvertList.get(currentAdvert).impressionLink != null)
                        PostImpression(currentAdvert);
                } else if (!localAdvertListDirty) {
                    File path = Environment.getExternalStorageDirectory();
                    File dir = new File(path.getAbsolutePath() + "/AndroidTaxi");
                    File file;
                    // API level 29 and above read from the app's own pictures folder with the
                    // adverts/ prefix dropped, while older versions read under AndroidTaxi on
                    // shared storage: "adverts/a.png" is <pictures>/a.png versus
                    // <storage>/AndroidTaxi/adverts/a.png.
                    if(Build.VERSION.SDK_INT > 28) {
                         File picturesDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                         file = new File(picturesDir, localAdvertList.get(currentAdvert).File.replace("adverts/", ""));
                    }
                    else
                         file = new File(dir, localAdvertList.get(currentAdvert).File);
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        Log.d(TAG, "new advert: " + file.getAbsolutePath());
                    }
                    else
                        bitmap = null;

                    // The impression is posted even when the file is absent and the bitmap is
                    // null.
                    if(localAdvertList.get(currentAdvert).impressionLink != null)
                        PostImpression(currentAdvert);

                    // Wraps to the start: with 3 adverts, index 2 becomes 0. If the impression
                    // failed, PostImpression has already set the index to 0, so it becomes 1 when
                    // there are at least two adverts.
                    currentAdvert = localAdvertList.size() > 0 ? (currentAdvert + 1) % localAdvertList.size() : 0;
                } else
                    bitmap = null;

            }
            else
                bitmap = null;
        } catch (IndexOutOfBoundsException e)
        {
            // The reloaded list can be shorter than the stored index, so the rotation restarts
            // from the first advert.
            currentAdvert = 0;
            bitmap = null;
        }

        // PostImpression joins its thread, so any failure it recorded is already visible here and
        // suppresses this bitmap.
        if(somethingWentWrong)
        {
            bitmap = null;
            somethingWentWrong = false;
        }

        return bitmap;
    }

    /**
     * Runs the POST on its own thread but joins it, so the caller still waits for the whole
     * request and sees the flag it leaves behind.
     */
    private void PostImpression(final int index) {
        Log.d("AdvertisementImpression", localAdvertList.get(currentAdvert).impressionLink + ";uid=" + androidId);
        Thread postThread = new Thread(){
            @Override
            public void run() {

                HttpURLConnection urlConnection = null;
                try {
                    // The device id is appended to the advert's link, so link L becomes
                    // L;uid=<androidId>; nothing is written to the request body.
                    urlConnection = (HttpURLConnection) new URL(localAdvertList.get(index).impressionLink + ";uid=" + androidId).openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.connect();

                    // A 200 reply clears the failure flag; any other code resets currentAdvert to
                    // 0 and marks the failure for changeAdvert.
                    if (urlConnection.getResponseCode() == 200) {
                        somethingWentWrong = false;
                    }
                    else
                    {
                        currentAdvert = 0;
                        somethingWentWrong = true;
                    }
                } catch (Exception e) {
                    // Connection or URL errors are only logged and leave the flag and the index as
                    // they were.
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }
        };
        postThread.setName("iPromAdChangeThread");
        postThread.start();
        try {
            // If the waiting thread is interrupted, the POST may still be running when this method
            // returns.
            postThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index of the next advert in localAdvertList, shared by changeAdvert, getCurrentAdvertisement
     * and the impression thread; starts at the first advert.
     */
    private int currentAdvert = 0;

    /**
     * Returns the advert at currentAdvert without reloading the list, or null if the list is empty
     * or the index is out of range, and advances the index either way: with 2 adverts and index 1
     * it returns the second and sets the index to 0; with 3 adverts and index 5 it returns null
     * and sets it to 0.
     */
    public Advert getCurrentAdvertisement() {
        Advert currentAdvert;
        try {
            if (!localAdvertList.isEmpty())
                currentAdvert = localAdvertList.get(this.currentAdvert);
            else
                currentAdvert = null;
        } catch (IndexOutOfBoundsException e) {
            currentAdvert = null;
        }
        this.currentAdvert = localAdvertList.size() > 0 ? (Advertisement.this.currentAdvert + 1) % localAdvertList.size() : 0;
        return currentAdvert;
    }

    /**
     * Starts an asynchronous fetch of the server list, then reloads the local list at once; the
     * server result is compared later, when the download or request completes.
     */
    public void updateAdvertisements() {
        Log.d(TAG, "updateAdvertisements");
        downloadAndParseServerAdvertList();


        parseLocalAdvertList();
    }

    /**
     * Maps an advert path to its file the same way changeAdvert does and reports whether that file
     * exists.
     */
    private boolean AdvertFileOnDevice(String advert) {
        boolean fileExists;
        if(Build.VERSION.SDK_INT > 28) {
            File picturesDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = new File(picturesDir, advert.replace("adverts/", ""));
            fileExists = file.exists();
        }
        else {
            String path = Environment.getExternalStorageDirectory() + "/AndroidTaxi/" + advert;
            File file = new File(path);
            fileExists = file.exists();
        }
        return fileExists;
    }

    private void downloadAndParseServerAdvertList() {
        Log.d(TAG, "downloadAndParseServerAdvertList");

        DownloadString downloadString = new DownloadString(downloadStringHandler);
        // XML mode fetches AndroidTaxiAdverts.xml from the server; its text arrives at
        // downloadStringHandler and from there goes to parseRemoteAdvertList.
        if(!isIPromAd)
            downloadString.execute(server + "AndroidTaxiAdverts.xml");
        else
        {
            //post request to Iprom server
            handleIpromAdvertRequest();
        }
    }

    /**
     * Requests the IProm ad array asynchronously, stores it under "AdvertsIProm" and then runs
     * getNewAdvertsIProm on the main thread.
     */
    private void handleIpromAdvertRequest() {


        final String url = this.server + ";uid=" + androidId;


        // Timeouts of 30 seconds for connect, read and write apply to every later request through
        // this client.
        if(httpClient == null)
        {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            httpClient = builder.build();
        }

        // No method is set, so OkHttp sends a GET.
        final Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        try
        {
            // enqueue returns at once; the callbacks run on an OkHttp worker thread.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "onFailure: Failed getting Iprom adverts");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A null or empty body ends the cycle: nothing is stored and
                    // getNewAdvertsIProm is not run.
                    if(response.body() != null) {
                        String jsonString = response.body().string();
                        if(!jsonString.equals("")) {
                            Log.d(TAG, "onResponse: " + jsonString);
                            JSONObject jsonData;
                            try {
                                jsonData = new JSONObject(jsonString);
                                // Only the "ads" array is kept; if it is missing, the exception
                                // leaves the previously stored array in place.
                                JSONArray advertsArray = jsonData.getJSONArray("ads");

                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("AdvertsIProm", advertsArray.toString());
                                // apply updates the in-memory preferences at once, so
                                // getNewAdvertsIProm reads the new array even before it reaches
                                // disk.
                                editor.apply();


                            } catch (JSONException ex) {
                                Log.e(TAG, "onResponse: Failed parsing response from Iprom", ex);
                            }
                            finally {
                                // Runs even after a parse failure, using whatever array is stored;
                                // posting to the main looper keeps list changes and the download
                                // Handlers on that thread.
                                new Handler(Looper.getMainLooper()).post(() -> Advertisement.this.getNewAdvertsIProm());
                            }
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Catches only errors raised while building or enqueueing the call, not failures
            // inside the callbacks.
            Log.d(TAG, "handleIpromAdvertRequest: failed making request to Iprom");
        }

    }

    /**
     * parse xml string and compare result with local adverts.
     * download not yet download adverts and delete the ones that
     * are not present on the server any longer
     */
    private void parseRemoteAdvertList(String result) {
        InputStream stream = new ByteArrayInputStream(result.getBytes());

        try {
            AdvertisementXmlParser myAdvertisementXmlParser = new AdvertisementXmlParser();
            if(!isIPromAd) {
                // XML mode replaces serverAdvertList with the parsed document.
                serverAdvertList = myAdvertisementXmlParser.parse(stream);
            }
            else
            {
                try
                {
                    // IProm mode rebuilds entries from the stored JSON array and appends them to
                    // serverAdvertList without clearing it first.
                    JSONArray adverts = new JSONArray(this.preferences.getString("AdvertsIProm", ""));

                    for(int i = 0; i < adverts.length(); i++) {
                        int advertType = 0;
                        JSONObject adSettings = (JSONObject) adverts.getJSONObject(i).get("adSettings");
                        // A creative whose text contains .mp4 or .avi is a video; anything else
                        // stays an image (0).
                        if (adSettings.get("creative").toString().contains(".mp4") || adSettings.get("creative").toString().contains(".avi")) {
                            advertType = Advert.MEDIA_VIDEO;
                        }
                        // The substring keeps the slash, so a creative ending in /dir/b.mp4 gives
                        // "adverts/b.mp4".
                        Advert tempAdvert = new Advert("adverts" + adSettings.get("creative").toString().substring(adSettings.get("creative").toString().lastIndexOf("/")), advertType);
                        // A missing logImpression key throws and skips the remaining entries.
                        tempAdvert.setImpressionLink(adverts.getJSONObject(i).getString("logImpression"));
                        serverAdvertList.add(tempAdvert);
                    }

                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The local list is reloaded from the stored value before the server result replaces
            // it, so the two lists stay separate objects.
            parseLocalAdvertList();

            SharedPreferences.Editor editor = preferences.edit();
            // The raw server text, not the merged list, becomes the stored local list until
            // writeLocalAdvertList overwrites it.
            editor.putString("localAdvertList", result);
            editor.apply();

        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.v(TAG, "Error checking advertisement: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.v(TAG, "Error checking advertisement: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        getNewAdverts();

    }

    /**
     * Downloads every server advert whose path is not both in the local list and on disk, then
     * drops local entries whose path the server no longer lists, deleting their files and
     * rewriting the stored list after each removal.
     */
    private void getNewAdverts() {
        for (Advert advert : serverAdvertList) {
            boolean newAdvert = true;

            for (Advert localAdvert : localAdvertList) {
                // A listed entry whose file has vanished counts as new and is downloaded again.
                if (localAdvert.File.equals(advert.File) && (AdvertFileOnDevice(localAdvert.File))) {
                    newAdvert = false;
                    break;
                }
            }
            if (newAdvert) {
                // Downloads are asynchronous; the advert joins localAdvertList only when its
                // handler fires later on this looper, so the removal pass below never sees it.
                downloadFile(advert);
            }
        }

        // if localAdvertList is empty, store the empty list
        if (localAdvertList.size() == 0) {
            // An empty local list is still written, replacing the raw server text stored earlier
            // with an empty advertlist.
            localAdvertListDirty = true;
            writeLocalAdvertList();
            localAdvertListDirty = false;
        }

        Iterator<Advert> iter = localAdvertList.iterator();
        // loop through local adverts and remove 
        // those that are not present on the server any more
        while (iter.hasNext()) {
            Advert localAdvert = iter.next();
            boolean toBeRemoved = true;
            for (Advert advert : serverAdvertList) {
                if (advert.File.equals(localAdvert.File)) {
                    toBeRemoved = false;
                    break;
                }
            }
            if (toBeRemoved) {
                localAdvertListDirty = true;
                deleteFile(localAdvert);
                // Removal goes through the iterator so the loop over localAdvertList stays valid.
                iter.remove();
                writeLocalAdvertList();
                localAdvertListDirty = false;
            }
        }
    }

    /**
     * IProm counterpart of getNewAdverts: compares the stored JSON array with the local list by
     * file name, downloads what is missing and removes entries no longer in the array.
     */
    private void getNewAdvertsIProm() {
        try {

            JSONArray advertsArray = new JSONArray(this.preferences.getString("AdvertsIProm", ""));



            for (int n = 0; n < advertsArray.length(); n++) {

                JSONObject currentAdvert = (JSONObject) advertsArray.get(n);

                boolean newAdvert = true;

                // With an empty local list this loop does not run, so every entry is downloaded
                // unless downloadFileIProm finds its file already on disk.
                for (Advert localAdvert : localAdvertList) {

                    JSONObject adSettings = (JSONObject) currentAdvert.get("adSettings");

                    // Here the slash is skipped and re-added, so a creative ending in /dir/b.png
                    // also gives "adverts/b.png".
                    String currentImage = "adverts/" + adSettings.get("creative").toString().substring(adSettings.get("creative").toString().lastIndexOf("/") + 1);

                    if (localAdvert.File.equals(currentImage) && (AdvertFileOnDevice(localAdvert.File))) {
                        newAdvert = false;
                        break;
                    }
                }

                if (newAdvert)
                    downloadFileIProm("adverts/" + currentAdvert.getJSONObject("adSettings").getString("creative"), currentAdvert.getString("logImpression"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // if localAdvertList is empty, store the empty list
        if (localAdvertList.size() == 0) {
            localAdvertListDirty = true;
            writeLocalAdvertList();
            localAdvertListDirty = false;
        }

        Iterator<Advert> iter = localAdvertList.iterator();
        // loop through local adverts and remove
        // those that are not present on the server any more
        while (iter.hasNext()) {
            Advert advert = iter.next();
            boolean toBeRemoved = true;
            try {
                // The stored array is parsed again for each local advert; a parse failure keeps
                // that advert via continue.
                JSONArray jArrayAdverts = new JSONArray(this.preferences.getString("AdvertsIProm", ""));
                for (int n = 0; n < jArrayAdverts.length(); n++) {

                    JSONObject adSettings = (JSONObject) ((JSONObject) jArrayAdverts.get(n)).get("adSettings");

                    String advertString = "adverts/" + adSettings.get("creative").toString().substring(adSettings.get("creative").toString().lastIndexOf("/") + 1);

                    if (advertString.equals(advert.File)) {
                        toBeRemoved = false;
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            if (toBeRemoved) {
                localAdvertListDirty = true;
                // The entry leaves the list even when deleteFileIProm keeps the file because it is
                // under a month old.
                deleteFileIProm(advert);
                iter.remove();
                writeLocalAdvertList();
                localAdvertListDirty = false;
            }
        }
    }

    /**
     * Replaces localAdvertList from preferences; if nothing is stored under "localAdvertList", the
     * in-memory list is left as it is.
     */
    private void parseLocalAdvertList() {
        Log.d(TAG, "parseLocalAdvertList");
        String result = this.preferences.getString("localAdvertList", "");
        if (result.length() > 0) {
            AdvertisementXmlParser myAdvertisementXmlParser = new AdvertisementXmlParser();
            try {
                // XML mode parses the stored list itself.
                if(!isIPromAd) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(result.getBytes());
                    localAdvertList = myAdvertisementXmlParser.parse(stream);
                }
                else
                {
                    AdvertisementJSONParser myAdvertisementJSONParser = new AdvertisementJSONParser();
                    try {
                        // IProm mode uses the stored XML only as a non-empty gate and rebuilds the
                        // list from the "AdvertsIProm" array; a JSON error keeps the current list.
                        localAdvertList = myAdvertisementJSONParser.parse(new JSONArray(this.preferences.getString("AdvertsIProm", "")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                Log.v(TAG, "Error checking advertisement: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Serialises localAdvertList as an advertlist document of advert elements and stores it under
     * "localAdvertList".
     */
    private void writeLocalAdvertList() {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {

            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "advertlist");
            for (Advert advert : localAdvertList) {
                serializer.startTag(null, "advert");
                serializer.startTag(null, "file");
                serializer.text(advert.File);
                serializer.endTag(null, "file");
                // The impression link is written only when present; the media type is not written
                // at all.
                if(advert.impressionLink != null)
                {
                    serializer.startTag(null, "impressionLink");
                    serializer.text(advert.impressionLink);
                    serializer.endTag(null, "impressionLink");
                }
                serializer.endTag(null, "advert");
            }
            serializer.endTag(null, "advertlist");
            serializer.endDocument();
            serializer.flush();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("localAdvertList", writer.toString());
            editor.apply();

        } catch (Exception e) {
            Log.e("Exception", "Exception occured in building local advert list.");

        }
    }

    /**
     * Downloads one advert from the server URL plus its path; the entry is added to the local list
     * and the list is stored only once the download handler fires.
     */
    private void downloadFile(final Advert advert) {
        Log.d(TAG, "Downloading advert: " + advert.File);

        // Bound to the calling thread's looper, like downloadStringHandler.
        Handler downloadFileHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                Log.d(TAG, "Advert downloaded");
                super.handleMessage(msg);

                localAdvertList.add(advert);
                writeLocalAdvertList();
            }
        };

        // A path that resolves outside the advert folder, such as one climbing out with .., is
        // rejected before any request is made.
        if (!isLocalAdvertPath(advert.File)) {
            Log.v(TAG, "Advert path outside advert folder: " + advert.File);
            return;
        }

        DownloadFile downloadFile = new DownloadFile(downloadFileHandler, advert.File, ctx);
        downloadFile.execute(server + advert.File);
    }

    /**
     * Resolves the advert path the same way changeAdvert does and checks that the result stays
     * inside that folder.
     */
    private boolean isLocalAdvertPath(String advert) {
        File dir;
        File file;
        if(Build.VERSION.SDK_INT > 28) {
            dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            file = new File(dir, advert.replace("adverts/", ""));
        }
        else {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AndroidTaxi");
            file = new File(dir, advert);
        }
        return isInsideDir(dir, file);
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved before the prefix test; a
     * failure to resolve counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            // getExternalFilesDir can return null when storage is unavailable; the current
            // directory is then used as the base.
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                // The trailing separator stops a sibling such as /x/AndroidTaxi2 from passing as
                // inside /x/AndroidTaxi.
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads an IProm creative unless a file with its name already exists; the advert argument
     * is the creative URL behind an "adverts/" prefix.
     */
    private void downloadFileIProm(final String advert, final String logImpression) {
        if(AdvertFileOnDevice("adverts/" + advert.substring(advert.lastIndexOf("/")+1))) {
            return;
        }
        Log.d(TAG, "Downloading advert: " + advert);

        Handler downloadFileHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "Advert downloaded");
                super.handleMessage(msg);

                // This handler expects DownloadFile to deliver the new Advert, with its local path
                // and impression link, in msg.obj.
                Advert newLocalAdvert = (Advert) msg.obj;
                localAdvertList.add(newLocalAdvert);
                writeLocalAdvertList();
            }
        };

        // The local name is adverts/ plus the last path segment, matching what getNewAdvertsIProm
        // compares against.
        DownloadFile downloadFile = new DownloadFile(downloadFileHandler, "adverts/" + advert.substring(advert.lastIndexOf("/")+1), logImpression, ctx);
        downloadFile.execute(advert.replace("adverts///","https://"));
    }

    /**
     * Deletes the advert's file at the same per-version location used elsewhere; missing files are
     * skipped and errors are only logged.
     */
    private void deleteFile(Advert advert) {
        try {
            File path = Environment.getExternalStorageDirectory();

            File dir = new File(path.getAbsolutePath() + "/AndroidTaxi");

            File file = new File(dir, advert.File);
            // API level 29 and above replace both the folder and the file, so the containment
            // check tests against the right base.
            if(Build.VERSION.SDK_INT > 28) {
                dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                file = new File(dir, advert.File.replace("adverts/", ""));
            }
            // Deletes only existing files whose canonical path stays inside the advert folder.
            if (file.exists() && isInsideDir(dir, file)) {

                boolean deleted = file.delete();
                if (!deleted) {
                    Log.v(TAG, "Advert could not be deleted");
                } else
                    Log.v(TAG, "Advert " + advert.File + " was deleted");
            }
        } catch (Exception e) {
            Log.v(TAG, "Error deleting advertisement: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Works like deleteFile but keeps files modified within the last month.
     */
    private void deleteFileIProm(Advert advert) {
        try {
            File path = Environment.getExternalStorageDirectory();

            File dir = new File(path.getAbsolutePath() + "/AndroidTaxi");

            File file = new File(dir, advert.File);
            if(Build.VERSION.SDK_INT > 28) {
                dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                file = new File(dir, advert.File.replace("adverts/", ""));
            }
            if (file.exists() && isInsideDir(dir, file)) {

                Date lastModDate = new Date(file.lastModified());
                //delete only files last modified more than a month ago
                Calendar previousCalendar = Calendar.getInstance();
                // Cutoff is one calendar month before now: a file last changed 40 days ago is
                // deleted, one changed 10 days ago is kept.
                previousCalendar.add(Calendar.MONTH, -1);

                if (lastModDate.before(new Date(previousCalendar.getTimeInMillis()))) {

                    boolean deleted = file.delete();
                    if (!deleted) {
                        Log.v(TAG, "Advert could not be deleted");
                    } else
                        Log.v(TAG, "Advert " + advert.File + " was deleted");
                }
            }
        } catch (Exception e) {
            Log.v(TAG, "Error deleting advertisement: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
