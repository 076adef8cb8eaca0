/*
 * Shows an alert that a target was cancelled and loops an on-hold sound until the driver presses
 * the neutral button or the dialog is dismissed some other way. The player is created and started
 * in onCreateDialog, stopped by stopCancelPlayback, and released in onDismiss; after that both
 * helpers see null and do nothing.
 */
package android.taxi.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.taxi.R;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class TargetCanceledDialog extends DialogFragment {
    private MediaPlayer mpCancel;

    public interface TargetCanceledDialogListener {
        void onTargetCanceledDialogListenerNeutralClick(DialogFragment dialog);
    }

    TargetCanceledDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mpCancel = MediaPlayer.create(getActivity(), R.raw.ptt_on_hold);
        mpCancel.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mpCancel.setLooping(true);
        // The preference holds a level from 0 to 100, as AudioPlayer reads it; unset (-1) keeps
        // the player's own volume.
        float volume = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("notifications_target_canceled_amount", -1);
        // Float division maps the stored level onto the player's 0.0–1.0 scale, so a stored 40
        // becomes 0.4 on both channels.
        if (volume > -1) mpCancel.setVolume(volume / 100, volume / 100);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.targetCanceledDialogTitle);
        builder.setMessage(R.string.targetCanceledDialogMessage);
        builder.setNeutralButton(R.string.targetCanceledDialogButton, (d, i) -> {
            stopCancelPlayback();
            dismiss();
        });

        startCancelPlayback();

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        stopCancelPlayback();
        if (mpCancel != null) {
            mpCancel.release();
            mpCancel = null;
        }

        super.onDismiss(dialog);
    }

    private void startCancelPlayback() {
        if (mpCancel != null) {
            if (!mpCancel.isPlaying()) {
                mpCancel.start();
            }
        }
    }

    private void stopCancelPlayback() {
        try {
            if (mpCancel != null) {
                if (mpCancel.isPlaying()) {
                    mpCancel.stop();
                    // After stop() the player must be prepared again before a later start() can
                    // play it.
                    mpCancel.prepare();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
