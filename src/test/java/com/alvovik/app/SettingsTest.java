/*
 * Robolectric test of the stations-list settings screen. It changes units and days, and checks
 * that distance order is refused without a location and kept with one. It then returns to the list
 * and checks that the rows are sorted nearest first, with distances in kilometres.
 */
package com.alvovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.app.stations.StationCursorAdapter;
import com.alvovik.app.stations.StationsListActivity;
import com.alvovik.app.stations.StationsListSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Test
	public void listSettingsChangeUnitsDaysAndOrder()
	{
		StationsListActivity list = TestApp.startToList().get();
		shadowOf(list).clickMenuItem(R.id.menu_settings);
		Intent open = TestApp.nextActivity(StationsListSettingsActivity.class);
		// The settings activity is built from the intent the list sent, so it starts as the menu
		// opened it.
		StationsListSettingsActivity settings = Robolectric.buildActivity(StationsListSettingsActivity.class, open).setup().get();
		SharedPreferences prefs = settings.getSharedPreferences(Consts.MY_PREFERENCES, 0);

		settings.findViewById(R.id.SettingsMetersLayout).performClick();
		settings.findViewById(R.id.SettingsOneDayLayout).performClick();
		// Meters is stored as unit 1 and one day as 1, in the same preference file the home screen
		// reads.
		assertEquals(1, prefs.getInt(Consts.UNITS, 0));
		assertEquals(1, prefs.getInt(Consts.PREVISION_DAYS, 7));

		// Without a location, distance order is refused.
		Consts.latitude = 0;
		settings.findViewById(R.id.SettingsDistanceLayout).performClick();
		assertEquals(settings.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
		assertEquals("ALPHABET", prefs.getString(Consts.LISTING_ORDER, "ALPHABET"));

		Consts.latitude = 40.7;
		Consts.longitude = -74.0;
		settings.findViewById(R.id.SettingsDistanceLayout).performClick();
		assertEquals("DISTANCE", prefs.getString(Consts.LISTING_ORDER, "ALPHABET"));

		// Back in the list, the pages are built anew: nearest first, in kilometres.
		settings.finish();
		// Delivering the result for the captured request makes the list rebuild its pages.
		shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
		ListView tides = StationsListTest.loadedList(list, 0);
		assertTrue(!tides.isFastScrollEnabled());
		StationCursorAdapter.Tag first = (StationCursorAdapter.Tag) StationsListTest.row(tides, 0).getTag();
		StationCursorAdapter.Tag second = (StationCursorAdapter.Tag) StationsListTest.row(tides, 1).getTag();
		// Near 40.7, -74.0, the first two rows are in non-decreasing distance and the first lies
		// under 5.
		assertTrue(first.distance <= second.distance && first.distance < 5);
		assertTrue(((TextView) StationsListTest.row(tides, 0).findViewById(R.id.distanceView)).getText().toString().endsWith(" Km"));
	}
}
