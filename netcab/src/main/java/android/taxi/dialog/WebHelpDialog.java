/*
 * Shows the app's user manual page from the configured service host in a full-screen, cancelable
 * WebView dialog with a close button.
 */
package android.taxi.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class WebHelpDialog extends TaxiDialog {
    protected static final String TAG = "WebHelpDialog";
    private WebView webView;
    private ImageButton webViewCloseButton;
    private RelativeLayout rlCustomerInReservation;

    public WebHelpDialog(Context context,int id) {
        // Passing true makes the base dialog cancelable and full-screen. The WebHelp type stops a
        // second help dialog from opening while one is shown.
        super(context, id, R.layout.fragment_advertisement_web_view,true, TaxiDialogType.WebHelp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs when the dialog is first shown, after the base constructor has set the layout, so
        // the views below are found in it.
        super.onCreate(savedInstanceState);
        webView=(WebView) findViewById(R.id.adWebView);
        if(webView!=null) {
            webView.setBackgroundColor(Color.BLACK);
    	}
        webViewCloseButton=(ImageButton)findViewById(R.id.adWebViewCloseButton);
    	if(null!=webViewCloseButton){
    		
    		// Dismissing also frees the WebHelp slot, so help can be opened again later.
    		webViewCloseButton.setOnClickListener(v->{
                    dismiss();
    		});
    	}
    	
    	rlCustomerInReservation=(RelativeLayout) findViewById(R.id.rlCustomerInReservation);
    	
    	if (rlCustomerInReservation != null){
    		rlCustomerInReservation.setVisibility(View.GONE);
    	}
        webView.loadUrl("http://" + NetCabSettings.getServiceHost() + "/ApplicationUserManual.aspx" );
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);            //For JavaScript support.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Setting any WebViewClient keeps link clicks inside this WebView instead of handing them
        // to a browser. The empty callbacks ignore page events and load errors.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }
        });
    }
}
