/*
 * Lets the user pick height units and the number of forecast days, storing each choice as an int
 * in the MY_PREFERENCES file as soon as a radio button becomes checked. onCreate loads the saved
 * values into the buttons, and a tap on a row checks that row's button. onCheckedChanged then
 * writes the value and clears the other buttons of the same group by hand. Leaving through the Up
 * button restarts HomeActivity instead of returning a result.
 */
package com.alvovik.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Activity for chose the options for Home
 */
public class HomeSettingsActivity extends SherlockActivity implements CompoundButton.OnCheckedChangeListener,
	View.OnClickListener
{

	private RadioButton mFeet;

	private RadioButton mMeters;

	private RadioButton mOneDay;

	private RadioButton mTreeDays;

	private RadioButton mSevenDays;

	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.mPrefs = getSharedPreferences(Consts.MY_PREFERENCES, MODE_PRIVATE);

		setContentView(R.layout.homet_settings_layout);

		setTitle(R.string.settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.mFeet = (RadioButton) findViewById(R.id.SettingsFeetRadioButton);
		this.mFeet.setOnCheckedChangeListener(this);

		this.mMeters = (RadioButton) findViewById(R.id.SettingsMetersRadioButton);
		this.mMeters.setOnCheckedChangeListener(this);

		this.mOneDay = (RadioButton) findViewById(R.id.SettingsOneDayRadioButton);
		this.mOneDay.setOnCheckedChangeListener(this);

		this.mTreeDays = (RadioButton) findViewById(R.id.SettingsTreeDaysRadioButton);
		this.mTreeDays.setOnCheckedChangeListener(this);

		this.mSevenDays = (RadioButton) findViewById(R.id.SettingsSevenDaysRadioButton);
		this.mSevenDays.setOnCheckedChangeListener(this);

		// The listeners are already attached, so each setChecked(true) here runs onCheckedChanged
		// and writes the same value back; on first launch this stores the defaults UNITS 0 and
		// PREVISION_DAYS 7.
		initCheckers();

		// Whole rows are clickable; a tap only checks the row's button, and onCheckedChanged does
		// the saving.
		findViewById(R.id.SettingsFeetLayout).setOnClickListener(this);
		findViewById(R.id.SettingsMetersLayout).setOnClickListener(this);
		findViewById(R.id.SettingsOneDayLayout).setOnClickListener(this);
		findViewById(R.id.SettingsTreeDaysLayout).setOnClickListener(this);
		findViewById(R.id.SettingsSevenDaysLayout).setOnClickListener(this);
	}

	/**
	 * Initialize the checkers for the default settings
	 */
	private void initCheckers()
	{
		// 0 means feet and 1 means meters; any other stored value leaves both buttons unchecked.
		int units = this.mPrefs.getInt(Consts.UNITS, 0);

		if (units == 0)
		{
			this.mFeet.setChecked(true);
			this.mMeters.setChecked(false);
		}
		else if (units == 1)
		{
			this.mFeet.setChecked(false);
			this.mMeters.setChecked(true);
		}

		// Defaults to 7 days; a stored value other than 1, 3 or 7 leaves all three buttons
		// unchecked.
		int prevision = this.mPrefs.getInt(Consts.PREVISION_DAYS, 7);

		if (prevision == 7)
		{
			this.mOneDay.setChecked(false);
			this.mTreeDays.setChecked(false);
			this.mSevenDays.setChecked(true);
		}
		else if (prevision == 3)
		{
			this.mOneDay.setChecked(false);
			this.mTreeDays.setChecked(true);
			this.mSevenDays.setChecked(false);
		}
		else if (prevision == 1)
		{
			this.mOneDay.setChecked(true);
			this.mTreeDays.setChecked(false);
			this.mSevenDays.setChecked(false);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Each event gets its own editor. An uncheck event (isChecked false) puts nothing, so only
		// the button that became checked decides the stored value.
		SharedPreferences.Editor edit = this.mPrefs.edit();

		switch (buttonView.getId())
		{
			case R.id.SettingsFeetRadioButton:
				if (isChecked)
				{
					edit.putInt(Consts.UNITS, 0);
					// The partner button is cleared in code; that fires this method again with
					// isChecked false, which writes nothing.
					this.mMeters.setChecked(false);
				}
				break;

			case R.id.SettingsMetersRadioButton:
				if (isChecked)
				{
					edit.putInt(Consts.UNITS, 1);
					this.mFeet.setChecked(false);
				}
				break;

			case R.id.SettingsOneDayRadioButton:
				if (isChecked)
				{
					edit.putInt(Consts.PREVISION_DAYS, 1);
					this.mTreeDays.setChecked(false);
					this.mSevenDays.setChecked(false);
				}
				break;

			case R.id.SettingsTreeDaysRadioButton:
				if (isChecked)
				{
					edit.putInt(Consts.PREVISION_DAYS, 3);
					this.mOneDay.setChecked(false);
					this.mSevenDays.setChecked(false);
				}
				break;

			case R.id.SettingsSevenDaysRadioButton:
				if (isChecked)
				{
					edit.putInt(Consts.PREVISION_DAYS, 7);
					this.mTreeDays.setChecked(false);
					this.mOneDay.setChecked(false);
				}
				break;

			default:
				break;
		}

		// Commits synchronously on every event, including the uncheck events that put no value.
		edit.commit();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up navigation starts HomeActivity with CLEAR_TOP and passes
				// SETTINGS_ACTIVITY_REQ_CODE as the result_code extra, so the request code reaches
				// HomeActivity through its intent rather than through onActivityResult.
				Intent intent = new Intent(this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("result_code", Consts.SETTINGS_ACTIVITY_REQ_CODE);
				startActivity(intent);
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.SettingsFeetLayout:
				this.mFeet.setChecked(true);
				break;

			case R.id.SettingsMetersLayout:
				this.mMeters.setChecked(true);
				break;

			case R.id.SettingsOneDayLayout:
				this.mOneDay.setChecked(true);
				break;

			case R.id.SettingsTreeDaysLayout:
				this.mTreeDays.setChecked(true);
				break;

			case R.id.SettingsSevenDaysLayout:
				this.mSevenDays.setChecked(true);
				break;

			default:
				break;
		}
	}

	@Override
	public void finish()
	{
		// Every exit through finish reports RESULT_OK, whether or not a setting changed; the
		// values are already committed by then.
		setResult(RESULT_OK);
		super.finish();
	}
}
