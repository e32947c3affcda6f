/*
 * Lists tide or current stations, chosen by the "isCurrent" argument, and hands the station the
 * user taps either back to the calling activity as a result or to a home-screen widget. The loader
 * started in onActivityCreated queries the station content provider, and onLoadFinished passes
 * each cursor to setListView. setListView then either shows the empty message or rebuilds the
 * ListView and binds a StationCursorAdapter. The adapter lives until onDestroy and is reused
 * through swapCursor, while the ListView is recreated on every load. A tap reads the row's
 * StationCursorAdapter.Tag and branches on the host ChooseStationActivity's widgetId, where -1
 * means no widget.
 */
package com.alvovik.app.choose;

import static com.alvovik.app.widget.WidgetProvider.LARGE_STATION_ID;
import static com.alvovik.app.widget.WidgetProvider.LARGE_STATION_IS_TIDE;
import static com.alvovik.app.widget.WidgetProvider.SMALL_STATION_ID;
import static com.alvovik.app.widget.WidgetProvider.SMALL_STATION_IS_TIDE;
import static com.alvovik.app.widget.WidgetProvider.WIDGET_PREFERENCES;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.alvovik.app.Consts;
import com.alvovik.app.R;
import com.alvovik.app.stations.StationCursorAdapter;
import com.alvovik.app.widget.WidgetProviderLarge;
import com.alvovik.app.widget.WidgetProviderSmall;
import com.alvovik.targets.app.provider.StationContentProvider;

public class ChooseListFragment extends Fragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The args bundle must carry the "isCurrent" flag, because onCreate and getQueryUri call
	 * getArguments() without a null check.
	 */
	static ChooseListFragment newInstance(Bundle args) {
		ChooseListFragment frag = new ChooseListFragment();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Page 0 maps to the tides title and page 1 to the currents title, matching the isCurrent
	 * flags ChoosePagesAdapter.getItem sets for those positions; any other position returns null.
	 */
	static String getTitle(int position, Context context) {
		String res = null;
		switch (position) {
		case 0:
			res = context.getString(R.string.tides_pager_title);
			break;
		case 1:
			res = context.getString(R.string.currents_pager_title);
			break;
		}
		return res;
	}

	private String TAG;

	/**
	 * Units preference, read once in onCreate with a default of 0 and passed to the adapter only
	 * when it is first built, so an existing adapter keeps the units it was created with.
	 */
	private int mUnit;

	private ViewGroup mContentView;
	private ListView mListView;
	private StationCursorAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getActivity().getSharedPreferences(
				Consts.MY_PREFERENCES, Activity.MODE_PRIVATE);
		mUnit = prefs.getInt(Consts.UNITS, 0);

		if (getArguments().getBoolean("isCurrent", false))
			TAG = "CURRENT";
		else
			TAG = "TIDE";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; initListView adds a fresh ListView to this root, which must
		// contain the progressBar1 and no_stations_found views that it looks up.
		mContentView = (ViewGroup) inflater.inflate(R.layout.tmpview, null);
		initListView();
		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreateLoader needs getActivity() as the loader's context; with id 0, initLoader reuses
		// an existing loader and redelivers its cursor instead of querying again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroyView() {
		// Only the list goes with the view; the adapter survives until onDestroy, so after the
		// view is recreated setListView reuses it through swapCursor.
		mContentView.removeView(mListView);
		mListView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// These null checks cover a fragment that is destroyed before its view or adapter was ever
		// created.
		if (mContentView != null) {
			mContentView.removeAllViews();
		}
		if (mAdapter != null)
			mAdapter.destroyAdapter();
		mAdapter = null;
		mListView = null;
		mContentView = null;
	}

	/**
	 * Replaces any earlier ListView with a new, invisible one that fills the FrameLayout root, and
	 * hides both status views; setListView makes the list visible only after a non-empty cursor is
	 * bound.
	 */
	private void initListView() {
		if (mListView != null) {
			mContentView.removeView(mListView);
			mListView = null;
		}

		mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
		mContentView.findViewById(R.id.no_stations_found).setVisibility(View.INVISIBLE);

		mListView = new ListView(getActivity());
		mListView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		mContentView.addView(mListView);
		mListView.setVisibility(View.INVISIBLE);
		mListView.setOnItemClickListener(this);

		mListView.setScrollingCacheEnabled(true);
		// Fast scrolling is enabled here; setListView adds the alphabet indexer to the adapter
		// that gets bound to this list.
		mListView.setFastScrollEnabled(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (getActivity() != null) {

			// Each row view carries a StationCursorAdapter.Tag with the station's _id and
			// isCurrent flag; the position and id arguments are not used.
			StationCursorAdapter.Tag t = (StationCursorAdapter.Tag) view
					.getTag();

			int widgetId = ((ChooseStationActivity) getActivity()).widgetId;
			// -1 means no widget is being configured, so the station goes back to the caller as an
			// activity result.
			if (widgetId == -1) {
				// Return the chosen station to the calling activity
				Intent data = new Intent();
				data.putExtra("station_id_choosing",
						t._id);
				// The caller's layout_tag_choosing extra is echoed back unchanged, or -1 if the
				// starting intent lacked it.
				data.putExtra("layout_tag_choosing",
						getActivity().getIntent()
						.getIntExtra("layout_tag_choosing", -1));
				// The result carries a tide flag, which is the inverse of the row's isCurrent.
				data.putExtra("isTide_choosing",
						!t.isCurrent);
				getActivity().setResult(Activity.RESULT_OK, data);
			} else {
				//Request update of widget information
				boolean isSmallWidget = (((ChooseStationActivity) getActivity()).isSmallWidget);
				Intent update;
				if(isSmallWidget) {
					update = new Intent(getActivity(), WidgetProviderSmall.class);
				} else {
					update = new Intent(getActivity(), WidgetProviderLarge.class);
				}
				// An explicit update broadcast goes to the matching widget provider for this
				// single widget id, flagged with station_chosen.
				update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				int[] ids = new int[] { widgetId };
				update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				update.putExtra("station_chosen", true);
				SharedPreferences prefs = getActivity().getSharedPreferences(
						WIDGET_PREFERENCES,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				// Keys append the widget id, so a small widget with id 42 stores
				// SMALL_STATION_ID42 and SMALL_STATION_IS_TIDE42, and each widget keeps its own
				// station.
				if(isSmallWidget) {
					ed.putInt(SMALL_STATION_ID + widgetId, t._id);
					ed.putBoolean(SMALL_STATION_IS_TIDE + widgetId, !t.isCurrent);
				} else {
					ed.putInt(LARGE_STATION_ID + widgetId, t._id);
					ed.putBoolean(LARGE_STATION_IS_TIDE + widgetId, !t.isCurrent);
				}
				// commit() returns only after the values are written, so they are stored before
				// the update broadcast is sent.
				ed.commit();
				getActivity().sendBroadcast(update);
			}
			// The activity finishes in both branches; in the widget branch no result is set.
			getActivity().finish();
		}
	}

	/**
	 * Appends /tides or /currents to the provider's base URI, according to the isCurrent argument.
	 */
	private Uri getQueryUri() {
		boolean isCurrent = getArguments().getBoolean("isCurrent", false);
		Uri params = null;
		if (isCurrent)
			params = Uri.parse(StationContentProvider.CONTENT_URI + "/currents");
		else
			params = Uri.parse(StationContentProvider.CONTENT_URI + "/tides");
		return params;
	}

	/**
	 * Skipped when the fragment is detached or has no view. A null or empty cursor removes the
	 * list and shows the no-stations message; otherwise the list is rebuilt, and the cursor either
	 * seeds a new adapter or replaces the cursor of the existing one.
	 */
	private void setListView(Cursor cursor) {
		if (getActivity() != null && mContentView != null) {
			if (cursor == null || cursor.getCount() == 0) {
				if (mListView != null)
					mContentView.removeView(mListView);
				mListView = null;
				mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
				mContentView.findViewById(R.id.no_stations_found).setVisibility(View.VISIBLE);
			} else {
				initListView();

				if (mAdapter == null) {
					mAdapter = new StationCursorAdapter(getActivity()
							.getApplicationContext(), cursor, false,
							getArguments().getBoolean("isCurrent", false),
							false, mUnit);
				} else
					mAdapter.swapCursor(cursor);
				// The indexer is added on every load, including loads that only swapped the
				// cursor.
				mAdapter.addIndexer(getString(R.string.alphabet_string));
				mListView.setAdapter(mAdapter);

				mListView.setVisibility(View.VISIBLE);
				mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Only the id, name, lat and lng columns are requested, and the station adapter builds its
		// rows from these.
		String[] proj = { BaseColumns._ID, "name",
				"lat", "lng" };
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
				getQueryUri(), proj, null, null, null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		setListView(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor that the loader is releasing.
		if (mAdapter != null)
			mAdapter.swapCursor(null);
	}
}
