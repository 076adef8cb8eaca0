/*
 * Carries an authentication failure as an exception plus a toast flag; the string constructor
 * wraps the message in a plain Exception.
 */
package at.hale.appcommon.event;

public class AuthenticationErrorEvent {
  public final Exception exception;
  public final boolean toast;
  
  public AuthenticationErrorEvent(Exception exception, boolean toast) {
    this.exception = exception;
    this.toast = toast;
  }
  
  public AuthenticationErrorEvent(String error, boolean toast) {
    this.exception = new Exception(error);
    this.toast = toast;
  }
}
