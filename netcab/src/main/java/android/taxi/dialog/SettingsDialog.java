/*
 * Shows a warning about one device setting, chosen by the wSetting code, while a sound plays, then
 * opens the matching system settings screen. Pressing the neutral button sets mRedirected and
 * redirects. A dismissal any other way still redirects, through onDismiss, as long as the fragment
 * is still attached, so the user is always sent on. The MediaPlayer is created per dialog and
 * released in onDestroy.
 */
package android.taxi.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.taxi.R;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SettingsDialog extends DialogFragment {
	public static final int SET_WIFI = 0;
	public static final int SET_GPS = 1;
	public static final int SET_MOBILEDATA = 2;
	public static final int SET_AIRPLANEMODE = 3;
	public static final int NO_SIMCARD = 4;
	public static final int SET_NETWORK_PROVIDER = 5;
	public static final int SET_ACCESS_POINT = 6;
	
	/**
	 * Must be set before the dialog is shown; left unset it is 0, which is SET_WIFI. An unknown
	 * value gives an empty title and message and no redirect.
	 */
	public int wSetting;
	
	private MediaPlayer mpCancel;
	private boolean mRedirected;
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Releases any player left from an earlier dialog creation, so recreating the dialog does
		// not leak one.
		if (mpCancel != null)
			mpCancel.release();
		mpCancel = MediaPlayer.create(getActivity(), R.raw.ptt_on_hold);
		mpCancel.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mpCancel.setLooping(false);
		String cancelWitder = "";
		String actionSetting = "";
		switch (wSetting) {
		case SET_WIFI:
			cancelWitder = getResources().getString(R.string.wifiTitle);
			actionSetting = getResources().getString(R.string.wifiMessage);
			break;
		case SET_GPS:
			cancelWitder = getResources().getString(R.string.gpsTitle);
			actionSetting = getResources().getString(R.string.gpsMessage);;
			break;
		case SET_MOBILEDATA:
			cancelWitder = getResources().getString(R.string.mobileDataTitle);
			actionSetting = getResources().getString(R.string.mobileDataMessage);;
			break;
		case SET_AIRPLANEMODE:
			cancelWitder = getResources().getString(R.string.airplaneModeTitle);
			actionSetting = getResources().getString(R.string.ariplaneModeMessage);;
			break;
		case NO_SIMCARD:
			cancelWitder = getResources().getString(R.string.noSimTitle);
			actionSetting = getResources().getString(R.string.noSimMessage);;
			break;
		case SET_NETWORK_PROVIDER:
			cancelWitder = getResources().getString(R.string.networkProviderTitle);
			actionSetting = getResources().getString(R.string.networkProviderMessage);;
			break;
		case SET_ACCESS_POINT:
			cancelWitder = getResources().getString(R.string.accessPointTitle);
			actionSetting = getResources().getString(R.string.accessPointMessage);;
			break;
		default:
			break;
		}

		
		AlertDialog.Builder dialogCreator = new AlertDialog.Builder(getActivity());
		//create a dialog:
		dialogCreator.setTitle(cancelWitder);
		dialogCreator.setMessage(actionSetting);
		dialogCreator.setNeutralButton(R.string.btnDialogContinue, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Setting the flag first stops onDismiss, which runs after this button closes the
				// dialog, from redirecting a second time.
				mRedirected = true;
				stopCancelPlayback();
				redirectToSettings();
			}
		});
		//return dialog
		startCancelPlayback();
		return dialogCreator.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The attachment checks avoid calling startActivity on a fragment that is being removed or
		// is detached.
		if (!mRedirected && !isRemoving() && !isDetached() && isAdded()) {
			stopCancelPlayback();
			redirectToSettings();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mpCancel != null) {
			mpCancel.release();
			mpCancel = null;
		}
	}
	
	private void redirectToSettings() {
		// Each code maps to its own intent. Mobile data and access point target explicit settings
		// components, and the no-SIM case returns to the home screen.
		if (!isRemoving() && !isDetached() && isAdded()) {
			switch (wSetting) {
			case SET_WIFI:
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				break;
			case SET_GPS:
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				break;
			case SET_MOBILEDATA:
				Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
				ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.MobileNetworkSettings");
				intent.addCategory(Intent.ACTION_MAIN);
				intent.setComponent(cn);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case SET_AIRPLANEMODE:
				startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
				break;
			case NO_SIMCARD:
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				break;
			case SET_NETWORK_PROVIDER:
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				break;
			case SET_ACCESS_POINT:
				Intent intentApn = new Intent(Intent.ACTION_MAIN, null);
                intentApn.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn_apn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                intentApn.setComponent(cn_apn);
                intentApn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentApn);
				break;
			default:
				break;
			}
		}
	}

	private void startCancelPlayback() {
		if (mpCancel != null && !mpCancel.isPlaying())
			mpCancel.start();
	}

	private void stopCancelPlayback() {
		try {
			if (mpCancel != null && mpCancel.isPlaying()) {
				mpCancel.stop();
				// A stopped MediaPlayer must be prepared again before start() can work, so this
				// keeps the player reusable. prepare() can throw, which is only logged.
				mpCancel.prepare();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	//Interface to parent
	SettingsDialogListener mListener;
	
	public interface SettingsDialogListener{
		public void onSettingsDialogListenerDismissClick(DialogFragment dialog);
	}
}
