/*
 * Marker event with no fields; only its type carries meaning.
 */
package at.hale.appcommon.event;

public class FetchTaxiStatusEvent {
}
