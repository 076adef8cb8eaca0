/*
 * Shows units in stand order as cards, one per StandUnitOrder, with text such as "3.)" beside the
 * unit id. A card is orange when NoCustomerStatus is set. Otherwise the card uses the dark or
 * light card colour, depending on how bright the theme background is.
 */
package android.taxi.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.taxi.R;
import android.taxi.taxilibrary.StandUnitOrder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class StandOrderAdapter extends RecyclerView.Adapter<StandOrderViewHolder> {
    private ArrayList<StandUnitOrder> mStandOrder;

    public StandOrderAdapter(ArrayList<StandUnitOrder> standOrder) {
        this.mStandOrder = standOrder;
    }

    public void refreshDataSet(){
        notifyDataSetChanged();
    }

    public void refreshStandOrder(ArrayList<StandUnitOrder> standOrder){
        this.mStandOrder =standOrder;
        refreshDataSet();
    }

    @NonNull
    @Override
    public StandOrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view =
                LayoutInflater.from(context).inflate(R.layout.item_stand_unit_order, parent, false);
        return new StandOrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StandOrderViewHolder holder, int position) {
        Context context = holder.cvStandUnitOrder.getContext();
        StandUnitOrder standUnitOrder = mStandOrder.get(position);
        holder.tvStandOrder.setText(String.format("%s.)", String.valueOf(standUnitOrder.StandOrder)));
        holder.tvUnitId.setText(standUnitOrder.UnitId);

        // Both branches set the card colour because cards are reused, so a card that was orange
        // earlier returns to the theme colour.
        if (standUnitOrder.NoCustomerStatus) {
            holder.cvStandUnitOrder.setCardBackgroundColor(context.getResources().getColor(R.color.orange));
        }
        else {
            // Reads the theme's colorBackground and defaults to 0 when it is missing; 0 counts as
            // dark below. The TypedArray is recycled straight after reading.
            TypedArray ta = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
            int color = ta.getColor(0,0);
            ta.recycle();

            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // A brightness (HSV value) of 0.5 or less picks the dark colour. For example, #303030
            // has a value near 0.19 and counts as dark, while #FAFAFA is near 0.98 and counts as
            // light.
            boolean isDark = hsv[2] <= 0.5f;

            ColorStateList csl = ColorStateList.valueOf(isDark ? context.getResources().getColor(R.color.cardview_dark_background) : context.getResources().getColor(R.color.cardview_light_background));

            holder.cvStandUnitOrder.setCardBackgroundColor(csl);
        }
    }

    @Override
    public int getItemCount() {
        return mStandOrder.size();
    }
}
