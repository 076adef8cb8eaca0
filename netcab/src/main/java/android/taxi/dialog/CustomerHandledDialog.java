package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Confirm/cancel fragment asking whether the customer was handled.
 */
public class CustomerHandledDialog extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface CustomerHandledDialogListener {
        void onCustomerHandledDialogPositiveClick(DialogFragment dialog);
        void onCustomerHandledDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    CustomerHandledDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the CustomerHandledDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        // Instantiate the CustomerHandledDialogListener so we can send events to the host
        mListener = (CustomerHandledDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialogCHTitle);
        // pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_customer_handled, null));
        // Add action buttons
        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> {
            // Send the positive button event back to the host activity
            mListener.onCustomerHandledDialogPositiveClick(CustomerHandledDialog.this);
        });
        builder.setNegativeButton(R.string.dialogCancelText, (dialog, id) -> {
            // Send the negative button event back to the host activity
            mListener.onCustomerHandledDialogNegativeClick(CustomerHandledDialog.this);
        });

        return builder.create();
    }
}
