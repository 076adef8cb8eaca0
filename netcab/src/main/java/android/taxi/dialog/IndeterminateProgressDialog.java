/*
 * Shows a progress dialog tied to a SendMessageTask. Its cancel button calls cancel(true) on the
 * task and closes the dialog.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.service.webservice.SendMessageTask;
import android.widget.Button;

public class IndeterminateProgressDialog extends TaxiDialog{
    private Button btnCancel;
    private SendMessageTask mTask;

    public IndeterminateProgressDialog(Context context, int themeResId, SendMessageTask task) {
        super(context, themeResId, R.layout.dialog_indeterminate_progress, false, TaxiDialog.TaxiDialogType.LoadingDialog);
        this.mTask = task;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        btnCancel = findViewById(R.id.btnCancel);
        // If the layout has no cancel button, the dialog offers no way to stop the task from here.
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> {
                mTask.cancel(true);
                dismiss();
            });
        }


    }
}
