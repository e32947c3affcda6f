/*
 * Hosts a SearchFragment in a FrameLayout built in code. The fragment gets its first query from
 * the "query" extra. Later search intents arriving through onNewIntent are passed to that same
 * fragment. A view intent opens the chosen station's tide or current screen and closes this
 * activity.
 */
package com.alvovik.app.stations;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alvovik.app.R;

public class SearchActivity extends SherlockFragmentActivity {
	private String mQuery;
	private FrameLayout mContentView;
	private SearchFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mQuery = this.getIntent().getStringExtra("query");
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mContentView = new FrameLayout(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mContentView.setLayoutParams(lp);
		// The fragment transaction needs a container id. This view is created in code, so it is
		// given one by hand.
		mContentView.setId(12);
		setContentView(mContentView);			
		
		final Bundle args = new Bundle();
		// A null "query" extra is stored as a null QUERY argument.
		args.putString(SearchManager.QUERY, this.mQuery);
		
		// A recreated activity finds the restored fragment and adds no second one.
		this.mFragment = SearchFragment.findOrCreateRetainFragment(this.getSupportFragmentManager(), args);
		
		if (!this.mFragment.isAdded())
			this.getSupportFragmentManager().beginTransaction().add(mContentView.getId(), this.mFragment, SearchFragment.TAG).commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.station_list_action_bar, menu);
		// Index 1 follows the item order in the station_list_action_bar menu; hiding it removes
		// favorites from search.
		MenuItem favorites = menu.getItem(1);
		favorites.setVisible(false);			
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId())
		{
			case android.R.id.home:					
				final Intent intent = new Intent(this, StationsListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);					
				break;
			case R.id.menu_search:
				ret = onSearchRequested();
				break;
			}
		return ret;			
	}
	
	/**
	 * Only later intents are routed here. The intent that created the activity supplies its query
	 * solely through the "query" extra in onCreate.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		this.handleIntent(intent);
	}
	
	private void handleIntent(final Intent intent) {
	    if ( intent.getAction() != null && Intent.ACTION_SEARCH.equals(intent.getAction()) ) {
	      	this.mFragment.onNewSearch(intent.getStringExtra(SearchManager.QUERY));
	    }
	    else if ( intent.getAction() != null && Intent.ACTION_VIEW.equals(intent.getAction()) ) {
	      	this.showSuggestion(intent);
	    }
	}
	
	/**
	 * Reads the first row at the intent's data URI into a full Tag. isCurrent picks
	 * CurrentActivity or TideActivity, which get the Tag as the "station" extra.
	 */
	private void showSuggestion(final Intent intent) {
		final Uri uri = intent.getData();
		final Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
		cursor.moveToFirst();
		final StationCursorAdapter.Tag tag = new StationCursorAdapter.Tag();
		tag.fillFromFullCursor(cursor);
		if ( tag.isCurrent ) {
			final Intent stationIntent = new Intent(this.getApplicationContext(), CurrentActivity.class);
			stationIntent.putExtra("station", tag);
			startActivity(stationIntent);	
		}
		else {
			final Intent stationIntent = new Intent(this.getApplicationContext(), TideActivity.class);
			stationIntent.putExtra("station", tag);
			startActivity(stationIntent);				
		}
		cursor.close();
		// Finishing means Back from the station screen skips this search screen.
		this.finish();
	}
}
