/*
 * Server refresh request; showToast stays false when the no-argument constructor is used.
 */
package at.hale.appcommon.event;

public class RefreshServerEvent {
  public final boolean showToast;

  public RefreshServerEvent() {
    this.showToast = false;
  }
  
  public RefreshServerEvent(boolean showToast) {
    this.showToast = showToast;
  }
}
