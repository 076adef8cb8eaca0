/*
 * Stand-in for the debug data base class of the Netzarchitekten tools library
 * (com.netzarchitekten.tools), which can't be had. The app only extends it.
 */
package com.netzarchitekten.tools;

import android.content.Context;

public class DebugData {

	public DebugData(Context context) {
	}
}
