/*
 * Turns a list of trip rows, each a String array, into list item views. Each view shows the end
 * date, fare, distance in kilometres, tariff and the configured currency. Rows are read by
 * position on each getView call, and reused views are refilled field by field.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.taxi.model.ZoneStatus;
import android.taxi.util.NetCabSettings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TripArrayAdapter extends BaseAdapter {
    private static final String TAG = "TripArrayAdapter";
    protected int layoutResourceId;
    private Context context;
    /**
     * Each entry must hold at least four values, in this order: end date, price, distance in whole
     * metres and tariff.
     */
    private List<String[]> trips;
    private int numberOfColumns = 3;

    public TripArrayAdapter(Context context, int layoutResourceId, List<String[]> trips) {
        this.context = context;
        this.trips = trips;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public String[] getItem(int position) {
        return trips.get(position);
    }

    private List<String> actionTableCellViews = new ArrayList<String>();

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    protected int currentPosition = -1;
    protected View previousView;
    protected ZoneStatus previousZone;

    private class ViewHolder {
        public TextView tvHolder;
        public RelativeLayout rlViewindex;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String[] trip = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }
        // If the price or distance cannot be parsed, the value stays 0 and the row still renders.
        double priceDouble = 0;
        double distanceDouble = 0;
        try {priceDouble =  (Double.parseDouble(trip[1])); } catch (NumberFormatException e) {}
        try {
            // The distance must be a whole number. "12500" becomes 12.5 and shows as " 12.5km",
            // while "12.5" fails to parse and shows as "  0.0km".
            distanceDouble = ((Integer) Integer.parseInt(trip[2])); //Convert ints to doubles.
            distanceDouble /= 1000; //Compensate for default value being in meters.
        }
        catch (NumberFormatException e) {}

        TextView tvEndDate = (TextView) convertView.findViewById(R.id.tvTripEndDate);
        tvEndDate.setText(trip[0]);
        TextView tvFare = (TextView) convertView.findViewById(R.id.tvTripFare);
        // Formatted with the default locale to two decimals, padded to at least five characters,
        // so "7.5" shows as " 7.50".
        tvFare.setText(String.format("%5.2f", priceDouble));
        TextView tvDistance = (TextView) convertView.findViewById(R.id.tvTripDistance);
        tvDistance.setText(String.format("%5.1fkm", distanceDouble));
        TextView tvTariff = (TextView) convertView.findViewById(R.id.tvTripTariff);
        tvTariff.setText(trip[3]);
        TextView tvCurrency = (TextView) convertView.findViewById(R.id.tvTripCurrency);
        tvCurrency.setText(NetCabSettings.getCurrency());
        return convertView;
    }
}
