/*
 * Marker event with no fields; its class alone is the message.
 */
package at.hale.appcommon.event;

public class CheckServerEvent {
}
