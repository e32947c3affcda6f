package com.alvovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.alvovik.app.stations.StationsListActivity;
import com.alvovik.targets.app.provider.StationContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitializeActivityTest
{
	@Test
	public void firstStartBuildsTheStationsAndOpensTheList()
	{
		ActivityController<InitializeActivity> init = TestApp.start();
		Intent next = shadowOf(init.get()).getNextStartedActivity();
		assertEquals(StationsListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(HarmonicsFileSI.harmonicsFile.exists());

		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
			Uri.parse(StationContentProvider.CONTENT_URI + "/stations"), null, null, null, null);
		assertEquals(5407, c.getCount());
		c.close();

		// A later start skips the setup and goes straight to the list.
		ActivityController<InitializeActivity> again = Robolectric.buildActivity(InitializeActivity.class).setup();
		TestApp.waitFor(() -> again.get().isFinishing());
		assertEquals(StationsListActivity.class.getName(),
			shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storageNotMountedShowsTheError()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityController<InitializeActivity> init = Robolectric.buildActivity(InitializeActivity.class).setup();
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(init.get().getString(R.string.alert_mount_media),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
