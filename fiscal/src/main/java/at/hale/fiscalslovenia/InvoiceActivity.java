/*
 * Displays one invoice from the starting intent inside an InvoiceFragment and lets the user cancel
 * it, or step to the invoice it cancels or the one that cancels it. mInvoice holds the invoice
 * currently shown. Every action that replaces it passes the new invoice to the fragment and calls
 * invalidateOptionsMenu, so onPrepareOptionsMenu recomputes which of the three actions are
 * visible. Cancelling first asks for confirmation, then saves a new canceling invoice and switches
 * the display to it.
 */
package at.hale.fiscalslovenia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import at.hale.fiscalslovenia.db.Event;
import at.hale.fiscalslovenia.db.Invoice;
import at.hale.fiscalslovenia.db.Invoices;

/**
 * Shows a single {@link at.hale.fiscalslovenia.db.Invoice} and provides navigation for possibly
 * existing canceling or canceled ones.
 */
public class InvoiceActivity extends Activity {
    /**
     * Key for the parcelable Invoice that callers must put in the starting intent; onCreate reads
     * it without a null check.
     */
    public static final String EXTRA_INVOICE = "at.hale.fiscalslovenia.extra_invoice";

    private Invoice mInvoice;
    private InvoiceFragment mInvoiceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        ActionBar actionBar = getActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        mInvoice = intent.getParcelableExtra(EXTRA_INVOICE);
        // Attaches the Invoices table to the unparceled invoice before any save() or lookup is run
        // on it.
        mInvoice.setTable(Invoices.getInstance(this));

        // The fragment is declared in the layout's container, so it exists once setContentView has
        // run; it is used without a null check.
        mInvoiceFragment = (InvoiceFragment) getFragmentManager().findFragmentById(R.id.container);
        mInvoiceFragment.setInvoice(mInvoice);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.invoice, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Invoice invoice;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }

            case R.id.action_cancel: {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.Cancel_Invoice)
                        .setMessage(R.string.Are_you_sure_you_want_to_cancel_this_invoice_)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both the new canceling invoice and the original are saved before
                                // mInvoice is switched, so Event.cancel and the fragment receive
                                // the canceling invoice, not the original.
                                Invoice canceling = Invoice.cancel(mInvoice);
                                canceling.save();
                                mInvoice.save();
                                mInvoice = canceling;
                                Event.cancel(mInvoice);
                                mInvoiceFragment.setInvoice(mInvoice);
                                // Rebuilds the menu for the invoice now shown, which can change
                                // which actions are visible.
                                invalidateOptionsMenu();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                return true;
            }

            case R.id.action_canceled: {
                // When there is no such invoice, nothing changes but the click still counts as
                // handled.
                invoice = mInvoice.getCancels();
                if (invoice!=null) {
                    mInvoice = invoice;
                    mInvoiceFragment.setInvoice(mInvoice);
                    invalidateOptionsMenu();
                }
                return true;
            }

            case R.id.action_canceled_by: {
                invoice = mInvoice.getCanceledBy();
                if (invoice!=null) {
                    mInvoice = invoice;
                    mInvoiceFragment.setInvoice(mInvoice);
                    invalidateOptionsMenu();
                }
                return true;
            }

            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cancel is offered only for an invoice that has an EOR and is not yet canceled; for
        // example, an invoice whose EOR is null never shows it.
        menu.findItem(R.id.action_cancel).setVisible(mInvoice != null && mInvoice.getEor() != null && mInvoice.getCanceledBy() == null);
        menu.findItem(R.id.action_canceled).setVisible(mInvoice != null && mInvoice.getCancels() != null);
        menu.findItem(R.id.action_canceled_by).setVisible(mInvoice != null && mInvoice.getCanceledBy() != null);

        return super.onPrepareOptionsMenu(menu);
    }
}
