/*
 * Robolectric tests of the station screens, opened as a list row would open them. The tide screen
 * must show its graph, sun-and-moon line, date bar and a height in feet. It also toggles the
 * favorite, shows the sun-and-moon area, opens details and handles picked dates. The current
 * screen shows its graph and direction arrow, takes favorites and details, and survives a picked
 * date with one day shown. The details screen builds an HTML page of events and station info.
 */
package com.alvovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alvovik.app.details.DetailsActivity;
import com.alvovik.app.stations.CurrentActivity;
import com.alvovik.app.stations.StationCursorAdapter;
import com.alvovik.app.stations.TideActivity;
import com.alvovik.library.ITide;
import com.alvovik.targets.app.provider.StationContentProvider;
import com.alvovik.views.CurrDirectionView;
import com.alvovik.views.CurrentView;
import com.alvovik.views.DateView;
import com.alvovik.views.SunAndMoonView;
import com.alvovik.views.TideView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StationScreensTest
{
	@Before
	public void setUp()
	{
		TestApp.start();
	}

	/**
	 * Searches only direct children and returns the first of the given type, or null.
	 */
	private static View child(ViewGroup parent, Class<?> type)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
			if (type.isInstance(parent.getChildAt(i)))
				return parent.getChildAt(i);
		return null;
	}

	@Test
	public void tideScreenShowsGraphHeightAndDatesAndTakesItsMenu()
	{
		// Opened from the tides list, which passes the row's _id: 185 is The Battery.
		TideActivity tide = Robolectric.buildActivity(TideActivity.class,
			new Intent().putExtra("station_id", 185)).setup().get();
		// The screen fills in after setup returns, so the test waits for the height view to exist.
		TestApp.waitFor(() -> tide.findViewById(R.id.TideValue) != null);
		assertEquals("The Battery, New York Harbor, New York", tide.getTitle().toString());
		assertTrue(child((ViewGroup) tide.findViewById(R.id.tideCurrentGraphArea), TideView.class) != null);
		assertTrue(child((ViewGroup) tide.findViewById(R.id.tideCurrentTimeLineArea), SunAndMoonView.class) != null);
		assertTrue(child((ViewGroup) tide.findViewById(R.id.tideCurrentDateArea), DateView.class) != null);
		// One made from a layout's attributes opens its picker too.
		new DateView(tide, Robolectric.buildAttributeSet().build()).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		String height = ((TextView) tide.findViewById(R.id.TideValue)).getText().toString();
		// The height has two decimals and ends in " ft", for example "  3.45 ft" or "-0.20 ft".
		assertTrue(height, height.matches(" *-?\\d+\\.\\d\\d ft"));

		assertEquals(0, TestApp.count("/station/184/is_favorite", null));
		// The same menu item adds the favorite and, pressed again, removes it.
		shadowOf(tide).clickMenuItem(R.id.add_to_favorites);
		assertEquals(1, TestApp.count("/station/184/is_favorite", null));
		shadowOf(tide).clickMenuItem(R.id.add_to_favorites);
		assertEquals(0, TestApp.count("/station/184/is_favorite", null));

		shadowOf(tide).clickMenuItem(R.id.sunmoon_menu_item);
		// The sun-and-moon menu item makes the time-line area visible.
		assertEquals(View.VISIBLE, tide.findViewById(R.id.tideCurrentTimeLineArea).getVisibility());

		shadowOf(tide).clickMenuItem(R.id.details);
		Intent details = TestApp.nextActivity(DetailsActivity.class);
		// The details screen receives the tag of the station shown, record 184.
		assertEquals(184, ((StationCursorAdapter.Tag) details.getSerializableExtra("station")).recordNumber);

		// Dates from 2008 to 2080 reopen the screen on that day; others are refused. The picker
		// reports each choice twice, and the second report is passed over.
		tide.onDateSet(null, 2090, 0, 1);
		tide.onDateSet(null, 2090, 0, 1);
		assertEquals(tide.getString(R.string.alert_prev_date_max),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tide.onDateSet(null, 2007, 0, 1);
		tide.onDateSet(null, 2007, 0, 1);
		assertEquals(tide.getString(R.string.alert_prev_date_min),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tide.onDateSet(null, 2030, 5, 1);
		Intent relaunch = TestApp.nextActivity(TideActivity.class);
		assertEquals(1906502400000L, relaunch.getLongExtra("time", 0)); // 2030-06-01 00:00 UTC
		// The accepted date starts a new TideActivity with the time extra and finishes this one.
		assertTrue(tide.isFinishing());
	}

	@Test
	public void currentScreenShowsSpeedGraphAndDirection()
	{
		// Opened from the currents list: _id 4 is Hell Gate.
		CurrentActivity current = Robolectric.buildActivity(CurrentActivity.class,
			new Intent().putExtra("station_id", 4)).setup().get();
		// Waits for the main view, which appears once the station has loaded.
		TestApp.waitFor(() -> current.findViewById(R.id.tideCurrentMain) != null);
		// _id 4 opens Hell Gate, whose record number is 3.
		assertTrue(current.getTitle().toString().startsWith("Hell Gate"));
		assertNotNull(child((ViewGroup) current.findViewById(R.id.tideCurrentGraphArea), CurrentView.class));
		assertNotNull(child((ViewGroup) current.findViewById(R.id.tideCurrentDisplayArea), CurrDirectionView.class));
		shadowOf(current).clickMenuItem(R.id.add_to_favorites);
		assertEquals(1, TestApp.count("/station/3/is_favorite", null));
		shadowOf(current).clickMenuItem(R.id.details);
		TestApp.nextActivity(DetailsActivity.class);

		// Below other views, the arrow stays inside its own height.
		CurrDirectionView below = new CurrDirectionView(current, null);
		// Laid out with its top at 100 and a height of 200 in its parent.
		below.layout(0, 100, 200, 300);
		RectF[] arrow = new RectF[1];
		// The canvas subclass records the destination rectangle of the arrow bitmap instead of
		// drawing it.
		below.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint)
			{
				arrow[0] = new RectF(dst);
			}
		});
		// The arrow's bottom must lie within the view's height of 200 in its own coordinates, not
		// offset by its top of 100.
		assertTrue(arrow[0].bottom <= below.getHeight());

		// With one day shown, a picked date still lets the graph scroll past its end.
		current.getSharedPreferences(Consts.MY_PREFERENCES, 0).edit().putInt(Consts.PREVISION_DAYS, 1).commit();
		CurrentActivity oneDay = Robolectric.buildActivity(CurrentActivity.class,
			new Intent().putExtra("station_id", 4)).setup().get();
		// No assertion follows: picking a date and then moving the graph back by 300 must run
		// without throwing.
		TestApp.waitFor(() -> oneDay.findViewById(R.id.tideCurrentMain) != null);
		((DateView) child((ViewGroup) oneDay.findViewById(R.id.tideCurrentDateArea), DateView.class)).onDateSet(null, 2024, 0, 25);
		((CurrentView) child((ViewGroup) oneDay.findViewById(R.id.tideCurrentGraphArea), CurrentView.class)).moveByDelta(-300);
	}

	@Test
	public void detailsListTheEventsAndTheStationInfo()
	{
		StationCursorAdapter.Tag battery = new StationCursorAdapter.Tag();
		Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(StationContentProvider.CONTENT_URI + "/station/184"),
			null, null, null, null);
		c.moveToFirst();
		// The tag is filled from the full station row, the same columns the provider returns for
		// /station/184.
		battery.fillFromFullCursor(c);
		c.close();
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
			new Intent().putExtra("station", battery).putExtra("time", 1706313600000L)).setup().get(); // 2024-01-27 UTC
		ViewGroup main = (ViewGroup) details.findViewById(R.id.tideCurrentDetailsMain);
		// The details page is read as the HTML last loaded into the WebView.
		String page = shadowOf((WebView) main.getChildAt(0)).getLastLoadDataWithBaseURL().data;
		// Each kind of row must appear in the page as a class attribute.
		for (String row : new String[] { "daterow", "high", "low", "sunrise", "sunset" })
			assertTrue(row, page.contains("class=\"" + row + "\""));
		// Its first day has no moonrise, and no row stands for one.
		assertFalse(page.contains("1970,") || page.contains("1969,"));
		assertTrue(page.contains(details.getString(R.string.high_tide)));
		// The Battery shows as a reference station, with Mean Lower Low Water as its metadata
		// text.
		assertEquals("Reference station", ((TextView) details.findViewById(R.id.DetailStationType)).getText().toString());
		assertEquals("Mean Lower Low Water",
			((TextView) details.findViewById(R.id.DetailStationInfoFromMetadata)).getText().toString());
	}
}
