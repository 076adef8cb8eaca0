/*
 * Turns raw PhoneStateListener call-state callbacks into incoming-start, outgoing-start,
 * incoming-end, outgoing-end and missed-call events for subclasses. It keeps the previous state,
 * call direction, start time and number across callbacks, and picks each event from the move
 * between the last state and the new one. The state callback does not give an outgoing number, so
 * setOutgoingNumber must be called before the call goes off-hook for the outgoing events to carry
 * one.
 */
package android.taxi.util;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public abstract class PhoneCallListener extends PhoneStateListener {
    public static final Logger log = LoggerFactory.getLogger(PhoneCallListener.class);

    int lastState = TelephonyManager.CALL_STATE_IDLE;
    Date callStartTime;
    boolean isIncoming;
    String savedNumber;  //because the passed incoming is only valid in ringing

    public void setOutgoingNumber(final String number) {
        savedNumber = number;
    }

    public abstract void onIncomingCallStarted(final String number, final Date start);

    public abstract void onOutgoingCallStarted(final String number, final Date start);

    public abstract void onIncomingCallEnded(final String number, final Date start, final Date end);

    public abstract void onOutgoingCallEnded(final String number, final Date start, final Date end);

    public abstract void onMissedCall(final String number, final Date timeMissed);

    /**
     * Only INFO, DEBUG and ERROR are written; WARN and TRACE match no case and are dropped, and ex
     * is passed on only for ERROR.
     */
    public static void writeLog(final Level level, final String message, final Exception ex) {
        switch (level) {
            case INFO:
                log.info(message);
                break;
            case DEBUG:
                log.debug(message);
                break;
            case ERROR:
                log.error(message, ex);
                break;
        }
    }

    @Override
    public void onCallStateChanged(final int state, final String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // Repeated callbacks with the same state are ignored, so each transition fires at most one
        // event. Because the listener starts as IDLE, a first IDLE callback does nothing.
        if(lastState == state) {
            // No change in state
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = incomingNumber;
                onIncomingCallStarted(incomingNumber, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Transition of ringing->offhook are pickups of incoming calls. Nothing done on them
                if(lastState == TelephonyManager.CALL_STATE_RINGING) {
                    // Do nothing
                } else {
                    // Going off-hook without a ring first counts as an outgoing call, using the
                    // number from setOutgoingNumber.
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if(lastState == TelephonyManager.CALL_STATE_RINGING) {
                    // Ring but no pickup-  a miss
                    onMissedCall(savedNumber, callStartTime);
                } else if(isIncoming) {
                    // The sequence ringing, off-hook, idle reaches here, because the ring set
                    // isIncoming and the off-hook step left it unchanged.
                    onIncomingCallEnded(savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Stored last, so the switch always compares against the previous state.
        lastState = state;
    }
}
