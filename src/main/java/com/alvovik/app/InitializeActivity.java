/*
 * Shows a splash image that fades out over three seconds, then reads the SETTINGS preferences to
 * decide what setup the station database needs. It runs a full setup, only the name upgrade, or
 * nothing, and finally opens StationsListActivity. Setup runs in the Initializer AsyncTask, which
 * copies the harmonics asset to external storage, opens the station provider, imports favorites
 * from another installed package and capitalizes station names. Only a successful run writes the
 * markers that let later launches go straight to the list. A failure ends in an error dialog that
 * closes the activity.
 */
package com.alvovik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.alvovik.app.stations.StationsListActivity;
import com.alvovik.targets.app.Defines;
import com.alvovik.targets.app.provider.StationContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class InitializeActivity extends Activity
{

    /**
     * The preferences, handler and uiInitialized are assigned only when the splash animation ends,
     * so Initializer and goToHome depend on that having happened first.
     */
    private SharedPreferences mSettingsPreferences;
    private Handler mHandler;
    /**
     * Set by goToHome and checked before navigating, so the list is not opened twice.
     */
    private boolean uiInitialized;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);

        // Fades from fully opaque to transparent over 3000 ms; all startup checks wait for the
        // animation to end.
        AlphaAnimation al = new AlphaAnimation(1, 0);
        al.setDuration(3000);
        al.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {}

            @Override
            public void onAnimationRepeat(Animation animation)
            {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Skips all work if the activity was closed during the splash.
                if (!isFinishing())
                {
                    findViewById(R.id.SplashScreenImage).setVisibility(View.GONE);

                    InitializeActivity.this.mHandler = new Handler();
                    InitializeActivity.this.uiInitialized = false;
                    InitializeActivity.this.mSettingsPreferences = getSharedPreferences(Consts.SETTINGS, MODE_PRIVATE);

                    // Holds -1 when the version key has never been written.
                    int newInstalledVersion = InitializeActivity.this.mSettingsPreferences.getInt(
                        Consts.INSTALLED_DB_VERSION, -1);
                    boolean initializated = false;

                    // The getInt call on VER1_INITIALIZED only tests the stored type. If the key
                    // is missing or holds an int, the version alone decides. If it holds a
                    // boolean, as onPostExecute writes it, that flag must also be true. Example:
                    // boolean true with version 4 counts as initialized; boolean true with version
                    // 3 gives false and a full run.
                    try
                    {
                        // Throws ClassCastException if the flag was stored as a boolean
                        InitializeActivity.this.mSettingsPreferences.getInt(Consts.VER1_INITIALIZED, 1);
                        initializated = newInstalledVersion == Defines.DBCurrentVersion;
                    }
                    catch (ClassCastException ex)
                    {
                        boolean initializatedOld = InitializeActivity.this.mSettingsPreferences.getBoolean(
                            Consts.VER1_INITIALIZED, false);
                        initializated = initializatedOld && newInstalledVersion == Defines.DBCurrentVersion;
                    }

                    // Counts as upgraded only when the flag is set and the initialized test above
                    // passed.
                    boolean upgradated = InitializeActivity.this.mSettingsPreferences.getBoolean(Consts.VER1_UPGRADED,
                        false) && initializated;

                    // The Initializer parameter is onlyUpgrade: false runs the full setup followed
                    // by the name upgrade, and true runs the upgrade alone.
                    if (!initializated)
                    {
                        Initializer initializer = new Initializer();
                        initializer.execute(false);
                    }
                    else if (!upgradated)
                    {
                        Initializer initializer = new Initializer();
                        initializer.execute(true);
                    }
                    else
                    {
                        if (!InitializeActivity.this.uiInitialized)
                        {
                            InitializeActivity.this.goToHome();
                        }
                    }
                }
            }
        });

        findViewById(R.id.SplashScreenImage).startAnimation(al);
    }

    private void goToHome()
    {
        this.uiInitialized = true;

        SharedPreferences prefs = getSharedPreferences(Consts.SETTINGS, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        // Every launch into the list resets the three saved list selections to -1 and the tab to
        // 0.
        edit.putInt("selected_index_favorites", -1);
        edit.putInt("selected_index_currents", -1);
        edit.putInt("selected_index_tides", -1);
        edit.putInt("tab", 0).commit();

        edit.commit();

        Intent main = new Intent(this, StationsListActivity.class);
        startActivity(main);

        // Finishing takes the splash off the back stack, so Back from the list does not return
        // here.
        finish();
    }

    private void showErrorAlert(int message)
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);

        ad.setTitle(R.string.error);
        ad.setMessage(message);

        // The dialog is not cancelable, so the only way out is OK, which also finishes the
        // activity.
        ad.setCancelable(false);

        ad.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish();
            }
        });

        // A dialog shown on a finishing activity has no valid window, so showing is skipped in
        // that case.
        if (!isFinishing())
        {
            ad.show();
        }
    }

    /**
     * Takes one Boolean, onlyUpgrade, and returns one of the status codes below; onPostExecute
     * maps each non-OK code to an alert message.
     */
    private class Initializer extends AsyncTask<Boolean, Void, Integer>
    {

        private static final int OK = 100;
        private static final int MEDIA_NOT_MOUNTED = 10;
        private static final int CANT_CREATE_DB = 20;
        private static final int IO_EXCEPTION = 30;
        private ProgressDialog mProgress;
        private boolean mVer1Initialized;
        private int mDbVersion;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The flag and version are read on the UI thread before doInBackground starts, and the
            // background work uses these copies.
            try
            {
                this.mVer1Initialized = InitializeActivity.this.mSettingsPreferences.getBoolean(
                    Consts.VER1_INITIALIZED, false);
            }
            catch (ClassCastException ex)
            {
                // A flag stored as an int counts as set, as onCreate reads it.
                this.mVer1Initialized = true;
            }
            this.mDbVersion = InitializeActivity.this.mSettingsPreferences.getInt(Consts.INSTALLED_DB_VERSION, -1);

            String message = getString(R.string.initializing_message);
            // An earlier install that is below version 4 or not yet upgraded gets the upgrade
            // message; a first install gets the initializing message.
            if (this.mVer1Initialized
                && (this.mDbVersion < Defines.DBCurrentVersion || !InitializeActivity.this.mSettingsPreferences.getBoolean(
                    Consts.VER1_UPGRADED, false)))
            {
                message = getString(R.string.upgradind_db_message);
            }

            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            this.mProgress = ProgressDialog.show(InitializeActivity.this, getString(R.string.initializing), message,
                true, false);
        }

        @Override
        protected Integer doInBackground(Boolean... params)
        {
            boolean onlyUpgrade = params[0];

            if (!onlyUpgrade)
            {
                // The harmonics file is prepared only on a first install or when no database
                // version was ever recorded.
                if (!this.mVer1Initialized || this.mDbVersion < 0)
                {
                    File dir = HarmonicsFileSI.harmonicsDir;
                    File file = HarmonicsFileSI.harmonicsFile;

                    String state = Environment.getExternalStorageState();

                    // External storage must be mounted for reading and writing; a read-only or
                    // missing card ends with MEDIA_NOT_MOUNTED.
                    if (!Environment.MEDIA_MOUNTED.equals(state))
                    {
                        return MEDIA_NOT_MOUNTED;
                    }

                    if (!dir.exists())
                    {
                        // mkdir creates only the last folder level; a failure here is reported the
                        // same way as unmounted media.
                        boolean dirCreated = dir.mkdir();

                        if (!dirCreated)
                        {
                            return MEDIA_NOT_MOUNTED;
                        }
                    }

                    // An existing file is kept as it is; the asset is copied only when the file is
                    // absent.
                    if (!file.exists())
                    {
                        int copyResult = copyAssets("harmonics_tcd_not_a_real.mp3", file);
                        if (copyResult != OK)
                            return copyResult;
                    }
                }

                // The query makes the provider open its database. The search rows are not used;
                // the cursor is only tested for null and then closed.
                Cursor c = getContentResolver().query(
                    Uri.parse(StationContentProvider.CONTENT_URI + "/stations/search/name/Livorno"), null, null, null,
                    null);

                // Favorites are imported before the null check, so this runs even when the
                // database could not be opened.
                getFavoritesFromPreviousApp();

                // c is null if cant create DB
                if (c == null)
                {
                    return CANT_CREATE_DB;
                }

                c.close();
            }

            return upgradeDB();
        }

        /**
         * Looks for the other installed package by name. If it is found, reads every row of that
         * package's favorites provider and adds each row here through the favorites/add/<id> path,
         * using the int in column 1 as the id. The loop stops at the first match; a null or empty
         * cursor adds nothing.
         */
        private void getFavoritesFromPreviousApp()
        {
            PackageManager packageManager = getPackageManager();

            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_ACTIVITIES);
            for (ApplicationInfo packageInfo : packages)
            {
                if (packageInfo.packageName.equals("com.alvovik.apppro"))
                {
                    Log.i("INIT", "apppro found");
                    Cursor c = getContentResolver().query(
                        Uri.parse("content://com.alvovik.apppro.stationprovider/favorites"), null, null, null,
                        null);

                    if (c != null)
                    {
                        if (c.moveToFirst())
                        {
                            Log.i("INIT", "elem has " + c.getColumnCount() + "columns");

                            getContentResolver().insert(
                                Uri.parse(StationContentProvider.CONTENT_URI + "/favorites/add/" + c.getInt(1)), null);
                        }

                        // moveToFirst handles the first row and this loop the rest, so each row is
                        // inserted once.
                        while (c.moveToNext())
                        {
                            Log.i("INIT", "elem has " + c.getColumnCount() + "columns");
                            getContentResolver().insert(
                                Uri.parse(StationContentProvider.CONTENT_URI + "/favorites/add/" + c.getInt(1)), null);
                        }

                        c.close();
                    }

                    break;
                }
                else if (packageInfo.packageName.equals("com.alvovik.app"))
                {
                    Log.i("INIT", "app found");
                }
            }
        }

        /**
         * Reads _ID and name for every station and rewrites names whose first character is neither
         * uppercase nor a digit, capitalizing only that character. Example: "livorno" becomes
         * "Livorno", while "Livorno" and "3 Mile" stay unchanged. Each row is updated by its _ID
         * through the station/update path.
         */
        private int upgradeDB()
        {
            Cursor c = getContentResolver().query(
                Uri.parse(StationContentProvider.CONTENT_URI + "/stations"), new String[] {
                    "_ID", "name" }, null, null, null);

            if (c != null)
            {

                c.moveToFirst();

                String name = c.getString(1);
                if (!Character.isUpperCase(name.charAt(0)) && !Character.isDigit(name.charAt(0)))
                {
                    String res = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    ContentValues values = new ContentValues();
                    // The key is the cursor's own name column, so the update targets the column
                    // the provider returned.
                    values.put(c.getColumnName(1), res);
                    getContentResolver().update(
                        Uri.parse(StationContentProvider.CONTENT_URI + "/station/update"), values, "_ID = ? ",
                        new String[] {
                            Integer.toString(c.getInt(0))
                        });
                }

                while (c.moveToNext())
                {
                    name = c.getString(1);
                    if (!Character.isUpperCase(name.charAt(0)) && !Character.isDigit(name.charAt(0)))
                    {
                        String res = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                        ContentValues values = new ContentValues();
                        values.put(c.getColumnName(1), res);
                        getContentResolver().update(
                            Uri.parse(StationContentProvider.CONTENT_URI + "/station/update"), values, "_ID = ? ",
                            new String[] {
                                Integer.toString(c.getInt(0))
                            });
                    }
                }

                c.close();
            }
            else
            {
                // A null cursor means the database is unavailable.
                return CANT_CREATE_DB;
            }

            return OK;
        }

        /**
         * Streams the asset into fileOut in 1024-byte chunks. Any IOException from open, read or
         * write closes the streams, deletes fileOut and returns IO_EXCEPTION; otherwise the result
         * is OK.
         */
        private int copyAssets(String assetsName, File fileOut)
        {
            byte[] buffer = new byte[1024];
            int readed;
            InputStream is = null;
            OutputStream os = null;

            try
            {
                is = getAssets().open(assetsName);
                os = new FileOutputStream(fileOut);

                // read returns -1 at the end of the stream, which ends the loop.
                while ((readed = is.read(buffer)) > 0)
                {
                    os.write(buffer, 0, readed);
                }

                os.close();
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                try
                {
                    if (os != null)
                        os.close();
                    if (is != null)
                        is.close();
                }
                catch (IOException closing)
                {
                    closing.printStackTrace();
                }
                // A partial copy is removed, so the next start copies the file again.
                fileOut.delete();
                return IO_EXCEPTION;
            }
            return OK;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);

            // Only success writes the markers. VER1_INITIALIZED is stored here as a boolean, which
            // is the case the ClassCastException branch in onCreate reads. A failed run leaves the
            // markers untouched, so the next launch tries again.
            if (result == OK)
            {
                SharedPreferences.Editor editor = InitializeActivity.this.mSettingsPreferences.edit();
                editor.putBoolean(Consts.VER1_INITIALIZED, true);
                editor.putBoolean(Consts.VER1_UPGRADED, true);
                editor.putInt(Consts.INSTALLED_DB_VERSION, Defines.DBCurrentVersion);
                editor.commit();
            }

            this.mProgress.dismiss();
            if (result == OK && !isFinishing())
            {
                // Waits 400 ms after the progress dialog closes before opening the list.
                InitializeActivity.this.mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        goToHome();
                    }
                }, 400);
            }
            else
            {
                if (!isFinishing())
                {
                    // The status codes are distinct, so at most one alert is shown per run.
                    if (result.equals(MEDIA_NOT_MOUNTED))
                    {
                        showErrorAlert(R.string.alert_mount_media);
                    }

                    if (result.equals(CANT_CREATE_DB))
                    {
                        showErrorAlert(R.string.alert_cant_create_db);
                    }

                    if (result.equals(IO_EXCEPTION))
                    {
                        showErrorAlert(R.string.alert_cant_copy_assets);
                    }
                }
            }
        }
    }
}
