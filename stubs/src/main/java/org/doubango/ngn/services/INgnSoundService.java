package org.doubango.ngn.services;

/**
 * A stand-in for the doubango NGN stack's sound service (not served): stops the ring tones of a
 * call; this stand-in plays none.
 */
public class INgnSoundService {
    public void stopRingTone() {
    }

    public void stopRingBackTone() {
    }
}
