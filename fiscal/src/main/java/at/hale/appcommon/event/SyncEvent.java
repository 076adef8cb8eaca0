/*
 * Sync request whose ackResync flag is false unless passed explicitly.
 */
package at.hale.appcommon.event;

public class SyncEvent {
  public final boolean ackResync;

  public SyncEvent() {
    this.ackResync = false;
  }
  
  public SyncEvent(boolean ackResync) {
    this.ackResync = ackResync;
  }
}
