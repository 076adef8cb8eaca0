/*
 * Request carrying a Callback through which the handler reports the selected VAT rate as a long.
 */
package at.hale.appcommon.event;

public class GetSelectedVatRateEvent {
  public static interface Callback {
    public void setVatRate(long rate);
  }

  public final Callback callback;
  
  public GetSelectedVatRateEvent(Callback callback) {
    this.callback = callback;
  }
}
