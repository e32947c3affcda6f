/*
 * Hosts a ChooseSearchFragment that searches stations by the name in the starting intent's "query"
 * extra and lets the user pick one. Later intents arrive through onNewIntent. An ACTION_SEARCH
 * intent reruns the fragment's search with its new query. An ACTION_VIEW intent looks up the
 * suggested row and returns it as the activity result. The widget extras are kept in public
 * fields.
 */
package com.alvovik.app.choose;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alvovik.app.HomeActivity;
import com.alvovik.app.R;

public class ChooseSearchActivity extends SherlockFragmentActivity {

	public boolean isSmallWidget;
	
	private FrameLayout mContentView;
	private String mQuery;
	private ChooseSearchFragment mFragment;

	/**
	 * Read from the widget_id extra; -1 means no widget is being configured, and only then is the
	 * Up button shown.
	 */
	public int widgetId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mQuery = getIntent().getStringExtra("query");
		widgetId = getIntent().getIntExtra("widget_id", -1);
		isSmallWidget = getIntent().getBooleanExtra("is_small_widget", false);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		if(widgetId == -1) { //Not choosing station for a widget
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mContentView = new FrameLayout(this);
		mContentView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		// Container id for the search fragment
		mContentView.setId(12);
		setContentView(mContentView);

		Bundle fragArguments = new Bundle();
		fragArguments.putString("query", mQuery);

		FragmentManager fm = getSupportFragmentManager();
		// A recreated activity finds the restored fragment and adds no second one.
		mFragment = ChooseSearchFragment.findOrCreateRetainFragment(fm, fragArguments);
		if (!mFragment.isAdded()) {
			FragmentTransaction ft = fm.beginTransaction();
			// Added under ChooseSearchFragment.TAG, which is the tag that findOrCreateRetainFragment
			// looks up.
			ft.add(mContentView.getId(), mFragment,
					ChooseSearchFragment.TAG);
			ft.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.station_list_action_bar, menu);
		// Hides the second item of the shared station-list menu; the index depends on the item
		// order in that menu resource.
		menu.getItem(1).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items not handled below also return true, so they count as consumed.
		boolean isOK = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			// app icon in Action Bar clicked; go home
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP with NEW_TASK brings back an existing HomeActivity and removes the
			// activities above it, this one included.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case R.id.menu_search:
			// Returns whatever onSearchRequested reports, which is false when the search UI could
			// not be started.
			isOK = onSearchRequested();
			break;
		}
		return isOK;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	private void handleIntent(Intent i) {
		// Intents with any other action, or with no action, are ignored.
		if (i.getAction() != null && Intent.ACTION_SEARCH.equals(i.getAction())) {

			mFragment.onNewSearch(i.getStringExtra(SearchManager.QUERY));
		} else if (i.getAction() != null
				&& Intent.ACTION_VIEW.equals(i.getAction())) {
			showSuggestion(i);
		}
	}

	/**
	 * Queries the suggestion's content URI and reads only the first row, taking column 0 as the
	 * station id.
	 */
	private void showSuggestion(Intent intent) {

		// Return the chosen station to the calling activity
		Uri data = intent.getData();
		Cursor sug = getContentResolver().query(data, null, null, null,
				null);
		// The cursor is moved to its first row before any read; a positive value in column 7 sets
		// isTide_choosing to false, and 0 or less sets it to true.
		sug.moveToFirst();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("station_id_choosing", sug.getInt(0));
		// Depends on the order of the columns
		resultIntent.putExtra("isTide_choosing", sug.getInt(7) <= 0);
		setResult(Activity.RESULT_OK, resultIntent);
		// The cursor is closed once its values have been copied into the result intent.
		sug.close();
		this.finish();
	}

}
