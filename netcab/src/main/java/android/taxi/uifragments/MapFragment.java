/*
 * Shows the positions of taxi units on an osmdroid map and keeps them fresh by polling the hosting
 * activity. A Timer, created in onCreateView or onResume, fires every updateDelay milliseconds and
 * calls requestMapData. That method asks the activity for data through MapFragmentInterface, but
 * only while shouldRun is set: onResume sets the flag, onPause clears it, and onDestroyView
 * cancels the timer. The public redrawMapData takes a map-data response and rebuilds all overlays,
 * one for the own unit and one for the other units, whose markers are bitmaps drawn from an
 * inflated layout by createDrawableFromView. After each pause the map recenters on the own unit
 * once.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapFragment extends Fragment
{
	private static final String TAG = "MapFragment";

	
    /**
     * Set in onAttach to the hosting activity. createDrawableFromView casts it to
     * AppCompatActivity, so the host must be one.
     */
    private Context 			ctx;
	/**
	 * Receives close requests and the periodic data requests. It is called from the Timer thread
	 * in requestMapData.
	 */
	private MapFragmentInterface callBack;  

	private MapView 			mMapView;

	private IMapController 		mapController;
	
	/**
	 * Last own-unit position seen by redrawMapData. It stays null until a response contains this
	 * unit, and until then the center button does nothing.
	 */
	private GeoPoint myLoc;
			
	private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> onItemGestureListener;
	
	/**
	 * Polling period in milliseconds. The first run fires at once because the initial delay is 0.
	 */
	private int updateDelay = 5000;
	/**
	 * Non-null from the first onCreateView or onResume until onDestroyView. Both creation points
	 * check for null, so only one timer runs at a time.
	 */
	private Timer updateHandler;
	/**
	 * Written on the main thread and read on the Timer thread, hence volatile. Clearing it skips
	 * ticks while paused but keeps the timer alive.
	 */
	private volatile boolean shouldRun = true; 
	
	/**
	 * When true, the next redraw that finds the own unit centers the map on it and clears the
	 * flag. onPause sets it again, so each resume recenters once.
	 */
	private boolean setPositionToMyLocation = true;
	
	public MapFragment() 
	{
	}
	
	@Override
    public void onAttach(Activity activity) 
	{
        super.onAttach(activity);
        ctx = activity;
        
        // check if the containing Activity has implemented the Callback interface
        try 
        {
        	// Failing here at attach time surfaces a wrong host at once, not on the first click or
        	// poll.
        	callBack = (MapFragmentInterface)activity;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString() + " must implement MapFragmentInterface");
        }
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();

        // The timer normally already exists from onCreateView, so this branch only adds one if
        // none is present.
        if (updateHandler==null)
		{
			updateHandler = new Timer();
		    updateHandler.scheduleAtFixedRate(new TimerTask() 
		    {
		        @Override
		        public void run() 
		        {
		        	requestMapData();
		        }
		    }, 0, updateDelay);
		}
		
		shouldRun = true; 
		
		Log.d("MapFragment", "updateHandler reinitialised");

        // osmdroid's MapView needs the fragment lifecycle forwarded to it.
        mMapView.onResume();
    }

    
    @Override 
    public void onPause() 
    {  
		super.onPause();

		shouldRun = false;
		
		Log.d("MapFragment", "updateHandler stopped");
		
		setPositionToMyLocation = true;  

		mMapView.onPause();
	}
	

    
	/**
	 * On create view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// The osmdroid configuration is loaded from the default shared preferences before the
		// layout holding the MapView is inflated.
		Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
		
		// setup the view
		View 	rootView = inflater.inflate(R.layout.fragment_map, container, false);
		
	    // initialize the osmdroid MapView
        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        
        mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
        mMapView.setMultiTouchControls(true);

        mMapView.setTileProvider(new MapTileProviderBasic(ctx));

        mapController = mMapView.getController();
        // Start zoom level 15, used until the user zooms.
        mapController.setZoom(15d);
        
        // center the map on the last position known to the service, whose lat and lon hold the
        // longitude and the latitude (the location tracker's order)
        GeoPoint startPoint = new GeoPoint(NetCabService.lon, NetCabService.lat);
 
        mapController.setCenter(startPoint);
        
        
        
        rootView.findViewById(R.id.btnCloseFragment).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				callBack.onCloseMapData(); 
			}
		});
		
        
		FloatingActionButton btngoToLocation = (FloatingActionButton)rootView.findViewById(R.id.fabCenterMap);
	    
		btngoToLocation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// myLoc is null until the first redraw that contains this unit.
				if (myLoc!=null)
				{
					mapController.setCenter(myLoc);
				}
			}
		});
		


		// A single tap returns true, so the overlay treats it as handled. A long press returns
		// false and is left to other handlers.
		onItemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() 
				{

					@Override
					public boolean onItemLongPress(final int index, final OverlayItem item) {
						return false;
					}

					@Override
					public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
						return true;
					}
				};		

		if (updateHandler==null)
		{
			updateHandler = new Timer();
		    updateHandler.scheduleAtFixedRate(new TimerTask() 
		    {
		        @Override
		        public void run() 
		        {
		        	requestMapData();
		        }
		    }, 0, updateDelay);
		}
		
		shouldRun = true; 

        return rootView;
	}

	

    @Override
    public void onDestroyView() 
    {
      super.onDestroyView();
      
  		if (updateHandler!=null)
  		{
  			shouldRun = false; 
  			// cancel stops further runs and purge drops the cancelled task. Nulling the field lets
  			// the next onCreateView start a fresh timer.
  			updateHandler.cancel();
  			updateHandler.purge();
  			updateHandler = null;
 		}

    }
    

    private void requestMapData()
    {
    	// This runs on the Timer's background thread, not the main thread.
    	if (shouldRun)
    	{
    		callBack.onRequestMapData(); 
    	}
    }
    
    
    
    public void redrawMapData(DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse mapData)
    {
		try 
		{
	    	List<Overlay> mapOverlayItems = mMapView.getOverlays();
			
			// Overlays are cleared before the null check, so a null response or a null units array
			// leaves the map empty.
			mapOverlayItems.clear();

			if ((mapData!=null) && (mapData.units!=null))
			{
				ArrayList<OverlayItem> anotherOverlayItemArray= new ArrayList<OverlayItem>();
				ArrayList<OverlayItem> aMyLocOverlayItemArray= new ArrayList<OverlayItem>();
				// Both overlays stay null when no entry of their kind parses, and only non-null
				// ones are added afterwards.
				ItemizedOverlayWithFocus<OverlayItem> myLocationOverlay = null;
				ItemizedOverlayWithFocus<OverlayItem> anotherLocationOverlay = null;
				
				
				for (int x = 0; x < mapData.units.length(); x++)
				{  
					try
					{
	                    // taxi record found - add it to our taxis overlay array
						JSONObject curObj = mapData.units.getJSONObject(x);
						
		                // An exact string match against the unit id picks the own unit. A missing
		                // UnitCode throws JSONException, and the entry is skipped.
		                if (curObj.getString("UnitCode").compareTo(Model.getUnitId())==0)
		                {
		                	// current unit found - put it to the current location array and overwrite it
		                	myLoc = new GeoPoint(curObj.getDouble("Lat"), curObj.getDouble("Lon"));
		                	
		                	OverlayItem aOverlayItem = new OverlayItem("Me", "My Position", myLoc);
		                	
		                	Drawable aDrawable = getResources().getDrawable(R.drawable.my_location);
		                	  	                
		                	aOverlayItem.setMarker(aDrawable);
			                
		                	aMyLocOverlayItemArray.add(aOverlayItem);

			                // The size is always positive right after the add, so the overlay is
			                // rebuilt for each own-unit entry, and the last one built is kept.
			                if (aMyLocOverlayItemArray.size()>0)
							{
				                myLocationOverlay = new ItemizedOverlayWithFocus<OverlayItem>(aMyLocOverlayItemArray, onItemGestureListener, ctx);
							}
			                
			                if (setPositionToMyLocation)
			                {
			                	mapController.setCenter(myLoc);
			                	
			                	setPositionToMyLocation = false;
			                }
		                }
		                else
		                {
			                OverlayItem aOverlayItem = new OverlayItem(curObj.getString("UnitCode"), "Unit Position", new GeoPoint(curObj.getDouble("Lat"), curObj.getDouble("Lon")));
	
		                	LayoutInflater inflater = (LayoutInflater) ctx
		                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							
		                	// A fresh view is inflated for each unit without a parent. It is only
		                	// used to render that unit's marker bitmap.
		                	View aView = inflater.inflate(R.layout.map_info_taxi, null);	                
		                	
          					TextView aTaxiNumber		= (TextView)aView.findViewById(R.id.taxiCenter);

			                if (NetCabSettings.getEnableDriverInfoMapNumbers())
			                {
          					 	aTaxiNumber.setText(curObj.getString("UnitCode"));
			                }
			                else
			                {
          					 	// Blank text keeps the label's coloured background visible when
          					 	// unit numbers are turned off.
          					 	aTaxiNumber.setText("  ");
			                }
	
		                	// The status string selects the colour. For example, "1" or "2" gives
		                	// red, "3" blue, and an unknown value like "7" gray.
		                	String strStatus = curObj.getString("Status");
		                	
		                	// the marker background color reflects the unit status
		        			switch (strStatus) 
		        			{
				                case "-1":
				                	
				                	// Position is read only for status "-1": true gives yellow,
				                	// false gray.
				                	if (curObj.getBoolean("Position"))
				                	{
				                		aTaxiNumber.setBackgroundColor(getResources().getColor(R.color.yellow));
				                	}
				                	else
				                	{
				                		aTaxiNumber.setBackgroundColor(getResources().getColor(R.color.gray));
				                	}
				                	
				                    break;
									
				                case "0":

				                	aTaxiNumber.setBackgroundColor(getResources().getColor(R.color.green));
				                	break;
		                    
				                case "1":
				                case "2":
				                	
				                	aTaxiNumber.setBackgroundColor(getResources().getColor(R.color.red));
		        				break;
		        				
				                case "3":
	
				                	aTaxiNumber.setBackgroundColor(getResources().getColor(R.color.blue));
				                    break;
				                  
				                default:
				                	
				                 	aTaxiNumber.setBackgroundColor(getResources().getColor(R.color.gray));
				                	break;
		        			}
		                	
		                	aOverlayItem.setMarker(new BitmapDrawable( getResources(), createDrawableFromView(ctx, aView ) ));
			                
			                anotherOverlayItemArray.add(aOverlayItem);
	
			                // As with the own unit, the other-units overlay is rebuilt after each
			                // added marker, and the last one built is kept.
			                if (anotherOverlayItemArray.size()>0)
							{
				                anotherLocationOverlay = new ItemizedOverlayWithFocus<OverlayItem>(anotherOverlayItemArray, onItemGestureListener, ctx);
							}
		                }
					}
		            catch (JSONException e)
					{
			            // A malformed entry is logged and skipped, and the remaining units are
			            // still drawn.
			            e.printStackTrace();
			        }
                }
             
                if (anotherLocationOverlay!=null)
         		{
                	mapOverlayItems.add(0, anotherLocationOverlay);
         		}

                if (myLocationOverlay!=null)
         		{
                	// If both overlays exist, the others go to index 0 and the own unit to index
                	// 1, so the own marker is drawn after them. If only the own overlay exists,
                	// the list is empty and it goes to index 0.
                	mapOverlayItems.add(mapOverlayItems.size()>0?1:0, myLocationOverlay);
         		}
			}
			mMapView.invalidate();
		}
		catch (Exception e)
		{
			 // Any other exception, such as a failed cast in createDrawableFromView, aborts the
			 // rest. The cleared overlays stay cleared and invalidate is skipped.
			 e.printStackTrace();
		}
		
	}
    
    
	/**
	 * Renders an inflated marker view into a bitmap. The view is measured against the screen size
	 * and laid out at a fixed size chosen by screen width, then drawn onto an ARGB_8888 canvas.
	 */
	private Bitmap createDrawableFromView(Context context, View view) 
	{
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    ((AppCompatActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);

	    final Display display = ((AppCompatActivity) context).getWindowManager().getDefaultDisplay();
	    final Point size = new Point();
	    int realWidth;

	    try 
	    {
	    	// Display.getSize is used where available. NoSuchMethodError falls back to the older
	    	// getWidth.
	    	display.getSize(size);
	    	realWidth = size.x;
	    } 
	    catch (NoSuchMethodError e) 
	    {
	    	realWidth = display.getWidth(); 
	    }
    
	    // For example, a 1080-pixel-wide screen gets a 290 by 230 layout, and a 480-pixel screen
	    // gets 210 by 90.
	    if (realWidth>=720)
	    {
		    view.layout(0, 0, 290, 230);
	    }
	    else
	    {
		    view.layout(0, 0, 210, 90);
	    }
	    
	    view.buildDrawingCache();
	    
	    // The bitmap takes the measured size from the measure call, not the layout size; the 1.0
	    // factor leaves it unchanged.
	    Bitmap bitmap = Bitmap.createBitmap(
	    		(int) (view.getMeasuredWidth() * 1.0),
	    		(int) (view.getMeasuredHeight() * 1.0), 
	    		Bitmap.Config.ARGB_8888);
	    
	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);

	    return bitmap;
	}
	
	/**
	 * Must be implemented by the host activity, or onAttach throws.
	 */
	public interface MapFragmentInterface
	{
		public void onCloseMapData(); 
		public void onRequestMapData(); 
	}
}
