package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Confirmation for ending a ride manually. Only the positive button reports to the host.
 */
public class EndRideDialog extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface EndRideDialogListener {
        void onEndRideDialogPositiveClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    EndRideDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the EndRideDialogListener
    @Override
    public void onAttach(Activity activity) {
        // If the host activity does not implement EndRideDialogListener, the cast below throws
        // ClassCastException when the dialog attaches.
        super.onAttach(activity);
        // The host activity must implement the callback interface
        mListener = (EndRideDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(R.string.manual_finish_text);
        builder.setView(inflater.inflate(R.layout.are_you_sure, null));

        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> {
            // Send the positive button event back to the host activity
            mListener.onEndRideDialogPositiveClick(EndRideDialog.this);
        });

        // Cancel does nothing beyond the dialog's own close on button press.
        builder.setNegativeButton(R.string.dialogCancelText, (dialog, id) -> {});

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
