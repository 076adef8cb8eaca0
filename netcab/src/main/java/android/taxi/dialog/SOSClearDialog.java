/*
 * Asks the user to confirm clearing an SOS and reports the choice to the hosting activity.
 * onAttach stores the activity as the listener, and onCreateDialog builds an alert whose confirm
 * and cancel buttons call that listener with this fragment.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/*
 * Dialog to confirm SOS clear
 */

public class SOSClearDialog  extends DialogFragment {
    /**
     * The activity this fragment is attached to, cast in onAttach.
     */
    SOSClearDialogListener mListener;

    public interface SOSClearDialogListener{
        public void onSOSClearPositiveClick(DialogFragment dialog);
        public void onSOSClearNegativeClick(DialogFragment dialog);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The host activity must implement SOSClearDialogListener, or this cast throws
        // ClassCastException.
        mListener = (SOSClearDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialogSOSClearTitle);
        // The layout is inflated with no parent, as the dialog builder attaches it itself.
        builder.setView(inflater.inflate(R.layout.dialog_sos_clear, null));

        // Both buttons pass this fragment, so the listener can tell which dialog answered.
        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> mListener.onSOSClearPositiveClick(SOSClearDialog.this));
        builder.setNegativeButton(R.string.dialogCancelText, (dialog, id) -> mListener.onSOSClearNegativeClick(SOSClearDialog.this));

        //Create dialog object and return it
        return builder.create();
    }
}
