/*
 * Shows an add-or-edit dialog for a trip type, which has only a name, passed as a Parcelable where
 * null means a new trip type. onCreateDialog prefills the name and adds a Delete button only for
 * trip types whose ID is above TripTypes.TYPE_ALLIN. onShow routes OK and Delete to onClick so an
 * empty name keeps the dialog open. onClick saves or deletes through the TripType object and then
 * dismisses the dialog.
 */
package at.hale.fiscalslovenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import at.hale.fiscalslovenia.db.TripType;
import at.hale.fiscalslovenia.db.TripTypes;

public class EditTripTypeDialogFragment extends DialogFragment
	implements View.OnClickListener, DialogInterface.OnShowListener
{
	/**
	 * Bundle key under which newInstance stores the Parcelable trip type and onCreateDialog reads
	 * it back.
	 */
	private static final String ARG_TRIP_TYPE = "at.hale.fiscalslovenia.arg_trip_type";

	/**
	 * Tag placed on the Delete button in onShow so onClick can tell it apart from OK.
	 */
	private static final String TAG_DELETE = "delete";

	private EditText mNameEt;

	private TripType mTripType = null;

	public static EditTripTypeDialogFragment newInstance(final TripType tripType)
	{
		final EditTripTypeDialogFragment f = new EditTripTypeDialogFragment();
		final Bundle args = new Bundle();

		args.putParcelable(ARG_TRIP_TYPE, tripType);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onClick(final View v)
	{
		if(TAG_DELETE.equals(v.getTag()))
		{
			// The ID check is repeated here even though the button is only created for deletable
			// types, so a protected type is never deleted.
			if(mTripType != null && mTripType.getId() > TripTypes.TYPE_ALLIN) // trip types 1, 2, 3 cannot be deleted
			{
				mTripType.delete();
			}
		}
		else
		{
			final String name = mNameEt.getText().toString();

			if(TextUtils.isEmpty(name))
			{
				mNameEt.requestFocus();
				mNameEt.setError(getString(R.string.This_field_cannot_be_empty_));

				return;
			}

			if(mTripType == null) // new trip type
			{
				final Activity a = getActivity();

				// The trip type is created with a null ID.
				if(a != null) new TripType(TripTypes.getInstance(a), null, name).save();
			}
			else
			{
				mTripType.setName(name).save();
			}
		}

		// Reached only after a save or delete attempt; an empty name returns earlier and leaves
		// the dialog open.
		getDialog().dismiss();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Activity a = getActivity();
		final Bundle args = getArguments();

		if(args != null) mTripType = args.getParcelable(ARG_TRIP_TYPE);

		if(a != null)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(a);

			builder.setTitle(mTripType == null ? R.string.Add_Trip_Type : R.string.Edit_Trip_Type);

			final LayoutInflater inflater = LayoutInflater.from(builder.getContext());
			final View layout = inflater.inflate(R.layout.fragment_dialog_add_trip_type, null);

			mNameEt = (EditText)layout.findViewById(R.id.name);

			if(mTripType != null) mNameEt.setText(mTripType.getName());

			builder.setView(layout);

			// trip types 1, 2, 3 cannot be deleted
			if(mTripType != null && mTripType.getId() > TripTypes.TYPE_ALLIN)
				builder.setNeutralButton(R.string.Delete, null);

			// Registered without listeners; onShow attaches this fragment instead so a click does
			// not close the dialog before validation.
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setNegativeButton(android.R.string.cancel, null);

			final AlertDialog dialog = builder.create();

			dialog.setOnShowListener(this);

			return dialog;
		}

		return null;
	}

	@Override
	public void onShow(final DialogInterface dialogInterface)
	{
		final AlertDialog dialog = (AlertDialog)getDialog();
		final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		ok.setOnClickListener(this);

		final Button delete = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

		// The neutral button is absent for new or protected trip types, hence the null check.
		if(delete != null)
		{
			delete.setOnClickListener(this);
			delete.setTag(TAG_DELETE);
		}
	}

}
