/*
 * Shows recent orders in a RecyclerView, one row per LastOrder, and hides each view whose value is
 * empty. The list comes in through the constructor or updateOrders. Both pass it through
 * filterOrders, which drops every order with status 8 unless NetCabSettings allows them, stores
 * the result in mOrders and redraws everything. onBindViewHolder and getItemCount read only
 * mOrders, and settings read at bind time switch the status text and the price icon.
 */
package android.taxi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.taxi.R;
import android.taxi.model.LastOrder;
import android.taxi.util.NetCabSettings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LastOrderAdapter extends RecyclerView.Adapter<LastOrderViewHolder> {

    /**
     * Holds either the caller's own list or a filtered copy. It must not be null, since both
     * filtering and getItemCount walk or size it.
     */
    private List<LastOrder> mOrders;

    public LastOrderAdapter(List<LastOrder> orders) {
        this.mOrders = orders;
        filterOrders();
    }

    /**
     * Replaces the whole list and applies the same filtering as the constructor, re-reading the
     * setting on each call.
     */
    public void updateOrders(List<LastOrder> list){
        this.mOrders = list;
        filterOrders();
    }

    /**
     * When filtering, the caller's list is left untouched and a copy without status 8 orders is
     * kept, so statuses [1, 8, 3] become [1, 3]. Otherwise the caller's list itself is kept and
     * stays shared with the caller.
     */
    private void filterOrders(){
        if(!NetCabSettings.getOrdersListShowDeletedOrders()) {
            List<LastOrder> tempList = new ArrayList<>();

            for(LastOrder order : this.mOrders){
                if(order.getStatus() == 8)
                    continue;
                tempList.add(order);
            }

            this.mOrders = tempList;
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LastOrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view =
                LayoutInflater.from(context).inflate(R.layout.last_orders_list_item, parent, false);
        return new LastOrderViewHolder(view);
    }

    @SuppressLint("DefaultLocale")
    @SuppressWarnings("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NonNull LastOrderViewHolder holder, int position) {
        LastOrder order = mOrders.get(position);
        // A new formatter on each bind turns the order time into a 24-hour string such as
        // 14:05:09, with Locale.UK fixing the format regardless of the device locale.
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.UK);
        // Both time views get the dispatch time, and the status check below decides which one is
        // visible. Status 8 rows also show ivDelete.
        holder.tvLastOrdersTime.setText(order.getDispatchTime());
        holder.tvDeletedOrdersTime.setText(order.getDispatchTime());

        // Each branch sets the visibility of all three views because holders are reused, so a row
        // bound earlier with the other status does not keep its state.
        if(order.getStatus() != 8){
            holder.tvLastOrdersTime.setVisibility(View.VISIBLE);
            holder.tvDeletedOrdersTime.setVisibility(View.GONE);
            holder.ivDelete.setVisibility(View.GONE);
        } else {
            holder.tvLastOrdersTime.setVisibility(View.GONE);
            holder.tvDeletedOrdersTime.setVisibility(View.VISIBLE);
            holder.ivDelete.setVisibility(View.VISIBLE);
        }

        if(order.getOrderTime() != null){
            holder.tvLastOrdersOrderedTime.setText(sdfTime.format(order.getOrderTime()));
        } else {
            holder.tvLastOrdersOrderedTime.setText("--");
        }

        holder.tvLastOrdersIdUnit.setText(order.getId());
        holder.tvLastOrdersIdDispatcher.setText(order.getDispatcher());
        holder.tvLastOrdersAddress.setText(order.getAddress());

        // A remark needs at least two characters to show, so a one-character remark is hidden.
        // This check and the ones below call length(), so these getters must not return null.
        if(order.getRemark().length() > 1){
            holder.tvLastOrdersRemark.setText(order.getRemark());
            holder.tvLastOrdersRemark.setVisibility(View.VISIBLE);
        } else{
            holder.tvLastOrdersRemark.setVisibility(View.GONE);
        }

        if(order.getArrivingIn().length() > 0){
            holder.tvArrivingIn.setText(order.getArrivingIn());
            holder.tvArrivingIn.setVisibility(View.VISIBLE);
        } else {
            holder.tvArrivingIn.setVisibility(View.GONE);
        }

        holder.tvLastOrdersStatus.setText(order.getStatusString());

        if(NetCabSettings.getShowLastOrdersStatusText())
            holder.tvLastOrdersStatus.setVisibility(View.VISIBLE);
        else
            holder.tvLastOrdersStatus.setVisibility(View.GONE);

        // The customer number and its tag share one visibility, so the tag never appears alone.
        if(order.getCustomerNum().length() > 0){
            holder.tvLastOrderCustomerNum.setText(order.getCustomerNum());
            holder.tvLastOrderCustomerNum.setVisibility(View.VISIBLE);
            holder.tvLastOrderCustomerNumTag.setVisibility(View.VISIBLE);
        } else {
            holder.tvLastOrderCustomerNum.setVisibility(View.GONE);
            holder.tvLastOrderCustomerNumTag.setVisibility(View.GONE);
        }

        if(order.getPurchaseOrder().length() > 0){
            holder.tvLastOrderPurchaseOrder.setText(order.getPurchaseOrder());
            holder.tvLastOrderPurchaseOrder.setVisibility(View.VISIBLE);
        } else {
            holder.tvLastOrderPurchaseOrder.setVisibility(View.GONE);
        }

        if(order.getDispatchType().length() > 0){
            holder.tvLastOrdersDispatchType.setText(order.getDispatchType());
            holder.tvLastOrdersDispatchType.setVisibility(View.VISIBLE);
        } else {
            holder.tvLastOrdersDispatchType.setVisibility(View.GONE);
        }

        if(order.getTypes().length() > 0){
            holder.tvLastOrdersCategories.setText(order.getTypes());
            holder.tvLastOrdersCategories.setVisibility(View.VISIBLE);
        } else {
            holder.tvLastOrdersCategories.setVisibility(View.GONE);
        }

        // A non-empty discounted price is always shown. The two payment settings only add a
        // leading icon, and the IPayRs check is tried first.
        if(order.getDiscountedPrice().length() > 0){
            holder.tvLastOrdersDiscountedPrice.setText(order.getDiscountedPrice());

            if(NetCabSettings.getEnableIPayRs()) {
                holder.tvLastOrdersDiscountedPrice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mc_symbol, 0, 0, 0);
                holder.tvLastOrdersDiscountedPrice.setVisibility(View.VISIBLE);
            } else if(NetCabSettings.getEnableMonriPayment()){
                holder.tvLastOrdersDiscountedPrice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mc_symbol, 0, 0, 0);
                holder.tvLastOrdersDiscountedPrice.setVisibility(View.VISIBLE);
            } else {
                holder.tvLastOrdersDiscountedPrice.setVisibility(View.VISIBLE);
            }
        } else{
            holder.tvLastOrdersDiscountedPrice.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mOrders.size();
    }
}
