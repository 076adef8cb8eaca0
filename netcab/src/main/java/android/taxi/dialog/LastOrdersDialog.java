/*
 * Shows recent orders in a recycler view with filter tabs, a close button and an optional block
 * with the total of purchase amounts and discounts. onCreate finds the views and decides which
 * tabs are visible. The constructor attaches a LastOrderAdapter over the given orders, shows the
 * first total and reports tab changes to the callback as filter names. The caller answers a tab
 * change by passing a new list to updateOrders, which refreshes the adapter and recomputes the
 * totals.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.adapter.LastOrderAdapter;
import android.taxi.model.LastOrder;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LastOrdersDialog extends TaxiDialog {

    private RecyclerView rvLastOrders;
    private ImageButton btnClose;
    private TabLayout tabLayout;
    private TextView tvSumTotal;
    private TextView tvDiscountSum;
    private LinearLayout llSumTotal;
    private LastOrderAdapter mLastOrdersAdapter;
    private LastOrdersInterface mCallback;
    private List<LastOrder> mOrders;

    /**
     * The body uses tabLayout, tvSumTotal, tvDiscountSum and llSumTotal, which are assigned only
     * in onCreate, so those views must already be found when it runs. Only the recycler view is
     * looked up here if it is still missing.
     */
    public LastOrdersDialog(Context context, int themeResId, List<LastOrder> currentOrders, LastOrdersInterface callback) {
        super(context, themeResId, R.layout.dialog_last_orders, true, TaxiDialogType.LastOrders);

        mCallback = callback;
        mOrders = currentOrders;

        if (rvLastOrders == null) {
            initializeOrdersRecyclerView();
        }

        rvLastOrders.setLayoutManager(new LinearLayoutManager(rvLastOrders.getContext()));

        mLastOrdersAdapter = new LastOrderAdapter(mOrders);

        rvLastOrders.setAdapter(mLastOrdersAdapter);

        // The payment-tab flag starts as false, so at first the total appears only when multiple
        // customers per vehicle is enabled.
        calculateAndShowTotalSum(mOrders, false);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The callback only receives the filter name, and the matching orders arrive later
                // through updateOrders. Positions outside 0 to 3 send nothing.
                switch (tab.getPosition()) {
                    case 0:
                        mCallback.onTabChanged("ONLY_MINE");
                        break;
                    case 1:
                        mCallback.onTabChanged("ALL");
                        break;
                    case 2:
                        mCallback.onTabChanged("TAXI_BLOK");
                        break;
                    case 3:
                        mCallback.onTabChanged("E-PAY");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        btnClose = findViewById(R.id.btnClose);

        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dismiss());
        }

        initializeOrdersRecyclerView();

        tabLayout = findViewById(R.id.tabLayout);

        // The fourth tab is relabeled according to the payment setting, and the first enabled
        // setting wins. With neither setting enabled, the label stays as in the layout and the tab
        // is hidden below.
        if (NetCabSettings.getEnableIPayRs()) {
            if (tabLayout != null && tabLayout.getTabAt(3) != null)
                Objects.requireNonNull(tabLayout.getTabAt(3)).setText("iPay");
        }
        else if (NetCabSettings.getEnableMonriPayment()) {
            if (tabLayout != null && tabLayout.getTabAt(3) != null)
                Objects.requireNonNull(tabLayout.getTabAt(3)).setText("Asseco");
        }

        if (tabLayout != null && tabLayout.getTouchables() != null) {

            // Each touchable view is compared with the views of the tabs at positions 2 and 3. The
            // payment tab is hidden when no payment setting is enabled, and the position 2 tab is
            // hidden for any company id other than 815.
            for (View viewTab : tabLayout.getTouchables()) {

                if (tabLayout.getTabAt(3) != null && viewTab == tabLayout.getTabAt(3).view) {

                    if (!NetCabSettings.getEnableIPayRs() && !NetCabSettings.getEnableMonriPayment()) {
                        viewTab.setVisibility(View.GONE);
                    }
                }
                if (tabLayout.getTabAt(2) != null && viewTab == tabLayout.getTabAt(2).view) {

                    if(NetCabSettings.getCompanyId() != 815){
                        viewTab.setVisibility(View.GONE);
                    }
                }
            }
        }

        // calculateAndShowTotalSum writes to these views and hides or shows them.
        tvSumTotal = findViewById(R.id.tvSumTotal);
        tvDiscountSum = findViewById(R.id.tvDiscountSum);
        llSumTotal = findViewById(R.id.llSumTotal);
    }

    private void initializeOrdersRecyclerView() {
        rvLastOrders = findViewById(R.id.rvLastOrders);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        try {
            // If the divider drawable cannot be loaded, the exception is dropped and the
            // decoration keeps the default divider it received from the context.
            divider.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(getContext(), R.drawable.divider)));
        } catch (Exception e) {
        }
        rvLastOrders.addItemDecoration(divider);
    }

    public void updateOrders(List<LastOrder> currentOrders) {
        mLastOrdersAdapter.updateOrders(currentOrders);

        boolean isMcTabSelected = false;
        // The flag is true only when the company id is 815 or a payment setting is on, and the tab
        // at position 2 or 3 is selected. For example, company 815 with the ALL tab selected gives
        // false.
        if ((NetCabSettings.getCompanyId() == 815 || NetCabSettings.getEnableIPayRs() || NetCabSettings.getEnableMonriPayment())
                && (tabLayout != null && (tabLayout.getTabAt(2).isSelected() || tabLayout.getTabAt(3).isSelected()))) {
            isMcTabSelected = true;
        }

        calculateAndShowTotalSum(currentOrders, isMcTabSelected);
    }

    private void calculateAndShowTotalSum(List<LastOrder> currentOrders, boolean tabMcSelected) {
        // Totals are shown when multiple customers per vehicle is enabled or a payment tab is
        // selected. Otherwise the whole sum block is hidden.
        if (NetCabSettings.getEnableMultipleCustomerPerVehicle()
                || tabMcSelected) {
            double sumTotal = 0;
            double discountSum = 0;
            for (LastOrder order : currentOrders) {
                if (order.getPurchaseOrder() != null && !order.getPurchaseOrder().equals(""))
                    sumTotal += Double.valueOf(order.getPurchaseOrder().replaceAll(",", "."));

                try {
                    if (order.getDiscountedPrice() != null && !order.getDiscountedPrice().equals("")) {
                        // The discount is the purchase amount minus the discounted price, so 12,50
                        // and 10,00 add 2.5. A discounted price of zero counts the whole purchase
                        // amount, so 12,50 adds 12.5. An empty discounted price adds nothing.
                        if (!order.getDiscountedPrice().equals("0.00") && !order.getDiscountedPrice().equals("0,00")) {
                            discountSum += Double.parseDouble(order.getPurchaseOrder().replaceAll(",", ".")) - Double.parseDouble(order.getDiscountedPrice().replaceAll(",", "."));
                        }
                        else {
                            discountSum += Double.parseDouble(order.getPurchaseOrder().replaceAll(",", "."));
                        }
                    }
                } catch (Exception ignored) {
                    // When a price in this block cannot be parsed, the discount for this order is
                    // left unchanged.
                    discountSum += 0;
                }
            }

            // Always two decimals with a dot, so 12.5 shows as 12.50.
            tvSumTotal.setText(String.format(Locale.UK, "%.2f", sumTotal));
            // The discount line appears only for a positive sum, and the icon is set only when the
            // first payment setting is on.
            if (discountSum > 0) {
                if (NetCabSettings.getEnableIPayRs()) {
                    //Prikazi ikonicu mastercard-a.
                    tvDiscountSum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mc_symbol, 0, 0, 0);
                }

                // The text is the localized discount label followed by the sum with two decimals,
                // for example the label then 2.50.
                String discountSumTxt = getContext().getResources().getString(R.string.sum_discount_tag) + String.format(Locale.UK, "%.2f", discountSum);
                tvDiscountSum.setText(discountSumTxt);
                tvDiscountSum.setVisibility(View.VISIBLE);
            }
            else {
                tvDiscountSum.setVisibility(View.GONE);
            }

            // The block is made visible on every call that reaches this branch, even when only the
            // total line has content.
            llSumTotal.setVisibility(View.VISIBLE);
        }
        else {
            llSumTotal.setVisibility(View.GONE);
        }
    }
}
