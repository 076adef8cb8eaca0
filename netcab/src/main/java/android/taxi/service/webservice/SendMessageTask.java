/*
 * Runs one web-service call off the UI thread. onPreExecute may open a progress dialog.
 * doInBackground posts the request's JSON and turns the reply into a response or null.
 * onPostExecute closes the dialog and reports both request and reply to the listener. The request
 * is kept in mRequest during the background step so the UI-thread callback can pass it back.
 */
package android.taxi.service.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.taxi.AndroidTaxiActivity;
import android.taxi.dialog.IndeterminateProgressDialog;
import android.taxi.util.NetCabSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts one TaxiMessage as JSON to http://<service host>/NetCabAppServer.asmx/<type> and hands the
 * request and the parsed reply to the listener. The reply is null when the service could not be
 * reached or answered with a fault. A cancelled task calls no listener.
 */
public class SendMessageTask extends AsyncTask<TaxiMessage, Void, TaxiMessageResponse> {

    public interface SendMessageTaskListener {
        void onMessageSent(TaxiMessage request, TaxiMessageResponse response);
    }

    private static final Logger log = LoggerFactory.getLogger(SendMessageTask.class);
    private final SendMessageTaskListener mListener;
    private final Context mCtx;
    private final boolean mShowProgress;
    private IndeterminateProgressDialog mProgressDialog;
    private TaxiMessage mRequest;

    public SendMessageTask(SendMessageTaskListener listener, Context ctx) {
        this(listener, ctx, false);
    }

    public SendMessageTask(SendMessageTaskListener listener, Context ctx, boolean showProgress) {
        mListener = listener;
        mCtx = ctx;
        mShowProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is created only when asked for, so both dismiss paths check it for null.
        if (mShowProgress) {
            mProgressDialog = new IndeterminateProgressDialog(mCtx, AndroidTaxiActivity.getAppTheme(), this);
        }
    }

    @Override
    protected TaxiMessageResponse doInBackground(TaxiMessage... messages) {
        // Only the first message is sent; any further arguments are ignored.
        mRequest = messages[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + NetCabSettings.getServiceHost() + "/NetCabAppServer.asmx/" + mRequest.getType(false));
            connection = (HttpURLConnection) url.openConnection();
            // A connect over 10 s or a single read over 20 s throws and ends in the catch below,
            // which returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(mRequest.toJson().getBytes(StandardCharsets.UTF_8));
            }
            boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // A non-200 reply is read from the error stream so its fault message can be logged;
            // getErrorStream may give null, which the loop's null check turns into an empty body.
            try (InputStream is = ok ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while (is != null && (n = is.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            }
            // An empty or non-JSON body makes this constructor throw, so the catch returns null.
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            // A 200 reply still counts as failed when it carries an ExceptionType member.
            if (!ok || json.has("ExceptionType")) {
                log.warn(mRequest.getType(false) + " failed: " + json.optString("Message"));
                return null;
            }
            TaxiMessageResponse response = mRequest.parseResponseFromJson(json);
            response.fromJson(json);
            return response;
        } catch (Exception e) {
            log.warn("Web service " + mRequest.getType(false) + " not reached", e);
            return null;
        } finally {
            // Runs on every path, including the early return for a fault, so the connection is
            // always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TaxiMessageResponse response) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Runs on the UI thread after doInBackground has finished, so mRequest is already set
        // here.
        mListener.onMessageSent(mRequest, response);
    }

    @Override
    protected void onCancelled() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
