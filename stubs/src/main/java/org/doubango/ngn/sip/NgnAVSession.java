package org.doubango.ngn.sip;

import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in for the doubango NGN stack's audio/video call (not served; the real one drives the
 * native SIP stack): a session kept by id, with its microphone, speaker and answer state.
 */
public class NgnAVSession extends NgnInviteSession {

    private static final Map<Long, NgnAVSession> sessions = new HashMap<>();

    private final long id;
    private boolean microphoneMute;
    private boolean onMute;
    private boolean speakerphoneOn;

    public NgnAVSession(long id, InviteState state) {
        this.id = id;
        this.state = state;
        synchronized (sessions) {
            sessions.put(id, this);
        }
    }

    public static NgnAVSession getSession(long id) {
        synchronized (sessions) {
            return sessions.get(id);
        }
    }

    public long getId() {
        return id;
    }

    public boolean isMicrophoneMute() {
        return microphoneMute;
    }

    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public boolean isOnMute() {
        return onMute;
    }

    public void setOnMute(boolean mute) {
        onMute = mute;
    }

    public boolean isSpeakerphoneOn() {
        return speakerphoneOn;
    }

    public void setSpeakerphoneOn(boolean on) {
        speakerphoneOn = on;
    }

    public boolean acceptCall() {
        if (state != InviteState.INCOMING) {
            return false;
        }
        state = InviteState.INCALL;
        return true;
    }

    /**
     * Hang-up here only marks the session TERMINATED and drops it from the map, sending nothing;
     * the doubango session ends the call through its SIP stack.
     */
    public boolean hangUpCall() {
        state = InviteState.TERMINATED;
        synchronized (sessions) {
            sessions.remove(id);
        }
        return true;
    }
}
