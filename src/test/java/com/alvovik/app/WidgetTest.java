/*
 * Exercises the home-screen widgets end to end under Robolectric. Each step sends the broadcasts a
 * launcher would send and then fires the update alarm that the provider schedules, because that
 * alarm's intent carries the work that redraws the widget. setUp boots the app with no location,
 * so a widget's first update shows its error layout, and inNewYorkHarbor supplies a fix for the
 * later updates. Widget settings are read back from the provider's shared preferences under keys
 * made of a prefix plus the widget id.
 */
package com.alvovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovik.app.choose.ChooseSearchActivity;
import com.alvovik.app.choose.ChooseSearchFragment;
import com.alvovik.app.choose.ChooseStationActivity;
import com.alvovik.app.widget.WidgetConfigurationActivity;
import com.alvovik.app.widget.WidgetProvider;
import com.alvovik.app.widget.WidgetProviderLarge;
import com.alvovik.app.widget.WidgetProviderSmall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
	/**
	 * The data scheme of the small widget's alarm intent; alarm() uses the scheme to tell the two
	 * providers' alarms apart.
	 */
	private static final String SMALL_SCHEME = "tidecurrent_app_widget_small";

	private Application mApp;
	private ShadowAppWidgetManager mWidgets;
	private ShadowAlarmManager mAlarms;

	@Before
	public void setUp()
	{
		TestApp.start();
		mApp = RuntimeEnvironment.getApplication();
		mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
		// Makes each update inflate its views again instead of applying them to the old ones, so a
		// switch from the error layout to the values layout shows up in getViewFor.
		mWidgets.setAlwaysRecreateViewsDuringUpdate(true);
		mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
	}

	private String text(int widgetId, int viewId)
	{
		return ((TextView) mWidgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	/** Adds a widget as the home screen does: the update broadcast, then the update alarm it sets. */
	private int addWidget(Class<? extends WidgetProvider> provider, int initialLayout)
	{
		int id = mWidgets.createWidget(provider, initialLayout);
		// Sends the update broadcast and then fires the alarm that broadcast schedules, so the new
		// id's views hold real content when this returns.
		update(provider, id);
		return id;
	}

	private void update(Class<? extends WidgetProvider> provider, int id)
	{
		mApp.sendBroadcast(new Intent(mApp, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		fireAlarm(provider);
	}

	/**
	 * Robolectric's manifest receivers leave out data schemes, and take explicit broadcasts for
	 * either provider: the provider's own alarm intent is sent to it.
	 */
	private void fireAlarm(Class<? extends WidgetProvider> provider)
	{
		// Any provider other than the small one is taken to use the large scheme.
		String scheme = provider == WidgetProviderSmall.class ? SMALL_SCHEME : "tidecurrent_app_widget_large";
		// The update broadcast may schedule its alarm only after background work, so this polls
		// until the alarm exists.
		TestApp.waitFor(() -> alarm(scheme) != null);
		// Copies the scheduled intent and sets the provider as its component, so the broadcast is
		// delivered to that receiver regardless of the scheme.
		mApp.sendBroadcast(new Intent(alarm(scheme)).setComponent(new android.content.ComponentName(mApp, provider)));
		// Drains the main looper so the receiver has run before the caller reads the views.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private Intent alarm(String scheme)
	{
		// Returns the saved intent of the first scheduled alarm whose PendingIntent carries this
		// scheme, or null when none does. A widget deletion is checked through that null.
		for (ShadowAlarmManager.ScheduledAlarm a : mAlarms.getScheduledAlarms())
			if (scheme.equals(shadowOf(a.operation).getSavedIntent().getScheme()))
				return shadowOf(a.operation).getSavedIntent();
		return null;
	}

	private void inNewYorkHarbor()
	{
		Consts.latitude = 40.70;
		Consts.longitude = -74.02;
	}

	@Test
	public void smallWidgetShowsTheClosestStationOrItsErrorAndUpdates()
	{
		int id = addWidget(WidgetProviderSmall.class, R.layout.app_widget_small_loading);
		// No location: the error layout.
		assertEquals(mApp.getString(R.string.tides), text(id, R.id.HomeWidgetStationNameText));
		assertNotNull(mWidgets.getViewFor(id).findViewById(R.id.HomeWidgetGPSButton));
		assertNull(mWidgets.getViewFor(id).findViewById(R.id.HomeWidgetFirstPrevisionValues));

		// The periodic update, once a location is known, shows the closest tide station.
		inNewYorkHarbor();
		update(WidgetProviderSmall.class, id);
		TestApp.waitFor(() -> mWidgets.getViewFor(id).findViewById(R.id.HomeWidgetFirstPrevisionValues) != null);
		assertEquals("The Battery, New York Harbor, New York", text(id, R.id.HomeWidgetStationNameText));
		assertTrue(text(id, R.id.HomeWidgetValueText).endsWith(" ft"));
		assertFalse(text(id, R.id.HomeWidgetFirstPrevisionValues).isEmpty());
		assertFalse(text(id, R.id.HomeWidgetSecondPrevisionValues).isEmpty());

		// Deleting it drops its settings and its alarm.
		mApp.getSharedPreferences(WidgetProvider.WIDGET_PREFERENCES, 0).edit().putInt(WidgetProvider.SMALL_UNIT + id, 1).commit();
		mApp.sendBroadcast(new Intent(mApp, WidgetProviderSmall.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		TestApp.waitFor(() -> alarm(SMALL_SCHEME) == null);
		assertFalse(mApp.getSharedPreferences(WidgetProvider.WIDGET_PREFERENCES, 0).contains(WidgetProvider.SMALL_UNIT + id));
	}

	@Test
	public void largeWidgetShowsTheGraphDateAndDay()
	{
		// Added before any location is set, this widget gets the error layout, which also has no
		// prevision values.
		int errorId = addWidget(WidgetProviderLarge.class, R.layout.app_widget_large_loading);
		assertNull(mWidgets.getViewFor(errorId).findViewById(R.id.HomeWidgetFirstPrevisionValues));

		inNewYorkHarbor();
		// Created without addWidget so that its size can be given before its first update.
		int id = mWidgets.createWidget(WidgetProviderLarge.class, R.layout.app_widget_large_loading);
		resize(id, 200);
		update(WidgetProviderLarge.class, id);
		TestApp.waitFor(() -> mWidgets.getViewFor(id).findViewById(R.id.WidgetImage) != null
			&& ((ImageView) mWidgets.getViewFor(id).findViewById(R.id.WidgetImage)).getDrawable() != null);
		assertEquals("The Battery, New York Harbor, New York", text(id, R.id.HomeWidgetStationNameText));
		assertTrue(((ImageView) mWidgets.getViewFor(id).findViewById(R.id.WidgetImage)).getDrawable() instanceof BitmapDrawable);
		assertFalse(text(id, R.id.WidegtDayTextView).isEmpty());
		assertFalse(text(id, R.id.WidegtDateTextView).isEmpty());

		// Made smaller twice, it drops the graph for the next two events.
		resize(id, 150);
		resize(id, 100);
		// The level is stored per widget id: the 200 → 150 → 100 shrinks raise it from 0 to 2.
		assertEquals(2, mApp.getSharedPreferences(WidgetProvider.WIDGET_PREFERENCES, 0).getInt(WidgetProvider.LARGE_RESIZE_LEVEL + id, 0));
		// With the graph dropped, the widget falls back to the text prevision layout.
		TestApp.waitFor(() -> mWidgets.getViewFor(id).findViewById(R.id.HomeWidgetFirstPrevisionValues) != null
			&& !text(id, R.id.HomeWidgetFirstPrevisionValues).isEmpty());
	}

	/** The home screen gives the widget a new size. */
	private void resize(int id, int maxHeight)
	{
		android.os.Bundle options = new android.os.Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
		// The width stays at 294 on every call, so only the height changes between resizes.
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 294);
		AppWidgetManager.getInstance(mApp).updateAppWidgetOptions(id, options);
		// Delivers the options-changed broadcast that updateAppWidgetOptions sends to the
		// provider.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void configurationSetsUnitsAndStation()
	{
		int id = addWidget(WidgetProviderSmall.class, R.layout.app_widget_small_loading);
		WidgetConfigurationActivity config = Robolectric.buildActivity(WidgetConfigurationActivity.class,
			new Intent().putExtra("widget_id", id).putExtra("is_small_widget", true)).setup().get();
		SharedPreferences prefs = mApp.getSharedPreferences(WidgetProvider.WIDGET_PREFERENCES, 0);
		config.findViewById(R.id.WidgetConfigMetersLayout).performClick();
		config.findViewById(R.id.WidgetConfigClosestCurrentLayout).performClick();
		// The metres choice is stored as unit 1.
		assertEquals(1, prefs.getInt(WidgetProvider.SMALL_UNIT + id, -1));
		// The closest-current choice is stored as station id -3 with the tide flag false, not as a
		// real station id.
		assertEquals(-3, prefs.getInt(WidgetProvider.SMALL_STATION_ID + id, 0));
		assertFalse(prefs.getBoolean(WidgetProvider.SMALL_STATION_IS_TIDE + id, true));

		// Leaving the screen updates the widget: the closest current station, in metres.
		inNewYorkHarbor();
		config.finish();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Finishing the configuration screen schedules the update alarm; fireAlarm delivers it,
		// since the test's receivers cannot match it by scheme.
		fireAlarm(WidgetProviderSmall.class);
		TestApp.waitFor(() -> mWidgets.getViewFor(id).findViewById(R.id.HomeWidgetFirstPrevisionValues) != null);
		// The station is looked up again on this update, and the nearest current station's name
		// contains "Current".
		assertTrue(text(id, R.id.HomeWidgetStationNameText).contains("Current"));

		// Or a station chosen from the list, in widget mode.
		WidgetConfigurationActivity again = Robolectric.buildActivity(WidgetConfigurationActivity.class,
			new Intent().putExtra("widget_id", id).putExtra("is_small_widget", true)).setup().get();
		again.findViewById(R.id.WidgetConfigChooseStationTextView).performClick();
		Intent choose = TestApp.nextActivity(ChooseStationActivity.class);
		// The chooser is started in widget mode by passing on the widget id.
		assertEquals(id, choose.getIntExtra("widget_id", -1));
		ChooseStationActivity chooser = Robolectric.buildActivity(ChooseStationActivity.class, choose).setup().get();
		android.widget.ListView tides = StationsListTest.loadedList(chooser, 0);
		View row = StationsListTest.row(tides, 0);
		tides.performItemClick(row, 0, 0);
		// In widget mode, picking a row stores that row's _id as the widget's station and closes
		// the chooser, instead of opening the station.
		assertTrue(chooser.isFinishing());
		assertEquals(((com.alvovik.app.stations.StationCursorAdapter.Tag) row.getTag())._id,
			prefs.getInt(WidgetProvider.SMALL_STATION_ID + id, 0));

		// Or one found by a search from that list.
		org.robolectric.android.controller.ActivityController<ChooseStationActivity> searching =
			Robolectric.buildActivity(ChooseStationActivity.class, choose).setup();
		searching.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "Hell Gate"));
		Intent search = TestApp.nextActivity(ChooseSearchActivity.class);
		// Turned, the screen keeps one list.
		ChooseSearchActivity found = Robolectric.buildActivity(ChooseSearchActivity.class, search).setup().recreate().get();
		assertEquals(1, ((android.view.ViewGroup) found.findViewById(12)).getChildCount());
		android.view.ViewGroup results = (android.view.ViewGroup) found.getSupportFragmentManager()
			.findFragmentByTag(ChooseSearchFragment.TAG).getView();
		TestApp.waitFor(() -> StationsListTest.list(results) != null && StationsListTest.list(results).getAdapter() != null);
		android.widget.ListView list = StationsListTest.list(results);
		View hit = StationsListTest.row(list, 0);
		list.performItemClick(hit, 0, 0);
		// Hands the search screen's result back to the chooser as an activity result; the chooser
		// writes the preferences only once it receives that result.
		shadowOf(searching.get()).receiveResult(search, android.app.Activity.RESULT_OK, shadowOf(found).getResultIntent());
		// The stored id comes from the search row's SearchTag, and the tide flag is false because
		// the "Hell Gate" match is a current station.
		assertEquals(((com.alvovik.app.stations.SearchAdapter.SearchTag) hit.getTag())._id,
			prefs.getInt(WidgetProvider.SMALL_STATION_ID + id, 0));
		assertFalse(prefs.getBoolean(WidgetProvider.SMALL_STATION_IS_TIDE + id, true));
	}
}
