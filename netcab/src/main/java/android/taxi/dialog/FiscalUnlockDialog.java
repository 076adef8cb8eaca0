/*
 * Shows a titled dialog with a password field and reports to the host activity. The positive
 * button passes the typed text, and the cancel button triggers a separate negative callback. The
 * host is captured in onAttach, so a host that doesn't implement FiscalUnlockDialogListener makes
 * the cast fail with ClassCastException.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class FiscalUnlockDialog extends DialogFragment {
    public interface FiscalUnlockDialogListener{
        void onFiscalUnlockPositiveClick(DialogFragment dialog, String password);
        void onFiscalUnlockNegativeClick(DialogFragment dialog);
    }

    FiscalUnlockDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the FiscalUnlockDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the callback interface
        mListener = (FiscalUnlockDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(R.string.fiscal_unlock_title);
        builder.setView(inflater.inflate(R.layout.dialog_fiscal_unlock, null));

        // The password is read from the dialog's etPassword view at click time. If the dialog or
        // its text is null, the callback still fires with an empty string, so the host always gets
        // a positive click.
        builder.setPositiveButton(R.string.fiscal_unlock_positive_button_text, (dialog, id) -> {
            if (getDialog()!=null){
                if(((EditText) getDialog().findViewById(R.id.etPassword)).getText()!=null){
                    mListener.onFiscalUnlockPositiveClick(FiscalUnlockDialog.this,
                            (((EditText) getDialog().findViewById(R.id.etPassword)).getText().toString()));
                }
                else {
                    mListener.onFiscalUnlockPositiveClick(FiscalUnlockDialog.this, "");
                }
            }
            else{
                mListener.onFiscalUnlockPositiveClick(FiscalUnlockDialog.this, "");
            }
        });

        // Only this button reports a cancel. Closing the dialog another way, such as with the back
        // key, calls neither callback.
        builder.setNegativeButton(R.string.loginDialogCancelText, (dialog, id) -> {
            // Send the negative button event back to the host activity
            mListener.onFiscalUnlockNegativeClick(FiscalUnlockDialog.this);
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
