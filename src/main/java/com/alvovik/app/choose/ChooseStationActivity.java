/*
 * Lets the user pick a station, either for a calling activity or for a home-screen widget, through
 * pager tabs, a typed search, a search suggestion or a GPS option. The intent extras "widget_id",
 * "is_small_widget" and "layout_tag_choosing" set the path. When widget_id is -1, the choice goes
 * back to the caller through setResult. Otherwise it is written to the widget shared preferences,
 * under a prefix plus the widget id, and an update broadcast goes to the small or large widget
 * provider. Typed queries go to ChooseSearchActivity, whose result returns through
 * onActivityResult and follows the same two paths.
 */
package com.alvovik.app.choose;

import static com.alvovik.app.widget.WidgetProvider.LARGE_STATION_ID;
import static com.alvovik.app.widget.WidgetProvider.LARGE_STATION_IS_TIDE;
import static com.alvovik.app.widget.WidgetProvider.SMALL_STATION_ID;
import static com.alvovik.app.widget.WidgetProvider.SMALL_STATION_IS_TIDE;
import static com.alvovik.app.widget.WidgetProvider.WIDGET_PREFERENCES;

import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import com.alvovik.app.R;
import com.alvovik.app.widget.WidgetProviderLarge;
import com.alvovik.app.widget.WidgetProviderSmall;

public class ChooseStationActivity extends SherlockFragmentActivity {
	private ActionBar mActionBar;

	private ViewPager mViewPager;

	/**
	 * Read from the launching intent (default -1) and copied unchanged into every result returned
	 * to the caller.
	 */
	private int layoutTagChoosing;
	public int widgetId; // -1 not a widget, <>-1 the id of the widget
	/**
	 * Picks the widget provider class and the preference key prefixes; it only matters when
	 * widgetId is not -1.
	 */
	public boolean isSmallWidget;

	private ChoosePagesAdapter mTabsAdapter;

	@Override
	protected void onDestroy() {
		// Removes the action bar tabs before the reference is dropped; the null check guards
		// against mActionBar never having been set.
		super.onDestroy();
		mTabsAdapter = null;
		if (mActionBar != null)
			mActionBar.removeAllTabs();
		mActionBar = null;
		mViewPager = null;
		System.gc();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stations_list_layout);

		layoutTagChoosing = getIntent().getIntExtra("layout_tag_choosing", -1);
		widgetId = getIntent().getIntExtra("widget_id", -1);
		isSmallWidget = getIntent().getBooleanExtra("is_small_widget", false);

		mActionBar = getSupportActionBar();
		// The up arrow is shown only when not configuring a widget.
		if (widgetId == -1) {
			mActionBar.setDisplayHomeAsUpEnabled(true); // adding the back arrow
		}
		mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setTitle(R.string.choose_station);

		createUI();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stored so that later getIntent calls, such as in onCreateOptionsMenu, see this intent.
		// ACTION_VIEW carries a chosen suggestion's content URI and ACTION_SEARCH carries a typed
		// query; any other action is ignored.
		setIntent(intent);
		if (intent.getAction() != null
				&& Intent.ACTION_VIEW.equals(intent.getAction())) {
			showSuggestion(intent);
		} else if (intent.getAction() != null
				&& Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			showResults(query);
		}
	}

	private void createUI() {
		mViewPager = (ViewPager) findViewById(R.id.MainViewPager);

		// Color the tab indicator of the title strip
		PagerTabStrip titleIndicator = (PagerTabStrip) mViewPager
				.findViewById(R.id.pager_title_strip);
		titleIndicator
				.setTabIndicatorColor(getResources().getColor(R.color.app_dark_blue_color));

		// The adapter binds itself to the pager; its selected index later decides the tide flag
		// for the GPS option.
		mTabsAdapter = new ChoosePagesAdapter(this, mViewPager);

		mViewPager.setCurrentItem(0);
	}

	private void showResults(String query) {
		// A null or empty query starts nothing, and this activity stays open.
		if (query != null && !query.equals("")) {
			Intent intent = new Intent(getApplicationContext(),
					ChooseSearchActivity.class);
			intent.putExtra("query", query);
			intent.putExtra("is_small_widget", isSmallWidget);
			intent.putExtra("widget_id", widgetId);
			startActivityForResult(intent, Consts.CHOOSE_SEARCH_REQ_CODE);
		}
	}

	private void showSuggestion(Intent intent) {
		Uri data = intent.getData();

		// Only the first row is read. Column 0 is the station id, and column 7 gives the tide flag
		// through "<= 0": a value of 0 gives true and 3 gives false.
		Cursor cursor = getContentResolver().query(data, null, null, null, null);

		cursor.moveToFirst();

		if (widgetId == -1) {
			Intent extraintent = new Intent();
			extraintent.putExtra("station_id_choosing", cursor.getInt(0));
			extraintent.putExtra("layout_tag_choosing", layoutTagChoosing);
			extraintent.putExtra("isTide_choosing", cursor.getInt(7) <= 0);
			setResult(RESULT_OK, extraintent);

			cursor.close();
		} else {
			Intent newIntent;
			if (isSmallWidget) {
				newIntent = new Intent(this,
						WidgetProviderSmall.class);
			} else {
				newIntent = new Intent(this,
						WidgetProviderLarge.class);
			}
			newIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			int[] ids = { widgetId };
			newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			// The extra marks the update broadcast as coming from a station choice.
			newIntent.putExtra("station_chosen", true);

			// Store the chosen station for this widget in shared prefs
			SharedPreferences sharedPrefs = getSharedPreferences(
					WIDGET_PREFERENCES,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (isSmallWidget) {
				// The key is the prefix followed by the widget id, so widget 12 gets its own entry
				// ending in "12".
				editor.putInt(SMALL_STATION_ID + widgetId,
						cursor.getInt(0));
				editor.putBoolean(SMALL_STATION_IS_TIDE + widgetId,
						cursor.getInt(7) <= 0);
			} else {
				editor.putInt(LARGE_STATION_ID + widgetId,
						cursor.getInt(0));
				editor.putBoolean(LARGE_STATION_IS_TIDE + widgetId,
						cursor.getInt(7) <= 0);
			}

			// commit writes synchronously, so the stored station is in place before the broadcast
			// is sent.
			editor.commit();

			cursor.close();

			sendBroadcast(newIntent);
		}

		// Reached on both branches; the widget branch finishes without setting a result.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.choose_station_action_bar,
				menu);

		// When a widget is being configured, the second menu item is hidden.
		if (getIntent().getIntExtra("widget_id", -1) != -1)
			menu.getItem(1).setVisible(false);

		return true;
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, HomeActivity.class);
			// Return to the home activity, clearing the activities above it
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		case R.id.menu_search:
			return onSearchRequested();
		case R.id.menu_gps:
			// Tab index 0 counts as tide, and any other tab counts as not tide.
			boolean isTide = mTabsAdapter.getSelectedNavigationIndex() == 0;

			Intent extraintent = new Intent();
			extraintent.putExtra("layout_tag_choosing", layoutTagChoosing);
			extraintent.putExtra("isTide_choosing", isTide);
			// The caller gets only the GPS flag, the tide flag and the layout tag, with no station
			// id.
			extraintent.putExtra("gps_choosing", true);
			setResult(RESULT_OK, extraintent);

			finish();
			return true;
		}
		// Unmatched items are still reported as handled.
		return true;
	}

	// Handling the onActivityResult for the ChooseSearch call
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Cancelled or other results leave this activity open.
		if (resultCode == RESULT_OK && requestCode == Consts.CHOOSE_SEARCH_REQ_CODE) {
			Intent newIntent;
			if (widgetId == -1) {
				// Extras are added to the returned intent, which is the one passed to setResult.
				intent.putExtra("layout_tag_choosing", layoutTagChoosing);
				// Re-stores the search result's flag, so the extra is present even if the search
				// set none, defaulting to true.
				intent.putExtra("isTide_choosing", intent.getBooleanExtra("isTide_choosing", true));
				setResult(RESULT_OK, intent);
			} else {
				if (isSmallWidget) {
					newIntent = new Intent(this,
							WidgetProviderSmall.class);
				} else {
					newIntent = new Intent(this,
							WidgetProviderLarge.class);
				}
				newIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				int[] ids = { widgetId };
				newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				newIntent.putExtra("station_chosen", true);

				// Store the chosen station for this widget in shared prefs
				SharedPreferences sharedPrefs = getSharedPreferences(
						WIDGET_PREFERENCES,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPrefs.edit();

				if (isSmallWidget) {
					// A result without "station_id_choosing" is stored as -1.
					editor.putInt(SMALL_STATION_ID + widgetId,
							intent.getIntExtra("station_id_choosing", -1));
					editor.putBoolean(SMALL_STATION_IS_TIDE + widgetId, intent
							.getBooleanExtra("isTide_choosing", true));
				} else {
					editor.putInt(LARGE_STATION_ID + widgetId,
							intent.getIntExtra("station_id_choosing", -1));
					editor.putBoolean(LARGE_STATION_IS_TIDE + widgetId, intent
							.getBooleanExtra("isTide_choosing", true));
				}

				editor.commit();

				sendBroadcast(newIntent);
			}

			// Finishes after either branch, so the search result passes on to this activity's
			// caller or to the widget.
			finish();
		}

	}
}
