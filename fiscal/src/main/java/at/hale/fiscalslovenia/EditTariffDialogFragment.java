/*
 * Shows an add-or-edit dialog for one tariff with a numeric ID and three prices, the tariff passed
 * as a Parcelable where null means a new one. onCreateDialog caches the Tariffs store and prefills
 * the form, with a new tariff getting the store's next free ID. onShow routes OK and Delete to
 * onClick so validation errors keep the dialog open. A save rejects negative values and an ID
 * already used by a different tariff, and a delete first clears the tariff's selected flag in
 * Metadata.
 */
package at.hale.fiscalslovenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import at.hale.appcommon.Formatter;
import at.hale.fiscalslovenia.db.Tariff;
import at.hale.fiscalslovenia.db.Tariffs;

public class EditTariffDialogFragment extends DialogFragment
	implements View.OnClickListener, DialogInterface.OnShowListener
{
	private static final String ARG_TARIFF = "at.hale.fiscalslovenia.arg_tariff";

	private static final String TAG_DELETE = "delete";

	/**
	 * Set in onCreateDialog and used by onClick for the duplicate-ID lookup and for creating new
	 * tariffs, so the dialog must be built before a click can arrive.
	 */
	private Tariffs mTariffs;
	private EditText mIdEt;
	private EditText mBasePriceEt;
	private EditText mPricePerKmEt;
	private EditText mPricePerHourEt;

	private Tariff mTariff = null;

	/**
	 * A negative result both marks the field with an error and serves as the caller's signal to
	 * abort.
	 */
	private double getValue(final EditText et)
	{
		final double value = Formatter.parseValueWithUnknownDecimalSeparatorType(et.getText().toString());

		if(value < 0)
		{
			et.requestFocus();
			et.setError(getString(R.string.This_field_cannot_be_smaller_than_zero_));
		}

		return value;
	}

	public static EditTariffDialogFragment newInstance(final Tariff tariff)
	{
		final EditTariffDialogFragment f = new EditTariffDialogFragment();
		final Bundle args = new Bundle();

		args.putParcelable(ARG_TARIFF, tariff);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onClick(final View v)
	{
		if(TAG_DELETE.equals(v.getTag()))
		{
			if(mTariff != null)
			{
				final Metadata md = Metadata.getInstance(getActivity());

				// A selected tariff is deselected before deletion so Metadata keeps no flag for a
				// tariff that no longer exists.
				if(md.isSelectedTariff(mTariff.getId())) // selected tariff
				{
					md.setSelectedTariff(mTariff.getId(), false);
				}

				mTariff.delete();
			}
		}
		else
		{
			// The parsed double is narrowed to long; for example a value of 3.7 becomes ID 3.
			final long id = (long)getValue(mIdEt);

			if(id < 0) return;

			// A match is only a conflict when it is not the tariff being edited; saving an
			// existing tariff under its own ID passes.
			if(mTariffs.get(id) != null) // find a tariff with the same ID
			{
				if(mTariff == null || mTariff.getId() != id)
				{
					mIdEt.setError(getString(R.string.This_tariff_ID_is_already_in_use_));

					return;
				}
			}

			// Prices are checked in order and the first negative one stops the save, so only one
			// field shows its error.
			final double basePrice = getValue(mBasePriceEt);

			if(basePrice < 0) return;

			final double pricePerKm = getValue(mPricePerKmEt);

			if(pricePerKm < 0) return;

			final double pricePerHour = getValue(mPricePerHourEt);

			if(pricePerHour < 0) return;

			if(mTariff == null) // new tariff
			{
				final Activity a = getActivity();

				if(a != null) new Tariff(mTariffs, id, basePrice, pricePerKm, pricePerHour).save();
			}
			else
			{
				mTariff.setId(id).setBasePrice(basePrice).setPricePerKm(pricePerKm).setPricePerHour(pricePerHour).save();
			}
		}

		getDialog().dismiss();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Activity a = getActivity();
		final Bundle args = getArguments();

		if(args != null) mTariff = args.getParcelable(ARG_TARIFF);

		if(a != null)
		{
			mTariffs = Tariffs.getInstance(a);

			final AlertDialog.Builder builder = new AlertDialog.Builder(a);

			builder.setTitle(mTariff == null ? R.string.Add_Tariff : R.string.Edit_Tariff);

			final LayoutInflater inflater = LayoutInflater.from(builder.getContext());
			final View layout = inflater.inflate(R.layout.fragment_dialog_add_tariff, null);

			mIdEt = (EditText)layout.findViewById(R.id.tariff_id);
			mBasePriceEt = (EditText)layout.findViewById(R.id.base_price);
			mPricePerKmEt = (EditText)layout.findViewById(R.id.price_per_km);
			mPricePerHourEt = (EditText)layout.findViewById(R.id.price_per_hour);

			if(mTariff != null)
			{
				mIdEt.setText(String.valueOf(mTariff.getId()));
				mBasePriceEt.setText(Formatter.currency(mTariff.getBasePrice()));
				mPricePerKmEt.setText(Formatter.currency(mTariff.getPricePerKm()));
				mPricePerHourEt.setText(Formatter.currency(mTariff.getPricePerHour()));
			}
			else
			{
				// A new tariff is prefilled with the store's next ID; the user may change it, and
				// the duplicate check still applies.
				mIdEt.setText(String.valueOf(mTariffs.getNextId()));
			}

			builder.setView(layout);
			// Delete is offered for new tariffs as well; with no tariff loaded, onClick skips the
			// delete and just closes the dialog.
			builder.setNeutralButton(R.string.Delete, null);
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
