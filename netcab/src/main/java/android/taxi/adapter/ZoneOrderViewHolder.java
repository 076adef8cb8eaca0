/*
 * Holds the number text, unit id and card of one zone-order row, looked up once so
 * ZoneOrderAdapter only writes to them. Each id must exist in item_zone_unit_order.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

class ZoneOrderViewHolder extends RecyclerView.ViewHolder{
    public final TextView tvZoneOrder;
    public final TextView tvUnitId;
    public final CardView cvZoneUnitOrder;

    public ZoneOrderViewHolder(@NonNull View itemView) {
        super(itemView);
        tvZoneOrder = itemView.findViewById(R.id.tvZoneOrder);
        tvUnitId = itemView.findViewById(R.id.tvUnitId);
        cvZoneUnitOrder = itemView.findViewById(R.id.cvZoneUnitOrder);
    }
}
