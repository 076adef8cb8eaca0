/*
 * Lists the trip types that the TripTypes content URI returns, using a CursorLoader, and opens an
 * edit dialog either for a tapped row or for a new entry from the add menu action. onCreate sets
 * up an adapter with no cursor and starts loader 0. onLoadFinished and onLoaderReset then swap the
 * loaded cursor in and out of that adapter. The up arrow in the action bar closes the screen.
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

import at.hale.fiscalslovenia.db.TripType;
import at.hale.fiscalslovenia.db.TripTypes;

/**
 * creates and edits Trip Types
 *
 */
public class TripTypesActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(android.R.layout.list_content);
		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the theme has no action bar, so the up arrow is enabled
		// only when one exists.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// configure list adapter
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item_trip_type, null, new String[] {"_id", "name"}, new int[] {R.id.trip_type_id, R.id.trip_type_name}, 0);
		// setViewValue returns false for every column, so the adapter still fills the _id and name
		// views with its default text binding.
		adapter.setViewBinder(this);
		setListAdapter(adapter);
		
		// initialize cursor loader
		this.getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null projection, selection and sort order asks for all columns of the rows the
		// provider returns, in its default order.
		return new CursorLoader(this, TripTypes.getInstance(this).getUri(), null, null, null, null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.trip_types, menu);
		return true;
	}
	
	@Override	
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// get edited item
		Cursor c = (Cursor) getListAdapter().getItem(position);
		// open editor
		EditTripTypeDialogFragment.newInstance(new TripType(TripTypes.getInstance(this), c)).show(getFragmentManager(), "EDIT");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands back the previous cursor, which is closed here. On reset the adapter is
		// given null, so the list shows no rows.
		Cursor oldCursor = ((SimpleCursorAdapter) getListAdapter()).swapCursor(data);
		if (oldCursor != null) {
			oldCursor.close();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Cursor oldCursor = ((SimpleCursorAdapter) getListAdapter()).swapCursor(null);
		if (oldCursor != null) {
			oldCursor.close();
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add:
			// new Trip Type dialog
			EditTripTypeDialogFragment.newInstance(null).show(getFragmentManager(), "EDIT");
			return true;
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		return false;
	}

}
