/*
 * Lists invoices from the Invoices content URI through a CursorLoader, in one of two modes chosen
 * by the USAGE_TYPE extra: the logged-in driver's recent invoices, or every invoice without an
 * EOR. A SimpleCursorAdapter maps five columns to the row views. setViewValue takes over the
 * binding of four of them, using column indices cached in onLoadFinished. Tapping a row builds an
 * Invoice from that cursor row and opens InvoiceActivity with it.
 */
package at.hale.fiscalslovenia;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import at.hale.appcommon.Formatter;
import at.hale.fiscalslovenia.db.Driver;
import at.hale.fiscalslovenia.db.Invoice;
import at.hale.fiscalslovenia.db.Invoices;

import com.netzarchitekten.tools.Resources;

import java.util.Date;

/**
 * Fiscal journal
 */
public class JournalActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder {
    /**
     * Type of use of this activity
     */
    public static final String USAGE_TYPE = "at.hale.fiscalslovenia.journal_activity.usage_type";

    /**
     * Normal use: Show an event log of the current driver
     */
    public static final int TYPE_NORMAL = 0;
    /**
     * Show unsigned invoices. In this case, the result list includes all events of all drivers.
     */
    public static final int TYPE_UNSIGNED = 1;

    /**
     * Column indices of the current cursor, compared against the columnIndex that setViewValue
     * receives to decide how a view is bound.
     */
    private int mTimestampIdx, mEorIdx, mCancelsIdx, mPrintedIdx;
    private Metadata mMetadata;
    @SuppressWarnings("FieldCanBeLocal")
    private int mUsageType = TYPE_NORMAL;
    /**
     * Colors resolved once in onCreate and used as tints for the signed and printed status icons.
     */
    private int mRed, mGreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal);
        // Falls back to the normal journal when the extra is absent.
        mUsageType = getIntent().getIntExtra(USAGE_TYPE, TYPE_NORMAL);
        if (mUsageType==TYPE_UNSIGNED) {
            TextView empty = (TextView) findViewById(android.R.id.empty);
            empty.setText(R.string.No_unsigned_invoices_);
        }

        Resources resources = new Resources(this);
        mRed = resources.getColor(R.color.red);
        mGreen = resources.getColor(R.color.green);

        mMetadata = Metadata.getInstance(this);

        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Starts with no cursor; rows appear once onLoadFinished swaps one in. The "_id" column is
        // left to the adapter's default text binding because setViewValue returns false for it.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                R.layout.list_item_invoice, null,
                new String[] { "_id", "timestamp", "cancels", "eor", "printed" },
                new int[] { R.id.invoice_id, R.id.invoice_timestamp, R.id.invoice_cancels, R.id.invoice_signed, R.id.invoice_printed }, 0);
        adapter.setViewBinder(this);
        setListAdapter(adapter);

        // Loader id 0, with this activity receiving the callbacks.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        CursorLoader result;
        // Unsigned mode matches rows whose eor is NULL or empty, with no driver or age filter,
        // newest first.
        if (mUsageType==TYPE_UNSIGNED) {
            // Unsigned invoices
            result = new CursorLoader(this, Invoices.getInstance(this).getUri(),
                    null,
                    String.format("%1$s IS NULL OR %1$s = ''", "eor"), null,
                    String.format("%s DESC", "timestamp"));
        } else {
            // Normal invoice list
            Driver driver = mMetadata.getLogin();
            // The normal query filters on the driver's id, so without a logged-in driver the
            // activity finishes and no loader is returned.
            if (driver==null) {
                // no driver logged in
                finish();
                return null;
            }

            // fetch queries list of invoices
            result = new CursorLoader(this, Invoices.getInstance(this).getUri(),
                    null,
                    String.format("(%1$s = ? OR %1$s IS NULL) AND %2$s > ?", "driver_id", "timestamp"),
                    new String[] {String.valueOf(driver.getId()),
                            String.valueOf(System.currentTimeMillis() - mMetadata.getJournalLength()*24L*60L*60L*1000L)},
                    String.format("%s DESC", "timestamp"));
        }

        // In normal mode the rows are those whose driver_id equals the driver's id or is NULL and
        // whose timestamp lies within the journal length in days. For example, a length of 7
        // subtracts 7*24*60*60*1000 = 604,800,000 ms from now; the long literals keep this
        // multiplication in long arithmetic.
        return result;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter returns its cursor moved to this row, so the Invoice is built from the
        // clicked row's values.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        Invoice invoice = new Invoice(Invoices.getInstance(this), cursor);

        Intent intent = new Intent(this, InvoiceActivity.class);
        // InvoiceActivity reads this parcelable back under the same key.
        intent.putExtra(InvoiceActivity.EXTRA_INVOICE, invoice);
        startActivity(intent);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
        // swapCursor hands back the previous cursor without closing it, so it is closed here.
        Cursor oldCursor = adapter.swapCursor(cursor); // triggers redraw
        if (oldCursor!=null) {
            oldCursor.close();
        }

        // Indices are looked up by name on each new cursor. A missing column yields -1, which
        // never equals a real index, so that column falls back to default binding.
        mTimestampIdx = cursor.getColumnIndex("timestamp");
        mEorIdx = cursor.getColumnIndex("eor");
        mPrintedIdx = cursor.getColumnIndex("printed");
        mCancelsIdx = cursor.getColumnIndex("cancels");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
        // Detaches the cursor from the adapter before closing it, so the list no longer reads from
        // it.
        Cursor cursor = adapter.swapCursor(null);
        if (cursor!=null) {
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id==android.R.id.home) {
            finish();
            return true;
        }
        // Other items report unhandled without reaching the superclass.
        return false;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Returning true means the view was bound here; false leaves the adapter's default binding
        // in place.
        if (columnIndex==mTimestampIdx) {
            TextView tvTimestamp = (TextView) view;
            // The column holds milliseconds since the epoch.
            Long timestamp = cursor.getLong(columnIndex);
            tvTimestamp.setText(Formatter.timestamp(new Date(timestamp)));
            return true;
        } else if (columnIndex==mCancelsIdx) {
            String cancels = cursor.getString(mCancelsIdx);
            // A null or empty value hides the line; otherwise it shows the canceled invoice's
            // value through the Cancels_ string.
            if (TextUtils.isEmpty(cancels)) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                ((TextView)view).setText(getString(R.string.Cancels_, cancels));
            }
            return true;
        } else if (columnIndex==mEorIdx) {
            // The icon is tinted red for a null or empty EOR and green otherwise.
            String eor = cursor.getString(mEorIdx);
            ((ImageView)view).setColorFilter(TextUtils.isEmpty(eor) ? mRed : mGreen);
            return true;
        } else if (columnIndex==mPrintedIdx) {
            // Any non-null value, even 0, counts as printed.
            boolean printed = ! cursor.isNull(mPrintedIdx);
            ((ImageView)view).setColorFilter(printed ? mGreen : mRed);
            return true;
        }
        return false;
    }
}
