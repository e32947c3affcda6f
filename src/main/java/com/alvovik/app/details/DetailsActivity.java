/*
 * Shows a table of tide or current events for one station over several days, above which a sliding
 * panel of station metadata can be shown or hidden. onCreate rebuilds the station from the
 * serialized tag in the launching Intent and sets isTide, which picks both the data source and the
 * table's column count. fillTableData calls getData, which asks the station for each day's
 * low/high or flood/ebb/slack samples and sun and moon rise/set times, wraps them in DetailsEvent
 * objects and sorts them by time. fillTableData then writes one HTML row per event, adds a date
 * row whenever the day changes, and loads the page into a WebView. The action bar's station_info
 * item runs chained animations that show or hide the panel.
 */
package com.alvovik.app.details;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.hp.gagawa.java.elements.Body;
import com.hp.gagawa.java.elements.Head;
import com.hp.gagawa.java.elements.Html;
import com.hp.gagawa.java.elements.Link;
import com.hp.gagawa.java.elements.Table;
import com.hp.gagawa.java.elements.Td;
import com.hp.gagawa.java.elements.Text;
import com.hp.gagawa.java.elements.Tr;
import com.alvovik.app.Consts;
import com.alvovik.app.HarmonicsFileSI;
import com.alvovik.app.R;
import com.alvovik.app.stations.CurrentActivity;
import com.alvovik.app.stations.StationCursorAdapter;
import com.alvovik.app.stations.TideActivity;
import com.alvovik.library.ICurrent;
import com.alvovik.library.IStation;
import com.alvovik.library.ITide;
import com.alvovik.library.StationRef;
import com.alvovik.targets.app.provider.StationContentProvider;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class DetailsActivity extends SherlockActivity {	
	private WebView webView;
	/**
	 * Set once in onCreate. getData uses it to choose between the ITide and ICurrent casts, and
	 * the renderers use it for column spans: 3 columns for tides, 4 for currents.
	 */
	private boolean isTide;
	private IStation station;
	/**
	 * Carries over from one day to the next in getData: true when the last moon event added was a
	 * rise. addRiseAndSetEvents uses it so that the list never holds two rises or two sets in a
	 * row.
	 */
	private boolean lastIsMoonrise;
	/**
	 * Same role as lastIsMoonrise, but for sun events.
	 */
	private boolean lastIsSunrise;
	private LinearLayout mStationInfoLayout;
	/**
	 * Flipped only in the final onAnimationEnd of the show or hide chain, so a tap during an
	 * animation still sees the old state.
	 */
	private boolean isStationInfoHidden = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both flags must be false before fillTableData runs, or the first day's rise could be
		// skipped as a duplicate.
		lastIsMoonrise = false;
		lastIsSunrise = false;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		Intent intent = getIntent();
		// The "station" extra is required: without it the tag is null and building the StationRef
		// below throws.
		StationCursorAdapter.Tag selectedStationTag = (StationCursorAdapter.Tag) intent.getSerializableExtra("station");
		// Defaults to 0, the epoch, when no time is passed; getData truncates it to midnight GMT.
		long selectedTime = intent.getLongExtra("time", 0);

		// Builds the reference from the tag fields and the shared harmonics file path, then loads
		// a tide model or a current model according to the tag's isCurrent flag.
		StationRef ref = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), 
				selectedStationTag.recordNumber, selectedStationTag.name,
				selectedStationTag.lat, selectedStationTag.lng,
				selectedStationTag.timeZone, selectedStationTag.isReference, selectedStationTag.isCurrent);

		if (!selectedStationTag.isCurrent) {	
			station = HarmonicsFileSI.getInstance().getTide(ref);
			isTide = true;
		}
		else {
			station = HarmonicsFileSI.getInstance().getCurrent(ref);
			isTide = false;
		}

		// Created in code and added to the inflated container below, not declared in the layout.
		webView = new WebView(this);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		setContentView(R.layout.tidecurrentdetailsactivity);
		
		// The WebView is added first and the info panel second. hideStationInfo later casts the
		// WebView's layout params to FrameLayout.LayoutParams, which relies on this container
		// being a FrameLayout.
		ViewGroup mainLayout = (ViewGroup) findViewById(R.id.tideCurrentDetailsMain);
		mainLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));	
		mStationInfoLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.station_info_layout, null);
		mainLayout.addView(mStationInfoLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Needs station, isTide and webView to be set first, which is why it runs after the steps
		// above.
		fillTableData(selectedTime);

		setTitle(station.getStationName());	

		//Mostro il pulsante Home in alto a sinistra
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setStationInfo(selectedTime);
	}
	
	/**
	 * Fills the info panel from station metadata and hides rows that have no data. With no "Type"
	 * entry, the whole panel is hidden. A subordinate station shows the name of its reference
	 * station and, for tides only, the "Datum" of that reference, found through
	 * loadReferentStationInfo. A reference station shows its own Datum for tides and hides the
	 * reference rows. A Type that matches neither string leaves every row as inflated.
	 */
	private void setStationInfo(long time) {
		String stationType = station.getMetadataByName("Type");
		if (stationType != null) {
			TextView stationTypeTextView = (TextView) mStationInfoLayout.findViewById(R.id.DetailStationType);
			stationTypeTextView.setText(stationType);
			
			if (stationType.contains("Subordinate station")) {
				String reference = station.getMetadataByName("Reference");
				if (reference != null) {
					((TextView)mStationInfoLayout.findViewById(R.id.DetailStationInfo)).setText(R.string.reference_station);
					TextView infoTextViewFromMeta = (TextView) mStationInfoLayout.findViewById(R.id.DetailStationInfoFromMetadata);
					infoTextViewFromMeta.setText(reference);
					if (isTide) {
						// Returns null when no station of that name is found; the info row is then
						// hidden.
						IStation tmpStation = loadReferentStationInfo(reference, time);
						if (tmpStation != null) {
							String referenceInfo = tmpStation.getMetadataByName("Datum");
							if (referenceInfo != null) {
								TextView refInfoTextViewFromMeta = (TextView) mStationInfoLayout.findViewById(R.id.DetailStationReferenceInfoFromMetadata);
								refInfoTextViewFromMeta.setText(referenceInfo);
							} else {
								mStationInfoLayout.findViewById(R.id.DetailStationReferenceInfoTableRow).setVisibility(View.GONE);							
							}
						} else {
							mStationInfoLayout.findViewById(R.id.DetailStationReferenceInfoTableRow).setVisibility(View.GONE);														
						}
					} else {
						mStationInfoLayout.findViewById(R.id.DetailStationReferenceInfoTableRow).setVisibility(View.GONE);						
					}
				} else {
					mStationInfoLayout.findViewById(R.id.DetailStationReferenceTableRow).setVisibility(View.GONE);						
					mStationInfoLayout.findViewById(R.id.DetailStationReferenceInfoTableRow).setVisibility(View.GONE);						
				}
			} else if (stationType.contains("Reference station")) {
				if (isTide) {
					String datum = station.getMetadataByName("Datum");
					if (datum != null) {
						((TextView)mStationInfoLayout.findViewById(R.id.DetailStationInfo)).setText(R.string.datum);
						TextView infoTextViewFromMeta = (TextView) mStationInfoLayout.findViewById(R.id.DetailStationInfoFromMetadata);
						infoTextViewFromMeta.setText(datum);
					}
				} else {
					mStationInfoLayout.findViewById(R.id.DetailStationReferenceTableRow).setVisibility(View.GONE);						
				}
				mStationInfoLayout.findViewById(R.id.DetailStationReferenceInfoTableRow).setVisibility(View.GONE);						
			} 
		} else {
			mStationInfoLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Looks up the station by name in the content provider's tides table and loads its harmonic
	 * model. Only the first matching row is used, and null is returned when the query gives no
	 * cursor or no rows.
	 */
	private IStation loadReferentStationInfo(String stationName, long time) {
		IStation tmpStation;
		
		Uri constructedUri = Uri.parse(StationContentProvider.CONTENT_URI + "/tides");
		
		Cursor cursor = getContentResolver().query(
				constructedUri, 
				null, 
				"name like ?", 
				new String[] { stationName }, 
				null);
		
		if (cursor != null && cursor.moveToFirst()) {
			StationCursorAdapter.Tag stationTag = new StationCursorAdapter.Tag();

			stationTag.fillFromFullCursor(cursor);

			StationRef ref = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), 
					stationTag.recordNumber, stationTag.name,
					stationTag.lat, stationTag.lng, stationTag.timeZone, 
					stationTag.isReference, stationTag.isCurrent);

			// The model type comes from the row's own isCurrent flag, not from this activity's
			// isTide.
			if (stationTag.isCurrent)
				tmpStation = HarmonicsFileSI.getInstance().getCurrent(ref);
			else
				tmpStation = HarmonicsFileSI.getInstance().getTide(ref);
		} else {
			tmpStation = null;
		}
		if (cursor != null)
			cursor.close();
		return tmpStation;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.detail_action_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Goes back to the tide or current list that matches this station. CLEAR_TOP reuses
			// that activity if it is already in the task and finishes the ones above it, this one
			// included.
			case android.R.id.home:
				Intent i;
				if (isTide) {
					i = new Intent(this, TideActivity.class);
				} else {
					i = new Intent(this, CurrentActivity.class);
				}
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
			case R.id.station_info:
				if(isStationInfoHidden) {
					// The panel slides for 300 ms and the WebView shifts for 200 ms, in the order
					// set by each method.
					showStationInfo(300, 200);
				} else {
					hideStationInfo(300, 200);
				}
				break;
	
			default:
				Log.i("DETAIL", "returning super");
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Builds the sorted event list for PREVISION_DAYS days (default 7), starting at midnight GMT
	 * of the given time. Each pass queries the station at that day's midnight, appends the
	 * results, then moves on 24 hours. Example: a time of 15:30 GMT with 7 days gives queries at
	 * that day's 00:00 and the next six midnights.
	 */
	private Vector<DetailsEvent> getData(long time) {
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		calendar.setTimeInMillis(time);
		
		//Normalizzo la data a mezzanotte
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		Vector<DetailsEvent> events = new Vector<DetailsEvent>();
		
		SharedPreferences prefs = getSharedPreferences(Consts.MY_PREFERENCES, MODE_PRIVATE); 
		int previsionDays = prefs.getInt(Consts.PREVISION_DAYS, 7);
		
		for (int i = 0; i < previsionDays; i++) {
			long date = calendar.getTimeInMillis();
			
			if (isTide) {
				ITide tide = ((ITide)station);
				// The station returns lows at index 0 and highs at index 1.
				ITide.TideSample[][] dailyEvents = tide.getDailyEvents(calendar.getTimeInMillis());
				ITide.TideSample low_events[], high_events[];
				low_events = dailyEvents[ITide.LOW_LEVEL_EVENTS];
				high_events = dailyEvents[ITide.HIGH_LEVEL_EVENTS];
				
				addLowHighEvents(DetailsEvent.LOW, date, low_events, events);
				addLowHighEvents(DetailsEvent.HIGH, date, high_events, events);
			} else {
				ICurrent current = ((ICurrent)station);
				
				// Index 0 holds flood, 1 holds ebb and 2 holds slack.
				ICurrent.CurrentSample[][] dailyEvents = current.getDailyEvents(calendar.getTimeInMillis());
				ICurrent.CurrentSample flood_events[], ebb_events[], slack_events[];					
				flood_events = dailyEvents[ICurrent.FLOOD_EVENTS];
				ebb_events = dailyEvents[ICurrent.EBB_EVENTS];
				slack_events = dailyEvents[ICurrent.SLACK_EVENTS];
				
				addFloodEbbSlackEvents(DetailsEvent.FLOOD, date, flood_events, events);
				addFloodEbbSlackEvents(DetailsEvent.EBB, date, ebb_events, events);
				addFloodEbbSlackEvents(DetailsEvent.SLACK, date, slack_events, events);
			}

			// Moon and sun use separate carry-over flags, so the order of these two calls does not
			// matter, but days must be processed in order.
			IStation.RiseAndSet moonEvent = station.getMoonsetAndMoonrise(calendar.getTimeInMillis());
			addRiseAndSetEvents(moonEvent, false, events);

			IStation.RiseAndSet sunEvent = station.getSunsetAndSunrise(calendar.getTimeInMillis());
			addRiseAndSetEvents(sunEvent, true, events);
			
			// GMT has no daylight saving, so adding 24 hours always lands on the next midnight.
			calendar.add(Calendar.HOUR_OF_DAY, 24);
		}		

		// Events are added grouped by type, so this sort gives the time order of the table.
		// Collections.sort is stable, so events with equal times keep the order in which they were
		// added.
		Collections.sort(events);

		return events;
	}

	/**
	 * Renders the events as an HTML table using the gagawa element builders. The page has a head
	 * with a stylesheet link and a body with a single table. A date row is emitted before the
	 * first event of each new day.
	 */
	private void fillTableData(long time) {
		Vector<DetailsEvent> events = getData(time);

		// DAY_OF_MONTH is never 0, so the first event always starts with a date row.
		long lastday = 0;
		
		//Incomincio a costruire la pagina HTML
		Html page = new Html();
		Head head = new Head();
		//Creo il link al CSS
		Link csslink = new Link();
		csslink.setHref("tidecurrent.css");
		csslink.setType("text/css");
		csslink.setRel("stylesheet");
		head.appendChild(csslink);
		page.appendChild(head);
		Body body = new Body();
		page.appendChild(body);
		Table table = new Table();
		body.appendChild(table);			
		// Uses the default time zone, so date rows and event times follow the device's zone.
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(time);

		for (int i = 0; i < events.size(); i++) {
			DetailsEvent evt = events.elementAt(i);
			tmp.setTimeInMillis(evt.time);

			int evtday = tmp.get(Calendar.DAY_OF_MONTH);

			//Se ho cambiato giorno aggiungo la riga con la data
			if (lastday != evtday) {
				lastday = evtday;
				Tr trDay = new Tr();
				trDay.setCSSClass("daterow");
				Td tdDay = new Td();
				// The date row spans the full width: label, time and height for tides, plus a
				// direction column for currents.
				if (isTide)
					tdDay.setColspan("3");
				else
					tdDay.setColspan("4");
				// Prints the abbreviated month, the day without padding, the four-digit year and
				// the abbreviated weekday, in the default locale.
				Text dayText = new Text(String.format("%tb %<te %<tY, %<ta", tmp));
				tdDay.appendChild(dayText);
				trDay.appendChild(tdDay);
				table.appendChild(trDay);
			} 
			//Inserisco la riga relativa all'evento (marea, corrente, sole o luna)
			renderEvent(evt, table);
		}
		// The asset base URL makes the relative tidecurrent.css link load from the app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/", page.write(), "text/html", "utf-8", "");
	}
    
	/**
	 * @param eventType DetailsEvent.FLOOD, DetailsEvent.EBB, DetailsEvent.SLACK
	 */
    private void addFloodEbbSlackEvents(int eventType, long date, ICurrent.CurrentSample events[], Vector<DetailsEvent> out) {
		for (int j = 0; j < events.length; j++) {			
			DetailsEvent event = new DetailsEvent();
			ICurrent.CurrentSample cs = events[j];
			event.eventType = eventType;
			// Speed and direction are narrowed to float. Slack rows later show neither.
			event.value = (float)cs.speed;
			event.time = cs.time;
			event.direction = (float)cs.direction;
			out.add(event);
		}
    }
        
    /**
     * Appends one row for an event: a label, the time as HH:mm in the default zone, and cells that
     * depend on the type. Column spans keep every row as wide as the date row, 3 columns for tides
     * and 4 for currents.
     */
    private void renderEvent(DetailsEvent event, Table table) {
    	GregorianCalendar c = new GregorianCalendar();
    	c.setTimeInMillis(event.time);
    	
		Tr trEvent = new Tr();	    
		Td labelTd = new Td();
		Td timeTd = new Td();	    		    	
		timeTd.appendChild(new Text(String.format("%tH:%<tM", c)));
		Td valueTd = new Td();		
	    
	    switch (event.eventType) {
	    case DetailsEvent.LOW:
	    	trEvent.setCSSClass("low");
	    	labelTd.appendChild(new Text(getString(R.string.low_tide)));    	
	    	valueTd.appendChild(new Text(event.value));
	    	trEvent.appendChild(labelTd);
	    	trEvent.appendChild(timeTd);    	
	    	trEvent.appendChild(valueTd);
	    	break;
	    case DetailsEvent.HIGH:
	    	trEvent.setCSSClass("high");
	    	labelTd.appendChild(new Text(getString(R.string.high_tide)));    	
	    	valueTd.appendChild(new Text(event.value));
	    	trEvent.appendChild(labelTd);
	    	trEvent.appendChild(timeTd);    	
	    	trEvent.appendChild(valueTd);
	    	break;
	    case DetailsEvent.MOONRISE:
	    	trEvent.setCSSClass("monrise");
	    	labelTd.appendChild(new Text(getResources().getString(R.string.moonrise)));    	
	    	// For currents, the phase cell spans 2 so that label, time and phase fill 4 columns.
	    	Td phaseTd = new Td();
	    	phaseTd.appendChild(new Text(renderMoonPhase(event.phase)));
	    	if (!isTide)
	    		phaseTd.setColspan("2");
	    	trEvent.appendChild(labelTd);
	    	trEvent.appendChild(timeTd);    	
	    	trEvent.appendChild(phaseTd);
	    	break;
	    case DetailsEvent.MOONSET:
	    	trEvent.setCSSClass("moonset");
	    	labelTd.appendChild(new Text(getResources().getString(R.string.moonset)));	    	
	    	trEvent.appendChild(labelTd);
	    	trEvent.appendChild(timeTd);
	    	// The time cell absorbs the missing columns: span 2 gives 3 columns for tides, span 3
	    	// gives 4 for currents.
	    	if (isTide)
	    		timeTd.setColspan("2");
	    	else
	    		timeTd.setColspan("3");
	    	break;
	    case DetailsEvent.SUNRISE:
	    	trEvent.setCSSClass("sunrise");
	    	labelTd.appendChild(new Text(getResources().getString(R.string.sunrise)));  	
	    	trEvent.appendChild(labelTd);
	    	trEvent.appendChild(timeTd);
	    	if (isTide)
	    		timeTd.setColspan("2");
	    	else
	    		timeTd.setColspan("3");
	    	break;
	    case DetailsEvent.SUNSET:
	    	trEvent.setCSSClass("sunset");
	    	labelTd.appendChild(new Text(getResources().getString(R.string.sunset)));    	
	    	trEvent.appendChild(labelTd);
	    	trEvent.appendChild(timeTd);
	    	if (isTide)
	    		timeTd.setColspan("2");
	    	else
	    		timeTd.setColspan("3");
	    	break;
	    case DetailsEvent.FLOOD:
	    	trEvent.setCSSClass("flood");
	    	labelTd.appendChild(new Text(getResources().getString(R.string.flood)));    	
    		trEvent.appendChild(labelTd);    		
	    	trEvent.appendChild(timeTd);
	    	valueTd.appendChild(new Text(event.value));
	    	trEvent.appendChild(valueTd);
	    	Td directionTd = new Td();
	    	directionTd.appendChild(new Text(String.format("%.0f\u00b0", event.direction)));
	    	trEvent.appendChild(directionTd);
	    	break;
	    case DetailsEvent.EBB:
	    	trEvent.setCSSClass("ebb");
	    	labelTd.appendChild(new Text(getResources().getString(R.string.ebb)));    	
    		trEvent.appendChild(labelTd);    		
	    	trEvent.appendChild(timeTd);
	    	valueTd.appendChild(new Text(event.value));
	    	trEvent.appendChild(valueTd);
	    	Td directionTd2 = new Td();
	    	directionTd2.appendChild(new Text(String.format("%.0f\u00b0", event.direction)));
	    	trEvent.appendChild(directionTd2);
	    	break;
	    case DetailsEvent.SLACK:	
	    	trEvent.setCSSClass("slack");
	    	labelTd.appendChild(new Text(getResources().getString(R.string.slack)));
	    	trEvent.appendChild(labelTd);
	    	trEvent.appendChild(timeTd);
	    	// Slack appears only in current tables, so the label plus a span of 3 fills the 4
	    	// columns.
	    	timeTd.setColspan("3");
	    	break;
	    }
	    table.appendChild(trEvent);
    }

	/**
	 * Maps phases 0 to 7, from new moon through waning crescent, to localized names. Any other
	 * value yields an empty string.
	 */
	private String renderMoonPhase(int phase) {
		String ret = "";
		switch (phase) {
			case IStation.MOON_NEW:
				ret = getResources().getString(R.string.new_moon);
				break;
			case IStation.MOON_WAXING_CRESCENT:
				ret = getResources().getString(R.string.wax_cresc);
				break;
			case IStation.MOON_FIRST_QUARTER:
				ret = getResources().getString(R.string.first_quarter);
				break;
			case IStation.MOON_WAXING_GIBBOUS:
				ret = getResources().getString(R.string.wax_gibbous);
				break;
			case IStation.MOON_FULL:
				ret = getResources().getString(R.string.full_moon);
				break;
			case IStation.MOON_WANING_GIBBOUS:
				ret = getResources().getString(R.string.waning_gib);
				break;
			case IStation.MOON_LAST_QUARTER:
				ret = getResources().getString(R.string.last_quarter);
				break;
			case IStation.MOON_WANING_CRESCENT:
				ret = getResources().getString(R.string.waning_cresc);
				break;
		}
		return ret;
	}
	
	private void addLowHighEvents(int eventType, long date, ITide.TideSample events[], Vector<DetailsEvent> out) {
		for (int j = 0; j < events.length; j++) {			
			DetailsEvent event = new DetailsEvent();
			ITide.TideSample ts = events[j];
			event.eventType = eventType;
			// Only the height and time are copied; direction and phase stay 0.
			event.value = ts.value;
			event.time = ts.time;
			out.add(event);
		}
	}
	
	/**
	 * Adds one day's rise and set so that rises and sets alternate across days, using
	 * lastIsSunrise or lastIsMoonrise. If the rise comes first, the rise is skipped when the
	 * previous day ended with a rise, then the set is added. Otherwise the set is skipped when the
	 * previous day ended with a set, then the rise is added. Example: a moonset at 03:00 and a
	 * moonrise at 14:00 after a day that ended with a set adds only the rise and sets
	 * lastIsMoonrise to true.
	 */
	private void addRiseAndSetEvents(IStation.RiseAndSet rs, boolean sun, Vector<DetailsEvent> out) {
		DetailsEvent rise = new DetailsEvent();
		DetailsEvent set = new DetailsEvent();
		if (sun){
			rise.eventType = DetailsEvent.SUNRISE;
			set.eventType = DetailsEvent.SUNSET;						
		} else {
			rise.eventType = DetailsEvent.MOONRISE;
			set.eventType = DetailsEvent.MOONSET;
			
			try {
				// If the phase lookup throws, phase stays 0, which renderMoonPhase shows as new
				// moon.
				rise.phase = station.getMoonPhase(rs.riseTime);
			} catch (Exception e) {}					
		}			
		
		// A null rise or set time leaves that event's time at 0, which then counts as earlier in
		// the comparisons below; an event without a time is not added.
		if (rs.riseTime != null)
			rise.time = rs.riseTime;
		
		if (rs.setTime != null)
			set.time = rs.setTime;
		
		if (sun) {
			if (rise.time < set.time) {
				if (!lastIsSunrise && rs.riseTime != null)
					out.add(rise);
				out.add(set);
				lastIsSunrise = false;
			} else {
				if(lastIsSunrise && rs.setTime != null)
					out.add(set);
				if (rs.riseTime != null)
					out.add(rise);
				lastIsSunrise = true;
			}
		} else {
			if (rise.time < set.time) {
				if (!lastIsMoonrise && rs.riseTime != null) {
					out.add(rise);
				}
				out.add(set);
				lastIsMoonrise = false;
			} else {
				if(lastIsMoonrise && rs.setTime != null) {
					out.add(set);
				}
				if (rs.riseTime != null)
					out.add(rise);
				lastIsMoonrise = true;
			}
		}
	}
	
	/**
	 * Nasconde le informazioni sulla stazione
	 * @param infoAnimDuration la durata dell'animazione delle informazioni in ms
	 * @param webAnimDuration la durata dell'animazione della WebView in ms
	 */
	private void hideStationInfo(int infoAnimDuration, int webAnimDuration) {
		// Runs in reverse order to showStationInfo. The WebView first slides up by the panel's
		// height, then its margins are reset, the flag is set, and the panel slides one width left
		// and becomes INVISIBLE.
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(infoAnimDuration);
		
		// Uses the panel's current measured height, so the panel must already have been laid out.
		TranslateAnimation webAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -mStationInfoLayout.getHeight());
		webAnim.setDuration(webAnimDuration);
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mStationInfoLayout.clearAnimation();
				mStationInfoLayout.invalidate();
				// INVISIBLE rather than GONE, so the panel keeps its height for the next
				// showStationInfo.
				mStationInfoLayout.setVisibility(View.INVISIBLE);
			}
		});
		
		webAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				webView.invalidate();
				FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) webView.getLayoutParams();
				// Clears any margins once the slide ends, so the WebView sits back at the
				// container's top.
				flp.setMargins(0, 0, 0, 0);
				webView.setLayoutParams(flp);
				
				isStationInfoHidden = true;
				
				mStationInfoLayout.startAnimation(anim);
			}			
		});		
		
		webView.startAnimation(webAnim);		
	}
	
	/**
	 * Mostra le informazioni sulla stazione
	 * @param infoAnimDuration la durata dell'animazione delle informazioni in ms
	 * @param webAnimDuration la durata dell'animazione della WebView in ms
	 */
	private void showStationInfo(int infoAnimDuration, int webAnimDuration) {
		//Rendo visibile il layout delle informazioni sulla stazione
		mStationInfoLayout.setVisibility(View.VISIBLE);		

		// Slides the panel in from one width to the left. When that ends, the WebView slides down
		// by the panel's height, then is moved there for good.
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(infoAnimDuration);
		
		TranslateAnimation webAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, mStationInfoLayout.getHeight());
		webAnim.setDuration(webAnimDuration);
		// fillAfter keeps the WebView at its shifted position after the animation, until the
		// layout call in onAnimationEnd moves it there.
		webAnim.setFillAfter(true);
		
		webAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Moves the WebView's top edge down by the panel's height and keeps its bottom, so
				// the content starts below the panel. The animation is cleared afterward so the
				// translation is not applied on top of the new position.
				webView.layout(webView.getLeft(), webView.getTop() + mStationInfoLayout.getHeight(), webView.getRight(), webView.getBottom());

				webView.clearAnimation();
				
				isStationInfoHidden = false;
			}
		});
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mStationInfoLayout.clearAnimation();				
				mStationInfoLayout.invalidate();				

				// The WebView moves only after the panel has finished sliding in.
				webView.startAnimation(webAnim);
			}
		});
		
		mStationInfoLayout.startAnimation(anim);
	}
}
