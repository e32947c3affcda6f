/*
 * Shows a tide graph for one station, with a date strip, the current height and a sun-and-moon
 * timeline that can slide in beside the graph. onCreate resolves the station from the launching
 * intent and builds the tide model and the views. It then shows a progress layout while
 * InitDataAsyncTask initialises the heavy views off the main thread, and afterwards it swaps in
 * the real layout and wires the listeners. Sample changes from the graph update the height readout
 * and are forwarded to the sun-and-moon view. Picking a new date finishes this activity and
 * relaunches it with a "time" extra, so each instance shows one day anchored at base_time.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alvovik.app.Consts;
import com.alvovik.app.HarmonicsFileSI;
import com.alvovik.app.HomeActivity;
import com.alvovik.app.R;
import com.alvovik.app.details.DetailsActivity;
import com.alvovik.library.ITide;
import com.alvovik.library.StationRef;
import com.alvovik.targets.app.provider.StationContentProvider;
import com.alvovik.views.DateView;
import com.alvovik.views.SunAndMoonView;
import com.alvovik.views.TideView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 *The TideActivity shows the graph of the tide for the selected station.
 */
public class TideActivity extends SherlockActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TideView.OnSampleChanged {
	/**
	 * True when the favorites query for this station returned at least one row; kept in step with
	 * the action-bar icon and the provider on every toggle.
	 */
	private boolean mIsFavorite;
	/**
	 * Holds the fully built layout until onPostExecute makes it the content view; until then
	 * findViewById on the activity does not reach these views.
	 */
	private View mMainView;

	private TideView tideview;
	private SunAndMoonView sunAndMoonView;
	
	/**
	 * Unit preference; 0 means feet, and any other value leaves heights in metres (see
	 * onSampleChanged).
	 */
	private int unit;
	private DateView dateview;
	/**
	 * Midnight, in GMT, of the day being shown; passed to DetailsActivity and, after a date pick,
	 * into the relaunch intent.
	 */
	private Calendar base_time;
	private StationCursorAdapter.Tag tag;
	/**
	 * Length in milliseconds of every slide animation of the sun-and-moon panel and the graph.
	 */
	private final int ANIMATION_DURATION = 5000;
	/**
	 * Toggled by the sun-and-moon menu item to choose between showing and hiding the panel.
	 */
	private boolean isSunMoonHidden = true;
	/**
	 * Counts onDateSet calls so that only every other call acts: the first increments to 1 and is
	 * handled, the second reaches 2 and just resets to 0.
	 */
	private int dateSetTimesFired = 0;
	
	/**
	 * Resolves the station for this screen. With a positive "station_id" extra it reads the record
	 * number from column 1 of the matching "/tides" row and loads the full station row by that
	 * number; otherwise it takes the serialized "station" extra. Returns null when neither yields
	 * a Tag, which onCreate treats as a reason to finish.
	 */
	private StationCursorAdapter.Tag getTag(){
		ContentResolver cr = getContentResolver();
		Intent i = getIntent();
		
		StationCursorAdapter.Tag result = null;
		// The default of -1 means no id; ids of 0 or below also fall through to the serialized
		// path.
		int _id = i.getIntExtra("station_id", -1);
		
		if (_id > 0) {
			// re-load station
			Cursor c = cr.query(Uri.parse(StationContentProvider.CONTENT_URI + "/tides"), null, "_ID = ?", new String[]{Integer.toString(_id)}, null);
			
			if (c != null) {
				c.moveToFirst();
				int recordNumber = c.getInt(1);
				c.close();
				
				Cursor cursor = cr.query(Uri.parse(StationContentProvider.CONTENT_URI + "/station/" + recordNumber), null, null, null, null);
				cursor.moveToFirst();
				result = new StationCursorAdapter.Tag();
				result.fillFromFullCursor(cursor);
				cursor.close();
			}
		} else {
			// station passed along with the intent
			try {
				// A wrong type stored under "station" is swallowed and leaves result null.
				result = (StationCursorAdapter.Tag) i.getSerializableExtra("station");
			} catch (ClassCastException e) {
				
			}
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
		unit = prefs.getInt(Consts.UNITS, 0);
		
		// gather information
		
		this.tag = getTag();
		
		// Without a station nothing can be drawn, so the activity closes; the else branch keeps
		// the rest of the setup from running after finish().
		if (this.tag == null) {
			finish();
		} else {

			// check favorite
			Cursor cursor = getContentResolver().query(Uri.parse(StationContentProvider.CONTENT_URI + "/station/" + tag.recordNumber + "/is_favorite"), null, null, null, null);
			// moveToFirst is true only when the provider returned a row, so any row marks the
			// station as a favorite.
			mIsFavorite = cursor.moveToFirst();
			cursor.close();
			
			// create object to access table
			StationRef ref = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), tag.recordNumber, tag.name, tag.lat, tag.lng, tag.timeZone, tag.isReference, tag.isCurrent);
			ITide tide = HarmonicsFileSI.getInstance().getTide(ref);
			
			// current time
			Calendar localtime = Calendar.getInstance();
			
			// A positive "time" extra, as set by onDateSet's relaunch, replaces the current clock;
			// 0 or an absent extra keeps now.
			long thetime = getIntent().getLongExtra("time", 0);
			if(thetime > 0)
				localtime.setTimeInMillis(thetime);
			
			Calendar gmttime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
			
			// Seconds and milliseconds are cleared before both the day anchor and the graph start
			// are derived from this time.
			localtime.set(Calendar.SECOND, 0);
			localtime.set(Calendar.MILLISECOND, 0);
			
			// Cloning the GMT calendar makes the midnight fields below apply in GMT rather than
			// the device zone, so base_time becomes 00:00 GMT of the GMT date containing
			// localtime.
			base_time = (Calendar) gmttime.clone();
			base_time.setTimeInMillis(localtime.getTimeInMillis());
			base_time.set(Calendar.HOUR_OF_DAY, 0);
			base_time.set(Calendar.MINUTE, 0);
			base_time.set(Calendar.SECOND, 0);
			base_time.set(Calendar.MILLISECOND, 0);
			
			// -12 hours
			localtime.setTimeInMillis(localtime.getTimeInMillis() - 43200000);
			// The graph start is the chosen moment minus 12 hours, e.g. 15:00 gives a window start
			// of 03:00 the same day; this same GMT instant is handed to both TideView and
			// SunAndMoonView.
			gmttime.setTimeInMillis(localtime.getTimeInMillis());
			
			// add content to the main view
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMainView = inflater.inflate(R.layout.tidecurrentlayout, null);
			
			// change the title and enable up button
			String stationName = tide.getStationName();
			setTitle(stationName);
	
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			try {
				RelativeLayout graph = (RelativeLayout)mMainView.findViewById(R.id.tideCurrentGraphArea);
				// The graph covers the number of days stored under "PREVISION_DAYS", or 7 when
				// unset.
				tideview = new TideView(this,gmttime,tide,prefs.getInt(Consts.PREVISION_DAYS, 7));
				graph.addView(tideview);
				
				RelativeLayout timeLine = (RelativeLayout)mMainView.findViewById(R.id.tideCurrentTimeLineArea);
				sunAndMoonView = new SunAndMoonView(this, gmttime, tide);
				timeLine.addView(sunAndMoonView);
	
				RelativeLayout top = (RelativeLayout)mMainView.findViewById(R.id.tideCurrentDisplayArea);
				View tideheight = inflater.inflate(R.layout.tide_top, top, false);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				tideheight.setLayoutParams(lp);
				top.addView(tideheight);
	
				RelativeLayout date = (RelativeLayout)mMainView.findViewById(R.id.tideCurrentDateArea);
				dateview = new DateView(this);
				date.addView(dateview);
			} catch (IllegalArgumentException e) {
				// Without its views the screen has nothing to show, so it closes as it does
				// without a station.
				finish();
				return;
			}
			
			// display a progress bar while loading things
			setContentView(R.layout.loadprogresslayout);
			// The views are built but not shown; the progress layout stays on screen until
			// InitDataAsyncTask.onPostExecute swaps in mMainView.
			new InitDataAsyncTask().execute((Void)null);
			
			// display the instructions for removing favorites
			if (prefs.getBoolean(Consts.SHOW_FAVORITES_INSTRUCTIONS, true)) {
				// The flag is written before the toast, so the hint appears only on the first
				// station screen ever opened.
				prefs.edit().putBoolean(Consts.SHOW_FAVORITES_INSTRUCTIONS, false).commit();
				Toast.makeText(getApplicationContext(), getString(R.string.favortes_instructions), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * This AsyncTask is used to load the views in background.
	 */
	private class InitDataAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// init() runs off the main thread while mMainView is not yet the content view, so
			// nothing is drawing these views meanwhile.
			tideview.init();
			sunAndMoonView.init();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// From here on the activity's findViewById searches mMainView, which onSampleChanged
			// relies on; the listeners are registered only after this line for that reason.
			setContentView(mMainView);
			findViewById(R.id.FTMLogo).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://search?q=com.flytomap"));
					startActivity(i);
				}
			});
			tideview.setOnSampleChangeListener(TideActivity.this);
			dateview.addOnDateSetListener(TideActivity.this);
		
			Calendar localtime = Calendar.getInstance();
			Calendar gmttime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
			
			localtime.set(Calendar.SECOND, 0);
			localtime.set(Calendar.MILLISECOND, 0);
			
			// -12 hours
			localtime.setTimeInMillis((localtime.getTimeInMillis()-43200000));
			gmttime.setTimeInMillis(localtime.getTimeInMillis());
	
			// Computed from the current clock, not from the "time" extra: the start is now minus
			// 12 hours with seconds dropped, so the difference floors to 720 minutes and minute
			// becomes 720 - 480 = 240.
			long minute = (Calendar.getInstance().getTimeInMillis()-gmttime.getTimeInMillis())/60000 - 480;
			tideview.setMinute(minute);
			
		}
		
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Handles the date picker result. Only years 2008 to 2080 inclusive are accepted: the picked
	 * day replaces base_time's date while its time stays 00:00 GMT, this activity finishes, and a
	 * new one starts with the same station id, "from_home" flag and the new time. Years outside
	 * that range show an error dialog whose message depends on whether the year is too early or
	 * too late.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		dateSetTimesFired++;
		if (dateSetTimesFired > 1) {
			// reset counter
			dateSetTimesFired = 0;
		} else if (year >= 2008 && year <= 2080) {
			base_time.set(Calendar.YEAR, year);
			base_time.set(Calendar.MONTH, monthOfYear);
			base_time.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			// launch activity with this date
			boolean fromHome = getIntent().getBooleanExtra("from_home", false);
			finish();
			Intent intent = new Intent(this, TideActivity.class);
			// The relaunch identifies the station by tag._id, which getTag resolves through the
			// "/tides" table when it is positive.
			intent.putExtra("station_id", tag._id);
			intent.putExtra("from_home", fromHome);
			intent.putExtra("time", base_time.getTimeInMillis());
			startActivity(intent);
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			String msg;
			if (year < 2008)
				msg = getResources().getString(R.string.alert_prev_date_min);
			else
				msg = getResources().getString(R.string.alert_prev_date_max);
			alert.setTitle(getResources().getString(R.string.error));
			alert.setMessage(msg);

			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  dialog.cancel();
			  }
			});
			alert.show();
		}

	}

	/**
	 * Called by TideView when the selected sample moves. When unit is 0 the value is converted to
	 * feet (1.5 becomes 4.92126, shown as "4.92 ft"); otherwise it is shown unchanged with "m". A
	 * direction of 1 shows the green arrow, and anything else the red one. The raw, unconverted
	 * value is then passed on to the sun-and-moon view.
	 */
	@Override
	public void onSampleChanged(Calendar date, float value, float percent,
			int direction) {
		String thcS;
		double thc = value;
		String unitM="m";
		
		switch(unit){
			case 0:
				unitM="ft";
				thc *= Consts.MtoFeet;
				break;
		}

		// 1 means the tide is rising
		if(direction == 1)
			((ImageView)findViewById(R.id.TideTopImage)).setImageResource(R.drawable.green_arrow);
		else
			((ImageView)findViewById(R.id.TideTopImage)).setImageResource(R.drawable.red_arrow);
		// Locale.US makes the decimal separator a dot whatever the device locale.
		thcS = String.format(Locale.US,"%4.2f " + unitM,thc);
		((TextView)findViewById(R.id.TideValue)).setText(thcS);	
		
		this.sunAndMoonView.onSampleChanged(date, value, percent, direction);
	}
	

	/**
	 * Menu items are addressed by position in tc_action_bar: index 1 takes the favorite icon and
	 * index 3 is shown only in landscape, so reordering that menu resource changes which items
	 * these lines touch.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the currently selected menu XML resource.
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.tc_action_bar, menu);

	    // add to favorites icon
	    MenuItem item = menu.getItem(1);
	    
	    if (mIsFavorite) {
	    	item.setIcon(R.drawable.ic_favorite);
	    } else {
	    	item.setIcon(R.drawable.ic_favorite_not);
	    }
	    
	    //Check configuration
	    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	    	menu.getItem(3).setVisible(false);
	    }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
	    	menu.getItem(3).setVisible(true);
	    }
	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Handler called form MenuSherlock when the user select a menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		// Decide what to do based on the original menu item ID
	    switch (item.getItemId()) {
	    	//if user selects details then send to DetailsActivity
	        case R.id.details:
	        	Intent detailsIntent = new Intent(this, DetailsActivity.class);
	        	detailsIntent.putExtra("station", tag);
	        	// Details receive the Tag itself plus base_time, the GMT midnight of the shown
	        	// day.
	        	detailsIntent.putExtra("time", base_time.getTimeInMillis());
	    		startActivity(detailsIntent);
	        	result = true;
	        	break;
    		// go home or to stations list depending on where the user came from
	        case android.R.id.home: {
	        	Intent intent;
	        	
	        	if (getIntent().getBooleanExtra("from_home", false)) {
	        		// go back home
	        		intent = new Intent(this, HomeActivity.class);
	        	} else {
	        		// go back to the list of stations
	        		intent = new Intent(this, StationsListActivity.class);
	        	}
	        	// CLEAR_TOP brings forward an existing instance of the target with the screens
	        	// above it closed, so Up returns to the home or list screen instead of stacking a
	        	// new one.
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(intent);
	        	result = true;
	        } break;
	        // add station to favorites
	        case R.id.add_to_favorites:
	        	// Flips the flag and the icon first, then deletes or inserts the favorites row
	        	// keyed by the station's record number.
	        	if (mIsFavorite) {
	        		mIsFavorite = false;
	        		item.setIcon(R.drawable.ic_favorite_not);
	        		
	        		// remove from favorites
	        		ContentResolver cr = getContentResolver();
	        		cr.delete(Uri.parse(StationContentProvider.CONTENT_URI + "/favorites/del/" + tag.recordNumber), null, null);
	        	} else {
	        		mIsFavorite = true;
	        		item.setIcon(R.drawable.ic_favorite);
	        		
	        		// add to favorites
	        		ContentResolver cr = getContentResolver();
	        		cr.insert(Uri.parse(StationContentProvider.CONTENT_URI + "/favorites/add/" + tag.recordNumber), null);
	        	}
	        	result = true;
	        	break;
	        case R.id.date:
				// The picker opens on today's device date, not on the date currently shown.
				Calendar calendar = Calendar.getInstance();
				int day = calendar.get(Calendar.DATE);
				int month = calendar.get(Calendar.MONTH);
				int year = calendar.get(Calendar.YEAR);
				DatePickerDialog dialog = new DatePickerDialog(this, this, year, month, day);
				dialog.show();
		        result = true;
				break;
	        //Display and animate Sun an Moon View
	        case R.id.sunmoon_menu_item:
	        	// The flag is updated after each call, so a second tap always undoes the first.
	        	if(!isSunMoonHidden){
	        		hideSunAndMoonView();
	        		isSunMoonHidden = true;
	        	}else{
		        	showSunAndMoonView();
		        	isSunMoonHidden = false;
	        	}
	        	result = true;
	        	break;
	        default:
	        	result = super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}
	
	/**
	 * Slides the timeline in from the left while shifting the graph right. The timeline is resized
	 * to half the screen width and to the screen height minus the top area; e.g. on a screen 1080
	 * pixels wide it becomes 540 wide and the graph moves 540 pixels over ANIMATION_DURATION.
	 */
	private void showSunAndMoonView(){
		final RelativeLayout graphArea = (RelativeLayout) mMainView.findViewById(R.id.tideCurrentGraphArea);
		final RelativeLayout timeLine = (RelativeLayout) mMainView.findViewById(R.id.tideCurrentTimeLineArea);
		
		View top = findViewById(R.id.tideCurrentTopArea);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		int w = metrics.widthPixels;
		int h = metrics.heightPixels - top.getHeight();
		
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(w/2, h);
		
		RelativeLayout main = (RelativeLayout) findViewById(R.id.tideCurrentMain);
		
		main.updateViewLayout(timeLine, rlp1);
		timeLine.setVisibility(View.VISIBLE);
			
		TranslateAnimation enter = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, 
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0);
		
		enter.setDuration(ANIMATION_DURATION);
		// fillAfter keeps the timeline at its end position once the animation finishes.
		enter.setFillAfter(true);
		
		TranslateAnimation shrink = new TranslateAnimation(0, w/2, 0, 0);
		shrink.setDuration(ANIMATION_DURATION);
		shrink.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			// A translate animation moves only the drawing, so when it ends the animation is
			// cleared and a left margin equal to the timeline width moves the graph's real layout
			// to where it was drawn.
			@Override
			public void onAnimationEnd(Animation animation) {
				graphArea.clearAnimation();
				graphArea.invalidate();
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) graphArea.getLayoutParams();
				rlp.setMargins(timeLine.getWidth(), 0, 0, 0);
				graphArea.setLayoutParams(rlp);
			}
		});

		timeLine.startAnimation(enter);
		graphArea.startAnimation(shrink);
	}
	
	/**
	 * Reverses showSunAndMoonView: the timeline slides out by its own width while the graph moves
	 * left by the timeline's current width.
	 */
	private void hideSunAndMoonView(){
		final RelativeLayout graphArea = (RelativeLayout) mMainView.findViewById(R.id.tideCurrentGraphArea);
		final RelativeLayout timeLine = (RelativeLayout) mMainView.findViewById(R.id.tideCurrentTimeLineArea);
			
		TranslateAnimation exit = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0);
		
		exit.setDuration(ANIMATION_DURATION);
		
		TranslateAnimation expand = new TranslateAnimation(0, -timeLine.getWidth(), 0, 0);
		expand.setDuration(ANIMATION_DURATION);
		
		expand.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// At the end the timeline is made invisible and the graph's margin is reset to 0,
				// which places its layout back at the left edge where the animation left it drawn.
				graphArea.clearAnimation();
				graphArea.invalidate();
				timeLine.setVisibility(View.INVISIBLE);
					
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) graphArea.getLayoutParams();
				rlp.setMargins(0, 0, 0, 0);
				graphArea.setLayoutParams(rlp);
			}
		});
		
		timeLine.startAnimation(exit);
		graphArea.startAnimation(expand);
		
	}
}
