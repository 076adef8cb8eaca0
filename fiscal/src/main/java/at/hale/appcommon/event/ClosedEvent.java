/*
 * Field-less marker event whose class alone carries its meaning.
 */
package at.hale.appcommon.event;

public class ClosedEvent {
}
