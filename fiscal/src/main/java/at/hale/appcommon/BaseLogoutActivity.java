/*
 * Drives the logout screen, whose buttons print a shift receipt, end the shift or go back. A print
 * tap while logged in hands over to the subclass's endShift(true). Logged out, it locks the
 * buttons, shows the progress bar and posts a PrintEvent on mEb, and a later PrintedEvent unlocks
 * the buttons again. onResume can press print by itself, and setConnectionStatus enables that
 * button only while the connection is CONNECTED.
 */
package at.hale.appcommon;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import at.hale.appcommon.event.PrintEvent;
import at.hale.appcommon.event.PrintedEvent;

import com.netzarchitekten.tools.ViewHelper;

public abstract class BaseLogoutActivity extends ConnectionObserverActivity {

	protected static final String AUTO_PRINT = "at.hale.appcommon.auto_print";

	protected Button mPrintBt;

	protected Button mLogoutBt;

	protected Button mBackBt;

	protected ProgressBar mProgressBar;

	@Override
	public void onClick(final View v) {
		super.onClick(v);

		if (mPrintBt.equals(v)) {
			if (isLoggedIn()) {
				endShift(true);
			} else {
				// All three buttons are disabled until the PrintedEvent arrives, so a second tap
				// cannot post a second PrintEvent.
				mLogoutBt.setEnabled(false);
				mPrintBt.setEnabled(false);
				mBackBt.setEnabled(false);
				ViewHelper.show(mProgressBar);
				mEb.post(new PrintEvent());
			}
		} else if (mLogoutBt.equals(v)) {
			endShift(false);
		} else if (mBackBt.equals(v)) {
			finish();
		}
	}

	protected abstract void endShift(final boolean print);

	protected abstract boolean isLoggedIn();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.activity_logout);

		super.onCreate(savedInstanceState);

		mProgressBar = (ProgressBar) findViewById(R.id.print_progress);
		ViewHelper.cloak(mProgressBar);

		mPrintBt = (Button) findViewById(R.id.print_shift_receipt);
		mPrintBt.setOnClickListener(this);

		mLogoutBt = (Button) findViewById(R.id.logout);
		mLogoutBt.setOnClickListener(this);

		mBackBt = (Button) findViewById(R.id.back);
		mBackBt.setOnClickListener(this);

		// Logged out, there is no shift to end, so the buttons are relabelled and the back button
		// is hidden.
		if (!isLoggedIn()) {
			mPrintBt.setText(R.string.Print_Shift_Receipt);
			mLogoutBt.setText(R.string.Leave);
			ViewHelper.cloak(mBackBt);
		}
	}

	public void onEvent(final PrintedEvent event) {
		ViewHelper.cloak(mProgressBar);
		mLogoutBt.setEnabled(true);
		mPrintBt.setEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Print starts by itself if the subclass asks for it or the intent carries AUTO_PRINT, but
		// only while connected. It goes through onClick, so it takes the same path as a tap and
		// fires again on every resume.
		if ((isAutoShiftReceipt() || getIntent().getBooleanExtra(AUTO_PRINT, false)) &&
				this.mConnectionStatus == Bluetooth.Status.CONNECTED) {
			onClick(mPrintBt);
		}
	}

	@Override
	protected Bluetooth.Status setConnectionStatus(final Bluetooth.Status status) {
		final Bluetooth.Status correctedStatus = super.setConnectionStatus(status);

		// Uses the status that the superclass returns, not the raw argument.
		mPrintBt.setEnabled(correctedStatus == Bluetooth.Status.CONNECTED);

		return correctedStatus;
	}

	protected abstract boolean isAutoShiftReceipt();
}
