/*
 * Shows a web advertisement page from the configured host, with an overlay that times the most
 * recently added job whenever more than one job is held. onCreateView wires the views, starts the
 * overlay through showCustomerInReservation and loads the page. If CustomWebViewClient reports a
 * video path, the fallback video plays while the web view is paused, and it is resumed when the
 * video ends. A background Timer calls displayTimer once a second, and displayTimer posts its view
 * updates to the UI thread. bindInterfaces must run before any touch or click, because those
 * handlers call mListener and mActivityInterface directly.
 */
package android.taxi.uifragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.taxi.ActivityInterface;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.model.Model;
import android.taxi.net.CustomWebChromeClient;
import android.taxi.net.CustomWebViewClient;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementWebViewFragment extends Fragment implements IAdvertisementFragment
{
	protected final static String TAG = "AdvertisementFragment";

	private WebView webView;
	private ImageButton webViewCloseButton;
	private RelativeLayout rlCustomerInReservation;
	private TextView customerInReservationTimer;
	private ImageView fallbackImage;
	private VideoView vvFallbackVideo;

	/**
	 * One-second ticker for the overlay; showCustomerInReservation cancels and replaces it each
	 * time it runs, and onDestroyView cancels it.
	 */
	private Timer reservationTimer;

	private AdvertisementFragmentInterface	mListener;
	private ActivityInterface				mActivityInterface;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_advertisement_web_view, container, false);

		// Enable remote debugging of web contents.
		if ( Build.VERSION.SDK_INT >= 19 )
		{
			WebView.setWebContentsDebuggingEnabled(true);
		}

		webView = view.findViewById(R.id.adWebView);
		webView.setBackgroundColor(Color.BLACK);

		webViewCloseButton = view.findViewById(R.id.adWebViewCloseButton);
		// The button does not hide anything itself; it reports to the listener, which decides what
		// to show next.
		webViewCloseButton.setOnClickListener(v -> mListener.onAdvertSelected());

		rlCustomerInReservation = view.findViewById(R.id.rlCustomerInReservation);
		// Opens details for the last job in the Model list, the same job whose time displayTimer
		// shows.
		rlCustomerInReservation.setOnClickListener(v -> mActivityInterface.showTargetInformation(Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1)));
		customerInReservationTimer = rlCustomerInReservation.findViewById(R.id.tvCustomerInReservationTimer);
		if ( !NetCabSettings.getEnableCustomerInReservationTimer() )
		{
			customerInReservationTimer.setVisibility(View.GONE);
		}

        // Runs after customerInReservationTimer has been looked up, because the first tick is
        // scheduled with no delay and writes to that view.
        showCustomerInReservation();

		fallbackImage = view.findViewById(R.id.adWebViewFallbackImage);

		vvFallbackVideo = view.findViewById(R.id.vvFallbackVideo);
		// Undoes the pause applied when the fallback video started, so the advert page carries on
		// after the video ends.
		vvFallbackVideo.setOnCompletionListener(mp -> {
			vvFallbackVideo.setVisibility(View.GONE);

			webView.onResume();
			webView.resumeTimers();
		});

		webView.loadUrl("http://" + NetCabSettings.getAdvertisementHost() + "/AndroidTaxiAdverts.aspx");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// The third argument receives a video path; views are touched only inside runOnUiThread,
		// so the switch to video happens on the UI thread whichever thread calls back.
		webView.setWebViewClient(new CustomWebViewClient(getContext(), fallbackImage, s -> this.getActivity().runOnUiThread(() -> {
			vvFallbackVideo.setVisibility(View.VISIBLE);
			vvFallbackVideo.setVideoPath(s);
			vvFallbackVideo.start();

			webView.onPause();
			webView.pauseTimers();
		})));
		webView.setWebChromeClient(new CustomWebChromeClient());

		// Returning false leaves the event unconsumed, so the page still scrolls and follows links
		// after the listener is told.
		webView.setOnTouchListener((v, event) -> {
			mListener.onAdvertSelected();

			return false;
		});

		return view;
	}

	/**
	 * Restarts the ticker, with no delay and a 1000 ms period. The overlay shows only when more
	 * than one job is held and the setting is on; otherwise it is hidden and no ticker runs.
	 */
	private void showCustomerInReservation()
	{
		if ( reservationTimer != null )
		{
			reservationTimer.cancel();
			reservationTimer = null;
		}
		if ( rlCustomerInReservation != null )
		{
			if ( Model.getMyJobsCount() > 1 && NetCabSettings.getEnableCustomerInReservation() )
			{
				rlCustomerInReservation.setVisibility(View.VISIBLE);
				reservationTimer = new Timer();
				reservationTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						displayTimer();
					}
				}, 0, 1000);
			}
			else
			{
				rlCustomerInReservation.setVisibility(View.GONE);
			}
		}
	}

	private void displayTimer()
	{
		// Timer ticks can outlive the activity attachment; a detached fragment skips the tick.
		if ( getActivity() == null )
		{
			return;
		}

		getActivity().runOnUiThread(() -> {
			try
			{
				// With no last job, the defaults make the elapsed time roughly zero and take the
				// delay from the setting.
				Target target = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);

				long reservationStartTime = System.currentTimeMillis();
				int reservationDelayTime = NetCabSettings.getNoCustomerButtonDelayTime();
				int driverAnnouncedTravelTime = 0;
				int secondsToTarget = 0;

				if ( target != null )
				{
					reservationStartTime = target.getMillisTargetReceived();
					secondsToTarget = target.getSecondsToTarget();
					reservationDelayTime = target.getTargetCancelTime();
					driverAnnouncedTravelTime = target.getDriverAnnouncedPickupMin();
				}

				long diff = System.currentTimeMillis() - reservationStartTime;
				long timeToTarget_sec;

				// Three countdown formulas, chosen by company id. Default example: secondsToTarget
				// 600, diff 120000 ms and delay 60 s give 600000 - 120000 - 60000 = 420000 ms,
				// which is shown as 7:00.
				if ( NetCabSettings.getEnableTimerDesc() )
				{
					if ( NetCabSettings.getCompanyId() == 150 )
					{
						long temp = secondsToTarget * 1000 - diff;
						timeToTarget_sec = temp - (driverAnnouncedTravelTime * 60 * 1000);
					}
					else if ( NetCabSettings.getCompanyId() == 815 )
					{
						timeToTarget_sec = (driverAnnouncedTravelTime * 60 * 1000) - diff;
					}
					else
					{
						timeToTarget_sec = secondsToTarget * 1000 - diff - reservationDelayTime * 1000;
					}
				}
				else
				{
					// This count-up adds elapsed time beyond the target offset to the announced
					// minutes. Example: 5 min announced, secondsToTarget 300 and diff 60000 give
					// 300000 + (60000 - 300000) = 60000 ms, which is 1:00.
					timeToTarget_sec = (driverAnnouncedTravelTime * 60 * 1000) + (diff - (secondsToTarget * 1000));
				}

				if ( NetCabSettings.getEnableTimerDesc() )
				{
					// Once overdue, one extra second is subtracted, so -500 ms becomes -1500 and
					// shows "- 0:01" instead of "- 0:00".
					if ( timeToTarget_sec < 0 )
					{
						timeToTarget_sec -= 1000;
					}
					// Minutes come from whole 60000 ms blocks of the magnitude, and seconds from
					// the remainder: 1500 gives 0 min, 1 s.
					int min = (int) ((Math.abs(timeToTarget_sec) / 1000) / 60);
					int sec = (int) ((Math.abs(timeToTarget_sec) - (60000 * min)) / 1000);

					// getResources needs an attached fragment, so the text colour is set only
					// while added. The text itself is still updated.
					if ( isAdded() )
					{
						// Overdue time turns red except for company ids 100 and 101, which keep
						// the theme colour.
						if ( timeToTarget_sec < 0 && NetCabSettings.getCompanyId() != 100 && NetCabSettings.getCompanyId() != 101 )
						{
							customerInReservationTimer.setTextColor(getResources().getColor(R.color.red));
						}
						else
						{
							if ( AndroidTaxiActivity.getAppTheme() == 0 )
							{
								customerInReservationTimer.setTextColor(getResources().getColor(R.color.dark_red));
							}
							else
							{
								customerInReservationTimer.setTextColor(getResources().getColor(R.color.gray));
							}
						}
					}
					String time = "";
					// Single-digit seconds get a leading zero, for example 7:05. For companies
					// other than 100 and 101, a minus prefix marks zero or overdue time.
					if ( sec > 9 )
					{
						if ( timeToTarget_sec <= 0 && NetCabSettings.getCompanyId() != 100 && NetCabSettings.getCompanyId() != 101 )
						{
							time = "- " + min + ":" + sec;
						}
						else
						{
							time = min + ":" + sec;
						}
					}
					else
					{
						if ( timeToTarget_sec <= 0 && NetCabSettings.getCompanyId() != 100 && NetCabSettings.getCompanyId() != 101 )
						{
							time = "- " + min + ":0" + sec;
						}
						else
						{
							time = min + ":0" + sec;
						}
					}

					customerInReservationTimer.setText(time);
				}
				else
				{
					// The count-up branch has no sign and no red state, only the theme colour.
					int min = (int) ((Math.abs(timeToTarget_sec) / 1000) / 60);
					int sec = (int) ((Math.abs(timeToTarget_sec) - (60000 * min)) / 1000);

					if ( isAdded() )
					{
						if ( AndroidTaxiActivity.getAppTheme() == 0 )
						{
							customerInReservationTimer.setTextColor(getResources().getColor(R.color.dark_red));
						}
						else
						{
							customerInReservationTimer.setTextColor(getResources().getColor(R.color.gray));
						}
					}
					String time = "";
					if ( sec > 9 )
					{
						time = min + ":" + sec;
					}
					else
					{
						time = min + ":0" + sec;
					}

					customerInReservationTimer.setText(time);
				}
			}
			catch ( NullPointerException ex )
			{
				ex.printStackTrace();
			}
		});
	}

	@Override
	public void bindInterfaces(AdvertisementFragmentInterface advListener, ActivityInterface activityInterface)
	{
		mListener = advListener;
		mActivityInterface = activityInterface;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// pauseTimers acts on JavaScript timers for every WebView in the process, not only this
		// one.
		webView.onPause();
		webView.pauseTimers();

		Log.d(TAG, "onPause");
	}

	@Override
	public void onResume()
	{
		super.onResume();

		webView.onResume();
		webView.resumeTimers();
		// Reloads the advert page on every resume, so the content is fetched again after
		// returning.
		webView.loadUrl("http://" + NetCabSettings.getAdvertisementHost() + "/AndroidTaxiAdverts.aspx");

		Log.d(TAG, "onResume");
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Stops the ticker so it no longer posts updates for a view that is gone.
		if ( reservationTimer != null )
		{
			reservationTimer.cancel();
			reservationTimer = null;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Only mListener is cleared; mActivityInterface keeps its reference.
		mListener = null;
	}

	@Override
	public void refreshView()
	{
		// Re-evaluates overlay visibility and restarts the ticker, for example after the job count
		// changes.
		showCustomerInReservation();
	}
}
