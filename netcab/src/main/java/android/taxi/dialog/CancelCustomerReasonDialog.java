/*
 * Offers up to six numbered reasons for cancelling a customer on one reservation. Tapping a reason
 * sends its number and the reservation id to the callback, then dismisses the dialog. Whether rows
 * three to six are shown depends on whether their reason string resource is empty; the close
 * button dismisses without calling back.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.view.View;

public class CancelCustomerReasonDialog extends TaxiDialog
{
    private ICancelCustomerReason callback;
    private String targetInReservationId;

    public interface ICancelCustomerReason
    {
        void onCancelCustomerReason(int reason, String inReservationId);
    }

    public CancelCustomerReasonDialog(Context context, int themeResId, String inReservationId, ICancelCustomerReason callback)
    {
        super(context, themeResId, R.layout.dialog_cancel_customer_reason, true, TaxiDialogType.CancelCustomerReasonDialog);
        this.callback = callback;
        this.targetInReservationId = inReservationId;

        // Views are wired from the constructor, so findViewById must already resolve the layout
        // passed to super at this point.
        setUpViews();
    }

    private void setUpViews() {
        findViewById(R.id.btnReason1).setOnClickListener(view -> {
            callback.onCancelCustomerReason(1, targetInReservationId);
            dismiss();
        });

        findViewById(R.id.btnReason2).setOnClickListener(view -> {
            callback.onCancelCustomerReason(2, targetInReservationId);
            dismiss();
        });

        String reasonThreeText = this.getContext().getResources().getString(R.string.cancel_customer_reason_three);
        // An empty text for reason three hides its whole row; the click listener below is still
        // attached to the now-hidden button.
        if(reasonThreeText.length() == 0){
            findViewById(R.id.llCancelCustomerBtnReasonThree).setVisibility(View.GONE);
        }
        findViewById(R.id.btnReason3).setOnClickListener(view -> {
            callback.onCancelCustomerReason(3, targetInReservationId);
            dismiss();
        });

        String reasonFourText = this.getContext().getResources().getString(R.string.cancel_customer_reason_four);
        if(reasonFourText.length() == 0){
            findViewById(R.id.llCancelCustomerBtnReasonFour).setVisibility(View.GONE);
        }
        findViewById(R.id.btnReason4).setOnClickListener(view -> {
            callback.onCancelCustomerReason(4, targetInReservationId);
            dismiss();
        });

        String reasonFiveText = this.getContext().getResources().getString(R.string.cancel_customer_reason_five);
        // Reason five gets its click listener only when its text is non-empty; otherwise the row
        // is hidden and has no listener.
        if(reasonFiveText.length() > 0) {
            findViewById(R.id.llCancelCustomerBtnReasonFive).setVisibility(View.VISIBLE);
            findViewById(R.id.btnReason5).setOnClickListener(view -> {
                callback.onCancelCustomerReason(5, targetInReservationId);
                dismiss();
            });
        }
        else
        {
            findViewById(R.id.llCancelCustomerBtnReasonFive).setVisibility(View.GONE);
        }

        String reasonSixText = this.getContext().getResources().getString(R.string.cancel_customer_reason_six);
        // Reason six is only ever made visible here; with empty text its row keeps whatever
        // visibility the layout gives it.
        if(reasonSixText.length() > 0) {
            findViewById(R.id.llCancelCustomerBtnReasonSix).setVisibility(View.VISIBLE);
        }

        // Unlike the other reasons, this listener sits on the row container rather than on a
        // button, so a tap anywhere in the row reports reason 6.
        findViewById(R.id.llCancelCustomerBtnReasonSix).setOnClickListener(view -> {
            callback.onCancelCustomerReason(6, targetInReservationId);
            dismiss();
        });

        // Closing reports nothing to the callback.
        findViewById(R.id.ibCloseCancelCustomerReasons).setOnClickListener(view -> dismiss());
    }
}
