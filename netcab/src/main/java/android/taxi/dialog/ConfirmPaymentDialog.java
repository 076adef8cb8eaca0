package android.taxi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Confirmation fragment whose positive button reports back to the host activity.
 */
public class ConfirmPaymentDialog extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * The callback receives the dialog set via setDialogToClose. */
    public interface ConfirmPaymentDialogListener {
        void onConfirmPaymentDialogPositiveClick(Dialog dialog);
    }

    // Use this instance of the interface to deliver action events
    ConfirmPaymentDialogListener mConfirmPaymentDialogListener;

    // Override the Fragment.onAttach() method to instantiate the ConfirmPaymentDialogListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        // Instantiate the ConfirmPaymentDialogListener so we can send events to the host
        mConfirmPaymentDialogListener = (ConfirmPaymentDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.confirm_payment_dilaog_title);
        // pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_confirm_payment, null));
        // Add action buttons
        builder.setPositiveButton(R.string.confirm_payment_dialog_positive, (dialogInterface, id) -> {
            // Send the positive button event back to the host activity
            mConfirmPaymentDialogListener.onConfirmPaymentDialogPositiveClick(dialog);
        });
        // The negative button only closes the dialog.
        builder.setNegativeButton(R.string.confirm_payment_dialog_negative, (dialogInterface, id) -> {
            // Do nothing.
        });

        return builder.create();
    }

    private Dialog dialog;
    /**
     * Call before the user can press the positive button so the host receives the dialog it should
     * close.
     */
    public void setDialogToClose(Dialog dialog) {
        this.dialog = dialog;
    }
}
