/*
 * Shows an add-or-edit dialog for a single driver, passed in as a Parcelable argument, where null
 * means a new driver. onCreateDialog builds the form and prefills it from an existing driver.
 * onShow then replaces the OK and Delete button handlers with onClick, so a failed validation
 * keeps the dialog open and only a completed save or delete dismisses it. Saving goes through
 * Driver.save, and deleting through Driver.delete.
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
import android.widget.CheckBox;
import android.widget.EditText;

import at.hale.fiscalslovenia.db.Driver;
import at.hale.fiscalslovenia.db.Drivers;

public class EditDriverDialogFragment extends DialogFragment
	implements View.OnClickListener, DialogInterface.OnShowListener
{
	/**
	 * Bundle key under which newInstance stores the Parcelable driver and onCreateDialog reads it
	 * back.
	 */
	private static final String ARG_DRIVER = "at.hale.fiscalslovenia.arg_driver";

	/**
	 * Tag placed on the Delete button in onShow so onClick can tell it apart from OK.
	 */
	private static final String TAG_DELETE = "delete";

	private EditText mNameEt;
	private EditText mPinEt;
	private EditText mTaxIdEt;
	private CheckBox mForeignerCb;
	private CheckBox mActiveCb;

	private Driver mDriver = null;

	/**
	 * Returns null for a foreigner (no tax ID), an eight-digit number from 10000000 to 99999999,
	 * or -1 after flagging the field; for example "1234567" is below 10000000 and yields -1.
	 */
	private Integer getTaxId()
	{
		Integer taxId;

		if(!mForeignerCb.isChecked())
		{
			try
			{
				taxId = Integer.valueOf(mTaxIdEt.getText().toString());
			}
			catch(final Exception e)
			{
				// Input that is not a number becomes -1, which then fails the range check and
				// reports the same error as an out-of-range number.
				taxId = -1;
			}

			if(taxId <10000000 || taxId > 99999999)
			{
				mTaxIdEt.requestFocus();
				mTaxIdEt.setError(getString(R.string.Invalid_tax_ID_));

				return -1;
			}
		}
		else
		{
			taxId = null;
		}

		return taxId;
	}

	public static EditDriverDialogFragment newInstance(final Driver driver)
	{
		final EditDriverDialogFragment f = new EditDriverDialogFragment();
		final Bundle args = new Bundle();

		args.putParcelable(ARG_DRIVER, driver);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onClick(final View v)
	{
		if(TAG_DELETE.equals(v.getTag()))
		{
			if(mDriver != null) mDriver.delete();
		}
		else
		{
			final String name = mNameEt.getText().toString();
			final String pin = mPinEt.getText().toString();

			if(TextUtils.isEmpty(name))
			{
				mNameEt.requestFocus();
				mNameEt.setError(getString(R.string.This_field_cannot_be_empty_));

				return;
			}

			// A new driver needs a PIN, while an existing driver keeps its stored PIN when the
			// field is left empty.
			if(mDriver == null) // new driver
			{
				final Activity a = getActivity();

				if(a != null)
				{
					if(TextUtils.isEmpty(pin))
					{
						mPinEt.requestFocus();
						mPinEt.setError(getString(R.string.This_field_cannot_be_empty_));

						return;
					}

					final Integer taxId = getTaxId();

					// Only -1 marks a failed tax ID; null is a valid result meaning no tax ID.
					if(taxId != null && taxId < 0) return;

					new Driver(Drivers.getInstance(a), name, pin, taxId, mActiveCb.isChecked()).save();
				}
			}
			else
			{
				if(!TextUtils.isEmpty(pin)) mDriver.setPin(pin);

				final Integer taxId = getTaxId();

				if(taxId != null && taxId < 0) return;

				mDriver.setName(name).setTaxId(taxId).setActive(mActiveCb.isChecked()).save();
			}
		}

		// Reached only after a save or delete; every validation failure returns earlier and leaves
		// the dialog open.
		getDialog().dismiss();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Activity a = getActivity();
		final Bundle args = getArguments();

		if(args != null) mDriver = args.getParcelable(ARG_DRIVER);

		if(a != null)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(a);

			builder.setTitle(mDriver == null ? R.string.Add_Driver : R.string.Edit_Driver);

			final LayoutInflater inflater = LayoutInflater.from(builder.getContext());
			final View layout = inflater.inflate(R.layout.fragment_dialog_add_driver, null);

			mNameEt = (EditText)layout.findViewById(R.id.name);
			mPinEt = (EditText)layout.findViewById(R.id.pin);
			mTaxIdEt = (EditText)layout.findViewById(R.id.tax_id);
			mForeignerCb = (CheckBox)layout.findViewById(R.id.foreigner);
			mActiveCb = (CheckBox)layout.findViewById(R.id.active);

			if(mDriver != null)
			{
				mNameEt.setText(mDriver.getName());

				final Integer taxId = mDriver.getTaxId();

				// A stored tax ID that is null or below 1 is shown as an empty field with the
				// foreigner box checked.
				if(taxId != null && taxId >= 1)
				{
					mTaxIdEt.setText(String.valueOf(taxId));
					mForeignerCb.setChecked(false);
				}
				else
				{
					mTaxIdEt.setText("");
					mForeignerCb.setChecked(true);
				}

				mActiveCb.setChecked(mDriver.isActive());
			}

			builder.setView(layout);

			// Only an existing driver gets a Delete button; onShow copes with its absence through
			// the null check.
			if(mDriver != null) builder.setNeutralButton(R.string.Delete, null);

			// Buttons are registered with null listeners; onShow attaches this fragment as
			// listener instead so the dialog is not closed automatically on click.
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

		if(delete != null)
		{
			delete.setOnClickListener(this);
			delete.setTag(TAG_DELETE);
		}
	}

}
