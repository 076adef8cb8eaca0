/*
 * Holds the number text, unit id and card of one stand-order row, looked up once so
 * StandOrderAdapter only writes to them. Each id must exist in item_stand_unit_order.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

class StandOrderViewHolder extends RecyclerView.ViewHolder{
    public final TextView tvStandOrder;
    public final TextView tvUnitId;
    public final CardView cvStandUnitOrder;

    public StandOrderViewHolder(@NonNull View itemView) {
        super(itemView);
        tvStandOrder = itemView.findViewById(R.id.tvStandOrder);
        tvUnitId = itemView.findViewById(R.id.tvUnitId);
        cvStandUnitOrder = itemView.findViewById(R.id.cvStandUnitOrder);
    }
}
