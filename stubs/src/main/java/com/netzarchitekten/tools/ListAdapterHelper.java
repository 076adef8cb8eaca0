/*
 * Stand-in for the list adapter helper of the Netzarchitekten tools library
 * (com.netzarchitekten.tools), which can't be had: a SimpleAdapter over rows of string maps.
 */
package com.netzarchitekten.tools;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListAdapterHelper {

	public final List<HashMap<String, String>> data = new ArrayList<>();
	public final SimpleAdapter adapter;

	private final String[] mKeys;

	/**
	 * @param keys    the keys of each row; the first viewIds.length of them are shown
	 * @param viewIds the views of the layout that show them
	 */
	public ListAdapterHelper(Context context, int layout, String[] keys, int[] viewIds) {
		mKeys = keys;
		adapter = new SimpleAdapter(context, data, layout, keys, viewIds);
	}

	/**
	 * Adds a row; the values are given in the order of the keys. Shown after {@link #commit()}.
	 */
	public ListAdapterHelper add(String[] values) {
		HashMap<String, String> row = new HashMap<>();
		for (int i = 0; i < mKeys.length && i < values.length; i++) {
			row.put(mKeys[i], values[i]);
		}
		data.add(row);
		return this;
	}

	public ListAdapterHelper clear() {
		data.clear();
		return this;
	}

	public void commit() {
		adapter.notifyDataSetChanged();
	}

	public Map<String, ?> getItem(int position) {
		return data.get(position);
	}
}
