/*
 * Settings screen for height units, number of prediction days and station listing order, each
 * stored in MY_PREFERENCES as soon as a radio button is turned on. initCheckers sets the buttons
 * from the stored values. onCheckedChanged writes the chosen value and unchecks the other buttons
 * in its group itself. Tapping a row layout checks its button, which reaches the same listener.
 * The up button returns to StationsListActivity, whose list fragments compare these preferences in
 * onResume and reload when they have changed.
 */
package com.alvovik.app.stations;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.alvovik.app.Consts;
import com.alvovik.app.R;

public class StationsListSettingsActivity extends SherlockActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private RadioButton mFeet;
	private RadioButton mMeters;
	private RadioButton mOneDay;
	private RadioButton mTreeDays;
	private RadioButton mSevenDays;
	private SharedPreferences mPrefs;
	private RadioButton mAlphabet;
	private RadioButton mDistance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = getSharedPreferences(Consts.MY_PREFERENCES, MODE_PRIVATE);
		setContentView(R.layout.stations_list_settings_layout);
		setTitle(R.string.settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mFeet = (RadioButton)findViewById(R.id.SettingsFeetRadioButton);
		mFeet.setOnCheckedChangeListener(this);
		mMeters = (RadioButton)findViewById(R.id.SettingsMetersRadioButton);
		mMeters.setOnCheckedChangeListener(this);
		
		mOneDay = (RadioButton)findViewById(R.id.SettingsOneDayRadioButton);
		mOneDay.setOnCheckedChangeListener(this);
		
		mTreeDays = (RadioButton)findViewById(R.id.SettingsTreeDaysRadioButton);
		mTreeDays.setOnCheckedChangeListener(this);
		mSevenDays = (RadioButton)findViewById(R.id.SettingsSevenDaysRadioButton);
		mSevenDays.setOnCheckedChangeListener(this);
		
		mAlphabet = (RadioButton)findViewById(R.id.SettingsAlphabetOrderRadioButton);
		mAlphabet.setOnCheckedChangeListener(this);
		mDistance = (RadioButton)findViewById(R.id.SettingsDistanceOrderRadioButton);
		mDistance.setOnCheckedChangeListener(this);
		
		initCheckers();
		findViewById(R.id.SettingsFeetLayout).setOnClickListener(this);
		findViewById(R.id.SettingsMetersLayout).setOnClickListener(this);
		findViewById(R.id.SettingsOneDayLayout).setOnClickListener(this);
		findViewById(R.id.SettingsTreeDaysLayout).setOnClickListener(this);
		findViewById(R.id.SettingsSevenDaysLayout).setOnClickListener(this);
		findViewById(R.id.SettingsAlphabetLayout).setOnClickListener(this);
		findViewById(R.id.SettingsDistanceLayout).setOnClickListener(this);
		
	}

	/**
	 * Runs after the listeners are attached, so each setChecked(true) here fires onCheckedChanged
	 * and writes the same value back. Defaults are units 0 (feet), 7 days and "ALPHABET". A stored
	 * value outside 0/1, 1/3/7 or the two orders leaves that group's buttons as the layout set
	 * them.
	 */
	private void initCheckers() {
		int unit = mPrefs.getInt(Consts.UNITS, 0);
		if (unit == 0) {
			mFeet.setChecked(true);
			mMeters.setChecked(false);
		} else if (unit == 1) {
			mFeet.setChecked(false);
			mMeters.setChecked(true);
		}
		
		int previsionDays = mPrefs.getInt(Consts.PREVISION_DAYS, 7);
		if (previsionDays == 7) {
			mOneDay.setChecked(false);
			mTreeDays.setChecked(false);
			mSevenDays.setChecked(true);
		} else if (previsionDays == 3) {
			mOneDay.setChecked(false);
			mTreeDays.setChecked(true);
			mSevenDays.setChecked(false);
		} else if (previsionDays == 1) {
			mOneDay.setChecked(true);
			mTreeDays.setChecked(false);
			mSevenDays.setChecked(false);
		}
		
		if ((mPrefs.getString(Consts.LISTING_ORDER, "ALPHABET").equals("ALPHABET") )) {
			mAlphabet.setChecked(true);
			mDistance.setChecked(false);
		} else if ((mPrefs.getString(Consts.LISTING_ORDER, "ALPHABET").equals("DISTANCE") )){
			mAlphabet.setChecked(false);
			mDistance.setChecked(true);
		}
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor edit = mPrefs.edit();
		switch (buttonView.getId()) {
			case R.id.SettingsFeetRadioButton:
				if (isChecked) {
					// Units are coded 0 for feet and 1 for meters. The list fragment compares this
					// int with its adapter's units.
					edit.putInt(Consts.UNITS, 0);
					mMeters.setChecked(false);
				}
				
				break;
				
			case R.id.SettingsMetersRadioButton:
				if (isChecked) {
					edit.putInt(Consts.UNITS, 1);
					mFeet.setChecked(false);
				}
					
				break;
				
			case R.id.SettingsOneDayRadioButton:
				if (isChecked) {
					edit.putInt(Consts.PREVISION_DAYS, 1);
					mTreeDays.setChecked(false);
					mSevenDays.setChecked(false);
				}
				break;

			case R.id.SettingsTreeDaysRadioButton:
				if (isChecked) {
					edit.putInt(Consts.PREVISION_DAYS, 3);
					mOneDay.setChecked(false);
					mSevenDays.setChecked(false);
				}
				break;
			case R.id.SettingsSevenDaysRadioButton:
				if (isChecked) {
					edit.putInt(Consts.PREVISION_DAYS, 7);
					mTreeDays.setChecked(false);
					mOneDay.setChecked(false);
				}	
				break;		
			case R.id.SettingsAlphabetOrderRadioButton:
				if (isChecked) {
					edit.putString(Consts.LISTING_ORDER, "ALPHABET");
					mDistance.setChecked(false);
				}
				break;
				
			case R.id.SettingsDistanceOrderRadioButton:
				if (isChecked) {
					// a latitude of 0.0 means no location is known yet
					if (Consts.latitude == 0.0) {
						// Distance order is refused until a location is known. Switching the
						// button back off re-enters this method with isChecked false and writes
						// nothing, so the stored order and the alphabet button stay as they were.
						Toast.makeText(this, R.string.no_location, Toast.LENGTH_LONG).show();
						mDistance.setChecked(false);
					} else {
						edit.putString(Consts.LISTING_ORDER, "DISTANCE");
						mAlphabet.setChecked(false);
					}
				}
						
				break;
				
		}
		edit.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP returns to the StationsListActivity already on the stack instead of adding
			// another one above this screen.
			Intent intent = new Intent(this, StationsListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			StationsListSettingsActivity.this.startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping anywhere on a row checks its radio button, and onCheckedChanged then stores the
		// choice. Checking a button that is already checked fires no change.
		switch (v.getId()) {
			case R.id.SettingsFeetLayout:
				mFeet.setChecked(true);
				break;
			case R.id.SettingsMetersLayout:
				mMeters.setChecked(true);
				break;
			case R.id.SettingsOneDayLayout:
				mOneDay.setChecked(true);
				break;
			case R.id.SettingsTreeDaysLayout:
				mTreeDays.setChecked(true);
				break;
			case R.id.SettingsSevenDaysLayout:
				mSevenDays.setChecked(true);
				break;
			case R.id.SettingsAlphabetLayout:
				mAlphabet.setChecked(true);
				break;
			case R.id.SettingsDistanceLayout:
				mDistance.setChecked(true);
				break;
		}
	}
}
