/*
 * Stand-in for the resources helper of the Netzarchitekten tools library
 * (com.netzarchitekten.tools), which can't be had: theme-aware colours and a context in another
 * language.
 */
package com.netzarchitekten.tools;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class Resources {

	private final Context mContext;

	public Resources(Context context) {
		mContext = context;
	}

	public static int getColor(Context context, int id) {
		return context.getResources().getColor(id, context.getTheme());
	}

	public int getColor(int id) {
		return getColor(mContext, id);
	}

	/**
	 * @param language an ISO 639 language code, e.g. "sl"
	 * @return a context whose resources are those of that language
	 */
	public Context getContextWithNewLocale(String language) {
		Configuration configuration = new Configuration(mContext.getResources().getConfiguration());
		configuration.setLocale(new Locale(language));
		return mContext.createConfigurationContext(configuration);
	}

	/**
	 * @return the context this helper was made with
	 */
	public Context giveUpNewLocaleContext() {
		return mContext;
	}
}
