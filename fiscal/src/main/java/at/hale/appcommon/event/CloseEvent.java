/*
 * Close request naming a Bluetooth type; the no-argument constructor leaves that type null.
 */
package at.hale.appcommon.event;

import at.hale.appcommon.Bluetooth;

public class CloseEvent {
  public final Bluetooth.Type type;
  
  public CloseEvent() {
    this(null);
  }
  
  public CloseEvent(Bluetooth.Type type) {
    this.type = type;
  }
}
