/*
 * Robolectric tests of StationContentProvider's URIs, each run after TestApp.start. They cover
 * counts per kind, one station's columns, and search by name and by a latitude-longitude box. They
 * also cover adding and removing favorites, updating and deleting a station, and predictions for a
 * tide and a current station, the current one compared with the harmonics library directly.
 */
package com.alvovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alvovik.library.ICurrent;
import com.alvovik.library.StationRef;
import com.alvovik.targets.app.provider.StationContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationContentProviderTest
{
	private ContentResolver mResolver;

	@Before
	public void setUp()
	{
		TestApp.start();
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * An empty argument list is passed as null selection arguments. Projection and sort order are
	 * always null, so the provider's full column set comes back.
	 */
	private Cursor query(String path, String selection, String... args)
	{
		return mResolver.query(Uri.parse(StationContentProvider.CONTENT_URI + path), null, selection,
			args.length == 0 ? null : args, null);
	}

	@Test
	public void listsStationsTidesCurrentsAndOneStation()
	{
		assertEquals(5407, TestApp.count("/stations", null));
		assertEquals(1837, TestApp.count("/currents", null));
		// Tides and currents split the stations, so there are 5407 − 1837 = 3570 tides.
		assertEquals(5407 - 1837, TestApp.count("/tides", null));
		assertEquals(1, TestApp.count("/tides", "name LIKE ?", "The Battery, New York Harbor, New York"));
		// The name matches only among tides, so The Battery is a tide station.
		assertEquals(0, TestApp.count("/currents", "name LIKE ?", "The Battery, New York Harbor, New York"));

		// Station paths take the record number, here 184, not the _id.
		Cursor battery = query("/station/184", null);
		assertTrue(battery.moveToFirst());
		assertEquals("The Battery, New York Harbor, New York", battery.getString(StationContentProvider.NAME_INDEX));
		assertEquals(40.70, battery.getFloat(StationContentProvider.LAT_INDEX), 0.01);
		// The time zone is stored with a leading colon.
		assertEquals(":America/New_York", battery.getString(StationContentProvider.TIMEZONE_INDEX));
		assertEquals(1, battery.getInt(StationContentProvider.ISREFERENCE_INDEX));
		battery.close();
	}

	@Test
	public void searchesByNameAndByBox()
	{
		Cursor byName = query("/stations/search/name/battery", null);
		// The name search must find at least two stations, and each must contain the term when
		// read in lower case.
		assertTrue(byName.getCount() >= 2);
		while (byName.moveToNext())
			assertTrue(byName.getString(StationContentProvider.NAME_INDEX).toLowerCase().contains("battery"));
		byName.close();

		// The path gives low latitude, low longitude, high latitude, high longitude. Every row
		// must fall inside, and The Battery must be among them.
		Cursor box = query("/stations/search/latlon/40.6/-74.1/40.8/-73.9", null);
		boolean battery = false;
		while (box.moveToNext())
		{
			float lat = box.getFloat(StationContentProvider.LAT_INDEX), lng = box.getFloat(StationContentProvider.LNG_INDEX);
			assertTrue(lat >= 40.6f && lat <= 40.8f && lng >= -74.1f && lng <= -73.9f);
			battery |= box.getInt(StationContentProvider.RECORDNUMBER_INDEX) == 184;
		}
		assertTrue(battery);
		box.close();
	}

	@Test
	public void addsListsAndRemovesFavorites()
	{
		assertEquals(0, TestApp.count("/station/184/is_favorite", null));
		// Favorites are added and removed by record number, and the insert passes no values.
		mResolver.insert(Uri.parse(StationContentProvider.CONTENT_URI + "/favorites/add/184"), null);
		mResolver.insert(Uri.parse(StationContentProvider.CONTENT_URI + "/favorites/add/3"), null);
		assertEquals(1, TestApp.count("/station/184/is_favorite", null));
		Cursor favorites = mResolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/favorites"),
			new String[] { "recordNumber", "isCurrent" }, null, null, null);
		assertEquals(2, favorites.getCount());
		favorites.close();
		// Filtered by _id, the favorites list finds The Battery under 185, one more than its
		// record number.
		assertEquals(1, TestApp.count("/favorites", "_id = ?", "185")); // The Battery, by its station _id

		// Delete returns the count of rows removed, one here, and the other favorite stays.
		assertEquals(1, mResolver.delete(Uri.parse(StationContentProvider.CONTENT_URI + "/favorites/del/184"), null, null));
		assertEquals(0, TestApp.count("/station/184/is_favorite", null));
		assertEquals(1, TestApp.count("/favorites", null));
	}

	@Test
	public void updatesAndDeletesStations()
	{
		ContentValues values = new ContentValues();
		values.put("name", "Renamed");
		// The update path carries no id; the selection picks the row by record number.
		assertEquals(1, mResolver.update(Uri.parse(StationContentProvider.CONTENT_URI + "/station/update"), values,
			"recordNumber = ?", new String[] { "184" }));
		Cursor renamed = query("/station/184", null);
		renamed.moveToFirst();
		assertEquals("Renamed", renamed.getString(StationContentProvider.NAME_INDEX));
		renamed.close();

		assertEquals(1, mResolver.delete(Uri.parse(StationContentProvider.CONTENT_URI + "/station/184/delete"), null, null));
		assertEquals(0, TestApp.count("/station/184", null));
		// Deleting one station leaves 5407 − 1 = 5406.
		assertEquals(5406, TestApp.count("/stations", null));
		// getType still answers for the deleted station's URI, so the type does not depend on the
		// row existing.
		assertFalse(mResolver.getType(Uri.parse(StationContentProvider.CONTENT_URI + "/station/184")).isEmpty());
	}

	@Test
	public void predictsForTideAndCurrentStations()
	{
		long jan25 = 1706140800000L; // 2024-01-25 00:00 UTC
		Cursor tide = query("/station/184/prediction/" + jan25, null);
		assertTrue(tide.moveToFirst());
		// Column 1 is 0 for a tide prediction and 1 for a current one.
		assertEquals(0, tide.getInt(1));
		float value = tide.getFloat(2);
		// Column 2 is the value, which must lie between columns 4 and 5, with column 4 below
		// column 5.
		assertTrue(tide.getFloat(4) <= value && value <= tide.getFloat(5) && tide.getFloat(4) < tide.getFloat(5));
		tide.close();

		Cursor hellGate = query("/station/3", null); // Hell Gate, New York: a current station
		hellGate.moveToFirst();
		// The StationRef is built from columns 1 to 7 of the station row, with the two flag
		// columns read as greater than zero.
		StationRef ref = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), hellGate.getInt(1),
			hellGate.getString(2), hellGate.getFloat(3), hellGate.getFloat(4), hellGate.getString(5),
			hellGate.getInt(6) > 0, hellGate.getInt(7) > 0);
		hellGate.close();
		Cursor current = query("/station/3/prediction/" + jan25, null);
		assertTrue(current.moveToFirst());
		assertEquals(1, current.getInt(1));
		ICurrent.CurrentSample sample = HarmonicsFileSI.getInstance().getCurrent(ref).getPrediction(jan25);
		// The provider's speed and direction must match the library's own prediction for the same
		// moment within 0.001.
		assertEquals(sample.speed, current.getFloat(2), 0.001);
		assertEquals(sample.direction, current.getFloat(3), 0.001);
		current.close();

		// An unknown record number gives a null cursor rather than an empty one.
		assertNull(query("/station/999999/prediction/0", null));
	}
}
