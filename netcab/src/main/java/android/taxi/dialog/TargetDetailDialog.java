/*
 * Fills a ride-information dialog from one Target. The pickup address is always shown; every other
 * field has a row that appears only when its value is non-empty and, for several fields, when a
 * NetCabSettings switch allows it. The constructor looks up the rows and labels of the
 * ride_info_layout passed to TaxiDialog, wires the close button and two settings-gated action
 * buttons to the ActivityInterface, then calls fillRideInfoData once. The customer row parses a
 * combined phone-and-name string and falls back to isPhoneRegex when there is no second part.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.ActivityInterface;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TargetDetailDialog extends TaxiDialog {
    private final String TAG = "TargetDetailDialog";

    private final Target mTarget;

    private TextView tvDTargetAddress;

    private TextView tvDOrderCompany;
    private TextView tvDDestinationAddress;
    private TextView tvDRemark;
    private TextView tvDTripRemark;
    private TextView tvDCustomer;
    private TextView tvDPassenger;
    private TextView tvDTypeOfPayment;
    private TextView tvDPreferredTariff;

    private TextView tvDCompanyOrderNote;

    private LinearLayout llDOrderCompany;

    private LinearLayout llDDestinationAddress;

    private LinearLayout llDRemark;

    private LinearLayout llDTripRemark;

    private LinearLayout llDCustomer;

    private LinearLayout llDPassenger;

    private LinearLayout llDTypeOfPayment;

    private LinearLayout llDPreferredTariff;

    private LinearLayout llDCompanyOrderNote;

    private LinearLayout llDCategory;
    private LinearLayout llTPComment;

    private TextView tvDCategory;
    private TextView tvTPComment;

    private Button btnClose;
    private Button btnIntervention;
    private Button btnCancelCustomerInReservation;

    private ActivityInterface mActivityInterface;

    public TargetDetailDialog(Context context, int themeResID, Target target, ActivityInterface activityInterface) {
        super(context, themeResID, R.layout.ride_info_layout, true, TaxiDialogType.TargetDetail);

        mTarget = target;
        mActivityInterface = activityInterface;

        llDOrderCompany = (LinearLayout) findViewById(R.id.llDOrderCompany);

        llDRemark = (LinearLayout) findViewById(R.id.llDRemark);
        llDTripRemark = (LinearLayout) findViewById(R.id.llDTripRemark);
        llDCategory = (LinearLayout) findViewById(R.id.llDCategory);

        llDDestinationAddress = (LinearLayout) findViewById(R.id.llDDestinationAddress);

        llDCustomer = (LinearLayout) findViewById(R.id.llDCustomer);

        llDPassenger = (LinearLayout) findViewById(R.id.llDPassenger);

        llDTypeOfPayment = (LinearLayout) findViewById(R.id.llDTypeOfPayment);
        llDPreferredTariff = (LinearLayout) findViewById(R.id.llDPreferedTariff);
        llDCompanyOrderNote = (LinearLayout) findViewById(R.id.llDComapnyOrderNote);
        llTPComment = (LinearLayout) findViewById(R.id.llTPComment);

        tvDTargetAddress = (TextView) findViewById(R.id.tvDTargetAddress);

        tvDOrderCompany = (TextView) findViewById(R.id.tvDOrderCompany);
        tvDDestinationAddress = (TextView) findViewById(R.id.tvDDestinationAddress);
        tvDRemark = (TextView) findViewById(R.id.tvDRemark);
        tvDTripRemark = (TextView) findViewById(R.id.tvDTripRemark);
        tvDCustomer = (TextView) findViewById(R.id.tvDCustomer);
        tvDPassenger = (TextView) findViewById(R.id.tvDPassenger);
        tvDTypeOfPayment = (TextView) findViewById(R.id.tvDTypeOfPayment);
        tvDPreferredTariff = (TextView) findViewById(R.id.tvDPreferedTariff);
        tvDCompanyOrderNote = (TextView) findViewById(R.id.tvDComapnyOrderNote);
        tvDCategory = (TextView) findViewById(R.id.tvDCategory);
        tvTPComment = (TextView) findViewById(R.id.tvTPComment);

        btnClose = (Button) findViewById(R.id.btnClose);
        // Close only dismisses. The two action buttons below hand the target's id to the activity
        // and do not dismiss the dialog themselves.
        btnClose.setOnClickListener((v) -> dismiss());

        btnIntervention = (Button) findViewById(R.id.btnIntervention);
        if (NetCabSettings.getEnableIntervention()) {
            btnIntervention.setVisibility(View.VISIBLE);
            // Passes the integer form of the target id, whereas the reservation-cancel button
            // below passes getIdTarget() as returned.
            btnIntervention.setOnClickListener((v) -> mActivityInterface.onInterventionSelected(target.getIdTargetInt()));
        } else {
            btnIntervention.setVisibility(View.GONE);
        }

        btnCancelCustomerInReservation = (Button) findViewById(R.id.btnCancelCustomerInReservation);
        if (NetCabSettings.getEnableCancelCustomerInReservation()) {
            btnCancelCustomerInReservation.setVisibility(View.VISIBLE);
            btnCancelCustomerInReservation.setOnClickListener((v) -> mActivityInterface.onCancelCustomerInReservationSelected(mTarget.getIdTarget()));
        } else {
            btnCancelCustomerInReservation.setVisibility(View.GONE);
        }

        fillRideInfoData(target);
    }

    private void fillRideInfoData(Target target) {
        String customer;
        String name;

        String tAddress = target.getAddress();
        String orderCompany = target.getOrderCompany();
        String destination = target.getDestination();
        String remark = target.getRemark();
        // Holds the target's client string, parsed below into a phone part and a name part.
        String time = target.getClient();
        String pasager = target.getPassenger();
        String typeOfPayment = target.getTypeOfPayment();
        String prefTariff = target.getPreferedTariff();
        String category = target.getCategory();
        String comment = target.getComment();
        String comapnyOrderNote = target.getComapnyOrderNote();
        String tRemark = target.getTripRemark();

        String address;

        // With the custom-address setting on, the remark is appended to the address with no
        // separator and its own row is hidden further down. With it off, the address stands alone
        // and the remark gets its own row, so the remark appears in one place only.
        if (NetCabSettings.getPanCustomAddress() && remark != null && remark.length() > 0) {
            address = tAddress + remark;
        } else {
            address = tAddress;
        }

        tvDTargetAddress.setText(address);

        // Order company, destination, company note, category, comment and trip remark have no
        // settings switch; their rows depend only on the value being non-null and non-empty.
        if (orderCompany != null && orderCompany.length() > 0) {
            tvDOrderCompany.setText(orderCompany);
            llDOrderCompany.setVisibility(View.VISIBLE);
        } else {
            llDOrderCompany.setVisibility(View.GONE);
        }

        if (destination != null && destination.length() > 0) {
            tvDDestinationAddress.setText(destination);
            llDDestinationAddress.setVisibility(View.VISIBLE);
        } else {
            llDDestinationAddress.setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnableCustomerDisplay() && time != null && time.length() > 0) {
            try {
                // Expects "phone,name": "0911234567,Guest" gives customer "0911234567" and name
                // "Guest". Any text after a second comma is ignored.
                name = time.split(",")[1];
                customer = time.split(",")[0];
            } catch (Exception e) {
                if (isPhoneRegex(time)) {
                    name = "";
                    customer = time;
                } else {
                    name = time;
                    customer = "";
                }
            }
            // With phone display off, only the name is shown; it is empty when the string was a
            // bare phone number.
            if (!NetCabSettings.getEnableCustomerPhoneDisplay()) {
                tvDCustomer.setText(name);
            } else {
                // Masking applies only to customer strings longer than three characters.
                // "0911234567" is shown as the name followed by "567", while "123" is shown whole;
                // with an empty name the text starts with a space.
                if (NetCabSettings.getCustomerPhoneDisplayOnlyLastThreeDigits() && customer.length() > 3) {
                    String lastThree = customer.substring(customer.length() - 3);
                    tvDCustomer.setText(String.format("%s %s", name, lastThree));
                } else {
                    tvDCustomer.setText(String.format("%s %s", name, customer));
                }
            }
            llDCustomer.setVisibility(View.VISIBLE);
        } else {
            llDCustomer.setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnablePassengerDisplay() && pasager != null && pasager.length() > 0) {
            tvDPassenger.setText(pasager);
            llDPassenger.setVisibility(View.VISIBLE);
        } else {
            llDPassenger.setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnableTypeOfPayment() && typeOfPayment != null && typeOfPayment.length() > 0) {
            tvDTypeOfPayment.setText(typeOfPayment);
            llDTypeOfPayment.setVisibility(View.VISIBLE);
        } else {
            llDTypeOfPayment.setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnablePreferedTariff() && prefTariff != null && prefTariff.length() > 0) {
            tvDPreferredTariff.setText(prefTariff);
            llDPreferredTariff.setVisibility(View.VISIBLE);
        } else {
            llDPreferredTariff.setVisibility(View.GONE);
        }

        if (comapnyOrderNote != null && comapnyOrderNote.length() > 0) {
            tvDCompanyOrderNote.setText(comapnyOrderNote);
            llDCompanyOrderNote.setVisibility(View.VISIBLE);
        } else {
            llDCompanyOrderNote.setVisibility(View.GONE);
        }

        // This is the inverse of the address condition above, so the remark row appears only when
        // the remark was not already appended to the address.
        if (!NetCabSettings.getPanCustomAddress() && remark != null && remark.length() > 0) {
            tvDRemark.setText(remark);
            llDRemark.setVisibility(View.VISIBLE);
        } else {
            llDRemark.setVisibility(View.GONE);
        }

        if (category != null && category.length() > 0) {
            tvDCategory.setText(category);
            llDCategory.setVisibility(View.VISIBLE);
        } else {
            llDCategory.setVisibility(View.GONE);
        }

        if (comment != null && comment.length() > 0) {
            tvTPComment.setText(comment);
            llTPComment.setVisibility(View.VISIBLE);
        } else {
            llTPComment.setVisibility(View.GONE);
        }

        if (tRemark != null && tRemark.length() > 0) {
            tvDTripRemark.setText(tRemark);
            llDTripRemark.setVisibility(View.VISIBLE);
        } else {
            llDTripRemark.setVisibility(View.GONE);
        }
    }

    /**
     * Accepts any number of leading plus signs, an optional "(" and an optional ")" around a group
     * of 1–4 digits, then digits only. "+(385)1234567" and "0911234567" pass; spaces, dashes,
     * letters or digits before the "(" make it fail.
     */
    private static boolean isPhoneRegex(String str) {
        return str.matches("^[+]*[(]{0,1}[0-9]{1,4}[)]{0,1}[0-9]*$");
    }
}
