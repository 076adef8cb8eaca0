/*
 * Drives a WebView that shows a fallback image when loading fails and hides it when a page
 * finishes without a flagged error. It also serves image and video resources from the app cache
 * directory, downloading each on first request. onPageStarted clears the error flag,
 * onReceivedError sets it and onPageFinished reads it. Both shouldInterceptRequest overloads turn
 * a request into a URL and a cache file path. handleResourceCaching then streams the cached file,
 * or returns null so the WebView loads the resource itself.
 */
package android.taxi.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Closeable;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class CustomWebViewClient extends WebViewClient {

    private static final String TAG = "CustomWebViewClient";
    private Context context;
    private ICustomWebView callback;
    /**
     * Shown on load errors; onPageFinished hides it when no error was flagged.
     */
    private ImageView fallbackImage;

    /**
     * Set by a load error and cleared by onPageStarted or onPageFinished; it decides whether the
     * fallback stays visible.
     */
    private boolean override;

    /**
     * isImage tests the exact end of the URL, so both letter cases are listed. A query string
     * after the extension stops a match.
     */
    private String[] imageExtensions = new String[] {
            "jpg","jpeg","png","gif","JPG","JPEG","PNG","GIF"
    };

    private String[] videoExtensions = new String[] {
            "mp4", "avi", "MP4","AVI"
    };


    public CustomWebViewClient(Context context, ImageView fallbackImage, ICustomWebView callback){
        this.context = context;
        this.fallbackImage = fallbackImage;
        this.callback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Clears any flag left from an earlier load, so this page's onPageFinished can hide the
        // fallback.
        override = false;
        Log.d(TAG, "onPageStarted");
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, String.valueOf(error.getErrorCode()));
            // With the flag set, the next onPageFinished leaves the fallback visible.
            override = true;
            fallbackImage.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "Advertisement page was not loaded properly, showing fallback image instead");
            fallbackImage.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        //if the page loaded properly, hide the fallback image
        if (!override){
            fallbackImage.setVisibility(View.GONE);
            Log.d(TAG, "Advertisement page " + view.getUrl() + " loaded properly");
        }
        // Reset after every finish, so the next page starts without an error flag.
        override = false;
    }


    /**
     * This is called when the webView is requesting any kind of resources like an image or a js
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Log.d(TAG, "shouldInterceptRequest");

        // newer API levels are handled by the WebResourceRequest overload
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            // Nulling the URL makes this overload return null on every level above KitKat.
            url = null;
        }

        if ( url != null ){
            // The cache name is the URL from its last '/' onward, slash included; a URL ending in
            // /ads/pic.png maps to the cache path plus "//pic.png".
            return handleResourceCaching(url, context.getCacheDir().getAbsolutePath()+"/" + url.substring(url.lastIndexOf('/')));
        }

        return null;
    }
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * This is called when the webView is requesting any kind of resources like an image or a js
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Log.d(TAG, "shouldInterceptRequest");

        Uri uri = null;
        // request.getUrl exists from Lollipop on; below it uri stays null and nothing is
        // intercepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            uri = request.getUrl();
        }

        if ( uri != null && uri.getPath() != null){
            // The file is named by the last path segment, but the type check and the fetch use the
            // whole URL. For example, a URL whose path ends in /ads/banner.png and carries a query
            // string maps to banner.png. isImage then fails on the query text, so the method
            // returns null.
            return handleResourceCaching(uri.toString(), context.getCacheDir().getAbsolutePath()+"/" + uri.getLastPathSegment());
        }

        return null;
    }

    /**
     * Returns a response over the cached file. It returns null when the path leaves the cache
     * directory, the URL is neither image nor video, decoding or saving fails, or anything throws.
     */
    private WebResourceResponse handleResourceCaching(String url, String filePath)
    {
        Bitmap b = null;
        try {
            // Compares canonical paths, so a last segment of ".." resolves to the cache
            // directory's parent and is rejected.
            if ( !isInCacheDir(filePath) ) {
                Log.d(TAG, "Resource " + url + " does not map to a file in the cache directory");
                return null;
            }
            //if the loaded file is an image
            if ( isImage(url) ) {
                Log.d(TAG, "Image file is: " + url);
                //check if the image exists locally
                File f = new File(filePath);
                // An existing file is served as it is, with no check of whether the remote copy
                // changed.
                if ( !f.exists() ) {
                    //if not, download it from url,and save it locally
                    InputStream in = new URL(url).openStream();
                    try {
                        // The image is decoded and re-encoded as PNG, so the cached file is PNG
                        // whatever the source format; PNG ignores the quality 100.
                        b = BitmapFactory.decodeStream(in);
                    } finally {
                        closeSilently(in);
                    }
                    if (b == null) {
                        Log.d(TAG, "Image " + url + " could not be decoded");
                        return null;
                    }
                    FileOutputStream out = new FileOutputStream(new File(filePath));
                    boolean saved = false;
                    try {
                        // out is closed before saved is set, so a failed close counts as a
                        // failure; the second close in finally does nothing.
                        if (b.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            out.close();
                            saved = true;
                        }
                    } finally {
                        closeSilently(out);
                        // Deleting a partial file stops the exists check from treating it as
                        // cached next time.
                        if (!saved) {
                            f.delete();
                        }
                    }
                    if (!saved) {
                        return null;
                    }
                    Log.d(TAG, "Writing file " + url + " to cache");
                } else {
                    Log.d(TAG, "Reading file " + url + " from cache");
                }
                //either way, read the image from persistent memory and render it
                return new WebResourceResponse("image/webp", "utf-8", new FileInputStream(new File(filePath)));
            }
            else if ( isVideo(url) ) {
                Log.d(TAG, "Video file is: " + url);
                //check if the video exists locally
                File f = new File(filePath);
                if ( !f.exists() ) {
                    //if not, download it from url,and save it locally
                    InputStream in = new URL(url).openStream();
                    FileOutputStream out = null;
                    boolean saved = false;
                    try {
                        out = new FileOutputStream(new File(filePath));
                        // Copies the bytes unchanged. A failure throws past saved = true, so
                        // finally removes the partial file and a catch below returns null.
                        IOUtils.copyStream(in, out);
                        out.close();
                        saved = true;
                    } finally {
                        closeSilently(in);
                        closeSilently(out);
                        if (!saved) {
                            f.delete();
                        }
                    }
                    Log.d(TAG, "Writing file " + url + " to cache");
                } else {
                    Log.d(TAG, "Reading file " + url + " from cache");
                }
                //either way, read the video from persistent memory and render it
                return new WebResourceResponse("video/mp4", "utf-8", new FileInputStream(f));
            }
        }
        catch (MalformedURLException e)
        {
            Log.d(TAG, "Malformed URL while loading image!");
        }
        catch (FileNotFoundException e) {
            Log.d(TAG, "Image not found in persistent memory! CLear app cache and try again...");
        }
        catch (IOException e) {
            Log.d(TAG, "Unknown IO-error occurred! Try again...");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Skips null, because out may never have been opened, and swallows close errors so they don't
     * hide the first exception or the result.
     */
    private static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private boolean isInCacheDir(String filePath) throws IOException {
        // The trailing separator makes a sibling directory such as "cache2" fail the prefix test
        // against "cache/".
        String base = context.getCacheDir().getCanonicalPath() + File.separator;
        return new File(filePath).getCanonicalPath().startsWith(base);
    }

    private void showToastWithHandler(final String message) {
        // Posts to the main looper so a toast can be raised from the background threads that run
        // request interception.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Stops at the first extension that ends the URL.
     */
    private boolean isImage(String url){
        boolean exists = false;
        for (String s: imageExtensions) {
            if(url.endsWith(s)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    private boolean isVideo(String url){
        boolean exists = false;
        for (String s: videoExtensions) {
            if (url.endsWith(s)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    public interface ICustomWebView {

        void onVideoError(String message);
    }
}
