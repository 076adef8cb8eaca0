/*
 * Stand-in for the view helper of the Netzarchitekten tools library (com.netzarchitekten.tools),
 * which can't be had: show (VISIBLE), hide (GONE) and cloak (INVISIBLE) views, statically or
 * chained on one view at a time.
 */
package com.netzarchitekten.tools;

import android.view.View;
import android.view.ViewParent;

public class ViewHelper {

	private View mView;

	public ViewHelper(View view) {
		mView = view;
	}

	private static void set(int visibility, View... views) {
		for (View view : views) {
			if (view != null) {
				view.setVisibility(visibility);
			}
		}
	}

	private static View view(ViewParent parent) {
		return parent instanceof View ? (View) parent : null;
	}

	public static void show(View... views) {
		set(View.VISIBLE, views);
	}

	public static void show(ViewParent parent) {
		show(view(parent));
	}

	public static void hide(View... views) {
		set(View.GONE, views);
	}

	public static void hide(ViewParent parent) {
		hide(view(parent));
	}

	public static void cloak(View... views) {
		set(View.INVISIBLE, views);
	}

	/**
	 * Shows the view if visible is true, otherwise hides it.
	 */
	public static void toggle(View view, boolean visible) {
		set(visible ? View.VISIBLE : View.GONE, view);
	}

	public static void toggle(ViewParent parent, boolean visible) {
		toggle(view(parent), visible);
	}

	public ViewHelper setView(View view) {
		mView = view;
		return this;
	}

	public ViewHelper show() {
		show(mView);
		return this;
	}

	public ViewHelper hide() {
		hide(mView);
		return this;
	}
}
