/*
 * Lists zones as signup rows and keeps the highlighted row in the static
 * AndroidTaxiActivity.counter, shared with the activity. A click on a row stores its position
 * there, flips that zone's selected flag and redraws the whole list. When the estimated-time
 * setting is on, rows also carry plus, minus and confirm controls whose minutes go to a
 * ZoneAnnounceListener.
 */
package android.taxi.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.ZoneStatus;
import android.taxi.util.NetCabSettings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ZoneSignupAdapter extends RecyclerView.Adapter<ViewHolder> {

    private List<ZoneStatus> zoneStatusList;
    private ZoneAnnounceListener callback = null;

    public interface ZoneAnnounceListener {
        void onZoneEstimatedArrivalTimeSelected(int time);
    }

    public ZoneSignupAdapter(List<ZoneStatus> zoneStatusList, ZoneAnnounceListener callback) {
        this.zoneStatusList = zoneStatusList;
        // Keeps the callback only if the setting is on at construction. Otherwise it stays null
        // and the time controls report nothing.
        if (NetCabSettings.getExtendZoneAnnounceWithEstimatedTime())
            this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.zone_signup_list_item, parent, false);

        return new ViewHolder(v);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Uses the same condition the holder used to look up the controls. Listeners are replaced
        // on every bind, and the minutes live in the holder, so a reused holder keeps its count
        // for another zone.
        if(NetCabSettings.getExtendZoneAnnounceWithEstimatedTime() && holder.llZoneAnnounceTime != null) {
            holder.zoneAnnounceTime.setOnClickListener(v -> {
                if (this.callback != null)
                    this.callback.onZoneEstimatedArrivalTimeSelected(holder.zoneAnnounceTimeInt);
            });

            holder.increaseZoneAnnounceTime.setOnClickListener(v -> {
                holder.zoneAnnounceTimeInt++;
                holder.changeAnnounceTime(holder.zoneAnnounceTimeInt);
                if (this.callback != null)
                    this.callback.onZoneEstimatedArrivalTimeSelected(holder.zoneAnnounceTimeInt);
            });

            // The count stops at 1, where a click does nothing and reports nothing. Increase has
            // no upper bound: 5 becomes 6 and 6 is reported.
            holder.decreaseZoneAnnounceTime.setOnClickListener(v -> {
                if(holder.zoneAnnounceTimeInt > 1) {
                    holder.zoneAnnounceTimeInt--;
                    holder.changeAnnounceTime(holder.zoneAnnounceTimeInt);
                    if (this.callback != null)
                        this.callback.onZoneEstimatedArrivalTimeSelected(holder.zoneAnnounceTimeInt);
                }
            });
        }

        holder.tvHolder.setText(zoneStatusList.get(position).getName());

        // set selected item drawable background
        if (position == AndroidTaxiActivity.counter) {
            holder.rlViewIndex.setBackgroundResource(R.drawable.button_red_pressed);
        } else {
            holder.rlViewIndex.setBackgroundColor(Color.TRANSPARENT);
        }

        // The highlight follows only counter, while the click toggles isSelected. A second click
        // on the highlighted row clears its flag but keeps the highlight.
        holder.rlViewIndex.setOnClickListener(v -> {
            AndroidTaxiActivity.counter = position;
            zoneStatusList.get(position).setSelected(!zoneStatusList.get(position).isSelected());
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return zoneStatusList.size();
    }
}
