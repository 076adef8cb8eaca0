/*
 * Asks the driver whether to log out or end the shift, reports the answer as an int through the
 * listener passed to the constructor, then closes.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.widget.Button;

public class ChooseLogoutEndShiftDialog extends TaxiDialog {

    public interface ChooseLogoutEndShiftDialogListener {
        void isLogoutOrEndShift(int value); // 0 = Logout, 1 = EndShift
    }

    /**
     * Must be non-null, because both click handlers call it without a check.
     */
    private ChooseLogoutEndShiftDialogListener  _callback;
    private Button                      btnLogout;
    private Button                      btnEndShift;

    public ChooseLogoutEndShiftDialog(Context context,
                                      int themeResId,
                                      boolean cancelable,
                                      ChooseLogoutEndShiftDialogListener callback) {
        super(context, themeResId,
                R.layout.dialog_choose_logout_end_shift,
                cancelable,
                TaxiDialogType.ChooseLogoutEndShift);
        _callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons are only looked up here and get their listeners in onAttachedToWindow, which
        // relies on these fields already being set.
        btnLogout = findViewById(R.id.btnLogout);
        btnEndShift = findViewById(R.id.btnEndShift);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        btnLogout.setOnClickListener(view -> {
            // 0 means logout and 1 means end of shift. The callback runs before dismiss, so the
            // host gets the choice while the dialog is still showing.
            _callback.isLogoutOrEndShift(0);
            dismiss();
        });
        btnEndShift.setOnClickListener(view -> {
            _callback.isLogoutOrEndShift(1);
            dismiss();
        });
    }
}
