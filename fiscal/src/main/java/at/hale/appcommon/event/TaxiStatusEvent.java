/*
 * Pairs a device status with a Mode that says where it came from; the one-argument constructor
 * assumes TAXIMETER, so only MANUAL needs the second argument.
 */
package at.hale.appcommon.event;

import at.hale.toolkit.HaleDevice;

public class TaxiStatusEvent {
  public static enum Mode {
    TAXIMETER, MANUAL;
  }
  public final HaleDevice.Status status;
  public final Mode mode;
  
  public TaxiStatusEvent(HaleDevice.Status status) {
    this(status, Mode.TAXIMETER);
  }
  
  public TaxiStatusEvent(HaleDevice.Status status, Mode mode) {
    this.status = status;
    this.mode = mode;
  }
}
