/*
 * Shows a confirm and cancel AlertDialog around the dialog_master view and reports each button
 * press to the host activity, passing this fragment so the host knows which dialog answered.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MasterDialog extends DialogFragment
{
	MasterDialogListener mListener;
	
	public interface MasterDialogListener
	{
		public void onMasterPositiveClick(DialogFragment dialog);
		public void onMasterNegativeClick(DialogFragment dialog);
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		// The host activity must implement MasterDialogListener; otherwise the cast below throws
		// ClassCastException during attach.
		super.onAttach(activity);
		
		// The host activity receives the dialog's button events
		mListener = (MasterDialogListener) activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    
	    builder.setTitle(R.string.dialogMasterTitle);
	    // AlertDialog closes itself after either button, so the listener callbacks need not
	    // dismiss this fragment.
	    builder.setView(inflater.inflate(R.layout.dialog_master, null))
	    // Add action buttons
	    .setPositiveButton(R.string.dialogConfirmText, (dialogInterface,i)->
	    	{
		    	mListener.onMasterPositiveClick(MasterDialog.this);	    	   
	       }) 
	    .setNegativeButton(R.string.dialogCancelText, (dialogInterface,i)->									
		    {		    	
		    	mListener.onMasterNegativeClick(MasterDialog.this);
		    });
	    return builder.create();
	}
	
	 
}
