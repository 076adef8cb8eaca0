/*
 * Handles SIP invite broadcasts from the doubango NGN stack by looking up the call session and
 * acting on its state. Incoming calls are answered or hung up depending on
 * Model.hasVoicePriority(4, true). Connected and terminated calls stop the ring tones. The most
 * recent session is kept in a field that getAvSession returns.
 */
package android.taxi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.taxi.model.Model;
import android.util.Log;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;

public class CallStateReceiver extends BroadcastReceiver {

    /**
     * Overwritten on every invite event, set to null when the lookup finds no session, and cleared
     * when a call terminates.
     */
    private NgnAVSession avSession = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {

            // The event arguments arrive as a parcelable extra. Without them there is no session
            // id, so the event is dropped.
            NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
            if (args == null) {
                Log.d("SIPStack", "Invalid event args");
                return;
            }

            avSession = NgnAVSession.getSession(args.getSessionId());

            if (avSession == null) {
                return;
            }

            NgnInviteSession.InviteState state = avSession.getState();
            NgnEngine engine = NgnEngine.getInstance();

            switch (state) {
                case INCALL: {
                    Log.i("SIPStack", "Call connected");
                    engine.getSoundService().stopRingTone();
                    if (!avSession.isMicrophoneMute()) {
                        avSession.setMicrophoneMute(true);
                    }
                    break;
                }

                case INCOMING: {
                    Log.i("SIPStack", "Incoming call");
                    // This single check decides between auto-answering and rejecting the call; the
                    // driver is never asked.
                    if (Model.hasVoicePriority(4, true)) {
                        avSession.setOnMute(false);
                        if (avSession.isMicrophoneMute()) {
                            avSession.setMicrophoneMute(true);
                        }
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        // On Huawei devices with Bluetooth SCO or A2DP active, the speakerphone
                        // stays off and routing is left to Bluetooth. Every other case turns the
                        // speaker on before answering.
                        if (Build.MANUFACTURER.toUpperCase().contains("HUAWEI") && (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn())) {
                            avSession.setSpeakerphoneOn(false);
                        } else {
                            avSession.setSpeakerphoneOn(true);
                        }
                        avSession.acceptCall();
                    } else {
                        if (!avSession.isMicrophoneMute()) {
                            avSession.setMicrophoneMute(false);
                        }
                        avSession.hangUpCall();
                    }
                    break;
                }

                case TERMINATED: {
                    Log.i("SIPStack", "Call terminated");
                    engine.getSoundService().stopRingTone();
                    engine.getSoundService().stopRingBackTone();
                    if (avSession.isMicrophoneMute()) {
                        avSession.setMicrophoneMute(false);
                    }
                    // Clearing the field makes getAvSession return null once the call has ended.
                    avSession = null;
                    Model.hasVoicePriority(4, true);
                    break;
                }

                default: {
                    Log.i("SIPStack", "none");
                    break;
                }
            }
        }
    }

    public NgnAVSession getAvSession() {
        return avSession;
    }
}
