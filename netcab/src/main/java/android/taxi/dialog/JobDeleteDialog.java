package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class JobDeleteDialog extends DialogFragment {

    /**
     * Static, so the id is shared by every JobDeleteDialog instance rather than kept per dialog.
     */
    private static String jobId;

    public interface JobDeleteDialogListener {
        public void onJobDeletePositiveClick(DialogFragment dialog);
        public void onJobDeleteNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    JobDeleteDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the JobDeleteDialogListener
    @Override
    public void onAttach(Activity activity) {

        // The host activity must implement JobDeleteDialogListener or the cast below throws
        // ClassCastException.
        super.onAttach(activity);

        // Instantiate the JobDeleteDialogListener so we can send events to the host
        mListener = (JobDeleteDialogListener) activity;
    }

    /**
     * Both buttons pass this fragment to the host, which reads the id through getJobId.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater myInflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialogJobDeleteTitle);

        builder.setView(myInflater.inflate(R.layout.dialog_job_delete, null));


        // Add action buttons
        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> mListener.onJobDeletePositiveClick(JobDeleteDialog.this));

        builder.setNegativeButton(R.string.dialogCancelText, (dialog, id) -> mListener.onJobDeleteNegativeClick(JobDeleteDialog.this));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setJobId( String id ) {
        jobId = id;
    }
    public String getJobId() {
        return jobId;
    }
}
