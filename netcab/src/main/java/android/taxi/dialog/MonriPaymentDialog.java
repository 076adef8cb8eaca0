/*
 * A dialog where the driver enters or confirms a card payment amount, starts the payment through
 * the callback and then sees the result. In onCreate the amount field is filled from the taximeter
 * fare or the invoice, and a text watcher turns typed digits into a two-decimal amount. Process
 * calls executePayment and schedules a 15-second runnable that offers a retry. The host then calls
 * updatePaymentProgress with a status code, which shows either a success state with a finish
 * button or a failure state where cancel becomes pay-in-cash. Finish and cancel reset the shared
 * taximeter fare and the service flag, then dismiss, which also drops the pending retry.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.taxi.R;
import android.taxi.fiscal.Invoice;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.Model;
import android.taxi.payment.PaymentType;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonriPaymentDialog extends TaxiDialog {

    private final Logger log = LoggerFactory.getLogger(MonriPaymentDialog.class);

    /**
     * These view fields are assigned by findViewById in onCreate and stay null until then.
     */
    private Button btnMonriProcessPayment;
    private Button btnMonriRetryPayment;
    private Button btnMonriFinish;
    private Button btnMonriCancel;
    private EditText monriPaymentAmount;
    private ProgressBar monriPaymentProgressBar;
    private TextView monriPaymentStatusText;
    private ImageView monriPaymentStatusImage;
    private Context context;
    private MonriPaymentDialogInterface callback;
    /**
     * Stays -1 until setDiscountedFare is called; it is passed unchanged to every endRide call.
     */
    private double discountedFare = -1;
    /**
     * Written only by updatePaymentProgress; it stops the retry runnable from showing, it is one
     * of the conditions that block cancel, and isTransactionSuccessful returns it.
     */
    private boolean transactionIsSuccessful = false;
    private Invoice invoice;

    /**
     * Bound to the main looper, so the delayed runnable runs on the UI thread and can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Offers a retry if the payment has not succeeded after the timeout
    private final Runnable runnable = () -> {
        if (callback != null && monriPaymentAmount != null) {
            String enteredFare = monriPaymentAmount.getText().toString();
            // The button reappears labelled try again only when an amount is still entered and no
            // success has been recorded by then.
            if (!enteredFare.equals("") && !transactionIsSuccessful) {
                btnMonriProcessPayment.setVisibility(View.VISIBLE);
                btnMonriProcessPayment.setText(context.getResources().getString(R.string.try_again));
            }
        }
    };

    /**
     * Keeps the callback, context and invoice for the listeners and for updatePaymentAmount.
     */
    public MonriPaymentDialog(Context context, int theme, MonriPaymentDialogInterface callback, Invoice invoice) {
        super(context, theme, R.layout.dialog_monri, false, TaxiDialog.TaxiDialogType.MonriPaymentDialog);
        this.callback = callback;
        this.context = context;
        this.invoice = invoice;

        if (invoice != null) {
            updatePaymentAmount();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        btnMonriProcessPayment = (Button) findViewById(R.id.btnMonriProcessPayment);
        btnMonriRetryPayment = (Button) findViewById(R.id.btnMonriRetryPayment);
        btnMonriFinish = (Button) findViewById(R.id.btnMonriFinish);
        btnMonriCancel = (Button) findViewById(R.id.btnMonriCancel);

        monriPaymentAmount = (EditText) findViewById(R.id.monriAmount);

        if (monriPaymentAmount != null) {
            monriPaymentAmount.addTextChangedListener(new TextWatcher() {
                // Set in onTextChanged and read in afterTextChanged for the same edit; true means
                // the text was inserted as a whole from position 0, such as the append in
                // updatePaymentAmount, so the formatted value is kept as it is.
                boolean receivedFromTaximeter = false;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // With the fiscal register enabled, a bulk insert is only kept as it is when
                    // an invoice is present.
                    if (NetCabSettings.getEnableFiscalRegister()) {
                        //If paying on start with N amount of characters > 1, fill all text change flow
                        receivedFromTaximeter = start == 0 && count > 1 && invoice != null;
                    } else {
                        receivedFromTaximeter = start == 0 && count > 1;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (monriPaymentAmount != null) {
                        String insertedPriceString = monriPaymentAmount.getText().toString();
                        // A single typed digit becomes cents, so "5" becomes "0.05".
                        if (insertedPriceString.length() == 1) {
                            insertedPriceString = "0.0" + insertedPriceString;
                        } else if (insertedPriceString.length() > 1) {
                            // Typed digits shift left through the decimal point: after "0.12",
                            // typing "3" gives "0.123", which is stripped to 123 and shown as
                            // "1.23"; backspace on "1.23" gives "1.2", then 12, then "0.12".
                            if (!receivedFromTaximeter) {
                                // Integer.parseInt throws NumberFormatException for any character
                                // other than digits, '.' or ',' and for values above the int
                                // range; it is not caught here.
                                int insertedPriceNumber = Integer.parseInt(insertedPriceString.replace(".", "").replace(",", ""));
                                double insertedPriceWithDecimalPoint = (double) insertedPriceNumber / 100;
                                // Locale.UK fixes '.' as the decimal separator, so the
                                // Float.parseFloat in the process listener can read the text.
                                insertedPriceString = String.format(Locale.UK, "%.2f", insertedPriceWithDecimalPoint);
                            }
                        } else {
                            insertedPriceString = "";
                        }

                        // The watcher is taken off while the text is replaced, so setText does not
                        // call afterTextChanged again; the cursor goes to the end so the next
                        // digit is appended.
                        monriPaymentAmount.removeTextChangedListener(this);
                        monriPaymentAmount.setText(insertedPriceString);
                        monriPaymentAmount.setSelection(monriPaymentAmount.getText().toString().length());
                        monriPaymentAmount.addTextChangedListener(this);
                    }
                }
            });
        }
        monriPaymentProgressBar = (ProgressBar) findViewById(R.id.pbMonri);
        monriPaymentStatusImage = (ImageView) findViewById(R.id.ivMonriPaymentStatus);
        monriPaymentStatusText = (TextView) findViewById(R.id.tvMonriPaymentStatus);

        // OnClick listeners used to implement button logic.
        updatePaymentAmount();

        btnMonriProcessPayment.setOnClickListener(view -> {
            // If the field is empty or cannot be parsed, tfVal stays 0, and only a positive amount
            // starts a payment.
            float tfVal = 0;
            try {
                String inputTF = monriPaymentAmount.getText().toString().trim();
                if (!inputTF.isEmpty()) {
                    tfVal = Float.parseFloat(inputTF);
                }
            } catch (Exception ex) {
                log.debug("Failed parsing taxi fare, entered value: " + monriPaymentAmount.getText().toString());
                Toast.makeText(context, R.string.taxi_fare_invalid, Toast.LENGTH_SHORT).show();
            }

            if (tfVal > 0) {
                callback.executePayment(tfVal);

                // Locks the amount and hides process and cancel so a second payment cannot start
                // while the first one is pending.
                monriPaymentAmount.setEnabled(false);
                btnMonriProcessPayment.setVisibility(View.GONE);
                btnMonriCancel.setVisibility(View.GONE);
                monriPaymentProgressBar.setVisibility(View.VISIBLE);
                monriPaymentStatusText.setText(context.getResources().getString(R.string.payment_in_progress_status));
                monriPaymentStatusText.setVisibility(View.VISIBLE);

                // After 15000 ms the runnable shows the process button again as a retry, unless
                // dismiss has removed it first.
                handler.postDelayed(runnable, 15000);
            } else {
                Toast.makeText(context, R.string.taxi_fare_invalid, Toast.LENGTH_SHORT).show();
            }
        });

        btnMonriCancel.setOnClickListener(view -> {
            // When the dialog is driven by the taximeter, the meter is Hired or PaymentInProgress,
            // the driver is Driving and the payment has succeeded, the ride has to be ended on the
            // taximeter instead.
            if (NetCabSettings.getOpenTaxiFareDialogFromTaximeter()
                    && !NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal()
                    && (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired
                    || TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.PaymentInProgress)
                    && Model.getDriverState() == Model.DriverState.Driving
                    && transactionIsSuccessful) {
                Toast.makeText(context, context.getResources().getString(R.string.use_taximeter_to_end_ride), Toast.LENGTH_SHORT).show();
            } else {
                // The cancel label equals pay-in-cash only after updatePaymentProgress has
                // reported a failure; only then is the ride ended as a cash payment, with isManual
                // false.
                if (btnMonriCancel.getText() != null && btnMonriCancel.getText().toString().equals(context.getResources().getString(R.string.ipay_dialog_pay_in_cash))) {
                    callback.endRide(PaymentType.PaymentTypes.CASH.getValue(), monriPaymentAmount.getText().toString(), discountedFare, false);
                }

                // Clears the service flag and the shared taximeter fare before closing.
                NetCabService.setTaxiFareDialogOpened(false);
                TaxiMeterInterface.setCurrentTaxiFare("0");

                //This second is used if dialog is opened from back to back payment
                monriPaymentAmount.setText("");
                dismiss();
            }
        });

        btnMonriFinish.setOnClickListener(view -> {
            // Uses the same taximeter guard as cancel, but without the success condition.
            if (NetCabSettings.getOpenTaxiFareDialogFromTaximeter()
                    && !NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal()
                    && (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired
                    || TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.PaymentInProgress)
                    && Model.getDriverState() == Model.DriverState.Driving) {
                Toast.makeText(context, context.getResources().getString(R.string.use_taximeter_to_end_ride), Toast.LENGTH_SHORT).show();
            } else {
                // Ends the ride as a MONRI payment with the entered text and isManual true, then
                // sets the meter to ForHireManual.
                callback.endRide(PaymentType.PaymentTypes.MONRI.getValue(), monriPaymentAmount.getText().toString(), discountedFare, true);
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);

                NetCabService.setTaxiFareDialogOpened(false);
                TaxiMeterInterface.setCurrentTaxiFare("0");
                monriPaymentAmount.setText("");
                dismiss();
            }
        });

        if (getWindow() != null) {
            // Resizes the window when the keyboard opens, so the amount field and buttons stay
            // visible.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * The taximeter fare is used first, then a nonzero invoice amount, otherwise the field is left
     * empty; appending to the cleared field inserts the whole value at position 0, so the text
     * watcher keeps it as it is.
     */
    private void updatePaymentAmount() {
        if (monriPaymentAmount != null) {
            if (TaxiMeterInterface.getCurrentTaxiFareInt() != 0) {
                monriPaymentAmount.setText("");
                monriPaymentAmount.append(String.format(Locale.UK, "%.2f", TaxiMeterInterface.getCurrentTaxiFareInt()));
            } else if (invoice != null && invoice.amount != null && invoice.amount.compareTo(BigDecimal.ZERO) != 0) {
                monriPaymentAmount.setText("");
                monriPaymentAmount.append(String.format(Locale.UK, "%.2f", invoice.amount.floatValue()));
            } else {
                monriPaymentAmount.setText("");
            }
        }
    }

    /**
     * Posts to the main thread, so it can be called from any thread; successful and free-discount
     * statuses count as success, and every other code is a failure.
     */
    public void updatePaymentProgress(int transactionStatus) {
        new Handler(Looper.getMainLooper()).post(() -> {
            monriPaymentProgressBar.setVisibility(View.GONE);

            if (transactionStatus == PaymentType.MonriTransactionStatus.TRANSACTION_SUCCESSFUL.getValue() || transactionStatus == PaymentType.MonriTransactionStatus.RIDE_FREE_DISCOUNT.getValue()) {
                transactionIsSuccessful = true;

                monriPaymentStatusImage.setImageResource(R.drawable.ic_check_green_96dp);
                monriPaymentStatusImage.setVisibility(View.VISIBLE);
                monriPaymentStatusText.setText(getTransactionStatusMessage(transactionStatus));

                btnMonriProcessPayment.setVisibility(View.GONE);
                btnMonriCancel.setVisibility(View.GONE);
                btnMonriRetryPayment.setVisibility(View.GONE);
                btnMonriFinish.setVisibility(View.VISIBLE);
            } else {
                // On failure, the cancel button is relabelled pay-in-cash; the cancel listener
                // checks for that label to end the ride in cash.
                transactionIsSuccessful = false;

                monriPaymentStatusImage.setImageResource(R.drawable.ic_close_red_96dp);
                monriPaymentStatusImage.setVisibility(View.VISIBLE);
                monriPaymentStatusText.setText(getTransactionStatusMessage(transactionStatus));

                btnMonriProcessPayment.setVisibility(View.GONE);
                btnMonriRetryPayment.setVisibility(View.GONE);
                btnMonriFinish.setVisibility(View.GONE);
                btnMonriCancel.setText(context.getResources().getString(R.string.ipay_dialog_pay_in_cash));
                btnMonriCancel.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each known status code gets its own message; any unmatched code falls through to the
     * service-not-working message.
     */
    private String getTransactionStatusMessage(int statusNumber) {
        if (statusNumber == PaymentType.MonriTransactionStatus.TRANSACTION_SUCCESSFUL.getValue()) {
            return context.getResources().getString(R.string.payment_successful_status);
        } else if (statusNumber == PaymentType.MonriTransactionStatus.RIDE_FREE_DISCOUNT.getValue()) {
            return context.getResources().getString(R.string.payment_free_discount_status);
        } else if (statusNumber == PaymentType.MonriTransactionStatus.NOT_ENOUGH_MONEY.getValue()) {
            return context.getResources().getString(R.string.ipay_dialog_not_enough_money);
        } else if (statusNumber == PaymentType.MonriTransactionStatus.CARD_EXPIRED.getValue()) {
            return context.getResources().getString(R.string.payment_card_expired_status);
        } else if (statusNumber == PaymentType.MonriTransactionStatus.CARD_SUSPICIOUS.getValue()) {
            return context.getResources().getString(R.string.payment_card_suspicious_status);
        } else if (statusNumber == PaymentType.MonriTransactionStatus.CARD_SUSPENDED.getValue()) {
            return context.getResources().getString(R.string.payment_card_suspended_status);
        } else if (statusNumber == PaymentType.MonriTransactionStatus.CARD_STOLEN.getValue()) {
            return context.getResources().getString(R.string.payment_card_stolen_status);
        } else if (statusNumber == PaymentType.MonriTransactionStatus.CARD_LOST.getValue()) {
            return context.getResources().getString(R.string.payment_card_lost_status);
        } else if (statusNumber == PaymentType.MonriTransactionStatus.TRANSACTION_DECLINED.getValue()) {
            return context.getResources().getString(R.string.payment_declined);
        } else {
            return context.getResources().getString(R.string.payment_failed_service_not_working);
        }
    }

    /**
     * Returns null before onCreate has found the field; otherwise returns the raw text as
     * formatted by the watcher.
     */
    public String getPaymentAmount() {
        if (monriPaymentAmount != null && monriPaymentAmount.getText() != null) {
            return monriPaymentAmount.getText().toString();
        } else {
            return null;
        }
    }

    public boolean isTransactionSuccessful() {
        return transactionIsSuccessful;
    }

    public double getDiscountedFare() {
        return discountedFare;
    }

    public void setDiscountedFare(double discountedFare) {
        this.discountedFare = discountedFare;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Removes the pending retry runnable, so it cannot change views after the dialog has
        // closed.
        handler.removeCallbacks(runnable);
    }

    /**
     * executePayment receives the parsed positive amount; endRide receives a payment method code,
     * the raw amount text, discountedFare and whether the finish button ended the ride.
     */
    public interface MonriPaymentDialogInterface {
        void executePayment(float amount);

        void endRide(int method, String paymentPrice, double discountedFare, boolean isManual);
    }
}
