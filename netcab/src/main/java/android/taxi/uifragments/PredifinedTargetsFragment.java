/*
 * Provides the call-center tab pages, choosing the layout from the integer ARG_OBJECT argument.
 * Tab 0 sends "$BS*" through the hosting AndroidTaxiActivity and fills a scheduled-jobs list,
 * whose row count comes from Model. Tab 1 shows the last-orders adapter held in Model, or one
 * handed in later through setLastOrdersArrayAdapter. Tab 2 and unknown values only inflate a
 * layout. Job actions from the scheduled-jobs adapter are either forwarded to the activity or
 * turned into server messages, and timing events from Model play sounds.
 */
package android.taxi.uifragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.dialog.LastOrdersArrayAdapter;
import android.taxi.dialog.ScheduledJobsArrayAdapter;
import android.taxi.dialog.TaxiDialog;
import android.taxi.model.Model;
import android.taxi.util.AudioPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Every callback casts getActivity() to AndroidTaxiActivity, so the host must be that activity.
 */
public class PredifinedTargetsFragment extends Fragment implements ScheduledJobsArrayAdapter.ScheduledJobsArrayInterface, Model.ModelMobileCallCenterInterface 
{
	@Override
	public void onScheduledJobs() 
	{
	}
	
	public static final String ARG_OBJECT = "object";
	public static final String TAG = "CallCenterTabFragment";

	private ListView scheduledJobsListView;
	private ScheduledJobsArrayAdapter scheduledJobsArray;

    private LastOrdersArrayAdapter lastOrdersArray;
    
    private ListView lastOrdersListView;
    private ProgressBar lastOrdersProgressBar;

	@Override
	public void onResume()
	{
	    super.onResume();

	    // lastOrdersListView is set only by setUpFragment2, so this re-applies the Model adapter
	    // only on the last-orders tab. The progress bar is set in the same place, so it is
	    // non-null too.
	    if (Model.lastOrdersArray!=null && lastOrdersListView!=null)
	    {
		    lastOrdersListView.setAdapter(Model.lastOrdersArray); 
			lastOrdersProgressBar.setVisibility(View.GONE);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Bundle args = getArguments();
	
		if (args != null)
	    {
	        Log.d(TAG, "Fragment: " + Integer.toString(args.getInt(ARG_OBJECT)));
	  	}
		
		// Runs on every view creation, for every tab, passing this fragment to Model.
		Model.initializeMobileCallCenter(this); 
		
		View rootView = null;
		
		if (args != null)
	    {
			switch (args.getInt(ARG_OBJECT))
			{
				case 0:
					rootView = inflater.inflate(R.layout.fragment_call_center_tab1, container, false);
					((AndroidTaxiActivity)getActivity()).sendMessageToServer("$BS*");
					setUpFragment1(rootView); 
					break;
					
				case 1:
					rootView = inflater.inflate(R.layout.fragment_call_center_tab2, container, false);
					setUpFragment2(rootView);
					break;
					
				case 2:
					rootView = inflater.inflate(R.layout.fragment_call_center_tab3, container, false);
					break;

				// Unknown tab numbers get the tab-1 layout but none of its list setup, and so does
				// a missing bundle.
				default:
					rootView = inflater.inflate(R.layout.fragment_call_center_tab1, container, false);
					break;
			}
	    }
		else
		{
			rootView = inflater.inflate(R.layout.fragment_call_center_tab1, container, false);
		}
		return rootView;
	}
	
	private void setUpFragment1(View view)
	{
	    scheduledJobsArray = new ScheduledJobsArrayAdapter(getActivity(), R.layout.scheduled_jobs_list_item, this)
	            {
	                @Override
	                public View getView(int position, View convertView, ViewGroup parent)
	                {
	                    return super.getView(position, convertView, parent);
	                }
	            	
		        	@Override
		        	public int getCount()
		        	{
		        		// The row count comes from Model, not from the adapter's own contents, so
		        		// the list length follows the Model state.
		        		return Model.getScheduledJobsCount(); 
		        	}
		        };
			
		scheduledJobsListView = (ListView)view.findViewById(R.id.lvScheduledJobsList);
		
		scheduledJobsListView.setAdapter(scheduledJobsArray);

		scheduledJobsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Toast.makeText(getActivity(), "Clicked item number " + position, Toast.LENGTH_LONG).show();
                // Redraws the visible rows after each tap.
                scheduledJobsListView.invalidateViews();		
            }
		});

    }

	private void setUpFragment2(View view)
	{
		lastOrdersListView = (ListView)view.findViewById(R.id.lvCCLastOrders);
		lastOrdersProgressBar = (ProgressBar)view.findViewById(R.id.pbCCLastOrderInProgress);

	    if (Model.lastOrdersArray!=null)
	    {
		    lastOrdersListView.setAdapter(Model.lastOrdersArray); 
			lastOrdersProgressBar.setVisibility(View.GONE);
	    }
	}
	
	
 
	/**
	 * Builds a message of "$BD", the Android id, the target id and the second id, joined by "||"
	 * and closed with "*".
	 */
	public void onScheduledJobDispatched(String idTarget, String idCusromerPrtn)
	{
		((AndroidTaxiActivity)getActivity()).sendMessageToServer("$BD"+((AndroidTaxiActivity)getActivity()).getAndroidId()+"||"+idTarget+"||"+idCusromerPrtn+"*");
	}

	public void onScheduledJobAccept(String idTarget, String idCusromerPrtn, String address)
	{
		((AndroidTaxiActivity)getActivity()).onScheduledJobAccept(idTarget, idCusromerPrtn, address); 
	}

	public void onScheduledJobCancelled(String idTarget)
	{
		((AndroidTaxiActivity)getActivity()).onScheduledJobCancelled(idTarget);
	}

	public void onScheduledJobEdit(String idTarget)
	{
		((AndroidTaxiActivity)getActivity()).onScheduledJobEdit(idTarget);
	}

	public void onScheduledJobDetail(Target jobTarget)
	{
		// The text views are filled in turn using one reused variable. Cancelling on an outside
		// touch runs an empty listener.
		TaxiDialog aSFDialog = new TaxiDialog(getActivity(), ((AndroidTaxiActivity)getActivity()).selectedTheme,  R.layout.popup_job_info, true, null);
		
		TextView tvSFDialogTimer = (TextView)aSFDialog.findViewById(R.id.tvJobInfoDialogAddress);
		
		tvSFDialogTimer.setText(jobTarget.getAddress()); 
		
		tvSFDialogTimer = (TextView)aSFDialog.findViewById(R.id.tvJobInfoDialogRemark);
		
		tvSFDialogTimer.setText(jobTarget.getRemark()); 
		
		tvSFDialogTimer = (TextView)aSFDialog.findViewById(R.id.tvJobInfoDialogPreorderOn);
		
		tvSFDialogTimer.setText(jobTarget.getPreorder()); 
		
		tvSFDialogTimer = (TextView)aSFDialog.findViewById(R.id.tvJobInfoDialogDispatcher);
		
		tvSFDialogTimer.setText(jobTarget.getDispatcher()); 

		
		aSFDialog.setCanceledOnTouchOutside(true);
		aSFDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
					public void onCancel(DialogInterface dialog)
					{
					}
			});

	}

	public void setLastOrdersArrayAdapter(LastOrdersArrayAdapter lastOrders)
	{
		// The adapter is stored even when the view does not exist yet. In that case the list view
		// is null, and the resulting exception is caught and printed.
		lastOrdersArray = lastOrders; 

		try
		{
			lastOrdersListView.setAdapter(lastOrdersArray); 
			lastOrdersProgressBar.setVisibility(View.GONE); 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onJobTimeEvent(int timeEventCode) 
	{
		// A new player is made per event. Code 0 plays one sound, codes 1 and 2 both play
		// licitation_won, and other codes play nothing.
		AudioPlayer testPlayer = new AudioPlayer();

		switch (timeEventCode)
		{
		case 0:
			testPlayer.play(getActivity(), R.raw.target_second);
			break;
		case 1:
			testPlayer.play(getActivity(), R.raw.licitation_won);
			break;
		case 2:
			testPlayer.play(getActivity(), R.raw.licitation_won);
			break;
		}
		
	}

}
