/*
 * Stand-in for the animated menu item of the Netzarchitekten tools library
 * (com.netzarchitekten.tools), which can't be had: a spinner takes the item's place while busy.
 */
package com.netzarchitekten.tools;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class AnimatedMenuItem {

	private final Activity mActivity;
	private final MenuItem mItem;

	public AnimatedMenuItem(Activity activity, Menu menu, int itemId) {
		mActivity = activity;
		mItem = menu.findItem(itemId);
	}

	public MenuItem get() {
		return mItem;
	}

	public void startAnimation() {
		if (mItem.getActionView() == null) {
			mItem.setActionView(new ProgressBar(mActivity));
		}
	}

	public void stopAnimation() {
		mItem.setActionView(null);
	}
}
