/*
 * Field-less marker event; receiving its type is the whole signal.
 */
package at.hale.appcommon.event;

public class ConnectedEvent {
}
