/*
 * Lists the stored tariffs and opens an edit dialog for adding or changing one. A CursorLoader
 * reads the Tariffs URI and onLoadFinished swaps the cursor into a SimpleCursorAdapter, recording
 * the price column indexes. setViewValue uses those indexes to show each price as euros per trip,
 * km or hour. Tapping a row wraps its cursor row in a Tariff for EditTariffDialogFragment, and the
 * add action opens the dialog with null.
 */
package at.hale.fiscalslovenia;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import at.hale.appcommon.Formatter;
import at.hale.fiscalslovenia.db.Tariff;
import at.hale.fiscalslovenia.db.Tariffs;

public class TariffsActivity extends ListActivity implements LoaderManager.LoaderCallbacks< Cursor >, SimpleCursorAdapter.ViewBinder
{
	/**
	 * Column indexes of the current cursor, refreshed on every load; setViewValue compares them
	 * with the column being bound to choose the unit.
	 */
	private int mIdxBasePrice;
	private int mIdxPricePerKm;
	private int mIdxPricePerHour;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(android.R.layout.list_content);

		final ActionBar actionBar = getActionBar();
		if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				this,
				R.layout.list_item_tariff,
				null,
				new String[]
				{
						"_id",
						"base_price",
						"price_per_km",
						"price_per_hour"
				},
				new int[]
				{
						R.id.tariff_id,
						R.id.tariff_base_price,
						R.id.tariff_price_per_km,
						R.id.tariff_price_per_hour
				},
				0);
		adapter.setViewBinder(this);

		setListAdapter(adapter);

		// Loader id 0 with no arguments; results arrive in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.tariffs, menu);

		return true;
	}

	@Override
	public Loader< Cursor > onCreateLoader(final int i, final Bundle bundle)
	{
		return new CursorLoader(this, Tariffs.getInstance(this).getUri(), null, null, null, null);
	}

	@Override
	public void onListItemClick(final ListView listView, final View view, final int position, final long id)
	{
		super.onListItemClick(listView, view, position, id);

		// The adapter returns its cursor moved to this row, so the Tariff is built from the tapped
		// entry.
		final Cursor cursor = (Cursor) getListAdapter().getItem(position);
		EditTariffDialogFragment.newInstance(new Tariff(Tariffs.getInstance(this), cursor)).show(getFragmentManager(), "EDIT");
	}

	@Override
	public void onLoadFinished(final Loader< Cursor > loader, final Cursor cursor)
	{
		final Cursor oldCursor = ((SimpleCursorAdapter) getListAdapter()).swapCursor(cursor);
		// swapCursor hands back the previous cursor without closing it, so it is closed here.
		if(oldCursor != null) oldCursor.close();

		// getColumnIndex gives -1 for a missing column; no bound column then matches that field.
		mIdxBasePrice = cursor.getColumnIndex("base_price");
		mIdxPricePerKm = cursor.getColumnIndex("price_per_km");
		mIdxPricePerHour = cursor.getColumnIndex("price_per_hour");
	}

	@Override
	public void onLoaderReset(final Loader< Cursor > loader)
	{
		final Cursor oldCursor = ((SimpleCursorAdapter) getListAdapter()).swapCursor(null);
		if(oldCursor != null) oldCursor.close();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		switch(menuItem.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.action_add:
			// A null tariff makes the dialog create a new one.
			EditTariffDialogFragment.newInstance(null).show(getFragmentManager(), "EDIT");
			break;
		default:
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public boolean setViewValue(final View view, final Cursor cursor, final int field)
	{
		// Every bound column, including _id, passes through here. For _id no unit matches, so
		// false leaves the default binding to show the id, while e.g. base_price 3.5 is shown per
		// trip.
		final double price = cursor.getDouble(field);
		final String priceString = Formatter.currency(price);

		final String unit;

		if(field == mIdxBasePrice) unit = getString(R.string.trip);
		else if(field == mIdxPricePerKm) unit = getString(R.string.km);
		else if(field == mIdxPricePerHour) unit = getString(R.string.hour);
		else unit = null;

		if(unit != null)
		{
			((TextView) view).setText(getString(R.string._Euro_per_, priceString, unit));

			return true;
		}

		return false;
	}
}
