/*
 * A confirmation dialog fragment for reporting that no customer showed up, whose button events go
 * to the host activity. onAttach casts the activity to the listener, so a host that does not
 * implement it throws ClassCastException. idTarget is saved with the instance state so it survives
 * recreation. The positive button calls the target-specific callback only for a positive id.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class NoCustomerDialog extends DialogFragment
{
	public interface NoCustomerDialogListener
	{
		public void onNoCustomerDialogPositiveClick(DialogFragment dialog);
		public void onNoCustomerDialogNegativeClick(DialogFragment dialog);
		void onNoCustomerDialogPositiveClickIdTarget(int idTarget);
	}

	NoCustomerDialogListener mListener;
	private int idTarget;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The host activity receives the dialog events
		mListener = (NoCustomerDialogListener) activity;
	}

	public void setIdTarget(int idTarget)
	{
		this.idTarget = idTarget;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so that a recreated fragment, for example after rotation, still reports the same
		// target.
		outState.putInt("idTarget", idTarget);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
			// The current field value is the default if the key is missing from the bundle.
			idTarget = savedInstanceState.getInt("idTarget", idTarget);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		builder.setTitle(R.string.dialogNCTitle);

		builder.setView(inflater.inflate(R.layout.dialog_no_customer, null));

		builder.setPositiveButton(R.string.dialogConfirmText,
				(dialog, which) ->
				{
					// Zero or a negative id means no target was set, so the generic callback
					// receives the fragment instead.
					if(idTarget <= 0)
					{
						mListener.onNoCustomerDialogPositiveClick(NoCustomerDialog.this);
					} else
					{
						mListener.onNoCustomerDialogPositiveClickIdTarget(idTarget);
					}
				});
		builder.setNegativeButton(R.string.dialogCancelText,
				(dialog, which) -> mListener.onNoCustomerDialogNegativeClick(NoCustomerDialog.this));
		return builder.create();
	}
}
