/*
 * Shows the tidal-current forecast for one station, resolved from either a "station_id" or a
 * serialized "station" intent extra. onCreate loads the station, builds the graph, sun/moon,
 * direction and date views into a detached layout, and shows a loading layout in the meantime.
 * InitDataAsyncTask runs the views' init() off the UI thread, then swaps in the real layout and
 * wires the listeners. Moving along the graph flows through onSampleChanged to the other views.
 * Picking a new date finishes this activity and restarts it with a new "time" extra.
 */
package com.alvovik.app.stations;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alvovik.app.Consts;
import com.alvovik.app.HarmonicsFileSI;
import com.alvovik.app.HomeActivity;
import com.alvovik.app.R;
import com.alvovik.app.details.DetailsActivity;
import com.alvovik.library.ICurrent;
import com.alvovik.library.StationRef;
import com.alvovik.targets.app.provider.StationContentProvider;
import com.alvovik.views.CurrDirectionView;
import com.alvovik.views.CurrentView;
import com.alvovik.views.DateView;
import com.alvovik.views.SunAndMoonView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CurrentActivity extends SherlockActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, CurrentView.OnSampleChanged
{
	/**
	 * Midnight GMT of the chosen day, in epoch millis. It is passed as the "time" extra to
	 * DetailsActivity and to the restarted activity after a date pick.
	 */
	private Calendar	base_time;

	private DateView	dateview;
	/**
	 * Alternates between 0 and 1 so that onDateSet acts on every other call only.
	 */
	private int			dateSetTimesFired	= 0;
	/**
	 * Set in onCreate from the provider and flipped by the favorites menu item;
	 * onCreateOptionsMenu reads it to pick the icon.
	 */
	private boolean		mIsFavorite;

	private StationCursorAdapter.Tag	tag;

	private CurrentView	currentview;

	private SunAndMoonView	sunAndMoonView;

	private CurrDirectionView currdir;

	private View mMainView;

	/**
	 * Keeps the date label, direction view and sun/moon view in step with the sample under the
	 * graph cursor; the sun/moon view always gets zeros for its three numeric arguments.
	 */
	@Override
	public void onSampleChanged(Calendar date, ICurrent.CurrentSample sample, boolean speed_increasing) {
		dateview.setDate(date.getTimeInMillis());
		currdir.onSampleChanged(date, sample, speed_increasing);
		sunAndMoonView.onSampleChanged(date, 0, 0, 0);
	}	

	/**
	 * A positive "station_id" means two provider lookups: the currents row by _ID, then the full
	 * station row by record number. Any other id falls back to the serialized Tag extra. A null
	 * return makes onCreate finish.
	 */
	private StationCursorAdapter.Tag getTag()
	{
		final ContentResolver contentResolver = getContentResolver();
		final Intent intent = getIntent();

		StationCursorAdapter.Tag ret = null;

		int _id = intent.getIntExtra("station_id", -1);
		if ( _id > 0 ) {
			Cursor idCursor = contentResolver.query(Uri.parse(StationContentProvider.CONTENT_URI+"/currents"), null, "_ID = ?", new String[] { Integer.toString(_id) }, null);
			if ( idCursor != null ) {
				idCursor.moveToFirst();
				// Column 1 of the currents row holds the record number that the /station/ URI
				// expects.
				int recordNumber = idCursor.getInt(1); 
				idCursor.close();
				Cursor cursor = contentResolver.query(Uri.parse(StationContentProvider.CONTENT_URI+"/station/"+recordNumber), null, null, null, null);
				cursor.moveToFirst();
				ret = new StationCursorAdapter.Tag();
				ret.fillFromFullCursor(cursor);
				cursor.close();
			}				
		}
		else {
			try {
				// A missing extra or one of another type leaves ret null; the ClassCastException
				// is swallowed.
				ret = (StationCursorAdapter.Tag) intent.getSerializableExtra("station");
			}
			catch (ClassCastException ex) {}
		}
		return ret;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
		tag = getTag();
		if ( tag == null ) { 
			finish();
			return;
		}
		
		final Cursor cursor = getContentResolver().query(Uri.parse(StationContentProvider.CONTENT_URI+"/station/"+tag.recordNumber+"/is_favorite"), null, null, null, null);
		// Any row returned by the is_favorite query counts as a favorite, whatever the row
		// contains.
		this.mIsFavorite = cursor.moveToFirst();
		cursor.close();
		
		StationRef ref = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), tag.recordNumber, tag.name,
				tag.lat, tag.lng, tag.timeZone, tag.isReference, tag.isCurrent);
		ICurrent current = HarmonicsFileSI.getInstance().getCurrent(ref);		
		
		Calendar localtime = Calendar.getInstance();
		// A missing or zero "time" extra keeps the current time.
		long thetime = this.getIntent().getLongExtra("time", 0);
		if (thetime > 0)
			localtime.setTimeInMillis(thetime);
		Calendar gmttime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		localtime.set(Calendar.SECOND, 0);
		localtime.set(Calendar.MILLISECOND, 0);

		// Cloning gmttime gives a GMT calendar, so zeroing hour and minute yields midnight in GMT,
		// not local midnight. Seconds and millis were already cleared on localtime.
		base_time = (Calendar) gmttime.clone();
		base_time.setTimeInMillis(localtime.getTimeInMillis());
		base_time.set(Calendar.HOUR_OF_DAY, 0);
		base_time.set(Calendar.MINUTE, 0);			
		// graph starts twelve hours before the selected time
		localtime.setTimeInMillis(localtime.getTimeInMillis() - 43200000L);
		// gmttime now holds the graph's start instant, which the graph and sun/moon views receive.
		gmttime.setTimeInMillis(localtime.getTimeInMillis());


		// The loading layout stays until onPostExecute installs mMainView, so init() can run
		// without blocking the screen.
		setContentView(R.layout.loadprogresslayout);	

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMainView = inflater.inflate(R.layout.tidecurrentlayout, null);			

		String stationName = current.getStationName();
		setTitle(stationName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try 
		{
			RelativeLayout graphArea = (RelativeLayout) mMainView.findViewById(R.id.tideCurrentGraphArea);				
			// The graph spans the "PREVISION_DAYS" preference, 7 days when unset.
			currentview = new CurrentView(this, gmttime, current, prefs.getInt(Consts.PREVISION_DAYS, 7));
			graphArea.addView(currentview);

			RelativeLayout timeLine = (RelativeLayout) mMainView.findViewById(R.id.tideCurrentTimeLineArea);
			sunAndMoonView = new SunAndMoonView(this, gmttime, current);
			timeLine.addView(sunAndMoonView);

			RelativeLayout displayArea = (RelativeLayout) mMainView.findViewById(R.id.tideCurrentDisplayArea);				
			currdir = new CurrDirectionView(this, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			currdir.setLayoutParams(lp);
			displayArea.addView(currdir);				
			
			RelativeLayout dateArea = (RelativeLayout) mMainView.findViewById(R.id.tideCurrentDateArea);				
			dateview = new DateView(this);				
			dateArea.addView(dateview);				
			
		} catch (IllegalArgumentException iae) {
			// Without its views the screen has nothing to show, so it closes.
			finish();
			return;
		}

		// The views must already exist here, because the task calls their init() methods.
		new InitDataAsyncTask().execute((Void) null);
		
		// The flag is cleared before the toast is shown, so the hint appears on the first opening
		// only.
		if ( prefs.getBoolean(Consts.SHOW_FAVORITES_INSTRUCTIONS, true) ) {
			prefs.edit().putBoolean(Consts.SHOW_FAVORITES_INSTRUCTIONS, false).commit();
			Toast.makeText(getApplicationContext(), getString(R.string.favortes_instructions), Toast.LENGTH_LONG).show();
		}
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public void onClick(View v)
	{

	}

	public void onDateSet(DatePicker view, int year, int month, int day)
	{

		// First call: the counter becomes 1 and the date is handled. Second call: the counter
		// becomes 2, is reset to 0 and nothing happens.
		dateSetTimesFired++;
		if (dateSetTimesFired > 1)
			dateSetTimesFired = 0;
		else
		{
			// Only years 2008 to 2080 inclusive restart the screen. Outside that range an alert
			// explains whether the year is too early or too late.
			if (year >= 2008 && year <= 2080)
			{

				base_time.set(Calendar.YEAR, year);
				base_time.set(Calendar.MONTH, month);
				base_time.set(Calendar.DAY_OF_MONTH, day);				
				final boolean fromHome = getIntent().getBooleanExtra("from_home", false);
				// The activity is rebuilt rather than updated. The new instance goes through the
				// id lookup in getTag, with base_time as its start time.
				finish();
				Intent intent = new Intent(CurrentActivity.this, CurrentActivity.class);
				intent.putExtra("station_id", this.tag._id);
				intent.putExtra("from_home", fromHome);
				intent.putExtra("time",base_time.getTimeInMillis());
				startActivity(intent);
			}
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				String messageStr = "";
				if (year < 2008)
					messageStr = getResources().getString(R.string.alert_prev_date_min);
				else
					messageStr = getResources().getString(R.string.alert_prev_date_max);
				
				alert.setTitle(getResources().getString(R.string.error));
				alert.setMessage(messageStr);
				alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {dialog.cancel();}});
				alert.show();
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.tc_action_bar, menu);
		// Indexes 1 (favorite) and 3 (days) depend on the item order in the tc_action_bar menu
		// resource.
		MenuItem favoriteItem = menu.getItem(1);
		if ( mIsFavorite ) favoriteItem.setIcon(R.drawable.ic_favorite);
		else favoriteItem.setIcon(R.drawable.ic_favorite_not);
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			MenuItem daysItem = menu.getItem(3);
			daysItem.setVisible(false);
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			MenuItem daysItem = menu.getItem(3);
			daysItem.setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
		case android.R.id.home:
			Intent intent = null;
			// "from_home" decides whether Up returns to HomeActivity or StationsListActivity;
			// CLEAR_TOP drops the activities above the target.
			if ( getIntent().getBooleanExtra("from_home", false) ) intent = new Intent(this, HomeActivity.class);
			else intent = new Intent(this, StationsListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);						
			return true;			
		case R.id.details:
			Intent detailsIntent = new Intent(this, DetailsActivity.class);
			detailsIntent.putExtra("station", this.tag);
			detailsIntent.putExtra("time",base_time.getTimeInMillis());
			startActivity(detailsIntent);
			return true;
		case R.id.add_to_favorites:
		// The icon and the flag flip at once; the provider delete or insert is keyed by the record
		// number.
		if ( mIsFavorite ) {
			mIsFavorite = false;
			item.setIcon(R.drawable.ic_favorite_not);
			final ContentResolver contentResolver = getContentResolver();
			contentResolver.delete(Uri.parse(StationContentProvider.CONTENT_URI+"/favorites/del/"+tag.recordNumber), null, null);
		}
		else {
			mIsFavorite = true;
			item.setIcon(R.drawable.ic_favorite);
			final ContentResolver contentResolver = getContentResolver();
			contentResolver.insert(Uri.parse(StationContentProvider.CONTENT_URI+"/favorites/add/"+tag.recordNumber), null);			
		}
		return true;			
		case R.id.date:
			// The picker always opens on today's date, not on the day being shown.
			final Calendar calendar = Calendar.getInstance();

			final int day = calendar.get(Calendar.DAY_OF_MONTH);
			final int month = calendar.get(Calendar.MONTH);
			final int year = calendar.get(Calendar.YEAR);

			DatePickerDialog dialog = new DatePickerDialog(this, this, year, month, day);
			dialog.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * init() runs on a worker thread, so it must not touch the view hierarchy. The UI work happens
	 * in onPostExecute.
	 */
	private class InitDataAsyncTask extends AsyncTask<Void, Void, Void> {
		
	    @Override
	    protected Void doInBackground(Void... params) {
			currentview.init();
			sunAndMoonView.init();
	    	return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) { //<<-- called by UI thread when doInBackground finishes;
			setContentView(mMainView);
			findViewById(R.id.FTMLogo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i  = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://search?q=com.example.publisher"));
					startActivity(i); 
				}
			});
			
			// Listeners are attached only after init(), so no sample or date callbacks reach views
			// whose data is not loaded.
			currentview.setOnSampleChangeListener(CurrentActivity.this);
			dateview.addOnDateSetListener(currentview);
			dateview.addOnDateSetListener(sunAndMoonView);
			dateview.addOnDateSetListener(CurrentActivity.this);

			Calendar localtime = Calendar.getInstance();
			Calendar gmttime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
			localtime.set(Calendar.SECOND, 0);
			localtime.set(Calendar.MILLISECOND, 0);
			localtime.setTimeInMillis(localtime.getTimeInMillis() - 43200000L);
			gmttime.setTimeInMillis(localtime.getTimeInMillis());
			// The start is 12 hours before now, truncated to the minute, so the difference is
			// about 720 minutes. 720 - 480 gives a minute offset of 240.
			long minute = ((Calendar.getInstance().getTimeInMillis() - gmttime.getTimeInMillis()) / (60L * 1000L)) - 480L;
			currentview.setMinute(minute);
	    }
	}
}
