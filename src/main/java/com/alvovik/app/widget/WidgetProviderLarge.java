/*
 * Renders a resizable home-screen widget that shows either a tide or a current prediction for one
 * station, chosen by stored id or by device location. Per-widget state (station, unit, sizes,
 * resize level, display state) lives in the "WIDGET_PREFERENCES" store under keys suffixed with
 * the widget id. A fresh update builds a TideView or CurrentView, waits for its sample callback,
 * draws it offscreen into a bitmap and pushes RemoteViews. The built view is cached in a static
 * list so that resizes can redraw it without rebuilding. A repeating alarm with a per-widget URI
 * re-sends update broadcasts every three minutes.
 */
package com.alvovik.app.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.alvovik.app.Consts;
import com.alvovik.app.HarmonicsFileSI;
import com.alvovik.app.R;
import com.alvovik.app.stations.StationCursorAdapter;
import com.alvovik.library.ICurrent;
import com.alvovik.library.ITide;
import com.alvovik.library.StationRef;
import com.alvovik.views.CurrDirectionView;
import com.alvovik.views.CurrentView;
import com.alvovik.views.TCBaseView;
import com.alvovik.views.TideView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Every size read from preferences is in dp and is multiplied by the display density before
 * measuring views. The widget's display state is persisted as "loading", "error" or "normal" so
 * that a resize can redraw the same screen.
 */
public class WidgetProviderLarge extends WidgetProvider{

	/**
	 * Scheme of the data URI on alarm-driven update intents. onReceive uses it to pass those
	 * intents straight to the superclass. The per-id path also keeps the PendingIntents of
	 * different widgets distinct.
	 */
	private final String URI_SCHEME =  "tidecurrent_app_widget_large";
	
	/**
	 * Heights in dp subtracted from the stored widget height to get the chart image height.
	 * Example: a stored height of 300 in portrait leaves 300 - 175 = 125 dp for the image.
	 */
	private final int LAYOUT_NO_IMAGE_SIZE_PORTRAIT = 175;
	private final int LAYOUT_NO_IMAGE_SIZE_LANDSCAPE = 170;
	/**
	 * Width multiplier for the chart in landscape. Example: 250 dp becomes (int)(250 * 1.32) = 330
	 * dp.
	 */
	private final double LATERAL_IMAGE_SIZE_LANDSCAPE_FACTOR = 1.32;
	
	/**
	 * Static cache of the last rendered view per widget, shared by all instances of this provider
	 * in the process. Entries are added by the sample listeners and removed by the loading path
	 * and onDeleted.
	 */
	private static Vector<WidgetImageViewTag> sImageViewTags = new Vector<WidgetImageViewTag>(); 
	
	
	/**
	 * Holds everything the restore methods need to redraw a widget without rebuilding the
	 * prediction view. Tide entries carry direction and thc; current entries carry curDirView. The
	 * unused fields stay null or 0.
	 */
	private class WidgetImageViewTag
	{
		public int appWidgetId;
		public TCBaseView view;
		public Calendar base_time; 
		public String stationName;
		int direction;
		public String thc;
		public CurrDirectionView curDirView; 

		/**
		 * Used for tide widgets; curDirView stays null.
		 */
		public WidgetImageViewTag(int appWidgetId, TCBaseView view, String stationName, int direction, String thc, Calendar base_time)
		{
			this.appWidgetId = appWidgetId;
			this.view = view;
			this.base_time = base_time;
			this.stationName = stationName;
			this.direction = direction;
			this.thc = thc;
		}

		/**
		 * Used for current widgets; direction stays 0 and thc stays null.
		 */
		public WidgetImageViewTag(int appWidgetId, TCBaseView view, String stationName, CurrDirectionView curdir, Calendar base_time)
		{
			this.appWidgetId = appWidgetId;
			this.view = view;
			this.stationName = stationName;
			this.base_time = base_time;
			curDirView = curdir;
		}
	}
	
	/**
	 * Shows the loading layout for the current resize level and records the "loading" state.
	 * Because it evicts the cached tag, a following setStationWidgetForId always takes the create
	 * path rather than the restore path.
	 */
	private void setLoadingWidgetForId(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
	{
    	SharedPreferences widgetPref = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
    	// State is written before the layout is chosen, so it is recorded even when no layout
    	// matches.
    	widgetPref.edit().putString(LARGE_STATE + appWidgetId, STATE_LOADING).commit();
		boolean isTide = widgetPref.getBoolean(LARGE_STATION_IS_TIDE + appWidgetId, true);
		int resizeLevel = widgetPref.getInt(LARGE_RESIZE_LEVEL+appWidgetId, RESIZE_LEVEL_NORMAL);
		RemoteViews views = null;
		Log.i("WIDGET","res level = "+resizeLevel);
		// Only resize levels 1 and 2 have a layout; any other value leaves views null, and the
		// widget is not updated.
		switch(resizeLevel)
		{
		case RESIZE_LEVEL_NORMAL:
			views = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_loading);
			break;
		case RESIZE_LEVEL_SMALL:
			views = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_loading_shrink_twice);
			break;
		}
		
		if(views != null)
		{
			if(isTide)
			{
				views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.tides));
			}
			else
			{
				views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.currents));
			}
	    	// Eviction forces the next station render to build a fresh view.
	    	WidgetImageViewTag tag = findViewWithTag(appWidgetId);
	    	if(tag != null)
	    	{
	    		sImageViewTags.remove(tag);
	    	}
			setPendingIntents(views, context, appWidgetId);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
	
	/**
	 * Same flow as the loading screen but with the error layouts and the "error" state. The cached
	 * tag is kept.
	 */
	private void setErrorWidgetForId(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
	{
		SharedPreferences widgetPref = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
    	widgetPref.edit().putString(LARGE_STATE + appWidgetId, STATE_ERROR).commit();
		boolean isTide = widgetPref.getBoolean(LARGE_STATION_IS_TIDE + appWidgetId, true);
		int resizeLevel = widgetPref.getInt(LARGE_RESIZE_LEVEL+appWidgetId, RESIZE_LEVEL_NORMAL);
		RemoteViews views = null;
		switch(resizeLevel)
		{
		case RESIZE_LEVEL_NORMAL:
			views = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_error);
			break;
		case RESIZE_LEVEL_SMALL:
			views = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_error_shrink_twice);
			break;
		}
		
		if(views != null)
		{
			if(isTide)
			{
				views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.tides));
			}
			else
			{
				views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.currents));
			}
			setPendingIntents(views, context, appWidgetId);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
	
	/**
	 * Shows the station screen. It reuses a cached view when one exists for this id, otherwise it
	 * builds one asynchronously. appOptionsMaxHeight is passed through to the restore paths; 0
	 * means no size check.
	 */
	private void setStationWidgetForId(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int appOptionsMaxHeight)
	{
		SharedPreferences widgetPref = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
    	widgetPref.edit().putString(LARGE_STATE + appWidgetId, STATE_NORMAL).commit();
		boolean isTide = widgetPref.getBoolean(LARGE_STATION_IS_TIDE + appWidgetId, true);
		int resizeLevel = widgetPref.getInt(LARGE_RESIZE_LEVEL+appWidgetId, RESIZE_LEVEL_NORMAL);
		RemoteViews views = null;
		switch(resizeLevel)
		{
		case RESIZE_LEVEL_NORMAL:
			views = new RemoteViews(context.getPackageName(), R.layout.app_widget_large);
			break;
		case RESIZE_LEVEL_SMALL:
			views = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_shrink_twice);
			break;
		}
		
		if(views != null)
		{
			setPendingIntents(views, context, appWidgetId); 
			
			// The tide/current flag decides which view class the cached tag is cast to in the
			// restore methods, so it must match what was cached for this id.
			if(isTide)
			{
				WidgetImageViewTag tag = findViewWithTag(appWidgetId);
				if(tag != null && tag.view != null)
				{
					restoreTideView(context, findViewWithTag(appWidgetId), views, appWidgetManager, widgetPref, appOptionsMaxHeight);
				}
				else
				{
					createTideView(context, appWidgetId, appWidgetManager, views);
				}
			}
			else
			{
				WidgetImageViewTag tag = findViewWithTag(appWidgetId);
				if(tag != null && tag.view != null)
				{
					restoreCurrentView(context, findViewWithTag(appWidgetId), views, appWidgetManager, widgetPref, appOptionsMaxHeight);
				}
				else
				{
					createCurrentView(context, appWidgetId, appWidgetManager, views);
				}
			}
		}
	}
	
	/**
	 * Redraws a cached current widget from its tag. The direction arrow is rendered into a fixed
	 * 50x50 dp bitmap. At level 1 the chart is drawn at the stored size; at level 2 only the two
	 * next-event texts are set. The widget is not updated when the computed image size is not
	 * positive.
	 */
	private void restoreCurrentView(Context context, WidgetImageViewTag tag, RemoteViews views, AppWidgetManager appWidgetManager, SharedPreferences widgetPref, int appOptionsMaxHeight) 
	{
		CurrentView currentview = (CurrentView) tag.view;
		CurrDirectionView curdir = tag.curDirView;
		String name = tag.stationName;
		int appWidgetId = tag.appWidgetId;
		Calendar base_time = tag.base_time;
		float density = context.getResources().getDisplayMetrics().density;
		
		// The view has no parent, so it has to be measured and laid out by hand before its drawing
		// cache holds a bitmap. Example: density 2 gives 100x100 px.
		curdir.measure((int) (50*density), (int)(50*density));
		curdir.layout(0, 0, (int) (50*density), (int) (50*density));
		
		curdir.setDrawingCacheEnabled(true);
		
		Bitmap bitmapCurDir = curdir.getDrawingCache();
        views.setImageViewBitmap(R.id.HomeWidgetArrowImage, bitmapCurDir);
        views.setTextViewText(R.id.HomeWidgetValueText, curdir.getFormatedSpeed()) ;
        views.setTextViewText(R.id.HomeWidgetStationNameText, name);
        
        // Computed for both levels but only written to the layout at level 2.
        NextTideCurrentValuesPair nextValues = getNextCurrentEvents(currentview);
        
        int resizeLevel = widgetPref.getInt(LARGE_RESIZE_LEVEL+appWidgetId, RESIZE_LEVEL_NORMAL);
        switch(resizeLevel)
        {
        case RESIZE_LEVEL_NORMAL:
            // The shown date is base_time advanced by getMinute() * getMinutePerSample() minutes,
            // then shifted to the device zone. Example: a product of 900 shows 15:00 UTC on the
            // base day, formatted as a weekday name and "Month day, year".
            Calendar date = (Calendar) base_time.clone();
            date.add(Calendar.MINUTE, (int) (currentview.getMinute()*currentview.getMinutePerSample()));
    		date.setTimeZone(TimeZone.getDefault());
    		String day = String.format("%1$tA", date);
    		String dateString = String.format("%1$tB %1$te, %1$tY",date);
            views.setTextViewText(R.id.WidegtDayTextView, day);
            views.setTextViewText(R.id.WidegtDateTextView, dateString);
        	
        	// When no height is stored, the default is the widget_height dimension in dp plus 175.
        	// After the portrait subtraction below this leaves exactly widget_height.
        	int widgetHeight = widgetPref.getInt(LARGE_CURRENT_HEIGHT+appWidgetId, (int)(context.getResources().getDimension(R.dimen.widget_height)/density) + LAYOUT_NO_IMAGE_SIZE_PORTRAIT);
        	if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        	{
        		widgetHeight -= LAYOUT_NO_IMAGE_SIZE_LANDSCAPE;
        	}
        	else
        	{
        		widgetHeight -= LAYOUT_NO_IMAGE_SIZE_PORTRAIT;
        	}
        	int widgetWidth = widgetPref.getInt(LARGE_CURRENT_WIDTH+appWidgetId, (int)(context.getResources().getDimension(R.dimen.widget_width)/density));
        	// Returning here skips updateAppWidget, so the widget keeps whatever it showed before.
        	if(widgetWidth > 0 && widgetHeight > 0)
        	{
            	Bitmap bmap;
            	if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            	{
            		// Only the width is scaled; the height already had the landscape offset
            		// removed.
            		widgetWidth = (int) (widgetWidth * LATERAL_IMAGE_SIZE_LANDSCAPE_FACTOR);
            	}
				
            	// Example: 330x125 dp at density 2 gives a 660x250 px measure and layout before
            	// the drawing cache is read.
            	currentview.measure((int) (widgetWidth*density), (int)(widgetHeight*density));
    			currentview.layout(0, 0, (int) (widgetWidth*density), (int) (widgetHeight*density));
    			
    			currentview.setDrawingCacheEnabled(true);
				bmap =  Bitmap.createBitmap(currentview.getDrawingCache());
				currentview.setDrawingCacheEnabled(false);
				Log.i("WIDGET","bitmap size = " + bmap.getWidth() + ", " + bmap.getHeight());
	            views.setTextViewText(R.id.WidegtDayTextView, day);
	            views.setTextViewText(R.id.WidegtDateTextView, dateString);
	            views.setImageViewBitmap(R.id.WidgetImage, bmap);
        	}
        	else
        	{
        		return;
        	}
            break;
        case RESIZE_LEVEL_SMALL:
            views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, nextValues.first);
            views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, nextValues.second);
            break;
        }
        
		// Reached at level 1 after a successful draw, and always at level 2.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Redraws a cached tide widget. It acts only when the stored current height equals
	 * appOptionsMaxHeight, or when that argument is 0 as onUpdate passes. The arrow image is
	 * chosen from the cached direction, and the value text is the cached thc string.
	 */
	private void restoreTideView(Context context, WidgetImageViewTag tag, RemoteViews views, AppWidgetManager appWidgetManager, SharedPreferences widgetPref, int appOptionsMaxHeight) 
	{
		Log.i("WIDGET", "restoringTideView");
		int direction = tag.direction;
		String thc = tag.thc;
		String name = tag.stationName;
		TideView tideView = (TideView) tag.view;
		int appWidgetId = tag.appWidgetId;
		Calendar base_time = tag.base_time;
		float density = context.getResources().getDisplayMetrics().density;
		// In landscape the read is repeated only to change the default when no key is stored. With
		// a stored value both reads return the same number.
		int widgetHeight = widgetPref.getInt(LARGE_CURRENT_HEIGHT+appWidgetId, (int)(context.getResources().getDimension(R.dimen.widget_height)/density) + LAYOUT_NO_IMAGE_SIZE_PORTRAIT);
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			widgetHeight = widgetPref.getInt(LARGE_CURRENT_HEIGHT+appWidgetId, (int)(context.getResources().getDimension(R.dimen.widget_height)/density) + LAYOUT_NO_IMAGE_SIZE_LANDSCAPE);
		}
		
		// onAppWidgetOptionsChanged stores OPTION_APPWIDGET_MAX_HEIGHT as LARGE_CURRENT_HEIGHT
		// before passing the same value here, so this normally matches. Otherwise nothing is drawn
		// or updated.
		if(widgetHeight == appOptionsMaxHeight || appOptionsMaxHeight == 0)
		{
	    	int widgetWidth = widgetPref.getInt(LARGE_CURRENT_WIDTH+appWidgetId, (int)(context.getResources().getDimension(R.dimen.widget_width)/density));

			if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	    	{
	    		widgetWidth = (int) (widgetWidth * LATERAL_IMAGE_SIZE_LANDSCAPE_FACTOR);
	    	}
			// Direction 1 selects the green arrow; any other value selects the red one.
			if(direction == 1)
			{
				views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.widget_green_arrow);
			}
			else
			{
				views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.widget_red_arrow);
			}
	        views.setTextViewText(R.id.HomeWidgetValueText, thc);
	        views.setTextViewText(R.id.HomeWidgetStationNameText, name);
	        NextTideCurrentValuesPair nextValues = getNextTideEvents(tideView);
	        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
	        	widgetHeight -= LAYOUT_NO_IMAGE_SIZE_LANDSCAPE;
			}
			else
			{
				widgetHeight -= LAYOUT_NO_IMAGE_SIZE_PORTRAIT;
			}

	        int resizeLevel = widgetPref.getInt(LARGE_RESIZE_LEVEL+appWidgetId, RESIZE_LEVEL_NORMAL);
	        switch(resizeLevel)
	        {
	        case RESIZE_LEVEL_NORMAL:
                Calendar date = (Calendar) base_time.clone();
                date.add(Calendar.MINUTE, (int) (tideView.getMinute()*tideView.getMinutePerSample()));
        		date.setTimeZone(TimeZone.getDefault());
        		String day = String.format("%1$tA", date);
        		String dateString = String.format("%1$tB %1$te, %1$tY",date);
                views.setTextViewText(R.id.WidegtDayTextView, day);
                views.setTextViewText(R.id.WidegtDateTextView, dateString);
	        	Bitmap bmap;
	        	// Unlike the current restore, this tide level-1 path also fills both next-event
	        	// texts.
	        	if(widgetWidth > 0 && widgetHeight > 0)
	        	{
	    			
		        	tideView.measure((int) (widgetWidth*density), (int)(widgetHeight*density));
		        	tideView.layout(0, 0, (int) (widgetWidth*density), (int) (widgetHeight*density));
	    			tideView.setDrawingCacheEnabled(true);
	    			bmap =  Bitmap.createBitmap(tideView.getDrawingCache());
	    			tideView.setDrawingCacheEnabled(false);
	    			Log.i("WIDGET","bitmap size = " + bmap.getWidth() + ", " + bmap.getHeight());
	                views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, nextValues.first);
	                views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, nextValues.second);
	                views.setImageViewBitmap(R.id.WidgetImage, bmap);
	        	}
	        	else
	        	{
	        		return;
	        	}
	            break;
	        case RESIZE_LEVEL_SMALL:
                views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, nextValues.first);
                views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, nextValues.second);
	            break;
	        }
	        
			
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Handles a tap on the location button. It stores a negative station id that marks location
	 * mode (-2 for tides, -3 for currents), shows the loading screen and asks for a location fix
	 * through setLocationManager.
	 */
	private void processOnGpsClicked(Context context, int appWidgetId) 
	{
        SharedPreferences widgetPref = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		boolean isTide = widgetPref.getBoolean(LARGE_STATION_IS_TIDE + appWidgetId, true);
		SharedPreferences.Editor edit = widgetPref.edit();
		if(isTide)
		{
			// Any negative id sends createTideView and createCurrentView to the location-based
			// getTag overload.
			edit.putInt(LARGE_STATION_ID+appWidgetId, Consts.DEFAULT_TIDE_ID);
		}
		else
		{
			edit.putInt(LARGE_STATION_ID+appWidgetId, Consts.DEFAULT_CURRENT_ID);
		}
		edit.commit();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		setLoadingWidgetForId(context, appWidgetManager, appWidgetId);
		// No alarm is scheduled here, because onReceive returns right after this call.
		setLocationManager(context, appWidgetId);
	}

	/**
	 * Returns false, after showing the error screen, when the widget is in location mode and
	 * Consts.latitude is still 0. The caller then skips scheduling updates. Widgets with a stored
	 * station id always return true.
	 */
	private boolean processOnGpsUpdate(Context context, int appWidgetId) 
	{
        SharedPreferences widgetPref = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		int wpref = widgetPref.getInt(LARGE_STATION_ID + appWidgetId, Consts.DEFAULT_TIDE_ID);
		if( wpref == Consts.DEFAULT_CURRENT_ID || wpref == Consts.DEFAULT_TIDE_ID)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// A latitude of exactly 0 is treated as no location available.
			if(Consts.latitude == 0)
			{
				setErrorWidgetForId(context, appWidgetManager, appWidgetId);
				return false;
			}
			else
			{
				return true;
			}
		}
		return true;
	}

	/**
	 * Applies the same location-mode check as processOnGpsUpdate when a station has been picked.
	 */
	private boolean processStationChosen(Context context, int appWidgetId) 
	{
        SharedPreferences widgetPref = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		int wpref = widgetPref.getInt(LARGE_STATION_ID + appWidgetId, Consts.DEFAULT_TIDE_ID);
		if( wpref == Consts.DEFAULT_CURRENT_ID || wpref == Consts.DEFAULT_TIDE_ID)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			if(Consts.latitude == 0)
			{
				setErrorWidgetForId(context, appWidgetManager, appWidgetId);
				return false;
			}
			else
			{
				return true;
			}
		}
		return true;
	}

	/**
	 * Schedules the repeating refresh for one widget. Because the intent carries URI_SCHEME data,
	 * each firing is routed by onReceive to the superclass instead of reaching this method again.
	 * FLAG_UPDATE_CURRENT on an equal intent replaces the earlier alarm rather than adding a
	 * second one.
	 */
	private void processUpdateWidgetIntent(Context context, int appWidgetId) 
	{
		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] appWidgetIds = new int[] { appWidgetId};
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
		        appWidgetIds);
		widgetUpdate.setData(Uri.withAppendedPath(
		        Uri.parse(URI_SCHEME+"://widget/id/"), String
		                .valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
			    widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context
			    .getSystemService(Context.ALARM_SERVICE);
		// Fires immediately, then every 180000 ms (3 min) of elapsed time. ELAPSED_REALTIME does
		// not wake a sleeping device.
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME,
			    SystemClock.elapsedRealtime(),
			    UPDATE_PERIOD, newPending);
	}

	/**
	 * Routes broadcasts. Deletions go to onDeleted. Intents with no extras, alarm intents with
	 * URI_SCHEME, and any other action go to the superclass. Update intents from the app itself
	 * may carry the flags gps_update, gps_updated or station_chosen, and otherwise lead to an
	 * alarm being scheduled for each id.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
		Log.i("WIDGET","OnReceive:Action: "+action);
		 // Deletion is handled directly with the single EXTRA_APPWIDGET_ID rather than passed to
		 // the superclass.
		 if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) 
		 {
			 final Bundle extras = intent.getExtras();
			 final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			 if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) 
			 {
				 this.onDeleted(context, new int[] { appWidgetId });
			 }
		 }
		 else
		 {
			 // Both early exits, no extras and the URI_SCHEME check, leave the intent to the
			 // superclass without scheduling an alarm.
			 if(intent.getExtras() == null)
			 {
				 super.onReceive(context, intent);
				 return;
			 }
			 else if(URI_SCHEME.equals(intent.getScheme()))
			 {
				 super.onReceive(context, intent);
				 return;
			 }
			 if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) 
			 {
				final int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			    // appWidgetIds is read without a null check, so an update intent here must carry
			    // EXTRA_APPWIDGET_IDS.
			    for (int appWidgetId : appWidgetIds) 
			    {
			    	// A location tap returns at once, so later ids in the array are not handled
			    	// and no alarm is set.
			    	if(intent.getBooleanExtra("gps_update", false))
			    	{
			    		processOnGpsClicked(context, appWidgetId);
			    		return;
			    	}
			    	else if(intent.getBooleanExtra("gps_updated", false))
					{
			    		if(!processOnGpsUpdate(context, appWidgetId))
			    		{
			    			return;
			    		}
					}
			    	else if(intent.getBooleanExtra("station_chosen", false))
					{
			    		if(!processStationChosen(context, appWidgetId))
			    		{
			    			return;
			    		}
					}
			    	
			    	// Reached for a plain update and for gps_updated or station_chosen intents
			    	// whose check passed.
			    	processUpdateWidgetIntent(context, appWidgetId);
			    }
			
			 }
			 else
			 {
				 // Actions other than delete and update go unchanged to the superclass.
				 super.onReceive(context, intent);
				 return;
			 }
		 }
	}
	
	/**
	 * For each widget it records the first known size once, then shows either the error screen or
	 * the loading screen followed by the station screen.
	 */
	@SuppressLint("NewApi")
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {
		// Runs the superclass update before this class renders each id.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		SharedPreferences widgetPref = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		
	    final int N = appWidgetIds.length;
	    for (int i=0; i<N; i++) 
		{
	        int appWidgetId = appWidgetIds[i];
	        // An initial height of 0 means no size has been recorded yet, so the options bundle is
	        // read once to seed the initial, current height and width keys.
	        int initsize = widgetPref.getInt(LARGE_INITIAL_HEIGHT+appWidgetId, 0);
	        if(initsize == 0)
	        {
	        	try{
		        	Bundle newOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
		    		SharedPreferences.Editor edit = widgetPref.edit();
		    		edit.putInt(LARGE_INITIAL_HEIGHT+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
		    		edit.putInt(LARGE_CURRENT_HEIGHT+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
		    		edit.putInt(LARGE_CURRENT_WIDTH+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
		    		edit.commit();
	        	}
	        	catch(NoSuchMethodError e){
	        		// getAppWidgetOptions may be missing on older platforms
	        		e.printStackTrace();
	        	}
	        }
	        // The default of -2 puts a widget with no stored station into location mode.
	        int wpref = widgetPref.getInt(LARGE_STATION_ID + appWidgetId, Consts.DEFAULT_TIDE_ID);
	        if( wpref < 0 && Consts.latitude == 0)
	        {
	        	setErrorWidgetForId(context, appWidgetManager, appWidgetId);
	        	continue;
	        }
	        else
	        {
		        // The loading call evicts the cached tag, so the station call always builds a new
		        // view. The height argument 0 turns off the height check in restoreTideView.
		        setLoadingWidgetForId(context, appWidgetManager, appWidgetId);
		        setStationWidgetForId(context, appWidgetManager, appWidgetId, 0);
	        }
		        	
	    }
    }

    /**
     * Tracks three height thresholds per widget and the resize level. The first height seen is
     * stored as initial, the first smaller one as medium, and the first one below medium as small.
     * Level 2 applies only when the new max height equals the recorded small height. Example: 300,
     * then 200, then 120 records initial 300, medium 200, small 120; level 2 applies at 120, and
     * level 1 again at 300.
     */
    @Override
    public void onAppWidgetOptionsChanged (final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle newOptions) 
    {
    	SharedPreferences widgetPref = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = widgetPref.edit();
		final int initsize = widgetPref.getInt(LARGE_INITIAL_HEIGHT+appWidgetId, 0);
		final int mediumSize = widgetPref.getInt(LARGE_RESIZED_TO_MEDIUM_HEIGHT+appWidgetId, 0);
		int smallSize = widgetPref.getInt(LARGE_RESIZED_TO_SMALL_HEIGHT+appWidgetId, 0);
		
		// Only one threshold is recorded per call because of the else-if chain.
		if(initsize == 0)
		{
			edit.putInt(LARGE_INITIAL_HEIGHT+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
			edit.commit();
		}
		else if(mediumSize == 0 && newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) < initsize)
		{
			edit.putInt(LARGE_RESIZED_TO_MEDIUM_HEIGHT+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
		}
		else if(smallSize == 0 && newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) < mediumSize)
		{
			edit.putInt(LARGE_RESIZED_TO_SMALL_HEIGHT+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
			smallSize = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		}
		
		// Stored before redrawing, so restoreTideView's height comparison sees the new value.
		edit.putInt(LARGE_CURRENT_HEIGHT+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
		edit.putInt(LARGE_CURRENT_WIDTH+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
		
		// Any height other than the recorded small one falls back to level 1, even between
		// thresholds.
		int resizeLevel = RESIZE_LEVEL_NORMAL;
		if(smallSize == newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT))
		{
			resizeLevel = RESIZE_LEVEL_SMALL;
		}
		edit.putInt(LARGE_RESIZE_LEVEL+appWidgetId, resizeLevel);
		edit.commit();
		// The screen last shown is redrawn in the new layout. A missing state counts as "normal".
		String widgetState = widgetPref.getString(LARGE_STATE + appWidgetId, STATE_NORMAL);
		if(widgetState.equals(STATE_ERROR))
		{
			setErrorWidgetForId(context, appWidgetManager, appWidgetId);
		}
		else if(widgetState.equals(STATE_LOADING))
		{
			setLoadingWidgetForId(context, appWidgetManager, appWidgetId);
		}
		else if(widgetState.equals(STATE_NORMAL))
		{
			// The level-1 loading layout is shown directly and the cached tag is kept, so the
			// delayed redraw can take the restore path.
			RemoteViews loadingViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_loading);
			appWidgetManager.updateAppWidget(appWidgetId, loadingViews);
			
			// The station screen is redrawn 400 ms later on this Handler's thread, with the new
			// max height as the size check.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setStationWidgetForId(context, appWidgetManager, appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
				}
			}, 400);
		}
    }
    
    /**
     * Removes every per-widget preference key and the cached view, and cancels the refresh alarm.
     * The cancelling intent rebuilds the same action and data URI used in
     * processUpdateWidgetIntent.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) 
    {
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) 
        {
            SharedPreferences widgetPref = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = widgetPref.edit();
            // LARGE_UNIT is removed here but is never written in this class.
            edit.remove(LARGE_UNIT + appWidgetIds[i]);        
            edit.remove(LARGE_STATION_IS_TIDE + appWidgetIds[i]);
            edit.remove(LARGE_STATION_ID + appWidgetIds[i]);
            edit.remove(LARGE_RESIZE_LEVEL + appWidgetIds[i]);
            edit.remove(LARGE_RESIZED_TO_MEDIUM_HEIGHT + appWidgetIds[i]);
            edit.remove(LARGE_RESIZED_TO_SMALL_HEIGHT + appWidgetIds[i]);
            edit.remove(LARGE_INITIAL_HEIGHT + appWidgetIds[i]);
            edit.remove(LARGE_CURRENT_HEIGHT + appWidgetIds[i]);
            edit.remove(LARGE_CURRENT_WIDTH + appWidgetIds[i]);
            edit.remove(LARGE_STATE + appWidgetIds[i]);
            edit.commit();
            
        	// Only the first cached entry for the id is removed.
        	if(findViewWithTag(appWidgetIds[i]) != null)
        	{
        		sImageViewTags.remove(findViewWithTag(appWidgetIds[i]));
        	}
        	
    		// The extra here differs from the scheduled intent, but PendingIntent matching ignores
    		// extras, so the cancel still matches by action and data.
    		Intent widgetUpdate = new Intent();
    		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
    		        appWidgetIds[i]);
    		widgetUpdate
    		        .setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME+"://widget/id/"), String
    		                .valueOf(appWidgetIds[i])));
    		PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
    		        widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
    		AlarmManager alarms = (AlarmManager) context
    		        .getSystemService(Context.ALARM_SERVICE);
    		alarms.cancel(newPending);
        }
        // The superclass deletion runs after the per-widget cleanup.
        super.onDeleted(context, appWidgetIds);
    }
    
    /**
     * Builds a TideView for the widget's station and registers a listener that renders and caches
     * it. Nothing is drawn here, so if no station tag is found the widget keeps the loading
     * screen.
     */
    private void createTideView(Context context, final int appWidgetId, final AppWidgetManager appWidgetManager, final RemoteViews views)
    {
    	Log.i("WIDGET", "createingTideView");
		// Both calendars describe the same instant; gmttime only carries the GMT zone. Seconds and
		// milliseconds are zeroed so derived times fall on whole minutes.
		Calendar localtime = Calendar.getInstance();
		Calendar gmttime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		localtime.set(Calendar.SECOND, 0);
		localtime.set(Calendar.MILLISECOND, 0);
		// base_time becomes 00:00 GMT of the current GMT date. Example: 15:42 GMT gives 00:00 GMT
		// that day. The date labels are offsets from it.
		final Calendar base_time = (Calendar) gmttime.clone();
		base_time.setTimeInMillis(localtime.getTimeInMillis()); 
		base_time.set(Calendar.HOUR_OF_DAY, 0);
		base_time.set(Calendar.MINUTE, 0);
		base_time.set(Calendar.SECOND, 0);
		base_time.set(Calendar.MILLISECOND, 0);
		// The view starts 12 hours before now, rounded down to the minute.
		localtime.setTimeInMillis(localtime.getTimeInMillis() - 12*60*60*1000);
		gmttime.setTimeInMillis(localtime.getTimeInMillis());
		
		// The global unit is used unless a per-widget LARGE_UNIT other than -1 is stored.
		SharedPreferences prefs = context.getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
        int previsionDaysCandidate = prefs.getInt(Consts.PREVISION_DAYS, 7);
        int unitCandidate = prefs.getInt(Consts.UNITS, 0);

    	SharedPreferences widgetPref = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
        if(widgetPref.getInt(LARGE_UNIT + appWidgetId, -1) != -1)
        {
        	unitCandidate = widgetPref.getInt(LARGE_UNIT + appWidgetId, -1);
        }
        final int previsionDays = previsionDaysCandidate;
        final int unit = unitCandidate;
        StationCursorAdapter.Tag tag = null;
        // A negative or missing id (default -2) picks the station by location through getTag;
        // otherwise the stored id is looked up.
        int wpref = widgetPref.getInt(LARGE_STATION_ID + appWidgetId, Consts.DEFAULT_TIDE_ID);
        if(wpref < 0)
        {
        	tag = getTag(context, true);
        }
        else
        {
        	tag = getTag(context, wpref, true);
        }
        
        if(tag != null)
        {
        	final StationRef ref = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), tag.recordNumber, tag.name, tag.lat, tag.lng, tag.timeZone, tag.isReference, tag.isCurrent);

			final ITide tide = HarmonicsFileSI.getInstance().getTide(ref);
	    	
			// previsionDays comes from the global "PREVISION_DAYS" preference, default 7.
			final TideView tideView = new TideView(context , gmttime, tide, previsionDays);
	    	tideView.setDrawingWidget(true);
	    	tideView.init(unit);
			
			// All rendering happens inside this callback. It reads the resize level and sizes at
			// callback time, so values stored after creation are honoured.
			tideView.setOnSampleChangeListener(new TideView.OnSampleChanged()
			{
				private boolean creation = true;
				
				@Override
				public void onSampleChanged(Calendar date, float value, float percent, int direction)
				{
					// The first notification is ignored; only later ones render the widget.
					if(creation)
					{
						 creation = false;
					}
					else
					{
						Log.i("WIDGET", "sample changed");
						// Unit 0 converts metres to feet; any other unit keeps metres. Example:
						// 1.5 m gives 4.92126, shown as "4.92 ft".
						double dthc = value;
				        String unitM = "m";
				        switch(unit)
				        {
				        case 0:
				        	unitM = "ft";
				        	dthc = dthc * Consts.MtoFeet;
				        	break;
				        }
						if(direction == 1)
						{
							views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.widget_green_arrow);
						}
						else
						{
							views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.widget_red_arrow);
						}
				        // Locale.US keeps a dot as the decimal separator whatever the device
				        // locale.
				        String thcS = String.format(Locale.US, "%4.2f " + unitM, dthc); 
				        views.setTextViewText(R.id.HomeWidgetValueText, thcS);
				        views.setTextViewText(R.id.HomeWidgetStationNameText, tide.getStationName());
				        NextTideCurrentValuesPair nextValues = getNextTideEvents(tideView);
	        	        // At level 1 the next-event texts are not set in this path; at level 2 no
	        	        // chart bitmap is drawn.
	        	        int resizeLevel = widgetPref.getInt(LARGE_RESIZE_LEVEL+appWidgetId, RESIZE_LEVEL_NORMAL);
	        	        switch(resizeLevel)
	        	        {
	        	        case RESIZE_LEVEL_NORMAL:
	                        // Same date derivation as in restoreTideView.
	                        Calendar now = (Calendar) base_time.clone();
	    					now.add(Calendar.MINUTE, (int) (tideView.getMinute()*tideView.getMinutePerSample()));
	                		now.setTimeZone(TimeZone.getDefault());
	                		String day = String.format("%1$tA", now);
	                		String dateString = String.format("%1$tB %1$te, %1$tY",now);
	                        views.setTextViewText(R.id.WidegtDayTextView, day);
	                        views.setTextViewText(R.id.WidegtDateTextView, dateString);
	    	            	float density = context.getResources().getDisplayMetrics().density;
	    	            	// Same size defaults, offsets and landscape scaling as in the restore
	    	            	// paths.
	    	            	int widgetHeight = widgetPref.getInt(LARGE_CURRENT_HEIGHT+appWidgetId, (int)(context.getResources().getDimension(R.dimen.widget_height)/density) + LAYOUT_NO_IMAGE_SIZE_PORTRAIT);
	    	            	if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	    	            	{
	    	            		widgetHeight -= LAYOUT_NO_IMAGE_SIZE_LANDSCAPE;
	    	            	}
	    	            	else
	    	            	{
	    	            		widgetHeight -= LAYOUT_NO_IMAGE_SIZE_PORTRAIT;
	    	            	}
	    		        	int widgetWidth = widgetPref.getInt(LARGE_CURRENT_WIDTH+appWidgetId, (int)(context.getResources().getDimension(R.dimen.widget_width)/density));
	    		        	if(widgetWidth > 0 && widgetHeight > 0)
	    		        	{
		    	            	Bitmap bmap;
		    	            	if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		    	            	{
		    	            		widgetWidth = (int) (widgetWidth * LATERAL_IMAGE_SIZE_LANDSCAPE_FACTOR);
		    	            	}
		    					
		    	            	tideView.measure((int) (widgetWidth*density), (int)(widgetHeight*density));
		    	            	tideView.layout(0, 0, (int) (widgetWidth*density), (int) (widgetHeight*density));
		    	            	tideView.setDrawingCacheEnabled(true);
		    					bmap =  Bitmap.createBitmap(tideView.getDrawingCache());
		    					tideView.setDrawingCacheEnabled(false);
		    					Log.i("WIDGET","bitmap size = " + bmap.getWidth() + ", " + bmap.getHeight());
		    	                views.setImageViewBitmap(R.id.WidgetImage, bmap);
	    		        	}
	    		        	else
	    		        	{
	    		        		return;
	    		        	}
	        	            break;
	        	        case RESIZE_LEVEL_SMALL:
	                        views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, nextValues.first);
	                        views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, nextValues.second);
	        	            break;
	        	        }
				        
	                    // The tag is cached only after a successful draw; the early return above
	                    // skips it. Repeated callbacks append further entries for the same id, and
	                    // findViewWithTag returns the first.
	                    WidgetImageViewTag tag = new WidgetImageViewTag(appWidgetId, tideView, tide.getStationName(), direction, thcS, base_time);
	                    sImageViewTags.add(tag);
				        
						appWidgetManager.updateAppWidget(appWidgetId, views);
					}
				}
			});
	    	
	    	// The value is computed from a time 12 hours before now rounded down to the minute.
	    	// Example: now minus that instant is 720 minutes plus the seconds already past, which
	    	// integer division drops, so minute is normally 720 - 480 = 240.
	    	Calendar localTimeForMinute = Calendar.getInstance();
	    	Calendar gmtTimeForMinute = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
	    	localTimeForMinute.set(Calendar.SECOND, 0);
	    	localTimeForMinute.set(Calendar.MILLISECOND, 0);
	    	localTimeForMinute.setTimeInMillis(localTimeForMinute.getTimeInMillis() - 12*60*60*1000);
	    	gmtTimeForMinute.setTimeInMillis(localTimeForMinute.getTimeInMillis());
	    	// It comes out as 721 - 480 only if a minute boundary passes between the two clock
	    	// reads.
	    	long minute = ((Calendar.getInstance().getTimeInMillis() - gmtTimeForMinute.getTimeInMillis()))/60000-480;
			tideView.setMinute(minute);
        }
    }
    
    /**
     * Linear scan in insertion order; returns the first tag for the id, or null when none is
     * cached.
     */
    private WidgetImageViewTag findViewWithTag(int appWidgetId)
    {
    	for (WidgetImageViewTag tag : sImageViewTags) 
    	{
    		if(tag.appWidgetId == appWidgetId)
    		{
    			return tag;
    		}
		}
    	return null;
    }
    
    /**
     * Same flow as createTideView but with a CurrentView and a separate direction view. Both are
     * captured by the listener and later cached for restoreCurrentView.
     */
    private void createCurrentView(Context context, final int appWidgetId, final AppWidgetManager appWidgetManager, final RemoteViews views)
    {
    	Log.i("WIDGET", "creatingCurrentView");
		Calendar localtime = Calendar.getInstance();
		Calendar gmttime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		localtime.set(Calendar.SECOND, 0);
		localtime.set(Calendar.MILLISECOND, 0);
		final Calendar base_time = (Calendar) gmttime.clone();
		base_time.setTimeInMillis(localtime.getTimeInMillis()); 
		base_time.set(Calendar.HOUR_OF_DAY, 0);
		base_time.set(Calendar.MINUTE, 0);
		base_time.set(Calendar.SECOND, 0);
		base_time.set(Calendar.MILLISECOND, 0);
		localtime.setTimeInMillis(localtime.getTimeInMillis() - 12*60*60*1000);
		gmttime.setTimeInMillis(localtime.getTimeInMillis());
		
		SharedPreferences prefs = context.getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
        int previsionDaysCandidate = prefs.getInt(Consts.PREVISION_DAYS, 7);
        int unitCandidate = prefs.getInt(Consts.UNITS, 0);

        SharedPreferences widgetPref = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
        if(widgetPref.getInt(LARGE_UNIT + appWidgetId, -1) != -1)
        {
        	unitCandidate = widgetPref.getInt(LARGE_UNIT + appWidgetId, -1);
        }
        final int previsionDays = previsionDaysCandidate;
        final int unit = unitCandidate;
        
        StationCursorAdapter.Tag tag = null;
        // The default here is -3, but any negative value takes the location-based lookup just the
        // same.
        int wpref = widgetPref.getInt(LARGE_STATION_ID + appWidgetId, Consts.DEFAULT_CURRENT_ID);
        if(wpref < 0)
        {
        	tag = getTag(context, false);
        }
        else
        {
        	tag = getTag(context, wpref, false);
        }
        if(tag != null)
        {
        	final StationRef ref = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), tag.recordNumber, tag.name, tag.lat, tag.lng, tag.timeZone, tag.isReference, tag.isCurrent);
			final ICurrent current = HarmonicsFileSI.getInstance().getCurrent(ref);
			// The direction view gets the same unit as the chart, so the formatted speed matches
			// the widget's unit.
			final CurrDirectionView curdir = new CurrDirectionView(context, null);
			curdir.setIsWidget(true);
			curdir.setUnit(unit);
			final CurrentView currentview = new CurrentView(context , gmttime, current, previsionDays);
			currentview.setDrawingWidget(true);
			currentview.init(unit);
			
			// As for tides, the first notification is ignored and later ones render and cache.
			currentview.setOnSampleChangeListener(new CurrentView.OnSampleChanged()
			{
				private boolean creation = true;
				@Override
				public void onSampleChanged(Calendar date, ICurrent.CurrentSample sample, boolean speed_increasing)
				{
					if(creation)
					{
						creation = false;
					}
					else
					{
			            float density = context.getResources().getDisplayMetrics().density;

						// The direction view is fed the same sample first, so getFormatedSpeed and
						// the arrow bitmap reflect it.
						curdir.onSampleChanged(date, sample, speed_increasing);

						curdir.measure((int) (50*density), (int)(50*density));
						curdir.layout(0, 0, (int) (50*density), (int) (50*density));
						
						curdir.setDrawingCacheEnabled(true);
						
						Bitmap bitmapCurDir = curdir.getDrawingCache();
						views.setImageViewBitmap(R.id.HomeWidgetArrowImage, bitmapCurDir);
				        views.setTextViewText(R.id.HomeWidgetValueText, curdir.getFormatedSpeed()) ;
				        views.setTextViewText(R.id.HomeWidgetStationNameText, current.getStationName());
				        
				        NextTideCurrentValuesPair nextValues = getNextCurrentEvents(currentview);
				        
        	            // At level 1 only the chart and date texts are set; at level 2 only the
        	            // next-event texts.
        	            int resizeLevel = widgetPref.getInt(LARGE_RESIZE_LEVEL+appWidgetId, RESIZE_LEVEL_NORMAL);
        	            switch(resizeLevel)
        	            {
        	            case RESIZE_LEVEL_NORMAL:
    			            Calendar now = (Calendar) base_time.clone();
    			            now.add(Calendar.MINUTE, (int) (currentview.getMinute()*currentview.getMinutePerSample()));
    			    		now.setTimeZone(TimeZone.getDefault());
    			    		String day = String.format("%1$tA", now);
    			    		String dateString = String.format("%1$tB %1$te, %1$tY",now);
    			            views.setTextViewText(R.id.WidegtDayTextView, day);
    			            views.setTextViewText(R.id.WidegtDateTextView, dateString);
    			        	
    			        	int widgetHeight = widgetPref.getInt(LARGE_CURRENT_HEIGHT+appWidgetId, (int)(context.getResources().getDimension(R.dimen.widget_height)/density) + LAYOUT_NO_IMAGE_SIZE_PORTRAIT);
    			        	if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    			        	{
    			        		widgetHeight -= LAYOUT_NO_IMAGE_SIZE_LANDSCAPE;
    			        	}
    			        	else
    			        	{
    			        		widgetHeight -= LAYOUT_NO_IMAGE_SIZE_PORTRAIT;
    			        	}
    			        	int widgetWidth = widgetPref.getInt(LARGE_CURRENT_WIDTH+appWidgetId, (int)(context.getResources().getDimension(R.dimen.widget_width)/density));
    			        	if(widgetWidth > 0 && widgetHeight > 0)
    			        	{
    			            	Bitmap bmap;
    			            	if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    			            	{
    			            		widgetWidth = (int) (widgetWidth * LATERAL_IMAGE_SIZE_LANDSCAPE_FACTOR);
    			            	}
    							
    			            	currentview.measure((int) (widgetWidth*density), (int)(widgetHeight*density));
    			    			currentview.layout(0, 0, (int) (widgetWidth*density), (int) (widgetHeight*density));
    			    			
    			    			currentview.setDrawingCacheEnabled(true);
    							bmap =  Bitmap.createBitmap(currentview.getDrawingCache());
    							currentview.setDrawingCacheEnabled(false);
    							Log.i("WIDGET","bitmap size = " + bmap.getWidth() + ", " + bmap.getHeight());
    				            views.setTextViewText(R.id.WidegtDayTextView, day);
    				            views.setTextViewText(R.id.WidegtDateTextView, dateString);
    				            views.setImageViewBitmap(R.id.WidgetImage, bmap);
    			        	}
    			        	else
    			        	{
    			        		return;
    			        	}
        	                break;
        	            case RESIZE_LEVEL_SMALL:
    	                    views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, nextValues.first);
    	                    views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, nextValues.second);
        	                break;
        	            }
			            
        	            // Cached with the direction view so that a restore can redraw the arrow
        	            // without a new sample.
        	            WidgetImageViewTag tag = new WidgetImageViewTag(appWidgetId, currentview, current.getStationName(), curdir, base_time);
                        sImageViewTags.add(tag);
			            
						appWidgetManager.updateAppWidget(appWidgetId, views);
					}
				}
				
			});
	    	
	    	Calendar localTimeForMinute = Calendar.getInstance();
	    	Calendar gmtTimeForMinute = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
	    	localTimeForMinute.set(Calendar.SECOND, 0);
	    	localTimeForMinute.set(Calendar.MILLISECOND, 0);
	    	localTimeForMinute.setTimeInMillis(localTimeForMinute.getTimeInMillis() - 12*60*60*1000);
	    	gmtTimeForMinute.setTimeInMillis(localTimeForMinute.getTimeInMillis());
	    	// Same minute derivation as createTideView, normally 240.
	    	long minute = ((Calendar.getInstance().getTimeInMillis() - gmtTimeForMinute.getTimeInMillis()))/60000 - 480;
	    	currentview.setMinute(minute);
        }
    }
}
