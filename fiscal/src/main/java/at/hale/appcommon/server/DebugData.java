/*
 * Extends the shared debug data with a fixed toolkit version string; FILENAME is a JSON file name
 * constant.
 */
package at.hale.appcommon.server;

import android.content.Context;

public class DebugData extends com.netzarchitekten.tools.DebugData {
  public static final String FILENAME = "device_data.json";
  public final String hale_toolkit_version;

  public DebugData(Context context) {
    super(context);
    hale_toolkit_version = "2.5.0.36";
  }
}
