package com.alvovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.alvovik.library.ICurrent;
import com.alvovik.library.IStation;
import com.alvovik.library.ITide;
import com.alvovik.library.StationRef;
import com.alvovik.targets.app.provider.StationContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native tide library as the app reaches it: station rows, the Java wrappers, the provider. */
@RunWith(RobolectricTestRunner.class)
public class TideEngineTest
{
	private static final long JAN_25_2024 = 1706140800000L; // 2024-01-25 00:00 UTC
	private static final int BATTERY = 184; // The Battery, New York Harbor: a reference tide station
	private static final int HELL_GATE = 3; // Hell Gate, New York: a reference current station, knots^2

	private ContentResolver mResolver;

	@Before
	public void setUp()
	{
		TestApp.start();
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private StationRef ref(int recordNumber)
	{
		Cursor c = mResolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/station/" + recordNumber), null,
			null, null, null);
		c.moveToFirst();
		StationRef ref = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), c.getInt(1), c.getString(2),
			c.getFloat(3), c.getFloat(4), c.getString(5), c.getInt(6) > 0, c.getInt(7) > 0);
		c.close();
		return ref;
	}

	@Test
	public void tideEventsAlternateAtTheExtremesOfThePrediction()
	{
		ITide tide = HarmonicsFileSI.getInstance().getTide(ref(BATTERY));
		ITide.TideSample[][] events = tide.getDailyEvents(JAN_25_2024);
		ITide.TideSample[] lows = events[ITide.LOW_LEVEL_EVENTS], highs = events[ITide.HIGH_LEVEL_EVENTS];
		assertTrue(highs.length >= 1 && lows.length >= 1);
		for (ITide.TideSample high : highs)
		{
			assertEquals(tide.getPrediction(high.time), high.value, 0.001);
			assertTrue(tide.getPrediction(high.time - 600000) < high.value);
			assertTrue(tide.getPrediction(high.time + 600000) < high.value);
		}
		for (ITide.TideSample low : lows)
		{
			assertTrue(tide.getPrediction(low.time - 600000) > low.value);
			assertTrue(tide.getPrediction(low.time + 600000) > low.value);
		}
		// Semidiurnal: highs about 12.4 hours apart, a low between them, all within the day.
		assertEquals(2, highs.length);
		double hours = (highs[1].time - highs[0].time) / 3600000.0;
		assertTrue("hours between highs: " + hours, hours > 11.5 && hours < 13.5);
		assertTrue(lows[0].time < highs[1].time && lows[lows.length - 1].time > highs[0].time);
		assertTrue(highs[0].time >= JAN_25_2024 && highs[1].time < JAN_25_2024 + 86400000L);

		float[] week = tide.getWeekTidePrediction(JAN_25_2024);
		assertEquals(7 * 480, week.length);
		assertEquals(tide.getPrediction(JAN_25_2024 + 100 * 180000L), week[100], 0.0001);
		assertEquals(3 * 480, tide.getArbitraryDaysTidePrediction(JAN_25_2024, 3).length);
	}

	@Test
	public void currentEventsAreFloodEbbAndSlack()
	{
		ICurrent current = HarmonicsFileSI.getInstance().getCurrent(ref(HELL_GATE));
		ICurrent.CurrentSample[][] events = current.getDailyEvents(JAN_25_2024);
		assertTrue(events[ICurrent.FLOOD_EVENTS].length >= 1 && events[ICurrent.EBB_EVENTS].length >= 1);
		for (ICurrent.CurrentSample flood : events[ICurrent.FLOOD_EVENTS])
		{
			assertTrue(flood.speed > 0);
			assertEquals(50, flood.direction, 0);
			assertTrue(current.getPrediction(flood.time + 600000).speed < flood.speed);
		}
		for (ICurrent.CurrentSample ebb : events[ICurrent.EBB_EVENTS])
		{
			assertTrue(ebb.speed < 0);
			assertEquals(230, current.getPrediction(ebb.time).direction, 0);
		}
		assertTrue(events[ICurrent.SLACK_EVENTS].length >= 3);
		for (ICurrent.CurrentSample slack : events[ICurrent.SLACK_EVENTS])
			assertEquals(0, current.getPrediction(slack.time).speed, 0.05);
		assertEquals(7 * 480, current.getWeekCurrentPrediction(JAN_25_2024).length);
	}

	@Test
	public void sunAndMoonMatchTheAlmanac()
	{
		IStation battery = HarmonicsFileSI.getInstance().getTide(ref(BATTERY));
		// New York, 20 June 2024: sunrise 05:25 and sunset 20:31 EDT (09:25 and 00:31 UTC).
		IStation.RiseAndSet sun = battery.getSunsetAndSunrise(1718841600000L); // 2024-06-20 00:00 UTC
		assertEquals(1718875500000L, sun.riseTime, 180000);
		assertEquals(1718843460000L, sun.setTime, 180000);
		IStation.RiseAndSet moon = battery.getMoonsetAndMoonrise(JAN_25_2024);
		assertTrue(moon.riseTime != null || moon.setTime != null);
		// Full moon 25 January 2024 17:54 UTC, new moon 11 January 2024 11:57 UTC.
		assertEquals(IStation.MOON_FULL, battery.getMoonPhase(1706205240000L));
		assertEquals(IStation.MOON_NEW, battery.getMoonPhase(1704974220000L));
		// Near the pole in midsummer the sun neither rises nor sets.
		Cursor north = mResolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/tides"), null, "lat > ?",
			new String[] { "70" }, null);
		assertTrue(north.moveToFirst());
		IStation arctic = HarmonicsFileSI.getInstance().getTide(ref(north.getInt(1)));
		north.close();
		IStation.RiseAndSet midnightSun = arctic.getSunsetAndSunrise(1718841600000L);
		assertNull(midnightSun.riseTime);
		assertNull(midnightSun.setTime);
	}

	@Test
	public void metadataNamesTheTypeReferenceAndDatum()
	{
		IStation battery = HarmonicsFileSI.getInstance().getTide(ref(BATTERY));
		assertEquals("Reference station", battery.getMetadataByName("Type"));
		assertEquals("Mean Lower Low Water", battery.getMetadataByName("Datum"));
		assertNull(battery.getMetadataByName("Reference"));
		IStation sub = HarmonicsFileSI.getInstance().getTide(ref(3648)); // North Point (sub) of San Francisco
		assertEquals("Subordinate station", sub.getMetadataByName("Type"));
		assertEquals("San Francisco, San Francisco Bay, California", sub.getMetadataByName("Reference"));
		assertNull(sub.getMetadataByName("Other"));
	}

	@Test
	public void providerPredictsForTideAndCurrentStations()
	{
		Cursor tide = mResolver.query(
			Uri.parse(StationContentProvider.CONTENT_URI + "/station/" + BATTERY + "/prediction/" + JAN_25_2024), null,
			null, null, null);
		assertTrue(tide.moveToFirst());
		assertEquals(0, tide.getInt(1));
		float value = tide.getFloat(2);
		assertTrue(tide.getFloat(4) <= value && value <= tide.getFloat(5) && tide.getFloat(4) < tide.getFloat(5));
		tide.close();

		Cursor current = mResolver.query(
			Uri.parse(StationContentProvider.CONTENT_URI + "/station/" + HELL_GATE + "/prediction/" + JAN_25_2024), null,
			null, null, null);
		assertTrue(current.moveToFirst());
		assertEquals(1, current.getInt(1));
		ICurrent.CurrentSample sample = HarmonicsFileSI.getInstance().getCurrent(ref(HELL_GATE)).getPrediction(JAN_25_2024);
		assertEquals(sample.speed, current.getFloat(2), 0.001);
		assertEquals(sample.direction, current.getFloat(3), 0.001);
		current.close();

		assertNull(mResolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/station/999999/prediction/0"), null,
			null, null, null));
	}
}
