/*
 * Shows the driver's scheduled (preordered) jobs as list rows, reading the count and each row's
 * Target from the shared static Model rather than from the adapter's own array. getView builds a
 * fresh row for each position and wires its clicks to the ScheduledJobsArrayInterface listener. It
 * colours the row by how close the preorder time is, records the soon and now states in Model, and
 * can ask the listener to sound an alarm. Finally it chooses which action buttons to show from the
 * driver state, the unit's master or slave role, and whether this unit dispatched the job.
 */
package android.taxi.dialog;

import android.content.Context;
import android.graphics.Color;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.model.Model;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScheduledJobsArrayAdapter extends ArrayAdapter<Target> {

	private Context context;
	/**
	 * Receives every row action; the click handlers call it without a null check, so it must be
	 * non-null.
	 */
	private ScheduledJobsArrayInterface _listener;
	/**
	 * Never changed in the shown code, so the accept button goes through onScheduledJobAccept
	 * rather than onScheduledJobDispatched.
	 */
	private boolean confirm_job_accept_dialog = true ;

	/**
	 * Lead time in milliseconds, 30 min = 1,800,000 ms, under which a pending job's row gets the
	 * "available" colour.
	 */
	public final static long GREEN_NOTIFICATION_DELAY = 60*30*1000; // 30 min
	/**
	 * 15 min = 900,000 ms; under this the row turns to the warning colour and counts as "call
	 * now".
	 */
	public final static long RED_NOTIFICATION_DELAY = 60*15*1000; // 15 min
	
	private static final String TAG = "AuctionArrayAdapter";

	/**
	 * Callbacks raised from row clicks and from the time check in getView; ids and dispatcher
	 * company ids are passed as the Target's strings.
	 */
	public interface ScheduledJobsArrayInterface{
		public void onScheduledJobDispatched(String job_id, String dispatcher_company_id);
		public void onScheduledJobAccept(String id, String dispatcher_company_id, String address);
		public void onScheduledJobCancelled(String id);
		public void onScheduledJobEdit(String id);
		
		public void onScheduledJobDetail(Target target);
		public void onJobTimeEvent(int player_id);
	}

	public ScheduledJobsArrayAdapter(Context context, int textResourceId, ScheduledJobsArrayInterface listener) {
		super(context, textResourceId);
		this.context = context;
		this._listener = listener;
	}

	@Override
	public int getCount() {
		// The count comes from Model, so the list follows Model's scheduled jobs even though
		// nothing is ever added to the adapter itself.
		int count = Model.getScheduledJobsCount();
		Log.d(TAG, count + "");
		return count;
	}

	@Override
	public Target getItem(int position){
		return Model.getScheduledJobsAtPosition(position);
	}

	@Override
	public long getItemId(int position){
		return 0;
	}

	/**
	 * Keeps a row's views and its Target together so the click listeners can reach the job shown
	 * in that row.
	 */
	private static class ViewHolder {
		public TextView dispatchAtDate;
		public RelativeLayout topLayout;
		public TextView dispatchAtTime;
		public TextView address;
		public TextView deletedBy;
		public ImageView actionJobFinished;
		public ImageView actionJobCancelled;
		public ImageView actionJobEdit;
		public TextView remark;
		public ProgressBar progressBar;
		public Target target;
		public LinearLayout deletedControls;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		final ViewHolder holder;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on every call and convertView is not used, so each row's listeners
		// and state are built from scratch.
		view = inflater.inflate(R.layout.scheduled_jobs_list_item, parent, false);
		holder = new ViewHolder();
		
		holder.target = Model.getScheduledJobsAtPosition(position);
		holder.deletedControls = (LinearLayout) view.findViewById(R.id.ll_deleted_information_display);

		holder.topLayout = (RelativeLayout)view.findViewById(R.id.rlSchedJobHolder);
		// Tapping the row, the address or the remark all open the job detail for this row's
		// Target.
		holder.topLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(holder.target != null) {
					_listener.onScheduledJobDetail(holder.target);
				}
			}
		});
		holder.progressBar = (ProgressBar) view.findViewById(R.id.action_progress);
		holder.address = (TextView)view.findViewById(R.id.tvSchedJobsAddress);
		holder.address.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(holder.target != null) {
					_listener.onScheduledJobDetail(holder.target);
				}
			}
		});
		holder.remark = (TextView) view.findViewById(R.id.tvSchedJobsRemark);
		holder.remark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (holder.target != null) {
					_listener.onScheduledJobDetail(holder.target);
				}
			}
		});
		// holder.target is used here without the null check the listeners apply, so Model must
		// return a Target for every position below getCount().
		holder.remark.setText(holder.target.getRemark());
		holder.dispatchAtTime = (TextView)view.findViewById(R.id.tvSchedJobsDispatchAtTime);
		holder.dispatchAtDate = (TextView)view.findViewById(R.id.tvSchedJobsDispatchAtDate);
		holder.deletedBy = (TextView) view.findViewById(R.id.tv_deleted_by);
		
		holder.actionJobFinished = (ImageView) view.findViewById(R.id.action_job_finished);
		// The accept button either asks for confirmation through onScheduledJobAccept or
		// dispatches directly, depending on confirm_job_accept_dialog.
		holder.actionJobFinished.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(holder.target != null){
					if(confirm_job_accept_dialog ){
						_listener.onScheduledJobAccept(holder.target.getIdTarget(), holder.target.getDispatcher(), holder.target.getAddress());
					}
					else{
						_listener.onScheduledJobDispatched(holder.target.getIdTarget(), holder.target.getDispatcher());
					}
				}
			}
		});

		holder.actionJobCancelled = (ImageView)view.findViewById(R.id.action_job_cancelled);
		holder.actionJobCancelled.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(holder.target != null){
					_listener.onScheduledJobCancelled(holder.target.getIdTarget());
				}	
			}
		});

		holder.actionJobEdit = (ImageView)view.findViewById(R.id.action_job_edit);
		holder.actionJobEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(holder.target != null){
					_listener.onScheduledJobEdit(holder.target.getIdTarget());
				}
			}
		});

		view.setTag(holder);

		holder.address.setText(holder.target.getAddress());
		holder.deletedBy.setText(holder.target.getUnitId());
		//Date	
		String dateString = holder.target.getPreorder();
		boolean soonCall = false;
		boolean callNow = false;
		// Preorder strings are parsed as "yyyy-MM-dd HH:mm:ss" in the UK locale; a string that
		// does not match throws ParseException, which leaves the time and date fields empty and
		// both flags false.
		SimpleDateFormat fSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
		long now = System.currentTimeMillis();
		try {
			Date date = fSource.parse(dateString);
			long time = date.getTime();
			long diff;
			// Only status 0 jobs are coloured and flagged; for other statuses the flags stay false
			// and the row keeps its layout background.
			if(holder.target.getStatus() == 0){
				// Example: a job due in 20 min gives diff = 1,200,000, which is below 1,800,000
				// but not below 900,000, so the row gets the available colour and soonCall is set.
				// A job due in 10 min gives 600,000 and is marked callNow.
				diff = time - now;
				if(diff < GREEN_NOTIFICATION_DELAY) {
					if(diff < RED_NOTIFICATION_DELAY){
						holder.topLayout.setBackgroundColor(getContext().getResources().getColor(R.color.color_schedule_job_warning));
						soonCall = false;
						callNow = true;
						// Once the preorder time has passed, every redraw raises the alarm event
						// and bumps the Target's counter until it reaches 3, which caps it at
						// three alarms per target.
						if (diff < 0 && holder.target.getPlayedAlarms() < 3) {
							_listener.onJobTimeEvent(2);
							holder.target.increasePlayedAlarms();
						}
					}
					else{
						holder.topLayout.setBackgroundColor(getContext().getResources().getColor(R.color.color_schedule_job_available));
						callNow = false;
						soonCall = true;
					}

					// Both branches write the same value, so Model's events 0 and 1 simply take
					// the soon and now flags of the most recently drawn row.
					if(soonCall && !Model.hasJobTimeEventHappened(0)){
						Model.setJobsTimeEvent(0, soonCall);
					}
					else {
						Model.setJobsTimeEvent(0, soonCall);
					}
					if(callNow && !Model.hasJobTimeEventHappened(1)){
						Model.setJobsTimeEvent(1, callNow);
					}
					else {
						Model.setJobsTimeEvent(1, callNow);
					}
				} else {
					holder.topLayout.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			
			String timeText = new SimpleDateFormat("HH:mm", Locale.UK).format(date);
			holder.dispatchAtTime.setText(timeText);
			
			String dateText = new SimpleDateFormat("dd.MM.yyyy", Locale.UK).format(date);
			holder.dispatchAtDate.setText(dateText);
			
			if(callNow){
				holder.dispatchAtDate.setTextColor(getContext().getResources().getColor(R.color.black));
				holder.dispatchAtTime.setTextColor(getContext().getResources().getColor(R.color.black));
				holder.remark.setTextColor(getContext().getResources().getColor(R.color.black));
				holder.address.setTextColor(getContext().getResources().getColor(R.color.black));
			}
			else if(soonCall){
				holder.dispatchAtDate.setTextColor(getContext().getResources().getColor(R.color.black));
				holder.dispatchAtTime.setTextColor(getContext().getResources().getColor(R.color.black));
				holder.remark.setTextColor(getContext().getResources().getColor(R.color.black));
				holder.address.setTextColor(getContext().getResources().getColor(R.color.black));
			}
			

		} catch (ParseException e) {
			e.printStackTrace();
		}

		holder.address.setText(holder.target.getAddress());
		
		// The accept button is offered only within the 30 min window of a pending job.
		boolean alarm = callNow || soonCall;
		
		// An unavailable driver gets the cleared layout, with no actions and a spinner. Otherwise
		// the unit's role picks the slave or master controls.
		if(Model.getDriverState() != Model.DriverState.Unavailable){
			if(Model.getUnitState() == Model.UnitState.Slave){
				updateControlsSlave(holder, alarm);
			}
			else{
				updateControlsMaster(holder, alarm);
			}

			// When this unit is the job's dispatcher, the master controls are applied after the
			// slave ones, giving it edit and cancel even in slave role.
			if(Model.getUnitId().equals(holder.target.getDispatcher())){
				updateControlsMaster(holder, alarm);
			}
		}
		else{
			updateControlsJobCleared(holder);
		}
		return view;
	}
	
	/**
	 * For a pending job (status 0), edit and cancel are shown, and accept only inside the alarm
	 * window. Any other status hides every action and shows the deleted-by area instead.
	 */
	protected void updateControlsMaster(ViewHolder holder, boolean showAcceptButton){
		holder.address.setClickable(true);
		holder.topLayout.setClickable(true);
		if(holder.target.getStatus() == 0) {
			if(showAcceptButton){
				holder.actionJobFinished.setVisibility(View.VISIBLE);
			}
			else{
				holder.actionJobFinished.setVisibility(View.GONE);
			}
			holder.actionJobCancelled.setVisibility(View.VISIBLE);
			holder.actionJobEdit.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.GONE);
			holder.deletedControls.setVisibility(View.GONE);
		} else {
			holder.actionJobEdit.setVisibility(View.GONE);
			holder.actionJobCancelled.setVisibility(View.GONE);
			holder.actionJobFinished.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.deletedControls.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same as the master layout except that a pending job never shows edit or cancel, so a slave
	 * can at most accept.
	 */
	protected void updateControlsSlave(ViewHolder holder, boolean showAcceptButton){
		holder.address.setClickable(true);
		holder.topLayout.setClickable(true);
		if(holder.target.getStatus() == 0) {
			if(showAcceptButton){
				holder.actionJobFinished.setVisibility(View.VISIBLE);
			}
			else{
				holder.actionJobFinished.setVisibility(View.GONE);
			}
			holder.actionJobCancelled.setVisibility(View.GONE);
			holder.actionJobEdit.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.deletedControls.setVisibility(View.GONE);
		} else {
			holder.actionJobEdit.setVisibility(View.GONE);
			holder.actionJobCancelled.setVisibility(View.GONE);
			holder.actionJobFinished.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.deletedControls.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Leaves deletedControls as the layout inflated it and makes the row and address unclickable.
	 */
	protected void updateControlsJobCleared(ViewHolder holder){
		holder.address.setClickable(false);
		holder.topLayout.setClickable(false);
		holder.actionJobFinished.setVisibility(View.GONE);
		holder.actionJobCancelled.setVisibility(View.GONE);
		holder.actionJobEdit.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.VISIBLE);
	}

}
