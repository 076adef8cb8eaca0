/*
 * Shows units in zone order as cards, one per ZoneUnitOrder, numbered like "2.)" beside the unit
 * id. Cards with NoCustomerStatus are orange. Otherwise the dark or light card colour is chosen
 * from the brightness of the theme background.
 */
package android.taxi.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.taxi.R;
import android.taxi.taxilibrary.ZoneUnitOrder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ZoneOrderAdapter extends RecyclerView.Adapter<ZoneOrderViewHolder> {
    private ArrayList<ZoneUnitOrder> mZoneOrder;

    public ZoneOrderAdapter(ArrayList<ZoneUnitOrder> zoneOrder) {
        this.mZoneOrder = zoneOrder;
    }

    public void refreshDataSet(){
        notifyDataSetChanged();
    }

    public void refreshZoneOrder(ArrayList<ZoneUnitOrder> zoneOrder){
        this.mZoneOrder =zoneOrder;
        refreshDataSet();
    }

    @NonNull
    @Override
    public ZoneOrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view =
                LayoutInflater.from(context).inflate(R.layout.item_zone_unit_order, parent, false);
        return new ZoneOrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ZoneOrderViewHolder holder, int position) {
        Context context = holder.cvZoneUnitOrder.getContext();
        ZoneUnitOrder zoneUnitOrder = mZoneOrder.get(position);
        holder.tvZoneOrder.setText(String.format("%s.)", String.valueOf(zoneUnitOrder.ZoneOrder)));
        holder.tvUnitId.setText(zoneUnitOrder.UnitId);

        // The colour is set on both paths because cards are recycled, so a card does not stay
        // orange after being rebound to another unit.
        if (zoneUnitOrder.NoCustomerStatus) {
            holder.cvZoneUnitOrder.setCardBackgroundColor(context.getResources().getColor(R.color.orange));
        }
        else {
            // Takes the theme's colorBackground, or 0 if it is absent, which the check below
            // treats as dark. The TypedArray is released right after reading.
            TypedArray ta = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
            int color = ta.getColor(0,0);
            ta.recycle();

            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Values at or below 0.5 count as dark. For example, #212121 gives about 0.13 and uses
            // the dark card colour, while #F5F5F5 gives about 0.96 and uses the light one.
            boolean isDark = hsv[2] <= 0.5f;

            ColorStateList csl = ColorStateList.valueOf(isDark ? context.getResources().getColor(R.color.cardview_dark_background) : context.getResources().getColor(R.color.cardview_light_background));

            holder.cvZoneUnitOrder.setCardBackgroundColor(csl);
        }
    }

    @Override
    public int getItemCount() {
        return mZoneOrder.size();
    }
}
