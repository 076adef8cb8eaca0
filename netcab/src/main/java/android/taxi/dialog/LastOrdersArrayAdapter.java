/*
 * Feeds a list view with recent orders, one row per order, built from the last_orders_list_item
 * layout. When the setting that shows deleted orders is off, getCount drops orders with status 8
 * and stores the filtered copy, so getItem positions index that filtered list. getView then fills
 * each row with the dispatch time, the order time as hours, minutes and seconds, and optional
 * fields that appear only when they have content. updateOrders only swaps the list, and the
 * filtering happens on the next getCount.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.taxi.model.LastOrder;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LastOrdersArrayAdapter extends BaseAdapter {

    private static final String TAG = "LastOrdersArrayAdapter";

    private Context context;
    /**
     * Replaced both by updateOrders and by the filtering in getCount, and getItem and getView read
     * whichever list is current.
     */
    private List<LastOrder> orders;

    /**
     * Stores the list as given, without filtering it and without calling notifyDataSetChanged.
     * Deleted orders are dropped later, in getCount.
     */
    public void updateOrders(List<LastOrder> orders) {
        this.orders = orders;
    }

    public LastOrdersArrayAdapter(Context context, List<LastOrder> orders) {
        this.context = context;
        this.orders = orders;
    }

    /**
     * Filtering here keeps status-8 orders from taking a row at all. For example, five orders with
     * one of status 8 give a count of 4, and the stored list shrinks to those four.
     */
    public int getCount() {

        if(!NetCabSettings.getOrdersListShowDeletedOrders()){

            List<LastOrder> newOrders = new ArrayList<>();
            for (LastOrder order : orders) {
                // status 8 marks a deleted order
                if(order.getStatus() == 8)continue;
                newOrders.add(order);
            }

            // Because the stored list is overwritten, turning the deleted-orders setting back on
            // does not restore the dropped orders until updateOrders supplies a new list.
            orders = newOrders;
        }

        return orders.size();
    }

    public LastOrder getItem(int position) {
        return orders.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(final int position, View lastConvertView, ViewGroup parent) {
        @SuppressWarnings("static-access")

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LastOrder lastOrder = getItem(position);
        View convertView = null;

        // A recycled row still carries the previous order's texts and visibility, so every
        // optional view below is set or hidden again for each order.
        if (lastConvertView != null) {
            convertView = lastConvertView;
        }
        else {
            convertView = layoutInflater.inflate(R.layout.last_orders_list_item, parent, false);
        }

        // For a deleted order while deleted orders are hidden, the row is returned without being
        // filled.
        if(lastOrder.getStatus() == 8 && !NetCabSettings.getOrdersListShowDeletedOrders()){
            return convertView;
        }else{
            convertView.setVisibility(View.VISIBLE);
        }

        // HH:mm:ss gives 24-hour time, for example 14:05:09.
        SimpleDateFormat SDFormatter = new SimpleDateFormat("HH:mm:ss", Locale.UK);

        TextView tvNormalOrdersTime = convertView.findViewById(R.id.tvLastOrdersTime);
        TextView tvDeletedOrdersTime = convertView.findViewById(R.id.tvDeletedOrdersTime);

        tvNormalOrdersTime.setText( lastOrder.getDispatchTime() );
        tvDeletedOrdersTime.setText( lastOrder.getDispatchTime() );

        // A deleted order shows its dispatch time in the separate deleted-time view, together with
        // the delete icon. Other orders use the normal time view and hide the icon.
        if(lastOrder.getStatus() != 8){
            tvNormalOrdersTime.setVisibility(View.VISIBLE);
            tvDeletedOrdersTime.setVisibility(View.GONE);
            convertView.findViewById(R.id.ivDelete).setVisibility(View.GONE);
        }else{
            tvNormalOrdersTime.setVisibility(View.GONE);
            tvDeletedOrdersTime.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
        }

        // A missing order time shows a dash instead of a formatted time.
        if (lastOrder.getOrderTime() != null) {
            ((TextView) convertView.findViewById(R.id.tvLastOrdersOrderedTime)).setText( SDFormatter.format(lastOrder.getOrderTime()) );
        }
        else {
            ((TextView) convertView.findViewById(R.id.tvLastOrdersOrderedTime)).setText( "-" );
        }
        ((TextView) convertView.findViewById(R.id.tvLastOrdersIdUnit)).setText( lastOrder.getId() );
        ((TextView) convertView.findViewById(R.id.tvLastOrdersIdDispatcher)).setText( lastOrder.getDispatcher() );
        ((TextView) convertView.findViewById(R.id.tvLastOrdersAddress)).setText( lastOrder.getAddress() );

        // The remark needs at least two characters, so a one-character remark stays hidden. The
        // optional fields below appear with any non-empty value.
        if (lastOrder.getRemark().length() > 1) {
            ((TextView) convertView.findViewById(R.id.tvLastOrdersRemark)).setText( lastOrder.getRemark() );
            convertView.findViewById(R.id.tvLastOrdersRemark).setVisibility(View.VISIBLE);
        }
        else {
            convertView.findViewById(R.id.tvLastOrdersRemark).setVisibility(View.GONE);
        }

        if (lastOrder.getArrivingIn().length() > 0) {
            ((TextView) convertView.findViewById(R.id.tvArrivingIn)).setText( lastOrder.getArrivingIn() );
            convertView.findViewById(R.id.tvArrivingIn).setVisibility(View.VISIBLE);
        }
        else {
            convertView.findViewById(R.id.tvArrivingIn).setVisibility(View.GONE);
        }

        ((TextView) convertView.findViewById(R.id.tvLastOrdersStatus)).setText( lastOrder.getStatusString() );
        // The status text is always filled in, but it is shown only when the setting enables it.
        if (NetCabSettings.getShowLastOrdersStatusText()) {
            convertView.findViewById(R.id.tvLastOrdersStatus).setVisibility(View.VISIBLE);
        }
        else {
            convertView.findViewById(R.id.tvLastOrdersStatus).setVisibility(View.GONE);
        }

        // The customer number and its label view are shown or hidden together.
        if (lastOrder.getCustomerNum().length() > 0) {
            ((TextView) convertView.findViewById(R.id.tvLastOrderCustomerNum)).setText( lastOrder.getCustomerNum() );
            convertView.findViewById(R.id.tvLastOrderCustomerNum).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.tvLastOrderCustomerNumTag).setVisibility(View.VISIBLE);
        }
        else {
            convertView.findViewById(R.id.tvLastOrderCustomerNum).setVisibility(View.GONE);
            convertView.findViewById(R.id.tvLastOrderCustomerNumTag).setVisibility(View.GONE);
        }

        if (lastOrder.getPurchaseOrder().length() > 0) {
            ((TextView) convertView.findViewById(R.id.tvLastOrderPurchaseOrder)).setText( lastOrder.getPurchaseOrder() );
            convertView.findViewById(R.id.tvLastOrderPurchaseOrder).setVisibility(View.VISIBLE);
        }
        else {
            convertView.findViewById(R.id.tvLastOrderPurchaseOrder).setVisibility(View.GONE);
        }

        if (lastOrder.getDispatchType().length() > 0) {
            ((TextView) convertView.findViewById(R.id.tvLastOrdersDispatchType)).setText( lastOrder.getDispatchType() );
            convertView.findViewById(R.id.tvLastOrdersDispatchType).setVisibility(View.VISIBLE);
        }
        else {
            convertView.findViewById(R.id.tvLastOrdersDispatchType).setVisibility(View.GONE);
        }

        if (lastOrder.getTypes().length() > 0) {
            ((TextView) convertView.findViewById(R.id.tvLastOrdersCategories)).setText( lastOrder.getTypes() );
            convertView.findViewById(R.id.tvLastOrdersCategories).setVisibility(View.VISIBLE);
        }
        else {
            convertView.findViewById(R.id.tvLastOrdersCategories).setVisibility(View.GONE);
        }

        Log.d( TAG, "getView() completed" );

        return convertView;
    }
}
