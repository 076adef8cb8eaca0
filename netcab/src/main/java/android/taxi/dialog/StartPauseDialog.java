/*
 * Asks the user to confirm a start or pause and reports a confirmation to the host, which onAttach
 * casts to StartPauseDialogListener. A host that does not implement that interface fails with a
 * ClassCastException on attach. Cancel does nothing beyond closing the dialog.
 */
package android.taxi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class StartPauseDialog extends DialogFragment {
	private Context mCtx;
	private int mSelectedTheme;
	
	@Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mListener = (StartPauseDialogListener)activity;

    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// LayoutInflater of parent activity
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		builder.setTitle(R.string.start_pause_dialog_title);
		// use layout as dialog content
		builder.setView(layoutInflater.inflate(R.layout.are_you_sure, null));
		
		builder.setPositiveButton(R.string.dialogConfirmText, new OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Calls the DialogFragment overload of the listener; the int overload is not
				// called here.
				mListener.onStartPausePositiveClick(StartPauseDialog.this);
				
			}
		          
        });
		builder.setNegativeButton(R.string.dialogCancelText, new OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
		            // No action
			}
		          
		});
		return builder.create();
	}

	//Interface to parent
	StartPauseDialogListener mListener;
	
	/**
	 * This overload only stores the context and theme in fields and is separate from
	 * Fragment.setArguments(Bundle), so nothing set here survives the fragment being recreated.
	 */
	public void setArguments(Context ctx, int selected_theme){
		mCtx = ctx;
		this.mSelectedTheme = selected_theme;
	}
	
	public interface StartPauseDialogListener{
		public void onStartPausePositiveClick(DialogFragment dialog);
		@SuppressWarnings("unused")
		public void onStartPausePositiveClick(int selected_theme);
	}
}
