package android.taxi.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a distance when the shift ends. The listener comes from setListener, not from the host
 * activity.
 */
public class EndShiftDialog extends DialogFragment{
    /* Receives the distance entered by the user when the shift end is confirmed.
     * Supplied through setListener(). */
    public interface EndShiftDialogListener {
        void onEndShiftPositiveClick(String distance);
    }

    /**
     * Must be called before the user can confirm, because the positive handler calls mListener
     * without a null check.
     */
    public void setListener(EndShiftDialogListener listener){
        mListener = listener;
    }

    // Use this instance of the interface to deliver action events
    EndShiftDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(R.string.trip_information_dialog_end_shift);
        builder.setView(inflater.inflate(R.layout.dialog_end_shift, null));

        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> {
            // The view is looked up at click time because the inflated layout is not kept. The
            // text is passed on unparsed and may be empty.
            EditText etDistance = getDialog().findViewById(R.id.etDistance);
            String distance = etDistance.getText().toString();
            // Send the positive button event back to the listener
            mListener.onEndShiftPositiveClick(distance);
        });

        builder.setNegativeButton(R.string.dialogCancelText, (dialog, id) -> {

        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
