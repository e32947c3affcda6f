/*
 * Base app-widget provider for the small and large widget providers it checks for. It holds the
 * preference key names, starts location updates, looks up stations in the station content
 * provider, picks the next tide or current events and wires the widget buttons. Location reaches
 * the static Consts coordinates either from the last known fix or through WidgetLocationListener.
 * That listener calls onLocationChanged, which stops the updates and broadcasts an update for the
 * widget. getTag reads a station row, getNextTideEvents and getNextCurrentEvents order the two
 * upcoming events, and setPendingIntents attaches the launch, configure and refresh actions.
 */
package com.alvovik.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.alvovik.app.Consts;
import com.alvovik.app.InitializeActivity;
import com.alvovik.app.R;
import com.alvovik.app.stations.StationCursorAdapter;
import com.alvovik.library.ICurrent;
import com.alvovik.library.ITide;
import com.alvovik.targets.app.provider.StationContentProvider;
import com.alvovik.views.CurrentView;
import com.alvovik.views.TideView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

public class WidgetProvider extends AppWidgetProvider implements WidgetLocationListener.WidgetLocationChangeListener {
	protected static final String STATE_NORMAL = "normal";
	protected static final String STATE_LOADING = "loading";
	protected static final String STATE_ERROR = "error";

	protected static final int RESIZE_LEVEL_NORMAL = 1;
	protected static final int RESIZE_LEVEL_SMALL = 2;
	
	/**
	 * Name of the preference file that holds per-widget settings; each key below is used with the
	 * widget id appended, so "LARGE_STATION_ID" with id 3 gives "LARGE_STATION_ID3".
	 */
	public static final String WIDGET_PREFERENCES = "WIDGET_PREFERENCES";
	
	public static final String LARGE_STATE = "LARGE_STATE";
	public static final String LARGE_RESIZE_LEVEL = "LARGE_RESIZE_LEVEL";
	public static final String LARGE_STATION_ID = "LARGE_STATION_ID";
	public static final String LARGE_STATION_IS_TIDE = "LARGE_STATION_IS_TIDE";
	public static final String LARGE_UNIT = "LARGE_UNIT";
	
	public static final String LARGE_INITIAL_HEIGHT = "LARGE_INITIAL_HEIGHT";
	public static final String LARGE_RESIZED_TO_MEDIUM_HEIGHT = "LARGE_RESIZED_TO_MEDIUM_HEIGHT";
	public static final String LARGE_RESIZED_TO_SMALL_HEIGHT = "LARGE_RESIZED_TO_SMALL_HEIGHT";
	public static final String LARGE_CURRENT_WIDTH = "LARGE_CURRENT_WIDTH";
	public static final String LARGE_CURRENT_HEIGHT = "LARGE_CURRENT_HEIGHT";
    
    public static final String SMALL_STATION_ID = "SMALL_STATION_ID";
    public static final String SMALL_STATION_IS_TIDE = "SMALL_STATION_IS_TIDE";
    public static final String SMALL_UNIT = "SMALL_UNIT";
    
    private LocationManager mLocationManager;
	private WidgetLocationListener mLocationListener;
	/**
	 * 180000 ms is three minutes.
	 */
	protected final int UPDATE_PERIOD = 180000;
	
	@Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        setLocationManager(context, -1);
    }
    
    /**
     * Creates the listener and the manager only once per provider instance, so the listener keeps
     * reporting the widget id passed on the first call.
     */
    protected void setLocationManager(Context context, int appWidgetId) {
    	if(mLocationListener == null) {
    		mLocationListener = new WidgetLocationListener(this, appWidgetId, context);
    	}
    	if(mLocationManager == null) {
    		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	}
    	
    	// Seeds the shared coordinates from the last GPS fix, or from the network fix when GPS has
    	// none, so a station lookup can work before any new fix arrives.
    	Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(location == null) {
        	location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if(location != null) {
			Consts.longitude = location.getLongitude();
			Consts.latitude = location.getLatitude();
        }
	        
		try {
			// A minimum time and distance of zero ask for every fix; onLocationChanged removes the
			// updates after the first one.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Get first element of tide/current depending on boolean isTide
     */
    protected StationCursorAdapter.Tag getTag(Context context, boolean isTide) {
    	// Queries all rows ordered by the DISTANCE column and returns the first one; it returns
    	// null when the query gives no cursor or the table is empty.
    	ContentResolver contentResolver = context.getContentResolver();
        StationCursorAdapter.Tag result = null;
        Cursor c;
    	if(isTide) {
    		c = contentResolver.query(Uri.parse(StationContentProvider.CONTENT_URI+"/tides"), null, null, null, "DISTANCE");
    	} else {
    		c = contentResolver.query(Uri.parse(StationContentProvider.CONTENT_URI+"/currents"), null, null, null, "DISTANCE");
    	}
		
        if(c == null) {
        	return null;
        }
        
        if(c.moveToFirst()) {
			// Logs column index 2 of the first row.
			Log.i("WIDGET","cursor name = "+c.getString(2));
			result = new StationCursorAdapter.Tag();
			result.fillFromFullCursor(c);
		}
		// The cursor is closed on both the found and the empty paths; the null branch above
		// returns before any cursor exists.
		c.close();
		return result;
    }
 
    /**
     *  Get tag of tide/current by id. If id >= 0 return tag for this id
     */
    protected StationCursorAdapter.Tag getTag(Context context, int id, boolean isTide) {
		// An id of -1 together with a latitude of exactly 0.0, the value set when both providers
		// are disabled, returns before any query is made.
		if(id == -1 && Consts.latitude == 0.0) {
			return null;
		}
		
		ContentResolver contentResolver = context.getContentResolver();
		
        StationCursorAdapter.Tag result = null;
        
        // Only ids of 0 or more are looked up; any negative id, including -1 with a known
        // location, ends with null.
        if(id >= 0) {
			Cursor c;
        	if(isTide) {
        		// The id is passed as a selection argument and matched against the "_id" column.
        		c = contentResolver.query(Uri.parse(StationContentProvider.CONTENT_URI+"/tides"), null, "_id = ?", new String[]{id+""}, null);
        	} else {
        		c = contentResolver.query(Uri.parse(StationContentProvider.CONTENT_URI+"/currents"), null, "_id = ?", new String[]{id+""}, null);
        	}
			
	        if(c == null) {
	        	return null;
	        }
			
	        if(c.moveToFirst()) {
				Log.i("WIDGET","cursor name = "+c.getString(2));
				result = new StationCursorAdapter.Tag();
				result.fillFromFullCursor(c);
			}
			c.close();
        }
		
        return result;
    }
    
    /**
     * Returns the upcoming high and low as display strings, with the sooner one first. Each list
     * is scanned for the first sample at or after the current time in list order, so the result is
     * the next event only if the list is in time order.
     */
    protected NextTideCurrentValuesPair getNextTideEvents(TideView tide) {
    	Vector<ITide.TideSample> min_evs = tide.getMinEvents();
	    Vector<ITide.TideSample> max_evs = tide.getMaxEvents();
	    long currentTime = System.currentTimeMillis();
	    long closestMaxDiff = 0;
	    long closestMinDiff = 0;
	    String closestMaxString = null;
	    String closestMinString = null;
	    for(int i=0; i<max_evs.size(); i++) {
	    	ITide.TideSample s = max_evs.elementAt(i);
	    	if(s.time >= currentTime) {
	    		closestMaxDiff = s.time - currentTime;
				Calendar tmp = new GregorianCalendar();
				tmp.setTimeZone(Calendar.getInstance().getTimeZone());
				tmp.setTimeInMillis(s.time);
				// A time of 3:05 pm becomes "3:05PM": hour without padding, minutes, then the
				// upper-case am/pm marker.
				String date = String.format("%tl:%<tM%<Tp", tmp);
	    		// The text has three lines: the label, the time, and the value formatted by the
	    		// tide view.
	    		closestMaxString = String.format("High\n%s\n%s", date, tide.formatPrediction(s.value));
	    		break;
	    	}
	    }
	    
	    for(int i=0; i<min_evs.size(); i++) {
	    	ITide.TideSample s = min_evs.elementAt(i);
	    	if(s.time >= currentTime) {
	    		closestMinDiff = s.time - currentTime;
	    		Calendar tmp = new GregorianCalendar();
	    		tmp.setTimeZone(Calendar.getInstance().getTimeZone());
	    		tmp.setTimeInMillis(s.time);
	    		String date = String.format("%tl:%<tM%<Tp", tmp);
	    		closestMinString = String.format("Low\n%s\n%s", date, tide.formatPrediction(s.value));
	    		break;
	    	}
	    }
	    // When no future event is found, its diff stays 0 and its string stays null; the event
	    // that was found then goes first.
	    if(closestMinString == null || closestMaxString != null && closestMaxDiff <= closestMinDiff) {
	    	return new NextTideCurrentValuesPair(closestMaxString, closestMinString);
	    } else {
	    	return new NextTideCurrentValuesPair(closestMinString, closestMaxString);
	    }
    }
    
	/**
	 * Uses the same selection as getNextTideEvents, but for flood and ebb samples; the speed is
	 * narrowed to float for formatting.
	 */
	protected NextTideCurrentValuesPair getNextCurrentEvents(CurrentView current) {
	    Vector<ICurrent.CurrentSample> flood_evs = current.getFloodEvents();
	    Vector<ICurrent.CurrentSample> ebb_evs = current.getEbbEvents();
	    long currentTime = System.currentTimeMillis();
	    long closestFloodDiff = 0;
	    long closestEbbDiff = 0;
	    String closestFloodString = null;
	    String closestEbbString = null;
	    for(int i=0; i<flood_evs.size(); i++) {
	    	ICurrent.CurrentSample s = flood_evs.elementAt(i);
	    	if(s.time >= currentTime) {
	    		closestFloodDiff = s.time - currentTime;
				Calendar tmp = new GregorianCalendar();
				tmp.setTimeZone(Calendar.getInstance().getTimeZone());
				tmp.setTimeInMillis(s.time);
				String date = String.format("%tl:%<tM%<Tp", tmp);
				closestFloodString = String.format("Flood\n%s\n%s", date, current.formatPrediction((float)s.speed));
	    		break;
	    	}
	    }
	    
	    for(int i=0; i<ebb_evs.size(); i++) {
	    	ICurrent.CurrentSample s = ebb_evs.elementAt(i);
	    	if(s.time >= currentTime) {
				closestEbbDiff = s.time - currentTime;
				Calendar tmp = new GregorianCalendar();
				tmp.setTimeZone(Calendar.getInstance().getTimeZone());
				tmp.setTimeInMillis(s.time);
				String date = String.format("%tl:%<tM%<Tp", tmp);
				closestEbbString = String.format("Ebb\n%s\n%s", date, current.formatPrediction((float)s.speed));
	    		break;
	    	}
	    }
	    // Flood wins ties; if neither list has a future sample, the result is a pair of nulls.
	    if(closestEbbString == null || closestFloodString != null && closestFloodDiff <= closestEbbDiff) {
	    	return new NextTideCurrentValuesPair(closestFloodString, closestEbbString);
	    } else {
	    	return new NextTideCurrentValuesPair(closestEbbString, closestFloodString);
	    }
    }
    
	@Override
	public void onLocationChanged(Context context, int appWidgetId) {
		if(mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		// -1 is the id passed by onEnabled, which has no widget to refresh, so in that case only
		// the updates are stopped.
		if(appWidgetId != -1) {
			Intent gpsIntent = null;
			if(this instanceof WidgetProviderLarge) {
				gpsIntent = new Intent(context, WidgetProviderLarge.class);
			} else if(this instanceof WidgetProviderSmall) {
				gpsIntent = new Intent(context, WidgetProviderSmall.class);	
			}
			gpsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			gpsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
			// Marks this update as triggered by the new location.
			gpsIntent.putExtra("gps_updated", true);
			context.sendBroadcast(gpsIntent);
		}
	}
	
	/**
	 * Wires three click targets in the widget view: the frame, the configure button and the GPS
	 * button.
	 */
	protected void setPendingIntents(RemoteViews remoteViews, Context context, int appWidgetId) {
		boolean isSmall = false;
		if(this instanceof WidgetProviderSmall) {
			isSmall = true;
		}

        Intent intent = new Intent(context, InitializeActivity.class);
		// Request code 0 and no extras, so all widgets share this one launch intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.WidgetFrame, pendingIntent);
        
        Intent configIntent = new Intent(context, WidgetConfigurationActivity.class);
		configIntent.putExtra("widget_id", appWidgetId);
		configIntent.putExtra("is_small_widget", isSmall);
		// Using the widget id as the request code keeps a separate PendingIntent, with its own
		// extras, for each widget instead of matching another widget's. FLAG_ONE_SHOT lets it fire
		// only once.
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_ONE_SHOT);
        remoteViews.setOnClickPendingIntent(R.id.HomeWidgetConfigButton, configPendingIntent);
        
        Intent gpsIntent;
        if(isSmall) {
        	gpsIntent = new Intent(context, WidgetProviderSmall.class);
        } else {
        	gpsIntent = new Intent(context, WidgetProviderLarge.class);
        }
        gpsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        gpsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        // Marks this broadcast as the GPS button's refresh request for this widget.
        gpsIntent.putExtra("gps_update", true);
        PendingIntent gpsPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, gpsIntent, PendingIntent.FLAG_ONE_SHOT);
        remoteViews.setOnClickPendingIntent(R.id.HomeWidgetGPSButton, gpsPendingIntent);
	}
	
	/**
	 * Holds two display strings, with the sooner event first; either one may be null when that
	 * list has no future event. Because it is a non-static inner class, each instance needs a
	 * provider instance.
	 */
	public class NextTideCurrentValuesPair {
		public String first;
		public String second;
		
		public NextTideCurrentValuesPair(String f, String s) {
			first = f;
			second = s;
		}
	}
    
}
