package android.taxi.net;

import android.webkit.WebChromeClient;

/**
 * The advert page's chrome client; the platform's default handling of video and progress.
 */
public class CustomWebChromeClient extends WebChromeClient {
}
