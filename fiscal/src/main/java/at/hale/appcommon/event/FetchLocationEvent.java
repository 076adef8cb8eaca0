/*
 * Request holding a Callback; whoever handles it answers by calling setLocation with longitude,
 * latitude and address.
 */
package at.hale.appcommon.event;

public class FetchLocationEvent {
  public static interface Callback {
    public void setLocation(Double longitude, Double latitude, String address);
  }

  public final Callback callback;
  
  public FetchLocationEvent(Callback callback) {
    this.callback = callback;
  }
}
