/*
 * A cancelable dialog that shows one given message with a close button.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.widget.Button;
import android.widget.TextView;

public class PaymentReminderDialog extends TaxiDialog 
{
    private String message;
	
	public PaymentReminderDialog(Context context, int theme, String message) 
	{
		super(context, theme, R.layout.dialog_payment_reminder, true, TaxiDialogType.PaymentReminderDialog);
		this.message = message;

		// Sets the message text and wires the close button from the constructor.
		setUpViews();
	}

	private void setUpViews()
	{
		TextView tvMessage = (TextView) findViewById(R.id.tvPaymentDetailMessage);
		tvMessage.setText(message);

		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(view -> dismiss());

	}

}
