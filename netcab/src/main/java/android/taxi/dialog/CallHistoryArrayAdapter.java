/*
 * Feeds a list view with call history entries. Rows are inflated only when no recycled view is
 * supplied, and their views are cached in a ViewHolder stored in the row's tag. Each row shows the
 * contact info, time and number, and its background colour follows the entry's numeric status,
 * resolved from theme colour attributes.
 */
package android.taxi.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.taxi.R;
import android.taxi.model.ContactInfo;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class CallHistoryArrayAdapter extends BaseAdapter {

	private static final String TAG = "CallHistoryArrayAdapter";
	
	private Context context;
	private List<ContactInfo> callHistoryList;
	
	/**
	 * The resource argument is not kept; every row is inflated from popup_call_history_list_item.
	 */
	public CallHistoryArrayAdapter(Context context, int resource, List<ContactInfo> callHistoryList) {
		this.context = context;
		this.callHistoryList = callHistoryList;
	}
	
	@Override
	public int getCount() {
		return this.callHistoryList.size();
	}

	@Override
	public ContactInfo getItem(int index) {
		return this.callHistoryList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final ContactInfo item = getItem(position);
		ViewHolder holder = null;
		// A recycled row already carries its ViewHolder in its tag, so findViewById runs only for
		// newly inflated rows.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.popup_call_history_list_item, parent, false);
			holder = new ViewHolder();
			holder.rlViewindex = (RelativeLayout)convertView.findViewById(R.id.rlCallHistoryMain);
			holder.tvInfo = (TextView)convertView.findViewById(R.id.tvCallHistoryContactInfo);
			holder.tvTime = (TextView)convertView.findViewById(R.id.tvCallHistoryTime);
			holder.tvNumber = (TextView)convertView.findViewById(R.id.tvCallHistoryContactNumber);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.tvInfo.setText(item.getContactInfo());
		holder.tvTime.setText(item.getTime());
		holder.tvNumber.setText(item.getNumber());

		// A single TypedValue is reused, so each colour is copied out of data before the next
		// resolveAttribute overwrites it.
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		theme.resolveAttribute(R.attr.color_schedule_job_available, typedValue, true);
		int colorAvailable = typedValue.data;
		theme.resolveAttribute(R.attr.color_schedule_job_attention, typedValue, true);
		int colorAttention = typedValue.data;
		theme.resolveAttribute(R.attr.color_schedule_job_warning, typedValue, true);
		int colorWarning = typedValue.data;

		// Row background depends on the call status
		switch (Integer.parseInt(item.getStatus())) {
			case 1:
				holder.rlViewindex.setBackgroundColor(colorAttention);
				break;

			case 2:
				holder.rlViewindex.setBackgroundColor(colorAttention);
				break;

			case 3:
				holder.rlViewindex.setBackgroundColor(colorWarning);
				break;

			case 4:
				holder.rlViewindex.setBackgroundColor(colorAvailable);
				break;

			default:
				holder.rlViewindex.setBackgroundColor(Color.TRANSPARENT);
				break;
		}


		return convertView;
	}
	

	/**
	 * Caches the four row views so recycled rows skip repeated lookups.
	 */
	private class ViewHolder {
								
		public RelativeLayout rlViewindex;
		public TextView tvInfo;
		public TextView tvTime;
		public TextView tvNumber;
	}
}
