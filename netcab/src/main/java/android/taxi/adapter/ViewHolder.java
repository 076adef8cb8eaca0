/*
 * Holds one zone signup row. When the estimated-time setting is on and the row has the time
 * layout, it also looks up the time controls and makes them visible.
 */
package android.taxi.adapter;

import android.annotation.SuppressLint;
import android.taxi.R;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

class ViewHolder extends RecyclerView.ViewHolder {
    RelativeLayout rlViewIndex;
    TextView tvHolder;
    TextView tvZoneAnnounceTime;
    LinearLayout llZoneAnnounceTime;
    LinearLayout zoneAnnounceTime;
    LinearLayout increaseZoneAnnounceTime;
    LinearLayout decreaseZoneAnnounceTime;
    /**
     * The minutes shown and reported by the time controls. It starts at 5 for each new holder and
     * is changed only by ZoneSignupAdapter's click listeners.
     */
    int zoneAnnounceTimeInt = 5;

    public ViewHolder(@NonNull View itemView) {
        super(itemView);
        rlViewIndex = itemView.findViewById(R.id.rrZoneSignupLayout);
        tvHolder = itemView.findViewById(R.id.tvZoneSignupId);
        llZoneAnnounceTime = itemView.findViewById(R.id.llZoneAnnounceTime);

        if (NetCabSettings.getExtendZoneAnnounceWithEstimatedTime() && llZoneAnnounceTime != null){
            tvZoneAnnounceTime = itemView.findViewById(R.id.tvZoneAnnounceTime);
            llZoneAnnounceTime.setVisibility(View.VISIBLE);
            zoneAnnounceTime = itemView.findViewById(R.id.zoneAnnounceTime);
            increaseZoneAnnounceTime = itemView.findViewById(R.id.increaseZoneAnnounceTime);
            decreaseZoneAnnounceTime = itemView.findViewById(R.id.decreaseZoneAnnounceTime);
        }
    }

    @SuppressLint("DefaultLocale")
    void changeAnnounceTime(int time){
        // zoneAnnounceTime is non-null only when the constructor looked up the time controls, so
        // it guards the text update. A time of 7 shows "7 min".
        if (zoneAnnounceTime != null)
            tvZoneAnnounceTime.setText(String.format(Locale.UK, "%d min", time));
    }
}
