package org.doubango.ngn.sip;

/**
 * A stand-in for the doubango NGN stack's invite session (not served): the call's state.
 */
public abstract class NgnInviteSession {
    public enum InviteState {
        NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED
    }

    protected InviteState state = InviteState.NONE;

    public InviteState getState() {
        return state;
    }

    public void setState(InviteState state) {
        this.state = state;
    }
}
