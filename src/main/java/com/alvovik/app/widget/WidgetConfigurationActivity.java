/*
 * Shows a configuration screen for one home-screen widget, where the user picks feet or meters and
 * a closest tide or closest current station. Settings are stored in the widget preference file
 * under keys made by appending the widget id to a small-widget or large-widget key name. onCreate
 * wires the views, then initCheckers loads the saved values into the radio buttons.
 * onCheckedChanged commits each change as soon as it is made. When the screen is paused it
 * broadcasts a widget update, unless the user moved on to choose a station.
 */
package com.alvovik.app.widget;

import static com.alvovik.app.widget.WidgetProvider.LARGE_STATION_ID;
import static com.alvovik.app.widget.WidgetProvider.LARGE_STATION_IS_TIDE;
import static com.alvovik.app.widget.WidgetProvider.LARGE_UNIT;
import static com.alvovik.app.widget.WidgetProvider.SMALL_STATION_ID;
import static com.alvovik.app.widget.WidgetProvider.SMALL_STATION_IS_TIDE;
import static com.alvovik.app.widget.WidgetProvider.SMALL_UNIT;
import static com.alvovik.app.widget.WidgetProvider.WIDGET_PREFERENCES;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.alvovik.app.Consts;
import com.alvovik.app.R;
import com.alvovik.app.choose.ChooseStationActivity;

public class WidgetConfigurationActivity extends SherlockActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener  {
	/**
	 * Read from the launch intent and -1 when the extra is absent; -1 still forms keys, such as
	 * "LARGE_UNIT-1".
	 */
	private int mWidgetId;
	/**
	 * Selects the SMALL_* or LARGE_* key family for every preference read and write in this class.
	 */
	private boolean isSmallWidget;
	private SharedPreferences mPrefs;
	private RadioButton mFeet;
	private RadioButton mMeters;
	private RadioButton mClosestTide;
	private RadioButton mClosestCurrent;
	
	/**
	 * Set only when leaving for the station chooser, so that onPause skips its update broadcast.
	 */
	private boolean isChoosingStation = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mWidgetId = getIntent().getIntExtra("widget_id", -1);
		isSmallWidget = getIntent().getBooleanExtra("is_small_widget", false);
		
		setContentView(R.layout.app_widget_config_layout);
		
		mPrefs = getSharedPreferences(WIDGET_PREFERENCES, MODE_PRIVATE);
		
		mFeet = (RadioButton) findViewById(R.id.WidgetConfigFeetRadioButton);
		mFeet.setOnCheckedChangeListener(this);
		mMeters = (RadioButton) findViewById(R.id.WidgetConfigMetersRadioButton);
		mMeters.setOnCheckedChangeListener(this);
		mClosestTide = (RadioButton) findViewById(R.id.WidgetConfigClosestTideRadioButton);
		mClosestTide.setOnCheckedChangeListener(this);
		mClosestCurrent = (RadioButton) findViewById(R.id.WidgetConfigClosestCurrentRadioButton);
		mClosestCurrent.setOnCheckedChangeListener(this);
		
		// Listeners are attached before this call, so any check state this call changes is also
		// written back to preferences through onCheckedChanged.
		initCheckers();
		
		// Tapping a whole row checks its radio button, which goes through the same listener path
		// as tapping the button itself.
		findViewById(R.id.WidgetConfigFeetLayout).setOnClickListener(this);
		findViewById(R.id.WidgetConfigMetersLayout).setOnClickListener(this);
		findViewById(R.id.WidgetConfigClosestTideLayout).setOnClickListener(this);
		findViewById(R.id.WidgetConfigClosestCurrentLayout).setOnClickListener(this);
		
		findViewById(R.id.WidgetConfigChooseStationTextView).setOnClickListener(this);
	}
	
	/**
	 * Copies the saved settings into the radio buttons; a specific chosen station is not shown
	 * here.
	 */
	private void initCheckers() {
		int unit;
		if(isSmallWidget) {
			// Key example: widget 7 on a small widget reads "SMALL_UNIT7".
			unit = mPrefs.getInt(SMALL_UNIT + mWidgetId, -1);
		} else {
			unit = mPrefs.getInt(LARGE_UNIT + mWidgetId, -1);
		}
		
		// There is no per-widget unit yet, so this falls back to the app-wide unit setting, which
		// defaults to 0.
		if(unit == -1) {
			unit = getSharedPreferences(Consts.MY_PREFERENCES, MODE_PRIVATE).getInt(Consts.UNITS, 0);
		}
		
		// 0 means feet and 1 means meters, the same values onCheckedChanged stores; any other
		// value leaves both buttons unchanged.
		if(unit == 0) {
			mFeet.setChecked(true);
			mMeters.setChecked(false);
		} else if(unit == 1) {
			mFeet.setChecked(false);
			mMeters.setChecked(true);
		}
		
		boolean isTide;
		int stationid;
		if(isSmallWidget) {
			isTide = mPrefs.getBoolean(SMALL_STATION_IS_TIDE + mWidgetId, true);
			stationid = mPrefs.getInt(SMALL_STATION_ID + mWidgetId, -1);
		} else {
			isTide = mPrefs.getBoolean(LARGE_STATION_IS_TIDE + mWidgetId, true);
			stationid = mPrefs.getInt(LARGE_STATION_ID + mWidgetId, -1);
		}
		
		// The closest-tide/closest-current pair is set only when no station id is stored; a stored
		// id of 0 or more leaves both buttons unchanged.
		if(stationid < 0) {
			if(isTide) {
				mClosestTide.setChecked(true);
				mClosestCurrent.setChecked(false);
			} else {
				mClosestTide.setChecked(false);
				mClosestCurrent.setChecked(true);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor edit = mPrefs.edit();
		switch(buttonView.getId()) {
			case R.id.WidgetConfigFeetRadioButton:
				if(isChecked) {
					if(isSmallWidget) {
						edit.putInt(SMALL_UNIT + mWidgetId, 0);
					} else {
						edit.putInt(LARGE_UNIT + mWidgetId, 0);
					}
					// This uncheck fires a nested call with isChecked false, and that call writes
					// nothing.
					mMeters.setChecked(false);
				}
				break;
			case R.id.WidgetConfigMetersRadioButton:
				if(isChecked) {
					if(isSmallWidget) {
						edit.putInt(SMALL_UNIT + mWidgetId, 1);
					} else {
						edit.putInt(LARGE_UNIT + mWidgetId, 1);
					}
					mFeet.setChecked(false);
				}
				break;
			case R.id.WidgetConfigClosestTideRadioButton:
				if(isChecked) {
					if(isSmallWidget) {
						edit.putBoolean(SMALL_STATION_IS_TIDE + mWidgetId, true);
						// Choosing "closest" stores the default tide id together with the tide
						// flag.
						edit.putInt(SMALL_STATION_ID + mWidgetId, Consts.DEFAULT_TIDE_ID);
					} else {
						edit.putBoolean(LARGE_STATION_IS_TIDE + mWidgetId, true);
						edit.putInt(LARGE_STATION_ID + mWidgetId, Consts.DEFAULT_TIDE_ID);
					}
					mClosestCurrent.setChecked(false);
				}
				break;
			case R.id.WidgetConfigClosestCurrentRadioButton:
				if(isChecked) {
					if(isSmallWidget) {
						edit.putBoolean(SMALL_STATION_IS_TIDE + mWidgetId, false);
						edit.putInt(SMALL_STATION_ID + mWidgetId, Consts.DEFAULT_CURRENT_ID);
					} else {
						edit.putBoolean(LARGE_STATION_IS_TIDE + mWidgetId, false);
						edit.putInt(LARGE_STATION_ID + mWidgetId, Consts.DEFAULT_CURRENT_ID);
					}
					mClosestTide.setChecked(false);
				}
				break;
		}
		// Also runs for unchecks; in that case the editor is empty and the commit changes nothing.
		edit.commit();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.WidgetConfigFeetLayout:
				mFeet.setChecked(true);
				break;
			case R.id.WidgetConfigMetersLayout:
				mMeters.setChecked(true);
				break;
			case R.id.WidgetConfigClosestTideLayout:
				mClosestTide.setChecked(true);
				break;
			case R.id.WidgetConfigClosestCurrentLayout:
				mClosestCurrent.setChecked(true);
				break;
			case R.id.WidgetConfigChooseStationTextView:
				// Must be set before finish(), because finish() leads to onPause, which reads this
				// flag.
				isChoosingStation = true;
				Intent choose = new Intent(this, ChooseStationActivity.class);
				choose.putExtra("is_small_widget", isSmallWidget);
				choose.putExtra("widget_id", mWidgetId);
				// The chooser receives the widget id and the widget size as extras.
				startActivity(choose);
				finish();
				break;
		}
	}
	
	@Override
	protected void onPause() {
		// Runs on every pause, not only on finish, and asks the matching provider to update just
		// this widget.
		super.onPause();
		if(!isChoosingStation) {
			Intent intent;
			if(isSmallWidget) {
				intent = new Intent(this, WidgetProviderSmall.class);
			} else {
				intent = new Intent(this, WidgetProviderLarge.class);
			}
			
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			int[] ids = {mWidgetId};
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			// Marks the update broadcast as coming from this screen.
			intent.putExtra("station_chosen", true);
			sendBroadcast(intent);
		}
	}

}
