/*
 * Shows a web page in a WebView inside a dismissable dialog and turns its navigations into a
 * payment-report result. A navigation whose URL contains "exit" reports success and one containing
 * "failed" reports failure; both close the dialog. Any other URL is loaded in the same view.
 * Browser permission requests are granted only to pages with the same scheme and host as the
 * report URL.
 */
package android.taxi.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.payment.Alt4cQrCodePaymentReport;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.annotation.RequiresApi;

public class Alt4cReportWebViewDialog extends TaxiDialog {

    private WebView webView;
    private String url;
    private Alt4cQrCodePaymentReport.Alt4cQrCodePaymentReportCallBack callBack;
    private ImageButton closeButton;

    public Alt4cReportWebViewDialog(Context context,
                                    String url,
                                    Alt4cQrCodePaymentReport.Alt4cQrCodePaymentReportCallBack callBack) {
        // Theme 0 and cancelable; the layout supplies the WebView and the close button.
        super(context, 0, R.layout.dialog_alt4c_report_webview, true, TaxiDialogType.Alt4cReportDialog);
        this.callBack = callBack;
        this.url = url;
        // webView is assigned in onCreate; when it is still null here, the page is loaded there
        // instead.
        if (webView != null)
            webView.loadUrl(this.url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = findViewById(R.id.alt4cReportWebView);
        closeButton = findViewById(R.id.btnCloseAlt4cDialog);
        if (closeButton != null) {
            closeButton.setOnClickListener(view -> dismiss());
        }
        if (webView != null) {
            webView.setWebViewClient(new Alt4cReportWebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // Below API 23 the request is neither granted nor denied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (isReportOrigin(request.getOrigin()))
                            request.grant(request.getResources());
                        else
                            request.deny();
                    }
                }
            });
            // JavaScript, content access, DOM storage and multiple windows are enabled for the
            // report page.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.setWebViewClient(new Alt4cReportWebViewClient());
            // shown after construction (during a ride): the report page is loaded now
            if (url != null)
                webView.loadUrl(url);
        }
    }

    /**
     * Returns false for a null origin or a null report URL, so such requests are denied.
     */
    private boolean isReportOrigin(Uri origin) {
        if (origin == null || url == null)
            return false;
        Uri reportUri = Uri.parse(url);
        // Scheme and host are compared ignoring case, so an HTTPS origin whose host differs only
        // in letter case matches, while the same host over HTTP does not.
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(reportUri.getScheme())
                && origin.getHost() != null && origin.getHost().equalsIgnoreCase(reportUri.getHost());
    }

    private class Alt4cReportWebViewClient extends WebViewClient {

        /**
         * Request-based overload, used from API 24 on.
         */
        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // "exit" is checked first, so a URL containing both "exit" and "failed" counts as
            // success.
            if (request.getUrl().toString().endsWith("exit") || request.getUrl().toString().contains("exit")) {
                if (callBack != null)
                    callBack.onSuccess();
                dismiss();
            } else if (request.getUrl().toString().endsWith("failed") || request.getUrl().toString().contains("failed")) {
                if (callBack != null)
                    callBack.onFailure();
                dismiss();
            } else {
                // Other URLs are loaded into the same view, so navigation never leaves the dialog.
                view.loadUrl(request.getUrl().toString());
            }
            // Returning true tells the WebView not to load the URL itself, because it was either
            // loaded just above or the dialog was closed.
            return true;
        }

        /**
         * String overload for older API levels, with the same rules as the request-based one.
         */
        @Deprecated
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.endsWith("exit") || url.contains("exit")) {
                if (callBack != null)
                    callBack.onSuccess();
                dismiss();
            } else if (url.endsWith("failed") || url.contains("failed")) {
                if (callBack != null)
                    callBack.onFailure();
                dismiss();
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }
}
