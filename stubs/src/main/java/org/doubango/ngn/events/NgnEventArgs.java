package org.doubango.ngn.events;

import android.os.Parcelable;

/**
 * A stand-in for the doubango NGN stack's event base (not served): the extra under which an event
 * travels in a broadcast.
 */
public abstract class NgnEventArgs implements Parcelable {
    public static final String EXTRA_EMBEDDED = "org.doubango.ngn.events.NgnEventArgs.EXTRA_EMBEDDED";
}
