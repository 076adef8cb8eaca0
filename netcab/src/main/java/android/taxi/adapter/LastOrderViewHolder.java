/*
 * Holds the views of one last-orders row, looked up once when the holder is created so that each
 * bind only writes to them. LastOrderAdapter reads the public final fields directly.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class LastOrderViewHolder extends RecyclerView.ViewHolder{

    public final TextView tvLastOrderCustomerNum;
    /**
     * Shown for rows whose status is not 8. tvDeletedOrdersTime carries the same dispatch time and
     * is shown instead for status 8.
     */
    public final TextView tvLastOrdersTime;
    public final TextView tvDeletedOrdersTime;
    public final TextView tvLastOrdersOrderedTime;
    public final TextView tvLastOrdersIdUnit;
    public final TextView tvLastOrdersIdDispatcher;
    public final TextView tvLastOrdersAddress;
    public final TextView tvLastOrdersRemark;
    public final TextView tvArrivingIn;
    public final TextView tvLastOrdersStatus;
    /**
     * The label beside the customer number. The adapter hides both together when the number is
     * empty.
     */
    public final TextView tvLastOrderCustomerNumTag;
    public final TextView tvLastOrderPurchaseOrder;
    public final TextView tvLastOrdersDispatchType;
    public final TextView tvLastOrdersCategories;
    public final TextView tvLastOrdersDiscountedPrice;
    public final ImageView ivDelete;

    /**
     * Each id must exist in last_orders_list_item, because the adapter calls methods on every
     * field without a null check. tvLastOrdersDiscountedPrice is looked up by the id
     * tvLastOrderDiscountedPrice, without the s.
     */
    LastOrderViewHolder(@NonNull View itemView) {
        super(itemView);
        tvLastOrderCustomerNum = itemView.findViewById(R.id.tvLastOrderCustomerNum);
        tvLastOrdersTime = itemView.findViewById(R.id.tvLastOrdersTime);
        tvDeletedOrdersTime = itemView.findViewById(R.id.tvDeletedOrdersTime);
        tvLastOrdersOrderedTime = itemView.findViewById(R.id.tvLastOrdersOrderedTime);
        tvLastOrdersIdUnit = itemView.findViewById(R.id.tvLastOrdersIdUnit);
        tvLastOrdersIdDispatcher = itemView.findViewById(R.id.tvLastOrdersIdDispatcher);
        tvLastOrdersAddress = itemView.findViewById(R.id.tvLastOrdersAddress);
        tvLastOrdersRemark = itemView.findViewById(R.id.tvLastOrdersRemark);
        tvArrivingIn = itemView.findViewById(R.id.tvArrivingIn);
        tvLastOrdersStatus = itemView.findViewById(R.id.tvLastOrdersStatus);
        tvLastOrderCustomerNumTag = itemView.findViewById(R.id.tvLastOrderCustomerNumTag);
        tvLastOrderPurchaseOrder = itemView.findViewById(R.id.tvLastOrderPurchaseOrder);
        tvLastOrdersDispatchType = itemView.findViewById(R.id.tvLastOrdersDispatchType);
        tvLastOrdersCategories = itemView.findViewById(R.id.tvLastOrdersCategories);
        tvLastOrdersDiscountedPrice = itemView.findViewById(R.id.tvLastOrderDiscountedPrice);
        ivDelete = itemView.findViewById(R.id.ivDelete);
    }
}
