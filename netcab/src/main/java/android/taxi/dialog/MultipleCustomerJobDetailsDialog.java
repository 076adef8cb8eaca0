/*
 * A dialog of actions for one target while the vehicle carries several customers. onCreate finds
 * the views and shows a third row when zone announcing for multiple customers is enabled.
 * onAttachedToWindow shows the address, enables or disables the no-customer and end-ride rows from
 * the target status and the canRequestNoCustomer flag, and wires each row to its listener method.
 * Every action is followed by dismiss.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MultipleCustomerJobDetailsDialog extends TaxiDialog {
    private Target target;
    private boolean canRequestNoCustomer;
    private LinearLayout llNoCustomer;
    private LinearLayout llChangeDestination;
    private LinearLayout llEndRide;
    private LinearLayout llNavigation;
    private LinearLayout llZoneAnnounceMultipleCustomer;
    private TextView tvJobAddress;
    private ImageButton ibNoCustomer;
    private ImageButton ibEndRide;
    private Button btnClose;
    private MultipleCustomerJobDetailListener callback;
    /**
     * Hidden by default in the layout; it is only shown when zone announcing for multiple
     * customers is enabled.
     */
    private LinearLayout llThirdRow;

    public interface MultipleCustomerJobDetailListener {
        void onNoCustomer(Target target);
        void onChangeDestination(Target target);
        void onEndJob(Target target);
        void onNavigation(Target target);
        void onDestinationZoneAnnounceForMultipleCustomers();
    }

    /**
     * @param target                  target the dialog actions apply to
     * @param canRequestNoCustomer    if we should enable or disable the no customer button
     */
    public MultipleCustomerJobDetailsDialog(Context context, int theme, boolean cancelable, Target target, MultipleCustomerJobDetailListener callback, boolean canRequestNoCustomer) {
        super(context, theme, R.layout.dialog_multiple_customers_job_details, cancelable, TaxiDialogType.MultipleCustomJobDetails);
        this.target = target;
        this.callback = callback;
        this.canRequestNoCustomer = canRequestNoCustomer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        llNoCustomer = (LinearLayout) findViewById(R.id.llNoCustomer);
        llChangeDestination = (LinearLayout) findViewById(R.id.llChangeDestination);
        llEndRide = (LinearLayout) findViewById(R.id.llEndRide);
        llNavigation = (LinearLayout) findViewById(R.id.llNavigation);
        llZoneAnnounceMultipleCustomer = (LinearLayout) findViewById(R.id.llZoneAnnounceMultipleCustomer);
        llThirdRow = (LinearLayout) findViewById(R.id.llThirdRow);
        // Null-checked because the row may not exist in the inflated layout.
        if (NetCabSettings.zoneAnnouncingForMultipleCustomersPerVehicleIsEnabled() && llThirdRow != null) {
            llThirdRow.setVisibility(View.VISIBLE);
        }

        ibNoCustomer = (ImageButton) findViewById(R.id.ibNoCustomer);
        ibEndRide = (ImageButton) findViewById(R.id.ibEndRide);
        tvJobAddress = (TextView) findViewById(R.id.tvJobAddress);
        btnClose = (Button) findViewById(R.id.btnClose);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        tvJobAddress.setText(target.getAddress());
        // At status 3, no-customer is disabled with a black icon and end ride is enabled with an
        // orange icon, whatever canRequestNoCustomer says.
        if (this.target.getStatus() == 3) // if is on destination, disable no customer option
        {
            llNoCustomer.setEnabled(false);
            ibNoCustomer.setImageResource(R.drawable.ic_report_problem_black_24dp);
            llEndRide.setEnabled(true);
            ibEndRide.setImageResource(R.drawable.ic_monetization_on_orange_24dp);
        } else {
            if (this.canRequestNoCustomer) // enable no customer option only when it may be requested
            {
                llNoCustomer.setEnabled(true);
                ibNoCustomer.setImageResource(R.drawable.ic_report_problem_orange_24dp);
            } else {
                llNoCustomer.setEnabled(false);
                ibNoCustomer.setImageResource(R.drawable.ic_report_problem_black_24dp);
            }
        }
        // cannot end ride while not being on destination
        if (this.target.getStatus() < 3) {
            llEndRide.setEnabled(false);
            ibEndRide.setImageResource(R.drawable.ic_monetization_on_black_24dp);
        }
        // Each row passes the same target to its listener method and then closes the dialog.
        llNoCustomer.setOnClickListener(view -> {
            callback.onNoCustomer(target);
            dismiss();
        });
        llChangeDestination.setOnClickListener(view -> {
            callback.onChangeDestination(target);
            dismiss();
        });
        llEndRide.setOnClickListener(view -> {
            callback.onEndJob(target);
            dismiss();
        });
        llNavigation.setOnClickListener(view -> {
            callback.onNavigation(target);
            dismiss();
        });
        llZoneAnnounceMultipleCustomer.setOnClickListener(v -> {
            callback.onDestinationZoneAnnounceForMultipleCustomers();
            dismiss();
        });
        btnClose.setOnClickListener(view -> dismiss());
    }
}
