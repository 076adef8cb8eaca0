/*
 * Dialog for entering or clearing the tip on one invoice. The invoice travels as a Parcelable in
 * the arguments and is read in onCreateDialog, which pre-fills the field with any existing tip.
 * Pressing OK parses the text, saves the tip on the invoice and posts InvoiceChangedEvent.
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
import android.widget.EditText;

import at.hale.fiscalslovenia.db.Invoice;
import at.hale.fiscalslovenia.events.InvoiceChangedEvent;

import de.greenrobot.event.EventBus;

public class TipDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_INVOICE = "at.hale.fiscalslovenia.arg_invoice";

    /**
     * Read from the arguments in onCreateDialog, so onClick relies on that having run first.
     */
    private Invoice mInvoice = null;

    private EditText mTipEt;

    public static TipDialogFragment getInstance(final Invoice invoice) {
        final Bundle args = new Bundle();
        // Without an invoice the key is absent; the dialog opens empty and OK saves nothing.
        if (invoice != null) args.putParcelable(ARG_INVOICE, invoice);

        final TipDialogFragment dialogFragment = new TipDialogFragment();
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final String tipString = mTipEt.getText().toString();
        final Double tip;
        // An empty or unparsable field gives a null tip, which clears it: "2.5" gives 2.5, while
        // "2,5" or "abc" gives null.
        if (!TextUtils.isEmpty(tipString)) {
            Double parsedTip;
            try {
                parsedTip = Double.valueOf(tipString);
            } catch (NumberFormatException ignored) {
                parsedTip = null;
            }
            tip = parsedTip;
        }
        else {
            tip = null;
        }

        if (mInvoice != null)
            mInvoice.setTip(tip).save();

        // Posted even when there is no invoice, so subscribers then receive an event holding null.
        EventBus.getDefault().post(new InvoiceChangedEvent(mInvoice));
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_INVOICE)) mInvoice = args.getParcelable(ARG_INVOICE);

        final Activity activity = getActivity();
        // Without an activity no dialog is built.
        if (activity == null) return null;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Tip);

        // Inflating with the builder's context gives the field the dialog's theme.
        final LayoutInflater layoutInflater = LayoutInflater.from(builder.getContext());
        final View view = layoutInflater.inflate(R.layout.fragment_dialog_tip, null);
        mTipEt = (EditText) view.findViewById(R.id.tip);

        if (mInvoice != null && mInvoice.getTip() != null) mTipEt.setText(String.valueOf(mInvoice.getTip()));
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, this);
        // A null listener means Cancel only dismisses the dialog and leaves the invoice untouched.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
