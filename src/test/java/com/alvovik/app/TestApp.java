package com.alvovik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.alvovik.app.stations.StationsListActivity;
import com.alvovik.targets.app.provider.StationContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the app the way its user does, for the tests. */
public final class TestApp
{
	private TestApp() {}

	/** Runs the main looper, and lets background work go on, until the condition holds. */
	public static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Starts the launcher activity with storage mounted and waits until it opens the list. */
	public static ActivityController<InitializeActivity> start()
	{
		// Each start is a new process on a device: the harmonics file singleton starts anew.
		try
		{
			java.lang.reflect.Field single = HarmonicsFileSI.class.getDeclaredField("mSingleInstance");
			single.setAccessible(true);
			single.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Consts.latitude = 0;
		Consts.longitude = 0;
		ActivityController<InitializeActivity> controller = Robolectric.buildActivity(InitializeActivity.class).setup();
		waitFor(() -> controller.get().isFinishing());
		return controller;
	}

	/** The next activity the app asked to start, checked against the expected class. */
	public static Intent nextActivity(Class<? extends Activity> expected)
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The number of rows the app's provider returns for a path below its content URI. */
	public static int count(String path, String selection, String... args)
	{
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
			Uri.parse(StationContentProvider.CONTENT_URI + path), null, selection, args.length == 0 ? null : args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Starts the first run and returns the stations list it opens. */
	public static ActivityController<StationsListActivity> startToList()
	{
		start();
		return Robolectric.buildActivity(StationsListActivity.class, nextActivity(StationsListActivity.class)).setup();
	}
}
