/*
 * Binds a list of ZoneStatus entries to list rows, drawing each row in one of four layouts picked
 * by the listMode fixed at construction. In selector mode rows keep a ViewHolder, the row whose
 * position equals AndroidTaxiActivity.counter is highlighted, and an optional minutes stepper
 * reports its value to a ZoneAnnounceListener. In stand mode a button sends the stand id to a
 * service Messenger, with replies routed to a second Messenger. Both zone info modes share one
 * layout and show either the separate counts or their sum.
 */
package android.taxi.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.ZoneStatus;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class ZoneArrayAdapter extends BaseAdapter {

    private static final String TAG = "ZoneArrayAdapter";

    /**
     * Values for listMode; getView switches on them to pick the row layout and content.
     */
    public static final int ZONE_SELECTOR = 1;

    public static final int STAND_INFO_LIST = 2;
    public static final int ZONE_INFO_LIST = 3;
    public static final int ZONE_INFO_LIST_SHORT = 4;

    /**
     * Used as the 'what' of the message sent to mService when the logged-units button is tapped.
     */
    private static final int SHOW_STAND_LOGGED_UNITS = 42;

    private Context context;
    private List<ZoneStatus> zones;

    /**
     * Set only by the constructor that takes a listener; when null, the stepper changes the
     * minutes but reports nothing.
     */
    private ZoneAnnounceListener callback;

    private Messenger mService;
    /**
     * Messenger for receiving responses from mService
     */
    private Messenger mServiceResponse;

    /**
     * Fixed at construction, since no setter exists, so one adapter renders every row in the same
     * mode.
     */
    private int listMode;

    /**
     * The resource argument is not stored; getView chooses layouts from listMode.
     */
    public ZoneArrayAdapter(Context constprovided, int resource, List<ZoneStatus> zoneArrayListprovided, int listMode) {
        this.context = constprovided;
        this.zones = zoneArrayListprovided;
        this.listMode = listMode;
    }

    public ZoneArrayAdapter(Context context, List<ZoneStatus> objects, int listMode, Messenger serviceConnection, Messenger serviceResponse) {
        this(context, 0, objects, listMode);
        mService = serviceConnection;
        mServiceResponse = serviceResponse;
    }

    public ZoneArrayAdapter(Context context, int resource, List<ZoneStatus> objects, int listMode, ZoneAnnounceListener callback) {
        this(context, resource, objects, listMode);
        this.callback = callback;
    }

    /**
     * Only swaps the list reference; the caller must still call notifyDataSetChanged for the view
     * to redraw.
     */
    public void updateZones (List<ZoneStatus> zones) {
        this.zones = zones;
    }

    @Override
    public int getCount() {
        // Requires a non-null list; an empty list gives zero rows.
        return zones.size();
    }

    @Override
    public ZoneStatus getItem(int i) {
        return zones.get(i);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the recycled view is returned as is, which may be null.
        if (null == inflater) return row;

        // listMode selects one of the four display modes below. Any other value falls through and
        // returns convertView unchanged, which may be null.
        switch (listMode) {
            case ZONE_SELECTOR:
                ViewHolder holder;
                // A holder is built only for a freshly inflated row. Recycled rows reuse it from
                // the tag, so the stepper listeners and zoneAnnounceTimeInt stay with the row
                // view, not the zone, and keep their minutes when the row is rebound to another
                // zone.
                if (null == row) {
                    row = inflater.inflate(R.layout.zone_signup_list_item, null);
                    holder = new ViewHolder();
                    holder.rlViewindex = (RelativeLayout) row.findViewById(R.id.rrZoneSignupLayout);
                    holder.tvHolder = (TextView) row.findViewById(R.id.tvZoneSignupId);

                    holder.llZoneAnnounceTime = row.findViewById(R.id.llZoneAnnounceTime);
                    // The stepper is wired only when the setting is on and the layout has the
                    // container; otherwise its holder fields stay null.
                    if (NetCabSettings.getExtendZoneAnnounceWithEstimatedTime() && null != holder.llZoneAnnounceTime) {
                        holder.tvZoneAnnounceTime = (TextView) row.findViewById(R.id.tvZoneAnnounceTime);
                        holder.llZoneAnnounceTime.setVisibility(View.VISIBLE);

                        holder.zoneAnnounceTime = row.findViewById(R.id.zoneAnnounceTime);
                        holder.increaseZoneAnnounceTime = row.findViewById(R.id.increaseZoneAnnounceTime);
                        holder.decreaseZoneAnnounceTime = row.findViewById(R.id.decreaseZoneAnnounceTime);

                        // Tapping the time itself reports the current minutes without changing
                        // them.
                        holder.zoneAnnounceTime.setOnClickListener( v -> {
                            if (null != callback) {
                                callback.onZoneEstimatedArrivalTimeSelected(holder.zoneAnnounceTimeInt);
                            }
                        });

                        holder.increaseZoneAnnounceTime.setOnClickListener( v -> {
                            holder.zoneAnnounceTimeInt++;
                            holder.changeAnnounceTime(holder.zoneAnnounceTimeInt);
                        });

                        holder.decreaseZoneAnnounceTime.setOnClickListener( v -> {
                            // Keeps the minutes at 1 or more: from 2 a tap gives 1, and at 1 the
                            // tap does nothing. Increasing has no upper limit.
                            if (holder.zoneAnnounceTimeInt > 1) {
                                holder.zoneAnnounceTimeInt--;
                                holder.changeAnnounceTime(holder.zoneAnnounceTimeInt);
                            }
                        });
                    }

                    row.setTag(holder);
                } else {
                    holder = (ViewHolder) row.getTag();
                }
                holder.tvHolder.setText(getItem(position).getName());

                // Every bind sets the background both ways, so a recycled row does not keep the
                // highlight from its previous position.
                if (position == AndroidTaxiActivity.counter)
                    holder.rlViewindex.setBackgroundResource(R.drawable.button_red_pressed);
                else
                    holder.rlViewindex.setBackgroundColor(Color.TRANSPARENT);

                break;

            case STAND_INFO_LIST:
                ZoneStatus standInfo = getItem(position);
                if (null == row){
                    // Passing parent with false applies the parent's layout params without
                    // attaching the row. These modes keep no holder and look views up on each
                    // bind.
                    row = inflater.inflate(R.layout.stand_information_list_item, parent, false);
                }
                ((TextView)row.findViewById(R.id.tvStandId)).setText(standInfo.getName());
                ((TextView)row.findViewById(R.id.tvStandVehicleNo)).setText(String.format(Locale.UK, "%d", standInfo.getFreeNo()));

                // Visibility is set in both branches because a recycled row may still show the
                // button from an earlier stand. The listener is replaced on each bind, so it
                // captures this row's stand.
                if (standInfo.getShowStandLoggedUnits()) {
                    row.findViewById(R.id.btnStandShowLoggedUnits).setVisibility(View.VISIBLE);
                    row.findViewById(R.id.btnStandShowLoggedUnits).setOnClickListener( view -> {
                        Log.d(TAG, "btnStandShowLoggedUnits clicked ID is: " + standInfo.getId());
                        // Create and send a message to the service, using a supported 'what' value
                        Message msg = Message.obtain(null, SHOW_STAND_LOGGED_UNITS, standInfo.getId());
                        // The service's answer is delivered to mServiceResponse rather than to
                        // this adapter.
                        msg.replyTo = mServiceResponse;
                        try {
                            mService.send(msg);
                        } catch (RemoteException e) {
                            // A failed send is only printed; the row stays unchanged.
                            e.printStackTrace();
                        }
                    });
                } else {
                    row.findViewById(R.id.btnStandShowLoggedUnits).setVisibility(View.GONE);
                }

                break;

            case ZONE_INFO_LIST:
                ZoneStatus zoneInfo = getItem(position);
                if (null == row){
                    row = inflater.inflate(R.layout.zone_information_list_item, parent, false);
                }
                ((TextView)row.findViewById(R.id.tvZoneId)).setText(zoneInfo.getName());
                ((TextView)row.findViewById(R.id.tvZoneFree)).setText(String.format(Locale.UK, "%d", zoneInfo.getFreeNo()));
                ((TextView)row.findViewById(R.id.tvZoneTaken)).setText(String.format(Locale.UK, "%d", zoneInfo.getZoneTakenNo()));

                // -1 marks the driving count as absent, so the view is hidden; any other value,
                // including 0, is shown.
                if (zoneInfo.getZoneTakenDrivingNo() != -1) {
                    row.findViewById(R.id.tvZoneTakenDriving).setVisibility(View.VISIBLE);
                    ((TextView)row.findViewById(R.id.tvZoneTakenDriving)).setText(String.format(Locale.UK, "%d", zoneInfo.getZoneTakenDrivingNo()));
                } else {
                    row.findViewById(R.id.tvZoneTakenDriving).setVisibility(View.GONE);
                }

                // Both zone info modes share one layout and recycled rows may come from either, so
                // each mode sets the visibility of every count view.
                row.findViewById(R.id.tvZoneTotal).setVisibility(View.GONE);

                break;

            case ZONE_INFO_LIST_SHORT:
                ZoneStatus zoneShortInfo = getItem(position);
                if (null == row){
                    row = inflater.inflate(R.layout.zone_information_list_item, parent, false);
                }
                ((TextView)row.findViewById(R.id.tvZoneId)).setText(zoneShortInfo.getName());
                row.findViewById(R.id.tvZoneFree).setVisibility(View.GONE);
                row.findViewById(R.id.tvZoneTaken).setVisibility(View.GONE);
                row.findViewById(R.id.tvZoneTakenDriving).setVisibility(View.GONE);

                row.findViewById(R.id.tvZoneTotal).setVisibility(View.VISIBLE);
                // A -1 driving count adds nothing: free 3, taken 2 and driving -1 give a total of
                // 5.
                int zoneTakenDrivingNo = (zoneShortInfo.getZoneTakenDrivingNo() == -1)? 0 : zoneShortInfo.getZoneTakenDrivingNo();
                ((TextView)row.findViewById(R.id.tvZoneTotal)).setText(
                        String.format(Locale.UK, "%d", zoneShortInfo.getFreeNo() + zoneShortInfo.getZoneTakenNo() + zoneTakenDrivingNo));

                break;
        }
        return row;
    }

    /**
     * Non-static so that changeAnnounceTime can reach the adapter's callback.
     */
    private class ViewHolder {
        RelativeLayout rlViewindex;
        TextView tvHolder;
        LinearLayout llZoneAnnounceTime;
        TextView tvZoneAnnounceTime;
        LinearLayout zoneAnnounceTime;
        LinearLayout increaseZoneAnnounceTime;
        LinearLayout decreaseZoneAnnounceTime;

        /**
         * Each newly inflated row starts the stepper at 5 minutes.
         */
        int zoneAnnounceTimeInt = 5;

        /**
         * Called only by the plus and minus listeners, which exist only when the stepper views
         * were found. It updates the label, then reports the new value.
         */
        private void changeAnnounceTime(int minutes) {
            if (null != zoneAnnounceTime) {
                tvZoneAnnounceTime.setText(String.format(Locale.UK, "%d min", minutes));
            }
            if (null != callback) {
                callback.onZoneEstimatedArrivalTimeSelected(minutes);
            }
        }
    }

    /**
     * Implemented by the owner of the selector list to receive the chosen minutes after every
     * stepper change or time tap.
     */
    public interface ZoneAnnounceListener {
        void onZoneEstimatedArrivalTimeSelected(int minutes);
    }
}
