/*
 * Lists drivers as a login screen or, when started with the MODE_EDIT extra, as an editor for the
 * driver list. A CursorLoader queries the Drivers content and feeds a SimpleCursorAdapter, and
 * this class acts as its ViewBinder to format the tax ID and inactive columns. In login mode a
 * stored login skips the list, a tap first checks the fiscal configuration and then either opens a
 * PIN dialog or logs in directly. In edit mode taps and the add action open
 * EditDriverDialogFragment. The shared Metadata instance supplies both the configuration and the
 * login state.
 */
package at.hale.fiscalslovenia;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import at.hale.fiscalslovenia.db.Driver;
import at.hale.fiscalslovenia.db.Drivers;

import com.netzarchitekten.tools.Resources;
import com.netzarchitekten.tools.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * login activity: driver's list with PIN entry
 */
public class DriversActivity extends ListActivity
	implements LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder
{
	/**
	 * Intent extra key; a true boolean value switches the activity into list-editing mode instead
	 * of login mode.
	 */
	public static final String MODE_EDIT = "at.hale.fiscalslovenia.mode_edit";

	/**
	 * Read once in onCreate and consulted by the loader, menu, click handler and view binder, so
	 * all of them agree on the mode.
	 */
	private boolean mEditMode = false;
	/**
	 * Resolved once in onCreate so setViewValue can colour the missing tax ID text without looking
	 * up the resource per row.
	 */
	private int mRed;
	private Metadata mMetadata;

	/**
	 * Collects one bullet per missing setting and shows them in a single dialog; returns true only
	 * when nothing is missing.
	 */
	private boolean checkConfiguration()
	{
		final List<String> errors = new ArrayList<>();
		// The heading and the blank line make up the first two entries, so the list holds more
		// than two entries only when at least one bullet was added.
		errors.add(getString(R.string.Please_fix_these_settings_first_));
		errors.add("");

		if(TextUtils.isEmpty(mMetadata.getTpdMac()))
			errors.add(getString(R.string._bullet_, getString(R.string.Printer)));

		if(mMetadata.getCertificateDescription() == null)
			errors.add(getString(R.string._bullet_, getString(R.string.Certificate)));

		if(TextUtils.isEmpty(mMetadata.getCertificatePassword()))
			errors.add(getString(R.string._bullet_, getString(R.string.Certificate_Password)));

		if(mMetadata.getTaxId() == null)
			errors.add(getString(R.string._bullet_, getString(R.string.Tax_ID)));

		if(TextUtils.isEmpty(mMetadata.getCabId()))
			errors.add(getString(R.string._bullet_, getString(R.string.Cab_ID_Business_Premise_ID)));

		if(TextUtils.isEmpty(mMetadata.getDeviceId()))
			errors.add(getString(R.string._bullet_, getString(R.string.Electronic_Device_ID)));

		// Example: printer MAC and device ID both empty gives heading, blank, two bullets, so size
		// 4 and the dialog is shown.
		if(errors.size() > 2)
		{
			// The admin PIN hint is added only when the settings area is not protected by an admin
			// PIN.
			if(!mMetadata.getAdmin().needsAuthentication())
			{
				errors.add("");
				errors.add(getString(R.string.Hint_The_Settings_section_should_be_secured_with_an_admin_PIN_));
			}

			new AlertDialog.Builder(this)
				.setTitle(R.string.Configuration_Error)
				.setMessage(TextUtils.join("\n", errors))
				.setNegativeButton(android.R.string.cancel, null)
				.create()
				.show();

			return false;
		}

		return true;
	}

	/**
	 * Finishing here removes the login list from the back stack, so back from MainActivity does
	 * not return to it.
	 */
	private void gotoNext()
	{
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drivers);

		// Started before the auto-login check so the service runs even when this activity finishes
		// at once.
		startService(new Intent(this, ConnectionService.class));

		mEditMode = getIntent().getBooleanExtra(MODE_EDIT, false);

		mMetadata = Metadata.getInstance(this);
		mRed = Resources.getColor(this, R.color.red);

		// In login mode an existing login jumps straight to MainActivity; the return skips
		// building the adapter and loader for a finishing activity.
		if(!mEditMode && mMetadata.getLogin() != null) // auto-login
		{
			gotoNext();

			return;
		}

		if(mEditMode)
		{
			final ActionBar actionBar = getActionBar();

			if(actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);

			setTitle(R.string.Edit_Drivers_List);
		}

		// The cursor starts as null and is supplied later by onLoadFinished; the three columns map
		// to the name, tax ID and inactive marker views.
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item_driver, null,
			new String[] { "name", "tax_id", "active" },
			new int[] { R.id.driver_name, R.id.driver_tax_id, R.id.driver_inactive }, 0);

		adapter.setViewBinder(this);
		setListAdapter(adapter);

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
	{
		String selection = null;
		String[] selectionArgs = {};

		// Login mode lists only rows whose active column equals 1, while edit mode passes no
		// selection and lists every driver.
		if(!mEditMode)
		{
			selection = String.format("%s = ?", "active");
			selectionArgs = new String[] { "1" };
		}

		return new CursorLoader(this, Drivers.getInstance(this).getUri(), null, selection, selectionArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.drivers, menu);

		return true;
	}


	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id)
	{
		super.onListItemClick(l, v, position, id);

		// The adapter returns its cursor moved to the tapped row, so the Driver is built from that
		// row's values.
		final Driver driver = new Driver(Drivers.getInstance(this), (Cursor)getListAdapter().getItem(position));

		if(mEditMode)
		{
			EditDriverDialogFragment.newInstance(driver).show(getFragmentManager(), "EDIT");
		}
		else
		{
			// A driver can only log in once every required setting is present; otherwise the error
			// dialog is shown and nothing else happens.
			if(checkConfiguration())
			{
				if(driver.needsAuthentication())
				{
					final PinDialogFragment pinDialog = PinDialogFragment.newInstance(driver, MainActivity.class, true);

					// Showing a fragment on a destroyed or finishing activity would fail, so the
					// dialog is skipped in that state.
					if(!isDestroyed() && !isFinishing()) pinDialog.show(getFragmentManager(), "PIN");
				}
				else if(mMetadata.login(driver, null)) // no PIN required
				{
					gotoNext();
				}
			}
		}
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor c)
	{
		// swapCursor hands back the cursor the adapter held before, which is closed here; on the
		// first load it is null.
		final Cursor old = ((SimpleCursorAdapter)getListAdapter()).swapCursor(c);

		if(old != null) old.close();
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader)
	{
		final Cursor old = ((SimpleCursorAdapter)getListAdapter()).swapCursor(null);

		if(old != null) old.close();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;

		case R.id.action_add:
			EditDriverDialogFragment.newInstance(null).show(getFragmentManager(), "EDIT");
			return true;

		case R.id.action_settings:
			SettingsActivity.gotoSettings(this);
			return true;

		case R.id.action_exit:
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.Exit)
				.setMessage(R.string.Are_you_sure_you_want_to_exit_)
				.setPositiveButton(R.string.Exit, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int which)
					{
						stopService(new Intent(DriversActivity.this, ConnectionService.class));

						// finishAffinity needs API 16 and finishAndRemoveTask needs API 21; older
						// devices fall through to the plain finish below.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) finishAffinity();
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask();

						finish();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Edit mode offers only the add action, while login mode offers settings and exit but not
		// add.
		if(mEditMode)
		{
			for(final int id : new int[] { R.id.action_settings, R.id.action_exit })
			{
				final MenuItem menuItem = menu.findItem(id);

				if(menuItem != null) menuItem.setVisible(false);
			}
		}
		else
		{
			final MenuItem menuItem = menu.findItem(R.id.action_add);

			if(menuItem != null) menuItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returning true marks a column as bound here; returning false leaves the name column to the
	 * adapter's default text binding.
	 */
	@Override
	public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex)
	{
		final int colTaxId = cursor.getColumnIndex("tax_id");

		if(columnIndex == colTaxId)
		{
			// In edit mode a null tax ID is shown as a red placeholder so drivers without a tax ID
			// stand out; login mode hides the field.
			if(mEditMode)
			{
				final String taxId = cursor.getString(colTaxId);
				final TextView tv = ((TextView)view);

				if(taxId == null)
				{
					tv.setText(R.string.no_tax_id);
					tv.setTextColor(mRed);
				}
				else
				{
					tv.setText(taxId);
				}
			}
			else
			{
				ViewHelper.hide(view);
			}

			return true;
		}

		final int colActive = cursor.getColumnIndex("active");

		if(columnIndex == colActive)
		{
			// The inactive marker is toggled with a true flag exactly when the active column holds
			// 0.
			ViewHelper.toggle(view, cursor.getInt(colActive) == 0);

			return true;
		}

		return false;
	}

}
