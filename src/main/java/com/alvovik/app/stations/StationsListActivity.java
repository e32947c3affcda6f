/*
 * Hosts the paged station lists and routes incoming intents either to station screens or to
 * search. onCreate handles a show-station action at once and finishes; otherwise it builds the
 * pager, seeds the shared location in Consts and starts location updates. onNewIntent sends
 * suggestion views, search queries and show-station actions to their handlers. Station screens
 * receive a full StationCursorAdapter.Tag read from the content provider. The selected tab is
 * saved to preferences on destroy and restored when the pager is built.
 */
package com.alvovik.app.stations;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alvovik.app.Consts;
import com.alvovik.app.HomeActivity;
import com.alvovik.app.MyLocationListener;
import com.alvovik.app.R;
import com.alvovik.targets.app.Defines;
import com.alvovik.targets.app.provider.StationContentProvider;

public class StationsListActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener, MyLocationListener.BoxLocationListener
{
	private ViewPager mViewPager;
	private StationPagesAdapter mTabsAdapter;
	private SharedPreferences mPreferences;
	private LocationManager mLocationManager;
	private MyLocationListener mLocationListener;
	
	private ActionBar mActionBar;
	
    /**
     * When onCreate took the show-station path no pager exists, so no tab is saved.
     */
    protected void onDestroy()
    {
    	if(mPreferences != null && mViewPager != null) mPreferences.edit().putInt("tab", mViewPager.getCurrentItem()).commit();
        super.onDestroy();

        mTabsAdapter = null;
        if(mActionBar != null) mActionBar.removeAllTabs();
        mActionBar = null;
        
        mViewPager = null;

        // Stops the updates registered in setLocationManager.
        if(mLocationManager != null) { mLocationManager.removeUpdates(mLocationListener); }
        mLocationListener = null;
        
        System.gc();
    }

	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
		Intent intent = getIntent();
    	mPreferences = getSharedPreferences(Consts.SETTINGS, MODE_PRIVATE);
    	
		// A show-station action skips all UI setup, because handleShowStationAction finishes the
		// activity.
		if (intent.getAction() != null
            && intent.getAction().equals(Defines.SHOW_STATION_INTENT_ACTION))
        {
			handleShowStationAction();
		}
		else
		{
    		setContentView(R.layout.stations_list_layout);
    		
    		setLocationManager();
    		
            mActionBar = getSupportActionBar();
            // setDisplayOptions with mask DISPLAY_SHOW_TITLE clears only the title flag, and the
            // next call turns it back on.
            mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
    		mActionBar.setDisplayShowTitleEnabled(true);
    		
            setTitle(R.string.app_name);
            
            createUI();
        }
	}

	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
		// ACTION_VIEW carries a station URI as its data, which showSuggestion queries.
		if(intent.getAction() != null && Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            showSuggestion(intent);
        }
        else if(intent.getAction() != null && Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            showResults(query);
        }
        else if(intent.getAction() != null && intent.getAction().equals(Defines.SHOW_STATION_INTENT_ACTION))
        {
			handleShowStationAction();
        }
	}
    
    private void setLocationManager()
    {
        // The manager and listener are created once and then reused.
        if(mLocationManager == null) mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(mLocationListener == null) mLocationListener = new MyLocationListener(this);
        
        // A GPS fix is preferred, and the network fix is used only when GPS has none. Without
        // either, Consts keeps its previous coordinates.
        Location lastlocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(lastlocation == null) lastlocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if(lastlocation != null)
        {
            Consts.longitude = lastlocation.getLongitude();
            Consts.latitude = lastlocation.getLatitude();
        }

        try
        {
            // A provider missing on the device throws IllegalArgumentException, which is caught so
            // the list still opens and the other provider is still asked.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
        }
        catch (IllegalArgumentException e) { e.printStackTrace(); }
        try
        {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        }
        catch (IllegalArgumentException e) { e.printStackTrace(); }
    }
    
	/**
	 * Nothing here is refreshed when the listener reports a new location.
	 */
	public void onLocationChanged() {
	}
    
	private void handleShowStationAction()
	{
        // Selections in all three lists are reset to -1 and the first tab is chosen, so the lists
        // start fresh the next time they open.
        SharedPreferences prefs = getSharedPreferences(Consts.SETTINGS, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("selected_index_favorites", -1);
        edit.putInt("selected_index_currents", -1);
        edit.putInt("selected_index_tides", -1);
        edit.putInt("tab", 0).commit();
        edit.commit();

        // A missing extra gives -1, which goes into the URI unchanged.
        int recNo = getIntent().getIntExtra("stationRecordNumber", -1);
        
        Uri uri = Uri.parse(StationContentProvider.CONTENT_URI + "/station/" + recNo);
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        // When no station row matches, no screen is started, but the activity still finishes.
        if (cursor != null && cursor.moveToFirst())
        {
        	// Columns are read in the nine-column full layout, the same one Tag.fillFromFullCursor
        	// reads.
        	StationCursorAdapter.Tag tag = new StationCursorAdapter.Tag();
        	tag._id = cursor.getInt(StationCursorAdapter.ID_INDEX);
        	tag.recordNumber = cursor.getInt(StationCursorAdapter.RECORDNUMBER_INDEX);
        	tag.name = cursor.getString(StationCursorAdapter.NAME_INDEX);
        	tag.lat = cursor.getFloat(StationCursorAdapter.LAT_INDEX);
        	tag.lng = cursor.getFloat(StationCursorAdapter.LNG_INDEX);
        	tag.timeZone = cursor.getString(StationCursorAdapter.TIMEZONE_INDEX);
        	tag.isReference = cursor.getInt(StationCursorAdapter.ISREFERENCE_INDEX) > 0;
        	tag.isCurrent = cursor.getInt(StationCursorAdapter.ISCURRENT_INDEX) > 0;

        	if (tag.isCurrent)
        	{
        		Intent i = new Intent(getApplicationContext(), CurrentActivity.class);
        		i.putExtra("station", tag);
        		startActivity(i);
        	}
        	else
        	{
        		Intent i = new Intent(getApplicationContext(), TideActivity.class);
        		i.putExtra("station", tag);
        		startActivity(i);
        	}
        }
        
        if (cursor != null) cursor.close();
        finish();
    }
    
    private void createUI()
    {	        
        mViewPager = (ViewPager) findViewById(R.id.MainViewPager);
        
        PagerTabStrip strip = (PagerTabStrip) mViewPager.findViewById(R.id.pager_title_strip);
        strip.setTabIndicatorColor(getResources().getColor(R.color.app_dark_blue_color));
        
        // The adapter attaches itself to the pager in its constructor, so the saved tab can be
        // selected right afterwards.
        mTabsAdapter = new StationPagesAdapter(this, mViewPager);
        
        mViewPager.setCurrentItem(mPreferences.getInt("tab", 0));
    }
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.station_list_action_bar, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Up navigates home, clearing any activities above an existing home instance.
		case android.R.id.home:
        	Intent intent = new Intent(this, HomeActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(intent);
        	return true;
		case R.id.menu_settings:
        	Intent i = new Intent(this, StationsListSettingsActivity.class);
        	startActivityForResult(i, Consts.SETTINGS_ACTIVITY_REQ_CODE);
        	return true;
		// Opens the platform search UI; a submitted query returns through onNewIntent as
		// ACTION_SEARCH.
		case R.id.menu_search:
			return onSearchRequested();
		}
		
		return true;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// This request code is the settings screen; refreshing the pages rebuilds them with the new
		// settings.
		if(requestCode == Consts.SETTINGS_ACTIVITY_REQ_CODE && mTabsAdapter != null) { mTabsAdapter.notifyDataSetChanged(); } 
				
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showResults(String query)
	{
		if (query != null && !query.equals("")) // we have to check because the search might be empty
		{
			// Results are shown by a separate SearchActivity, which receives the query as the
			// "query" extra.
			Intent i = new Intent(getApplicationContext(), SearchActivity.class);
			i.putExtra("query", query);
			startActivity(i);
		}
	}
	
	private void showSuggestion(Intent intent)
	{
		Uri suggestion = intent.getData();

		// The suggestion URI is expected to return a row in the full nine-column layout, which
		// fillFromFullCursor reads.
		Cursor cursor = getContentResolver().query(suggestion, null, null, null, null);
		cursor.moveToFirst();

		StationCursorAdapter.Tag tag = new StationCursorAdapter.Tag();
		tag.fillFromFullCursor(cursor);
		
		if (tag.isCurrent)
		{
			Intent i = new Intent(getApplicationContext(), CurrentActivity.class);
			i.putExtra("station", tag);
			startActivity(i);
		}
		else
		{
			Intent i = new Intent(getApplicationContext(), TideActivity.class);
			i.putExtra("station", tag);
			startActivity(i);
		}

		cursor.close();
	}
	
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		// Position 1 of the navigation list leads home; any other position is reported as not
		// handled.
		if (itemPosition == 1)
		{
			Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		}
		
		return false;
	}
}
