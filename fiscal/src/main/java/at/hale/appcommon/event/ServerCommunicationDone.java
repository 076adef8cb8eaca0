/*
 * Outcome of server communication: an ok flag and an error message, both stored as given.
 */
package at.hale.appcommon.event;

public class ServerCommunicationDone {
  public final String errorMessage;
  public final boolean ok;
  
  public ServerCommunicationDone(boolean ok, String errorMessage) {
    this.ok = ok;
    this.errorMessage = errorMessage;
  }
}
