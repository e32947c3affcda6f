/*
 * Drives the stations list, search and station-opening screens under Robolectric, and asserts what
 * each shows and which activity it starts next. Each test boots the app through
 * TestApp.startToList, so the provider and the harmonics data are ready before any list loads. The
 * static helpers find a ViewPager page's fragment view, walk it down to its ListView, and wait
 * until the loader has filled it. WidgetTest reuses the same helpers for the station chooser.
 */
package com.alvovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.app.stations.CurrentActivity;
import com.alvovik.app.stations.SearchActivity;
import com.alvovik.app.stations.SearchFragment;
import com.alvovik.app.stations.StationCursorAdapter;
import com.alvovik.app.stations.StationsListActivity;
import com.alvovik.app.stations.TideActivity;
import com.alvovik.targets.app.Defines;
import com.alvovik.targets.app.provider.StationContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StationsListTest
{
	/** The list of a page once its loader has delivered, or null while it shows no stations. */
	static ListView list(ViewGroup page)
	{
		// Depth-first: the first ListView found in child order wins, so a page is expected to hold
		// a single list.
		for (int i = 0; i < page.getChildCount(); i++)
		{
			View child = page.getChildAt(i);
			ListView found = child instanceof ListView ? (ListView) child
				: child instanceof ViewGroup ? list((ViewGroup) child) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static ViewGroup page(FragmentActivity activity, int position)
	{
		// FragmentPagerAdapter tags the fragments it adds as "android:switcher:" plus the pager's
		// view id plus the position, so this reaches the page without holding the adapter. It
		// returns null until that page has been instantiated.
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.MainViewPager + ":" + position);
		return f == null ? null : (ViewGroup) f.getView();
	}

	static ListView loadedList(FragmentActivity activity, int position)
	{
		// The page, its list, and the list being shown are each re-checked on every pass, because
		// the loader can replace the page's content while the main looper idles.
		TestApp.waitFor(() -> page(activity, position) != null && list(page(activity, position)) != null
			&& list(page(activity, position)).isShown());
		return list(page(activity, position));
	}

	static View row(ListView list, int position)
	{
		// Builds a fresh row view from the adapter with no view to recycle, so it works even when
		// the list has not laid out any child for that position.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void pagesListTidesAndCurrentsWithIconAndDistanceAndOpenThem()
	{
		Consts.latitude = 40.7;
		Consts.longitude = -74.0;
		ActivityController<StationsListActivity> controller = TestApp.startToList();
		StationsListActivity activity = controller.get();
		Consts.latitude = 40.7; // the list's own location set-up found no fix and kept these
		Consts.longitude = -74.0;

		ListView tides = loadedList(activity, 0);
		assertTrue(tides.isFastScrollEnabled());
		// More than 20 fast-scroll sections shows that the index is built over the whole tide
		// list, not over a few rows.
		assertTrue(((StationCursorAdapter) tides.getAdapter()).getSections().length > 20);
		View row = row(tides, 0);
		StationCursorAdapter.Tag tag = (StationCursorAdapter.Tag) row.getTag();
		assertEquals(tag.name, ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
		// The distance ends in " mi" because the location set above gives each row a distance to
		// show.
		assertTrue(((TextView) row.findViewById(R.id.distanceView)).getText().toString().endsWith(" mi"));
		assertEquals(R.drawable.ic_tab_tide, shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());

		// The tag's _id is passed as the row id, and the started TideActivity must carry that same
		// value as its station_id extra.
		tides.performItemClick(row, 0, tag._id);
		Intent open = TestApp.nextActivity(TideActivity.class);
		assertEquals(tag._id, open.getIntExtra("station_id", -1));

		ListView currents = loadedList(activity, 1);
		View currentRow = row(currents, 0);
		assertEquals(R.drawable.ic_tab_current,
			shadowOf(((ImageView) currentRow.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		// Here the row id is 0; only the activity class is checked, and the extra for a current
		// station is not.
		currents.performItemClick(currentRow, 0, 0);
		TestApp.nextActivity(CurrentActivity.class);
	}

	@Test
	public void longPressRemovesAFavorite()
	{
		ActivityController<StationsListActivity> controller = TestApp.startToList();
		StationsListActivity activity = controller.get();
		ContentResolver resolver = activity.getContentResolver();
		// Marks record 184 as a favourite through the provider's add path before the favourites
		// page loads, so page 2 lists exactly one station.
		resolver.insert(Uri.parse(StationContentProvider.CONTENT_URI + "/favorites/add/184"), null);
		((android.support.v4.view.ViewPager) activity.findViewById(R.id.MainViewPager)).setCurrentItem(2);

		ListView favorites = loadedList(activity, 2);
		assertEquals(1, favorites.getAdapter().getCount());
		View row = row(favorites, 0);
		assertEquals("The Battery, New York Harbor, New York", ((StationCursorAdapter.Tag) row.getTag()).name);
		favorites.getOnItemLongClickListener().onItemLongClick(favorites, row, 0, 0);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The favourites page shows its empty view once the removal reloads it with no rows. The
		// provider is then queried directly to confirm that the row really went.
		TestApp.waitFor(() -> page(activity, 2).findViewById(R.id.no_stations_found).getVisibility() == View.VISIBLE);
		assertEquals(0, TestApp.count("/station/184/is_favorite", null));
	}

	@Test
	public void searchShowsMatchesAndOpensOne()
	{
		ActivityController<StationsListActivity> controller = TestApp.startToList();
		StationsListActivity activity = controller.get();
		// An empty query must start nothing; only a non-empty query opens the search screen.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
		assertNull(shadowOf(activity).getNextStartedActivity());

		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Hell Gate"));
		Intent search = TestApp.nextActivity(SearchActivity.class);
		// Turned, the screen keeps one list.
		SearchActivity results = Robolectric.buildActivity(SearchActivity.class, search).setup().recreate().get();
		// recreate() destroys and rebuilds the activity, so a fragment added again on the rebuild
		// would show up as a second child here.
		assertEquals(1, ((ViewGroup) results.findViewById(12)).getChildCount());
		ViewGroup content = (ViewGroup) results.getSupportFragmentManager().findFragmentByTag(SearchFragment.TAG).getView();
		TestApp.waitFor(() -> list(content) != null && list(content).getAdapter() != null);
		ListView list = list(content);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertTrue(((Cursor) list.getAdapter().getItem(i)).getString(1).contains("Hell Gate"));
		list.performItemClick(row(list, 0), 0, 0);
		TestApp.nextActivity(CurrentActivity.class);
		// Opening a result also closes the search screen.
		assertTrue(results.isFinishing());

		Searching none = Robolectric.buildActivity(Searching.class,
			new Intent().putExtra("query", "no such station")).setup().get();
		ViewGroup noneContent = (ViewGroup) none.getSupportFragmentManager().findFragmentByTag(SearchFragment.TAG).getView();
		TestApp.waitFor(() -> noneContent.findViewById(R.id.no_stations_found).getVisibility() == View.VISIBLE);
		assertNull(list(noneContent));

		// Up goes back to the list and starts no new search.
		shadowOf(none).clickMenuItem(android.R.id.home);
		TestApp.nextActivity(StationsListActivity.class);
		assertEquals(0, none.searches);
	}

	/** The search screen, counting the searches it asks the system for. */
	public static class Searching extends SearchActivity
	{
		/**
		 * Counts calls instead of running the real search request, so the test can tell whether
		 * any screen asked the system for a new search.
		 */
		int searches;

		@Override
		public boolean onSearchRequested()
		{
			searches++;
			// Returning true without calling super reports the request as handled, and no system
			// search UI opens.
			return true;
		}
	}

	@Test
	public void suggestionsAndTheShowStationActionOpenTheStation()
	{
		ActivityController<StationsListActivity> controller = TestApp.startToList();
		StationsListActivity activity = controller.get();
		ContentResolver resolver = activity.getContentResolver();
		// Queries the provider's suggestion path with the same LIKE selection a search box would
		// use. The provider answers with the SearchManager suggestion columns.
		Cursor suggestions = resolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
			null, "name LIKE '%'||?||'%'", new String[] { "Battery, New York" }, null);
		assertTrue(suggestions.moveToFirst());
		int recordNumber = suggestions.getInt(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		assertEquals(R.drawable.ic_tab_tide, suggestions.getInt(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
		suggestions.close();

		controller.newIntent(new Intent(Intent.ACTION_VIEW,
			Uri.parse(StationContentProvider.CONTENT_URI + "/station/" + recordNumber)));
		// The suggestion's intent-data id, sent back in a VIEW URI, must open TideActivity on
		// record 184, the record the favourites test adds as The Battery.
		assertEquals(184, ((StationCursorAdapter.Tag) TestApp.nextActivity(TideActivity.class).getSerializableExtra("station")).recordNumber);

		StationsListActivity show = Robolectric.buildActivity(StationsListActivity.class,
			new Intent(Defines.SHOW_STATION_INTENT_ACTION).putExtra("stationRecordNumber", 3)).setup().get();
		assertNotNull(TestApp.nextActivity(CurrentActivity.class).getSerializableExtra("station"));
		assertTrue(show.isFinishing());
	}
}
