/*
 * Carries the id passed to its constructor as newOwnerId.
 */
package at.hale.appcommon.event;

public class OwnerChangedEvent {
  public final long newOwnerId;
  
  public OwnerChangedEvent(long id) {
    newOwnerId = id;
  }
}
