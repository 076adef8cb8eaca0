/*
 * Dialog that asks a given driver for a PIN, logs them in through Metadata and, on success, can
 * open a follow-up activity and finish the current one. newInstance packs the driver, the target
 * class name and the finish flag into the fragment arguments; onCreateDialog unpacks them and
 * builds the dialog; onShow then makes this fragment the OK button's click handler, so onClick
 * decides whether the dialog closes.
 */
package at.hale.fiscalslovenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import at.hale.fiscalslovenia.db.Driver;
import at.hale.toolkit.Log;

public class PinDialogFragment
        extends DialogFragment
        implements View.OnClickListener, DialogInterface.OnShowListener {

    private static final String DRIVER = "at.hale.fiscalslovenia.pin_dialog_fragment.driver";
    private static final String FINISH_CURRENT_ACTIVITY = "at.hale.fiscalslovenia.pin_dialog_fragment.finish_current_activity";
    private static final String NEXT_ACTIVITY = "at.hale.fiscalslovenia.pin_dialog_fragment.next_activity";
    private Driver mDriver;
    private boolean mFinish;
    private EditText mPinEt;
    /**
     * Stays null when no next activity was given or its class name could not be loaded, and then a
     * successful login only closes the dialog.
     */
    private Class<? extends Activity> mNextActivity;

    /**
     * The activity class is stored by name because Bundle arguments cannot hold a Class; the key
     * is left out when nextActivity is null.
     */
    public static PinDialogFragment newInstance(
            Driver driver,
            Class<? extends Activity> nextActivity,
            boolean finishCurrentActivity
    ) {
        PinDialogFragment dialog;
        Bundle args;

        args = new Bundle();
        args.putParcelable(DRIVER, driver);

        if (nextActivity != null) {
            args.putString(NEXT_ACTIVITY, nextActivity.getName());
        }

        args.putBoolean(FINISH_CURRENT_ACTIVITY, finishCurrentActivity);

        dialog = new PinDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();

        if (activity != null) {
            // On a wrong PIN, or for a non-admin driver whose login could not be saved, login
            // returns false and the dialog stays open.
            if (Metadata.getInstance(activity).login(mDriver, mPinEt.getText().toString())) {
                getDialog().dismiss();

                if (mNextActivity != null) {
                    startActivity(new Intent(activity, mNextActivity));

                    // The current activity is finished only when a next activity was started.
                    if (mFinish) {
                        activity.finish();
                    }
                }
            } else {
                // retry if wrong PIN
                mPinEt.requestFocus();
                mPinEt.setError(getString(R.string.Invalid_PIN));
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder dialogBuilder;
        Activity activity;
        AlertDialog dialog;
        View dialogView;

        if (args != null) {
            mDriver = args.getParcelable(DRIVER);

            if (getArguments().containsKey(NEXT_ACTIVITY)) {
                try {
                    // Restores the class from its stored name; if loading fails the exception is
                    // logged and mNextActivity stays null.
                    mNextActivity = (Class<? extends Activity>) Class.forName(getArguments().getString(NEXT_ACTIVITY));
                } catch (ClassNotFoundException e) {
                    Log.d(e);
                }
            }

            mFinish = args.getBoolean(FINISH_CURRENT_ACTIVITY);
        }

        activity = getActivity();

        // Without a host activity or a driver this returns null instead of a dialog.
        if (activity == null || mDriver == null) {
            return null;
        }

        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        dialogBuilder.setTitle(getString(R.string.Login, mDriver.getName()));
        dialogView = LayoutInflater.from(dialogBuilder.getContext()).inflate(R.layout.fragment_dialog_pin, null);
        mPinEt = (EditText) dialogView.findViewById(R.id.pin);
        dialogBuilder.setView(dialogView);
        // A null listener here is replaced in onShow; with the builder's own handling a click on
        // OK would close the dialog even for a wrong PIN.
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialog = dialogBuilder.create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Button positiveButton;
        // own click listener keeps the dialog open on a wrong PIN
        positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
    }

}
