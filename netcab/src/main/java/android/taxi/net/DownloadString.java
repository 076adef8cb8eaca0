/*
 * Fetches a URL's body as text away from the caller's thread and hands it to a Handler.
 * doInBackground does the request and returns the body, or an empty string on any failure.
 * onPostExecute then posts that result as a message whose what is 0.
 */
package android.taxi.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads the first URL argument as text and sends the handler a message whose obj is the body,
 * or "" when the download failed.
 */
public class DownloadString extends AsyncTask<String, Integer, String> {

	private static final String TAG = DownloadString.class.getSimpleName();

	private Handler callerHandler;

	public DownloadString(Handler callerHandler) {
		this.callerHandler = callerHandler;
	}

	@Override
	protected String doInBackground(String... urlText) {
		HttpURLConnection connection = null;
		try {
			// Only the first argument is used. An empty argument list throws inside this try, so
			// it is caught and also returns "".
			connection = (HttpURLConnection) new URL(urlText[0]).openConnection();
			connection.connect();
			// Any status but 200, even another 2xx, gives "", so the caller cannot tell a failed
			// request from an empty body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "Server returned HTTP " + connection.getResponseCode());
				return "";
			}
			try (InputStream input = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Raw bytes are collected before decoding, so a UTF-8 character split across two
				// 4096-byte reads still decodes correctly.
				byte[] data = new byte[4096];
				int count;
				while ((count = input.read(data)) != -1) {
					body.write(data, 0, count);
				}
				return body.toString(StandardCharsets.UTF_8.name());
			}
		} catch (Exception e) {
			Log.d(TAG, "Download failed: " + e.getMessage());
			return "";
		} finally {
			// Runs on every path, including the early returns above.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		callerHandler.sendMessage(Message.obtain(callerHandler, 0, result));
	}
}
