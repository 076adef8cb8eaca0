/*
 * Asks for confirmation using the dialog_no_customer layout, and passes confirm or cancel to the
 * host activity through CancelCustomerDialogListener.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class CancelCustomerDialog extends DialogFragment
{
	// Member variables -------------------------------------------------------
	// A listener for dialog interaction
	CancelCustomerDialogListener mListener;

	// Interface for dialog interaction
	public interface CancelCustomerDialogListener
	{
		public void onCancelCustomerPositiveClick(DialogFragment dialog);

		public void onCancelCustomerNegativeClick(DialogFragment dialog);
	}

	// Methods ----------------------------------------------------------------
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must implement CancelCustomerDialogListener, or this cast fails with
		// ClassCastException when the fragment is attached.
		mListener = (CancelCustomerDialogListener) activity;
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialogCCTitle);
        // The root is null because the AlertDialog provides the container for this view.
        builder.setView(inflater.inflate(R.layout.dialog_no_customer, null));
        // Each handler hands back this fragment so the activity knows which dialog was answered;
        // either button closes the dialog.
        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> mListener.onCancelCustomerPositiveClick(CancelCustomerDialog.this)).setNegativeButton(R.string.dialogCancelText, (dialog, id) -> mListener.onCancelCustomerNegativeClick(CancelCustomerDialog.this));

        return builder.create();
    }
}
