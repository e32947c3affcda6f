/*
 * Drives a small home-screen widget that shows the live tide height or current speed for one
 * station per widget id. Per-widget settings live in the "WIDGET_PREFERENCES" file under keys
 * ending in the widget id: tide or current, a station id where -2 and -3 mean a location-based
 * station, and an optional unit override. Broadcasts enter through onReceive, which handles
 * location requests, location results and station choices, then arms a repeating alarm whose
 * intent carries a per-widget data URI. onUpdate pushes a loading layout, then builds a TideView
 * or CurrentView off screen whose sample listener fills the RemoteViews and pushes them again. An
 * error layout replaces this whenever a location-based station is set while Consts.latitude is
 * still 0.
 */
package com.alvovik.app.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.alvovik.views.TideView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetProviderSmall extends WidgetProvider {
	/**
	 * Scheme of the data URI that makes each widget's alarm intent distinct; onDeleted must build
	 * the same URI to cancel the alarm, and onReceive forwards any intent with this scheme to the
	 * superclass.
	 */
	protected final String URI_SCHEME = "tidecurrent_app_widget_small";
	
	public WidgetProviderSmall() {
		super();
	}

	@Override
	public void onUpdate(final Context context,
			final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		// The count is taken from the caller's array before the superclass runs; the loop then
		// uses the same array.
		final int N = appWidgetIds.length;
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		final SharedPreferences prefs_w = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		for (int i = 0; i < N; i++) {
			boolean is_tide = prefs_w .getBoolean(SMALL_STATION_IS_TIDE+appWidgetIds[i], true);
			// A widget with no stored station reads as -2, a location-based tide station, so with
			// no known latitude there is nothing to compute and the error layout is shown instead.
			if(prefs_w.getInt(SMALL_STATION_ID+appWidgetIds[i], Consts.DEFAULT_TIDE_ID) < 0 && Consts.latitude == 0)
			{
				setErrorWidgetForId(context, appWidgetManager, appWidgetIds[i], prefs_w);
				// The widget ids after this one are still drawn.
				continue;
			}
			// The loading layout is pushed first; the station layout only reaches the widget
			// later, from the view's sample listener.
			setLoadingWidgetForId(context, appWidgetManager, appWidgetIds[i], prefs_w);
			setStationWidgetForId(context, appWidgetManager, appWidgetIds[i], is_tide);
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for(int id : appWidgetIds)
		{
			// All three per-widget keys are dropped so a later widget that reuses this id starts
			// from defaults; commit writes synchronously before the alarm is cancelled.
			final SharedPreferences prefs_w = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs_w.edit();
			ed.remove(SMALL_UNIT+id);
			ed.remove(SMALL_STATION_IS_TIDE+id);
			ed.remove(SMALL_STATION_ID+id);
			ed.commit();
			//cancel any pending alarm updates.
			final Intent widgetUpdate = new Intent();  
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);  
		    widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	        // Ensures intent is uniquely identifiable to ensure proper delivery so it can be canceled
	        widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), 
	            String.valueOf(id)));
			PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, 
	            PendingIntent.FLAG_UPDATE_CURRENT);   
			final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    alarms.cancel(newPending); 	
		}
		super.onDeleted(context, appWidgetIds);

	}
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Log.i("WIDGET","OnReceive:Action: " + action);
		// Deletion is handled here and the method returns, so the superclass never sees this
		// broadcast.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onDeleted(context, new int[] { appWidgetId });
			}
			return;
		} else 
		if(intent.getExtras() == null){
			super.onReceive(context, intent);
			return;
		}else
		if(URI_SCHEME.equals(intent.getScheme())){
			super.onReceive(context, intent);
			return;
		}
		// Flags in the extras choose the path: "gps_update" switches to a location station and
		// returns without arming the alarm; "gps_updated" and "station_chosen" validate first and
		// stop if the error layout was shown; otherwise the alarm is armed.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			final int[] appWidgetIds = intent.getExtras().getIntArray(
					AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for (int appId : appWidgetIds) {
				//gps update
				if(intent.getBooleanExtra("gps_update", false))
				{
					processOnGpsClicked(context, appId);
					// This return leaves onReceive, so only the first id in the array is processed
					// for a location request.
					return;
				}
				else
				if(intent.getBooleanExtra("gps_updated", false))
				{
					if(!processOnGpsUpdate(context,appId))
						return;
				}else
				//station chosen update
				if(intent.getBooleanExtra("station_chosen", false))
				{
					if(!processStationChosen(context, appId))
						return;
				}
				//schedule the periodic widget update
				processUpdateWidgetIntent(context, appId);
			}
		} else {
			super.onReceive(context, intent);
			return;
		}
	}

	/**
	 * Records which location-based station kind the widget now uses, -2 for tide and -3 for
	 * current, keeping the tide/current choice the widget already had. The loading layout is
	 * shown, then control passes to setLocationManager with the widget id.
	 */
	private void processOnGpsClicked(Context context, int appId) {
		final SharedPreferences prefs_w = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		boolean is_tide = prefs_w .getBoolean(SMALL_STATION_IS_TIDE+appId, true);
		SharedPreferences.Editor ed = prefs_w.edit();
		final AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// -2: GPS tide station, -3: GPS current station
		if(is_tide)
			ed.putInt(SMALL_STATION_ID+appId, Consts.DEFAULT_TIDE_ID);
		else
			ed.putInt(SMALL_STATION_ID+appId, Consts.DEFAULT_CURRENT_ID);
		ed.commit();
		setLoadingWidgetForId(context, manager, appId, prefs_w);			
		setLocationManager(context,appId);
	}

	/**
	 * Returns false only when the widget uses a location-based station (an unset id counts as -2)
	 * and Consts.latitude is still 0, after showing the error layout; any fixed station id returns
	 * true.
	 */
	private boolean processOnGpsUpdate(Context context, int appId) {
		final SharedPreferences prefs_w = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		if(prefs_w.getInt(SMALL_STATION_ID+appId, Consts.DEFAULT_TIDE_ID) == Consts.DEFAULT_CURRENT_ID ||
				prefs_w.getInt(SMALL_STATION_ID+appId, Consts.DEFAULT_TIDE_ID) == Consts.DEFAULT_TIDE_ID)
		{
			final AppWidgetManager manager = AppWidgetManager.getInstance(context);
			if (Consts.latitude == 0) {
				setErrorWidgetForId(context, manager, appId, prefs_w);
				return false;
			}
		}		
			return true;
	}

	/**
	 * Applies the same check as processOnGpsUpdate after a station is picked, so a location-based
	 * choice with no known position stops at the error layout.
	 */
	private boolean processStationChosen(Context context, int appId) {
		final SharedPreferences prefs_w = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		if(prefs_w.getInt(SMALL_STATION_ID+appId, Consts.DEFAULT_TIDE_ID) == Consts.DEFAULT_CURRENT_ID ||
				prefs_w.getInt(SMALL_STATION_ID+appId, Consts.DEFAULT_TIDE_ID) == Consts.DEFAULT_TIDE_ID)
		{
			final AppWidgetManager manager = AppWidgetManager.getInstance(context);
			if (Consts.latitude == 0) {
				setErrorWidgetForId(context, manager, appId, prefs_w);
				return false;
			}
		}		
			return true;
	}

	private void processUpdateWidgetIntent(Context context, int appId) {
		final Intent widgetUpdate = new Intent();  
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);  
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appId});
        // Ensures intent is uniquely identifiable to ensure proper delivery  
        widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), 
            String.valueOf(appId)));
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);        

		final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),  UPDATE_PERIOD, newPending); 	
	}

	/**
	 * Shows the error layout: navigation icon, empty value, and a generic "tides" or "currents"
	 * label from the widget's type. setPendingIntents is still applied so the widget keeps its tap
	 * actions.
	 */
	private void setErrorWidgetForId(final Context context,final AppWidgetManager manager, final int appId,final SharedPreferences prefs_w) {
		Log.i("WIDGET", "small is setting error");
		boolean is_tide = prefs_w .getBoolean(SMALL_STATION_IS_TIDE+appId, true);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_small_error);
		views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.iconnav);
		views.setTextViewText(R.id.HomeWidgetValueText, "");
		if(is_tide)
			views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.tides));
		else
			views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.currents));
		setPendingIntents(views, context, appId);
		manager.updateAppWidget(appId, views);
	}

	/**
	 * Identical to setErrorWidgetForId except for the layout resource, so the two stay visually in
	 * step.
	 */
	private void setLoadingWidgetForId(final Context context,final AppWidgetManager manager, final int appId,final SharedPreferences prefs_w) {
		boolean is_tide = prefs_w .getBoolean(SMALL_STATION_IS_TIDE+appId, true);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_small_loading);
		views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.iconnav);
		views.setTextViewText(R.id.HomeWidgetValueText, "");
		if(is_tide)
			views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.tides));
		else
			views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.currents));
		setPendingIntents(views, context, appId);
		manager.updateAppWidget(appId, views);
	}
	
	/**
	 * Builds the full layout and gives the chosen view a start time of now, truncated to the
	 * minute, minus 12 hours. Example: at 14:37:25 local the view starts at 02:37:00 that day,
	 * held in a GMT calendar.
	 */
	private void setStationWidgetForId(Context context,
			AppWidgetManager manager, int appId, boolean is_tide) {
		Log.i("WIDGET", "small widget is setting station");
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_small);
		setPendingIntents(views, context, appId);
		//Baseline time, truncated to the full minute.
		final Calendar localtime = Calendar.getInstance();
		final Calendar gmttime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));

		localtime.set(Calendar.SECOND, 0);
		localtime.set(Calendar.MILLISECOND, 0); 

		//12 Hours 


		localtime.setTimeInMillis(localtime.getTimeInMillis() - 43200000);//12h*60m*60s*1000ms
		// Only the instant is copied; the GMT calendar reads the same moment with GMT fields.
		gmttime.setTimeInMillis(localtime.getTimeInMillis());
		
		//set default value to the time before 12 hours 
		
		if(is_tide)
			setTideView(context, gmttime, appId, manager, views);
		else
			setCurrentView(context, gmttime, appId, manager, views);
		
	}

	/**
	 * The unit is the app-wide "UNITS" value (default 0) unless the widget stores its own
	 * SMALL_UNIT. A negative station id uses the getTag overload without an id. If no tag is found
	 * nothing is pushed, and the loading layout stays.
	 */
	private void setTideView(Context context, Calendar gmttime, final int appId,final AppWidgetManager manager, final RemoteViews views) {
		SharedPreferences prefs = context.getSharedPreferences(
				Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
		int prefs_previsionDays = prefs.getInt(Consts.PREVISION_DAYS, 7);
		int prefs_unit = prefs.getInt(Consts.UNITS, 0);
		SharedPreferences prefs_w = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs_w.getInt(SMALL_UNIT + appId, -1) != -1) {
			prefs_unit = prefs_w.getInt(SMALL_UNIT + appId, -1);
		}
		final int unit = prefs_unit;

		int station_id = prefs_w.getInt(SMALL_STATION_ID + appId, -1);
		StationCursorAdapter.Tag tag;
		if(station_id < 0)
			tag = getTag(context, true);
		else
			tag = getTag(context, station_id, true);
		if (tag != null) {
			StationRef sr = new StationRef(HarmonicsFileSI.getInstance()
					.getFilePath(), tag.recordNumber, tag.name,
					tag.lat, tag.lng, tag.timeZone, tag.isReference, tag.isCurrent);
			TideView tideview;
			final ITide tide = HarmonicsFileSI.getInstance().getTide(sr);
			// The view is never attached to a window; it only computes samples and calls back
			// through the listener.
			tideview = new TideView(context, gmttime, tide, prefs_previsionDays);
			tideview.setDrawingWidget(true);
			tideview.init(prefs_unit);
			tideview
					.setOnSampleChangeListener(new TideView.OnSampleChanged() {
						// The first listener call is dropped, so the widget only changes on later
						// calls.
						private boolean creation = true;

						@Override
						public void onSampleChanged(Calendar date,
								float value, float slope, int type) {
							if (creation) {
								creation = false;
								return;
							}
							Log.i("WIDGET", "sample changed");
							double thc = value;
							String unit_str = "m";
							// Unit 0 shows feet: 1.50 m times 3.2808399 gives 4.92 ft; any other
							// unit keeps metres.
							switch (unit) {
							case 0:
								unit_str = "ft";
								thc *= Consts.MtoFeet;
								break;
							}
							// check if rising or lowering for slope (1 means rising).
							if (type == 1)
								views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.widget_green_arrow);
							else
								views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.widget_red_arrow);
							// Locale.US keeps a dot as decimal separator whatever the device
							// locale; "%4.2f" always prints two decimals, e.g. "4.92 ft".
							String val = String.format(Locale.US, "%4.2f " + unit_str, (thc));

							views.setTextViewText(R.id.HomeWidgetValueText, val);

							views.setTextViewText(R.id.HomeWidgetStationNameText, tide.getStationName());

							// The two next-event lines are read from the view's current state,
							// after the sample that triggered this call.
							NextTideCurrentValuesPair pair = getNextTideEvents(tideview);
							views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, pair.first);
							views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, pair.second);

							manager.updateAppWidget(appId, views);
						}
					});
			//Minutes elapsed since the view's start time, shifted back by 8 hours.
			final Calendar localtime = Calendar.getInstance();
			final Calendar gmttime1 = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));

			localtime.set(Calendar.SECOND, 0);
			localtime.set(Calendar.MILLISECOND, 0); 

			localtime.setTimeInMillis(localtime.getTimeInMillis() - 43200000);//12h*60m*60s*1000ms
			gmttime1.setTimeInMillis(localtime.getTimeInMillis());

			

			// Integer minutes from the recomputed start to now, minus 480. Example: at 14:37:25
			// the start is 02:37:00, the difference is 720 minutes, and 240 is passed, which is
			// 06:37 on the view's timeline.
			tideview.setMinute((Calendar.getInstance().getTimeInMillis() - gmttime1.getTimeInMillis())/60000 - 480);
		}
		
		
	}
	
	private void setCurrentView(Context context, Calendar gmttime, final int appId,final AppWidgetManager manager, final RemoteViews views){
		SharedPreferences prefs = context.getSharedPreferences(
				Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
		int prefs_previsionDays = prefs.getInt(Consts.PREVISION_DAYS, 7);
		int prefs_unit = prefs.getInt(Consts.UNITS, 0);
		SharedPreferences prefs_w = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs_w.getInt(SMALL_UNIT + appId, -1) != -1) {
			prefs_unit = prefs_w.getInt(SMALL_UNIT + appId, -1);
		}
		final int unit = prefs_unit;
		// Unit and station are resolved exactly as in setTideView, but the lookups ask for current
		// stations.
		int station_id = prefs_w.getInt(SMALL_STATION_ID + appId, -1);
		StationCursorAdapter.Tag tag;
		if(station_id < 0)
			tag = getTag(context, false);
		else
			tag = getTag(context, station_id, false);
		if (tag != null) {
			StationRef sr = new StationRef(HarmonicsFileSI.getInstance()
					.getFilePath(), tag.recordNumber, tag.name,
					tag.lat, tag.lng, tag.timeZone, tag.isReference, tag.isCurrent);
			final ICurrent current = HarmonicsFileSI.getInstance().getCurrent(sr);
			// The direction view is also built off screen, only to render an arrow bitmap and
			// format the speed in the resolved unit.
			final CurrDirectionView curdir = new CurrDirectionView(context, null);
			curdir.setIsWidget(true);
			curdir.setUnit(unit);
			final CurrentView currentview = new CurrentView(context, gmttime, current, prefs_previsionDays);
			currentview.setDrawingWidget(true);
			currentview.init(prefs_unit);
			currentview.setOnSampleChangeListener(new CurrentView.OnSampleChanged() {
				private boolean creation = true;

				@Override
				public void onSampleChanged(Calendar date, ICurrent.CurrentSample thc,
						boolean rotation_change) {
					if (creation) {
						creation = false;
						return;
					}
				
					// The arrow is drawn at 35 dp square: with density 2.0 that is 70 by 70
					// pixels. measure and layout must run before getDrawingCache, or the view has
					// no size to draw into.
					float density = context.getResources().getDisplayMetrics().density;
					curdir.onSampleChanged(date, thc, rotation_change);
					curdir.measure((int)(35*density),(int)(35*density));
					curdir.layout(0, 0, (int)(35*density), (int)(35*density));
					curdir.setDrawingCacheEnabled(true);
					Bitmap bmp = curdir.getDrawingCache();
					views.setImageViewBitmap(R.id.HomeWidgetArrowImage, bmp);
					// Speed text comes from the direction view, so it uses the unit given by
					// setUnit above.
					views.setTextViewText(R.id.HomeWidgetValueText, curdir.getFormatedSpeed());

					views.setTextViewText(R.id.HomeWidgetStationNameText, current.getStationName());

					NextTideCurrentValuesPair pair = getNextCurrentEvents(currentview);
					views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, pair.first);
					views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, pair.second);

					manager.updateAppWidget(appId, views);
				}
			});
			//Minutes elapsed since the view's start time, shifted back by 8 hours.
			final Calendar localtime = Calendar.getInstance();
			final Calendar gmttime1 = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));

			localtime.set(Calendar.SECOND, 0);
			localtime.set(Calendar.MILLISECOND, 0); 

			localtime.setTimeInMillis(localtime.getTimeInMillis() - 43200000);//12h*60m*60s*1000ms
			gmttime1.setTimeInMillis(localtime.getTimeInMillis());

			

			// Uses the same minute formula as the tide path, so both widget types place their
			// sample at the same offset from the start time.
			currentview.setMinute((Calendar.getInstance().getTimeInMillis() - gmttime1.getTimeInMillis())/60000 - 480);
		}
		
	}

}
