/*
 * Shows a confirm/cancel dialog with a breakdown title and layout, and reports the choice to the
 * host activity through BreakdownDialogListener.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class BreakdownDialog extends DialogFragment
{
	// Member variables -------------------------------------------------------
	// A listener for dialog interaction
	BreakdownDialogListener mListener;

	// Interface for dialog interaction
	public interface BreakdownDialogListener
	{
		public void onBreakdownDialogPositiveClick(DialogFragment dialog);

		public void onBreakdownDialogNegativeClick(DialogFragment dialog);
	}

	// Methods ----------------------------------------------------------------
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must implement BreakdownDialogListener; otherwise this cast throws
		// ClassCastException when the fragment is attached.
		mListener = (BreakdownDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		builder.setTitle(R.string.dialogBDTitle);
		// The root is null because AlertDialog supplies the parent for the custom view.
		builder.setView(inflater.inflate(R.layout.dialog_breakdown, null));
		// Each button passes the fragment itself, so one activity listener can tell which dialog
		// answered. AlertDialog dismisses itself after either button.
		builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> mListener.onBreakdownDialogPositiveClick(BreakdownDialog.this)).setNegativeButton(R.string.dialogCancelText, (dialog, id) -> mListener.onBreakdownDialogNegativeClick(BreakdownDialog.this));

		return builder.create();
	}
}
