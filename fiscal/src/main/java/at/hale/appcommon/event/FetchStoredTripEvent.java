/*
 * Holds a trip and a simulated flag; the no-argument constructor gives a null trip with simulated
 * false.
 */
package at.hale.appcommon.event;

import at.hale.toolkit.Trip;

public class FetchStoredTripEvent {
  public final boolean simulated;
  public final Trip trip;
  
  public FetchStoredTripEvent() {
    this.simulated = false;
    this.trip = null;
  }

  public FetchStoredTripEvent(boolean simulated, Trip trip) {
    this.simulated = simulated;
    this.trip = trip;
  }
}
