package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class JobAcceptDialog extends DialogFragment {

    /**
     * Static, so these values are shared by every JobAcceptDialog instance; setting them on one
     * changes what any other shows and returns.
     */
    private static String jobId;
    private static String jobIdDispatcher;
    private static String jobAddress;

    public interface JobAcceptDialogListener {
        public void onJobAcceptPositiveClick(DialogFragment dialog);
        public void onJobAcceptNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    JobAcceptDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the JobAcceptDialogListener
    @Override
    public void onAttach(Activity activity) {

        // The host activity must implement JobAcceptDialogListener, otherwise the cast below
        // throws ClassCastException on attach.
        super.onAttach(activity);

        // Instantiate the JobAcceptDialogListener so we can send events to the host
        mListener = (JobAcceptDialogListener) activity;
    }

    /**
     * The message is the address last passed to setJobAddress. Both buttons hand this fragment
     * back so the host can read the job ids through the getters.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater myInflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialogJobAcceptTitle);
        builder.setMessage(jobAddress);

        /*
         * ovime se inflate-uje cijeli pravi dialog
         */
        builder.setView(myInflater.inflate(R.layout.dialog_job_delete, null));


        // Add action buttons
        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> mListener.onJobAcceptPositiveClick(JobAcceptDialog.this));

        builder.setNegativeButton(R.string.dialogCancelText, (dialog, id) -> mListener.onJobAcceptNegativeClick(JobAcceptDialog.this));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setJobId( String id ) {
        jobId = id;
    }
    public String getJobId() {
        return jobId;
    }

    public void setJobIdDispatcher( String id ) {
        jobIdDispatcher = id;
    }
    public String getJobIdDispatcher() {
        return jobIdDispatcher;
    }

    public void setJobAddress( String id ) {
        jobAddress = id;
    }
    public String getJobAddress() {
        return jobAddress;
    }
}
