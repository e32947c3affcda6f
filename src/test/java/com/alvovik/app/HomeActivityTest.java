/*
 * Robolectric tests of the home screen, each run after TestApp.start. One test chooses a station
 * for an empty box through the chooser's result, then checks the box's name, its tide graph, the
 * saved preference and the screen a tap opens. The other checks that the closest-station boxes
 * fill in on a location fix and that returning from settings rebuilds the graphs.
 */
package com.alvovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvovik.app.choose.ChooseStationActivity;
import com.alvovik.app.stations.StationCursorAdapter;
import com.alvovik.app.stations.TideActivity;
import com.alvovik.views.TideView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	private HomeActivity mHome;

	@Before
	public void setUp()
	{
		TestApp.start();
		mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	private View box(int i)
	{
		return ((ViewGroup) mHome.findViewById(R.id.home_boxes)).getChildAt(i);
	}

	private String boxName(int i)
	{
		return ((TextView) box(i).findViewById(R.id.home_box_name)).getText().toString();
	}

	private View boxGraph(int i)
	{
		// The box's graph view, or null while the box has none.
		return ((ViewGroup) box(i).findViewById(R.id.home_box_graph)).getChildAt(0);
	}

	@Test
	public void chosenStationShowsInItsBoxAndOpens()
	{
		// Box 2 starts empty because the default preference holds only two pairs.
		assertEquals(mHome.getString(R.string.choose_station), boxName(2));
		box(2).performLongClick();
		Intent choose = TestApp.nextActivity(ChooseStationActivity.class);
		assertEquals(2, choose.getIntExtra("layout_tag_choosing", -1));

		Intent result = new Intent().putExtra("layout_tag_choosing", 2).putExtra("isTide_choosing", true)
			.putExtra("station_id_choosing", 185); // _id of The Battery, record 184
		// The result goes through onActivityResult as if the chooser had returned it.
		shadowOf(mHome).receiveResult(choose, Activity.RESULT_OK, result);
		assertEquals("The Battery, New York Harbor, New York", boxName(2));
		assertTrue(boxGraph(2) instanceof TideView);
		assertTrue(mHome.getSharedPreferences(Consts.MY_PREFERENCES, 0).getString(Consts.HOME_STATIONS_IDS, "")
			.contains("185:true"));

		box(2).performClick();
		Intent open = TestApp.nextActivity(TideActivity.class);
		assertTrue(open.getBooleanExtra("from_home", false));
		assertEquals(184, ((StationCursorAdapter.Tag) open.getSerializableExtra("station")).recordNumber);
	}

	@Test
	public void closestStationBoxFollowsTheLocation()
	{
		// Before any fix, neither closest box finds a station.
		assertEquals(mHome.getString(R.string.no_closest_station), boxName(0));
		assertEquals(mHome.getString(R.string.no_closest_station), boxName(1));

		// A fix in New York Harbor: the closest tide and current stations show.
		android.location.Location fix = new android.location.Location("gps");
		fix.setLatitude(40.70);
		fix.setLongitude(-74.02);
		shadowOf((android.location.LocationManager) mHome.getSystemService(android.content.Context.LOCATION_SERVICE))
			.simulateLocation(fix);
		// Running the main looper's queued work lets the location callback redraw the closest
		// boxes before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(boxGraph(0) instanceof TideView);
		assertTrue(boxName(1), boxName(1).contains("Current"));

		// Back from the settings, the boxes are drawn anew.
		View before = boxGraph(0);
		shadowOf(mHome).clickMenuItem(R.id.menu_settings);
		Intent settings = TestApp.nextActivity(HomeSettingsActivity.class);
		shadowOf(mHome).receiveResult(settings, Activity.RESULT_OK, null);
		// drawBox removes the old graph and adds a new view, so a redraw yields a different
		// object.
		assertNotSame(before, boxGraph(0));
	}
}
