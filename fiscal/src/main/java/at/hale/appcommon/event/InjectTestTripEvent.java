/*
 * Field-less marker event whose class is its entire content.
 */
package at.hale.appcommon.event;

public class InjectTestTripEvent {
}
