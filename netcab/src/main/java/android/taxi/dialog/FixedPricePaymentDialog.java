/*
 * Offers a payment choice for a fixed-price trip, showing the destination, the fare with currency
 * and, for one option, a spinner of company names. The host activity is the listener, and OK
 * reports a payment type and a company id. The alt4c option first asks the host for a report and
 * waits for setAlt4cReportSuccessFull(true) before reporting and closing. Views are bound in
 * onCreate, which the constructor forces to run so it can fill them.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.model.Company;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FixedPricePaymentDialog extends TaxiDialog{
    Spinner spinner;
    TextView tvDestination;
    TextView tvFare;

    private String destination;
    private double fare;
    private Activity activity;
    private List<Company> companyList;
    /**
     * Stays false until the host reports success. While it is false, OK with the alt4c option only
     * re-requests the report and keeps the dialog open.
     */
    private boolean alt4cReportSuccessFull = false;

    private RadioGroup radioGroup;
    private RadioButton payment1;
    private RadioButton payment2;
    private RadioButton rbFixedPriceAlt4cPayment;

    FixedRoutePaymentDialogListener listener;

    public interface FixedRoutePaymentDialogListener {
        void onFixedRoutePaymentDialogListenerPositiveClick(int paymentType, int companyID);
        void onFixedRoutePaymentDialogAlt4cReportSelected(String price);

    }

    public FixedPricePaymentDialog(Context context, int themeResId, Activity activity, String destination, double fare, List<Company> companyList){
        super(context, themeResId, R.layout.dialog_fixed_price_route_payment, true, TaxiDialog.TaxiDialogType.FixedPricePaymentDialog);
        this.destination = destination;
        this.fare = fare;
        this.companyList = companyList;
        this.activity = activity;
        // The activity must implement FixedRoutePaymentDialogListener, or this cast throws
        // ClassCastException.
        this.listener = (FixedRoutePaymentDialogListener) activity;
        // Names are added in companyList order, so a spinner position is also the index into
        // companyList used in handleOkButtonClick.
        List<String> companyNames = new ArrayList<>();
        for(int i = 0; i<companyList.size(); i++){
            companyNames.add(companyList.get(i).title);
        }

        // These views are assigned in onCreate. A dialog not shown yet (during a ride) is created
        // now, so that the text and spinner adapter are set here.
        if (tvDestination == null) create();
        if (tvDestination != null) {
            tvDestination.setText(destination);
        }

        if (tvFare != null) {
            // The fare is rounded to two decimals with a UK locale, so the separator is a dot;
            // 12.5 becomes "12.50 " followed by the currency.
            tvFare.setText(String.format(Locale.UK, "%.2f", fare) + " " + NetCabSettings.getCurrency());
        }

        if (spinner != null) {
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity, R.layout.fixed_price_route_spinner_item, companyNames);
            spinner.setAdapter(spinnerAdapter);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tvDestination = findViewById(R.id.tvFixedPriceRouteDest);
        tvFare = findViewById(R.id.tvFixedPriceRouteFare);

        spinner = findViewById(R.id.etFixedPriceRouteDropDown);
        // The company spinner starts hidden and disabled, and is shown only while the second
        // payment option is checked.
        spinner.setEnabled(false);
        spinner.setVisibility(View.INVISIBLE);

        radioGroup = findViewById(R.id.rdgSelectPayment);
        payment1 = findViewById(R.id.rdbSelectPayment1);
        payment2 = findViewById(R.id.rdbSelectPayment2);
        rbFixedPriceAlt4cPayment = findViewById(R.id.rbFixedPriceAlt4cPayment);

        if (rbFixedPriceAlt4cPayment != null) {
            // Tapping the alt4c option requests the report at once, passing the raw fare text;
            // 12.5 is sent as "12.5".
            rbFixedPriceAlt4cPayment.setOnClickListener(v -> listener.onFixedRoutePaymentDialogAlt4cReportSelected(String.valueOf(fare)));
        }

        if (radioGroup != null) {
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.rdbSelectPayment1){
                    spinner.setEnabled(false); spinner.setVisibility(View.INVISIBLE);
                } else if (checkedId == R.id.rdbSelectPayment2){
                    spinner.setEnabled(true); spinner.setVisibility(View.VISIBLE);
                } else{
                    spinner.setEnabled(false); spinner.setVisibility(View.INVISIBLE);
                }
            });
        }

        Button btnNo = findViewById(R.id.btnFixedPriceRoutePaymentNo);
        btnNo.setOnClickListener(v -> dismiss());

        Button btnYes = findViewById(R.id.btnFixedPriceRoutePaymentYes);
        btnYes.setOnClickListener(v -> {
            handleOkButtonClick();
        });
    }

    private void handleOkButtonClick(){
        // Every choice except alt4c closes the dialog right away. With nothing checked the id is
        // -1, so the dialog closes and reports type 0, company 0.
        if (radioGroup.getCheckedRadioButtonId() != rbFixedPriceAlt4cPayment.getId()) {
            dismiss();
        }
        int paymentType = 0;
        int companyID = 0;
        if(radioGroup.getCheckedRadioButtonId() == payment2.getId()){
            paymentType = 1; // TODO if there are more options we should make a constant file
            // The company id stays 0 if the spinner has no selection.
            if (spinner.getSelectedItemPosition() >= 0) {
                companyID = companyList.get(spinner.getSelectedItemPosition()).companyID;
            }
        }
        if(radioGroup.getCheckedRadioButtonId() == rbFixedPriceAlt4cPayment.getId()) {
            // ALT4C payment type
            if(alt4cReportSuccessFull){
                listener.onFixedRoutePaymentDialogListenerPositiveClick(paymentType, companyID);
                dismiss();
            }else {
                listener.onFixedRoutePaymentDialogAlt4cReportSelected(String.valueOf(fare));
            }

        } else {
        // Every other payment type
            listener.onFixedRoutePaymentDialogListenerPositiveClick(paymentType, companyID);
        }
    }

    /**
     * On success this reports type 0 and company 0 and closes the dialog. False only stores the
     * flag, so the next OK asks for the report again.
     */
    public void setAlt4cReportSuccessFull(boolean success){
        alt4cReportSuccessFull = success;
        if(alt4cReportSuccessFull){
            listener.onFixedRoutePaymentDialogListenerPositiveClick(0, 0);
            dismiss();
        }
    }
}
