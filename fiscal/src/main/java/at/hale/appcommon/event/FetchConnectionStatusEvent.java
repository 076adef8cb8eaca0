/*
 * Empty marker event; its class is the only information it carries.
 */
package at.hale.appcommon.event;

public class FetchConnectionStatusEvent {
}
