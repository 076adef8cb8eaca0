/*
 * Shows an "order cab" confirmation built from the are_you_sure layout, and forwards confirm or
 * cancel to the host activity through CabOrderDialogListener.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class CabOrderDialog extends DialogFragment
{
	// Member variables -------------------------------------------------------
	// A listener for dialog interaction
	CabOrderDialogListener mListener;

	// Interface for dialog interaction
	public interface CabOrderDialogListener
	{
		public void onCabOrderPositiveClick(DialogFragment dialog);

		public void onCabOrderNegativeClick(DialogFragment dialog);
	}

	// Methods ----------------------------------------------------------------
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Attaching to an activity that does not implement CabOrderDialogListener throws
		// ClassCastException here.
		mListener = (CabOrderDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		builder.setTitle(R.string.order_cab);
		builder.setView(inflater.inflate(R.layout.are_you_sure, null));
		// The fragment is passed back with each click so the activity can identify the dialog;
		// both buttons close it.
		builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> mListener.onCabOrderPositiveClick(CabOrderDialog.this)).setNegativeButton(R.string.dialogCancelText, (dialog, id) -> mListener.onCabOrderNegativeClick(CabOrderDialog.this));

		return builder.create();
	}
}
