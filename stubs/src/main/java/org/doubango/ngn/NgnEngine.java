package org.doubango.ngn;

import org.doubango.ngn.services.INgnSoundService;

/**
 * A stand-in for the doubango NGN stack's engine (not served): one instance with its sound service.
 */
public class NgnEngine {
    private static final NgnEngine instance = new NgnEngine();
    private final INgnSoundService soundService = new INgnSoundService();

    public static NgnEngine getInstance() {
        return instance;
    }

    public INgnSoundService getSoundService() {
        return soundService;
    }
}
