package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Confirmation for ending a pause. Only the positive button reports to the host; cancel just
 * closes the dialog.
 */
public class EndPauseDialog extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface EndPauseDialogListener {
        void onEndPausePositiveClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    EndPauseDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the EndPauseDialogListener
    @Override
    public void onAttach(Activity activity) {
        // If the host activity does not implement EndPauseDialogListener, the cast below throws
        // ClassCastException when the dialog attaches, not at the first click.
        super.onAttach(activity);
        // The host activity must implement the callback interface
        mListener = (EndPauseDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(R.string.end_pause_dialog_title);
        builder.setView(inflater.inflate(R.layout.are_you_sure, null));

        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> {
            // Send the positive button event back to the host activity
            mListener.onEndPausePositiveClick(EndPauseDialog.this);
        });

        // The handler is empty, but the AlertDialog still closes after the button is pressed.
        builder.setNegativeButton(R.string.dialogCancelText, (dialog, id) -> {

        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
