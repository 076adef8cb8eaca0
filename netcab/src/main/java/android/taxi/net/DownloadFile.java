package android.taxi.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.taxi.adverts.Advert;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the first URL argument to a file, then sends the handler either the file name or, when
 * an impression link was given, an Advert. The result string is null on success and error text
 * otherwise.
 */
public class DownloadFile extends AsyncTask<String, Integer, String> {

	private static final String TAG = DownloadFile.class.getSimpleName();

	public static final Logger log = LoggerFactory.getLogger(DownloadFile.class);
	private String logImpression;
    private String location;
	private double lengthOfFile;
	private Handler callerHandler;
	private String fileName;
	private long downloadStartTime;

	/**
	 * Starts below zero so the first progress value, even 0, is logged; after that only increases
	 * are logged.
	 */
	private int lastProgress = -1;
	/**
	 * Held weakly so a pending download does not keep the context alive.
	 */
	private WeakReference<Context> context;

	public DownloadFile(Handler callerHandler, String fileName, Context context){
	    this.callerHandler = callerHandler;
	    this.fileName = fileName;
	    this.location = "/AndroidTaxi/";
	    this.logImpression = null;
	    this.context = new WeakReference<>(context);
    }

    public DownloadFile(Handler callerHandler, String fileName, String logImpression, Context context) {
	    this.callerHandler = callerHandler;
	    this.fileName = fileName;
	    this.location = "/AndroidTaxi/";
	    this.logImpression = logImpression;
	    this.context = new WeakReference<>(context);
    }

    @Override
	protected String doInBackground(String... urlText) {
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlText[0]);
			Log.d(TAG, "Downloading: " + url.toString());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Authorization", "Basic");
			connection.connect();

			// this will be useful to display download percentage
			// might be -1: server did not report the length
			lengthOfFile = connection.getContentLength();

			// expect HTTP 200 OK, so we don't mistakenly save error report 
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				// This text becomes the result; onPostExecute logs it and sends the handler no
				// message.
				return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
			}

			// download the file
			input = connection.getInputStream();
			// Above API 28 the file goes to the app's own external pictures directory. Older
			// versions write under /AndroidTaxi/ on shared storage.
			if(android.os.Build.VERSION.SDK_INT > 28) {
				writeFileToAppDirectory(input);
			} else {
				File sdcard = Environment.getExternalStorageDirectory();
				File file = new File(sdcard.getAbsolutePath() + location + fileName);
				File dir = file.getParentFile();
				if (!dir.exists() && !dir.mkdirs())
					throw new IllegalStateException("Couldn't create dir: " + dir);
				file.createNewFile();
				output = new FileOutputStream(file);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// stop if the task was cancelled
					if (isCancelled()) {
						input.close();
						// After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so
						// the handler gets no message.
						return null;
					}
					// publishing the progress....
					publishProgress((int) (total * 100 / lengthOfFile));
					output.write(data, 0, count);
				}
			}

		} catch (Exception e) {
			return e.toString();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {

			}
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		downloadStartTime = System.currentTimeMillis();
		Log.d(TAG, "Starting download.");
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if(progress[0] > lastProgress){
		    lastProgress = progress[0];
            Log.d(TAG, String.format("progress of %s is %s percent", fileName, progress[0]));
        }
	}

	@Override
	protected void onPostExecute(String result) {
	    // A failed download reports nothing, so no advert is listed with a missing or partial file.
	    if (result != null) {
	        Log.d(TAG, "Download of " + fileName + " failed: " + result);
	        return;
	    }
	    // The size is shown in MB, so 5242880 bytes logs 5.00. The time is in whole minutes, so
	    // anything under 60 seconds logs 0.
	    Log.d(TAG, String.format("Download of %s done. Download of %.2f MB took %d minutes.",
                fileName, lengthOfFile/1024/1024,
                (System.currentTimeMillis()-downloadStartTime)/1000/60));
	    Message resultMessage = Message.obtain();
	    resultMessage.obj = fileName;
	    //if the download was advert related, return to the callback an advert object having a filename and the impression link
        if(logImpression != null){
	        Advert a = new Advert(fileName, 0);
	        a.setImpressionLink(logImpression);
	        resultMessage.obj = a;
        }
	    callerHandler.sendMessage(resultMessage);
	}

	/**
	 * Writes the stream under the file name with "adverts/" and "images/" removed. Failures are
	 * logged and rethrown, so the download reports an error.
	 */
	private void writeFileToAppDirectory(InputStream inputStream){

	    try{

            File myDirectory = context.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            //strip the "adverts/" and "images/" parts from the file name
            File file = new File(myDirectory, fileName.replace("adverts/", "").replace("images/", "") );
            if (! file.exists()){
                file.createNewFile();
            }
            // FileOutputStream truncates, so an existing file is overwritten.
            OutputStream outputStream = new FileOutputStream(file);
            try {
                byte[] data = new byte[8192];
                int read;
                while ((read = inputStream.read(data)) != -1) {
                    outputStream.write(data,0,read);
                }
                inputStream.close();
            } finally {
                outputStream.close();
            }


        } catch (Exception e) {
            log.debug("Failed saving advert file, exception: ", e);
            throw new IllegalStateException(e);
        }

    }

}
