/*
 * Robolectric tests of the first-start setup in InitializeActivity. They check that the station
 * database is built and the list opens, and that a later start goes straight to the list. They
 * check that an old int flag without a database version causes setup again. They check that
 * favorites from the other edition's provider are imported only when that package is installed,
 * and that unmounted storage shows an alert.
 */
package com.alvovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.alvovik.app.stations.StationsListActivity;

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
		TestApp.start();
		// The setup must end by starting the stations list; after it, 5407 stations are reachable
		// through the provider.
		TestApp.nextActivity(StationsListActivity.class);
		assertTrue(HarmonicsFileSI.harmonicsFile.exists());

		assertEquals(5407, TestApp.count("/stations", null));

		// A later start skips the setup and goes straight to the list.
		ActivityController<InitializeActivity> again = Robolectric.buildActivity(InitializeActivity.class).setup();
		// Waits for the second InitializeActivity to finish itself before checking which screen it
		// started.
		TestApp.waitFor(() -> again.get().isFinishing());
		TestApp.nextActivity(StationsListActivity.class);

		// An earlier install that kept its flag as an int, with no database version, is set up again.
		RuntimeEnvironment.getApplication().getSharedPreferences(Consts.SETTINGS, 0).edit().clear()
			.putInt(Consts.VER1_INITIALIZED, 1).commit();
		TestApp.start();
		TestApp.nextActivity(StationsListActivity.class);
	}

	/** The favorites provider of the other edition of the app: column 1 holds the record number. */
	public static class ProFavoritesProvider extends android.content.ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Projection, selection and order are ignored: every query returns the same two rows,
			// record numbers 184 and 3.
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { "_id", "recordNumber" });
			c.addRow(new Object[] { 1, 184 });
			c.addRow(new Object[] { 2, 3 });
			return c;
		}
	}

	@Test
	public void firstStartImportsTheOtherEditionsFavoritesOnlyWhenInstalled()
	{
		Robolectric.setupContentProvider(ProFavoritesProvider.class, "com.alvovik.apppro.stationprovider");
		TestApp.start();
		// The provider is registered but its package is not installed, so nothing is imported.
		assertEquals(0, TestApp.count("/favorites", null));

		android.content.pm.PackageInfo pro = new android.content.pm.PackageInfo();
		pro.packageName = "com.alvovik.apppro";
		pro.applicationInfo = new android.content.pm.ApplicationInfo();
		pro.applicationInfo.packageName = pro.packageName;
		// Installing the package, then deleting the database and settings, makes the next start a
		// first start that sees the other edition.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
		RuntimeEnvironment.getApplication().deleteDatabase("harmonics.db");
		RuntimeEnvironment.getApplication().getSharedPreferences(Consts.SETTINGS, 0).edit().clear().commit();
		TestApp.start();
		// Both rows of the fake provider end up as favorites.
		assertEquals(2, TestApp.count("/favorites", null));
	}

	@Test
	public void storageNotMountedShowsTheError()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityController<InitializeActivity> init = Robolectric.buildActivity(InitializeActivity.class).setup();
		// The alert can appear after setup returns, so the test waits for it.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(init.get().getString(R.string.alert_mount_media),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
