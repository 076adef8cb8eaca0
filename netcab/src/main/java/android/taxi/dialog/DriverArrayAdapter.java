/*
 * Lists drivers by unit id in driver_list_item rows and colours each row's container to show the
 * driver's state. getView reuses recycled rows through a ViewHolder stored in the view tag. It
 * picks a background by priority: red for an alarm, then green for a master, then gray for a
 * negative status, otherwise transparent. The list is the caller's own and is also handed to the
 * ArrayAdapter superclass.
 */
package android.taxi.dialog;

import android.content.Context;
import android.graphics.Color;
import android.taxi.R;
import android.taxi.model.Driver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DriverArrayAdapter extends ArrayAdapter<Driver>
{
    // constants
    private static final String TAG = "DriverArrayAdapter";

    private Context         context;
    private List<Driver>    drivers = new ArrayList<Driver>();
    DriverArrayAdapterInterface _listener;

    public DriverArrayAdapter(Context context, int textViewResourceId, List<Driver> drv, DriverArrayAdapterInterface listener)
    {
        super(context, textViewResourceId, drv);
        this.context = context;
        this.drivers = drv;

        _listener = listener;
    }

    @Override
    public int getCount()
    {
        // A null list shows as empty, but getItem and getView still index it without a check.
        return drivers != null ? drivers.size() : 0;
    }

    @Override
    public Driver getItem(int index)
    {
        return this.drivers.get(index);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder     viewHolder   = null;

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Views are looked up only when a row is first inflated, and recycled rows get them back
        // from the tag, which holds because every row here is created by this branch.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.driver_list_item, parent, false);

            /* Add the Views to the ViewHolder object */
            viewHolder                  = new ViewHolder();
            viewHolder.unitId           = convertView.findViewById(R.id.tvDriverListUnitId);
            viewHolder.driverContainer  = convertView.findViewById(R.id.rlDriverListContainer);

            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder) convertView.getTag();


        // Fill viewholder with data
        viewHolder.unitId.setText("" + drivers.get(position).getUnitId());

        // The checks run in priority order, so an alarmed master driver shows red, not green. A
        // master with status -1 shows green, a non-master with status -1 gray, and status 0
        // transparent. Every branch sets a colour, so a reused row never keeps the previous
        // driver's.
        if(drivers.get(position).getAlarm()) {
            viewHolder.driverContainer.setBackgroundColor(Color.RED);
        } else {
            if(drivers.get(position).getMaster()) {
                viewHolder.driverContainer.setBackgroundColor(Color.GREEN);
            } else {
                if(drivers.get(position).getStatus() < 0) {
                    viewHolder.driverContainer.setBackgroundColor(Color.GRAY);
                } else {
                    viewHolder.driverContainer.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        return convertView;
    }

    // Interface eligible to intercept and handle events from DriverArrayAdapter
    public interface DriverArrayAdapterInterface {
        void setAlarmHandled(int index);
    }

    // Dummy class to achieve the ViewHolder pattern and speed up the performance in the ListView of the DriverArrayAdapter
    private static class ViewHolder
    {
        public TextView         unitId;
        public RelativeLayout   driverContainer;
    }
}
