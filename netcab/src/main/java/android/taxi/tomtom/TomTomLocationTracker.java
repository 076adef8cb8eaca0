/*
 * Writes the given location samples as gzip-compressed CSV rows into one cache file, during
 * construction, and sendTrackingData then posts that file with basic authentication. The
 * constructor must run first, since it sets the file field that the request body reads. The upload
 * result reaches the caller only through the callback: true for a 200 response and false
 * otherwise.
 */
package android.taxi.tomtom;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TomTomLocationTracker {

	public static final Logger log = LoggerFactory.getLogger(TomTomLocationTracker.class);
	private static final MediaType MEDIA_TYPE_CSV = MediaType.parse("text/csv");
	private static final String CSV_SEPARATOR = ",";

	private Context context;

	private File file;
	private List<TomTomDataModel> data;
	private TomTomLocationTrackerInterface callback;

	/**
	 * Called on OkHttp's worker thread, not on the thread that called sendTrackingData.
	 */
	public interface TomTomLocationTrackerInterface{
		void onResponse(boolean received);
	}

	public TomTomLocationTracker(Context context, List<TomTomDataModel> data, TomTomLocationTrackerInterface callback){
		this.context = context;
		this.data = data;
		this.callback = callback;

		// Every new tracker writes to the same cache path, so it replaces the previous batch's
		// file.
		generateCompressedCsv();
	}

	/**
	 * Closing the writer finishes the gzip stream and writes its trailer. On a create or write
	 * failure, the partial file is deleted.
	 */
	private void generateCompressedCsv() {
			//Create a file with a compressed stream
		try (FileOutputStream fileStream = new FileOutputStream(generateFile());
			 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(fileStream)))) {

            //Assign random value from range 1-99999 so every trip has it's own id
			//It is used when trip id equals 0, eg. when no trip is assigned to status
			int randomTripId = (int) (Math.random() * 99999.0 + 1.0);

            //Generate data
			if(data != null && !data.isEmpty()) {
				for (TomTomDataModel model : data) {
					// Every row whose trip id is 0 takes this batch's single random id. For
					// example, Math.random() of 0.5 gives (int)50000.5 = 50000.
					String tripId = (model.getTripId() == 0 ? String.valueOf(randomTripId) : model.getTripId()) + "";
					// Columns are trip id, date-time, latitude, longitude and vehicle type, with
					// no header row. Null or empty data still yields an empty but valid gzip file.
					String row = tripId + CSV_SEPARATOR +
							model.getDateTime() + CSV_SEPARATOR +
							model.getLatitude() + CSV_SEPARATOR +
							model.getLongitude() + CSV_SEPARATOR +
							model.getVehicleType();

					writer.write(row);
					writer.newLine();
				}
			}
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			log.error("Failed creating TomTom data file", e);
			deleteFile();
		} catch (IOException e) {
			log.error("Failed writing TomTom data file", e);
			deleteFile();
		}
	}

	/**
	 * Logs only when an existing file cannot be removed; a file that was never created is ignored.
	 */
	private void deleteFile() {
		if (file != null && file.exists() && !file.delete()) {
			log.error("Failed deleting TomTom data file");
		}
	}

	private File generateFile(){
		// Assigns the field as a side effect, so deleteFile and sendTrackingData use this same
		// path.
		return this.file = new File(context.getCacheDir().getAbsolutePath() + "/sample.csv.gz");
	}

	public void sendTrackingData(){
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		logging.setLevel(HttpLoggingInterceptor.Level.BODY);
		// Keep the credentials out of the request log
		logging.redactHeader("Authorization");

		// The client allows only modern TLS connections, bypasses any system proxy, and gives
		// connect, read and write 30 seconds each.
		OkHttpClient okHttpClient = new OkHttpClient.Builder()
				.addInterceptor(logging)
				.connectionSpecs(Collections.singletonList(ConnectionSpec.MODERN_TLS))
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.proxy(Proxy.NO_PROXY)
				.build();

		// The gzip Content-Encoding header tells the server that the CSV body is compressed,
		// matching how the file was written. The URL and credentials are read from settings on
		// each send.
		Request request = new Request.Builder()
				.url(android.taxi.util.NetCabSettings.getTomTomTrackingUrl())
				.header("Authorization", Credentials.basic(android.taxi.util.NetCabSettings.getTomTomTrackingUsername(), android.taxi.util.NetCabSettings.getTomTomTrackingPassword()))
				.header("Content-Type", "text/csv")
				.header("Content-Encoding", "gzip")
				.post(RequestBody.create(MEDIA_TYPE_CSV, file))
				.build();

		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				log.debug("Failed making a call to TomTom service", e);
				callback.onResponse(false);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
                // Only exactly 200 counts as success, so other 2xx codes report false. The body is
                // closed to release the connection.
                if(response.code() == 200 && response.body() != null){
                    response.body().close();
                    log.debug("TomTom data sent successfully");
					callback.onResponse(true);
                } else if(response.body() != null) {
                    // string() reads the whole error body into the log message and closes it.
                    log.debug("There is a problem with sent TomTom data, " +
                            "response body: " + response.body().string() +
                            " response code: " + response.code());
					callback.onResponse(false);
                } else {
					log.debug("TomTom failed, response code: " + response.code());
					callback.onResponse(false);
				}
			}
		});
	}
}
