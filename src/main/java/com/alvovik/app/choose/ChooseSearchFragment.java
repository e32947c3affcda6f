/*
 * Runs a station name search against the provider, shows the matches in a list, and returns the
 * tapped station to the host activity as a result. The query comes either from the "query"
 * argument in onCreateView or from onNewSearch, and onCreateLoader appends it to the provider's
 * search URI. Both paths use loader id 5, so a new search replaces the earlier loader.
 * onLoadFinished either shows the no-stations message or rebuilds the ListView and binds a
 * SearchAdapter. That adapter is created once, reused through swapCursor, and destroyed in
 * onDestroyView.
 */
package com.alvovik.app.choose;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.alvovik.app.Consts;
import com.alvovik.app.R;
import com.alvovik.app.stations.SearchAdapter;
import com.alvovik.targets.app.provider.StationContentProvider;

public class ChooseSearchFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	public static final String TAG = "SearchFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns the fragment already registered under TAG, or a new one with the given arguments; a
	 * new fragment is not added to the manager here, so the caller must add it under TAG before a
	 * later lookup can find it.
	 */
	public static ChooseSearchFragment findOrCreateRetainFragment(
			FragmentManager fm, Bundle arguments) {
		ChooseSearchFragment fragment = (ChooseSearchFragment) fm
				.findFragmentByTag(ChooseSearchFragment.TAG);
		if (fragment == null) {
			fragment = new ChooseSearchFragment();
			fragment.setArguments(arguments);
		}
		return fragment;
	}

	private ViewGroup mContentView;
	private ListView mListView;
	private SearchAdapter mSearchAdapter;
	/**
	 * Stays null until set; while it is null, onCreateLoader builds no loader.
	 */
	private String mQuery; // the query

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle payload = getArguments();
		mQuery = payload == null ? null : payload.getString("query");

		// Inflated against the container without attaching, because the fragment manager attaches
		// the returned view.
		mContentView = (ViewGroup) inflater.inflate(R.layout.tmpview, container, false);
		
		((TextView) mContentView.findViewById(R.id.no_stations_found)).setText(R.string.no_stations_found);

		initListView();

		// If a loader with id 5 already exists, initLoader reuses it and redelivers its cursor.
		getLoaderManager().initLoader(5, null, this);

		return mContentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter is destroyed along with the view, so the next onLoadFinished after the view
		// is recreated builds a new one.
		if (mSearchAdapter != null)
			mSearchAdapter.destroyAdapter();
		mSearchAdapter = null;
	}

	public void onNewSearch(String searchStr) {

		mQuery = searchStr;

		// Unbinds the old results at once, so earlier matches are not shown while the new query
		// loads.
		if (mListView != null)
			mListView.setAdapter(null);

		// restartLoader discards the loader with id 5 and calls onCreateLoader again, which reads
		// the new mQuery.
		getLoaderManager().restartLoader(5, null, this);
	}

	/**
	 * Replaces any earlier ListView with a new one that fills the root, and hides both status
	 * views; this list is not made invisible first.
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
		mListView.setOnItemClickListener(this);

		mListView.setScrollingCacheEnabled(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		CursorLoader cursorLoader = null;
		// The query is encoded as one path segment, so "Boston" becomes CONTENT_URI +
		// "/stations/search/name/Boston"; the projection adds isCurrent to the list picker's
		// columns.
		if (mQuery != null) {
			String[] proj = { BaseColumns._ID, "name",
					"lat", "lng",
					"isCurrent" };
			Uri params = Uri.parse(StationContentProvider.CONTENT_URI
					+ "/stations/search/name/" + Uri.encode(mQuery));
			cursorLoader = new CursorLoader(getActivity(), params, proj, null,
					null, null);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		
		if (getActivity() != null && mContentView != null) {
			if (c == null || c.getCount() == 0) {
				if (mListView != null)
					mContentView.removeView(mListView);
				mListView = null;
				mContentView.findViewById(R.id.progressBar1).setVisibility(
						View.INVISIBLE);
				mContentView.findViewById(R.id.no_stations_found)
						.setVisibility(View.VISIBLE);
			} else {
				initListView();

				if (mSearchAdapter == null) {
					// The units preference is read only when the adapter is first built; later
					// loads keep the adapter and its original units.
					SharedPreferences prefs = getActivity()
							.getSharedPreferences(Consts.MY_PREFERENCES,
									Activity.MODE_PRIVATE);
					int unit = prefs.getInt(Consts.UNITS, 0);
					mSearchAdapter = new SearchAdapter(getActivity()
							.getApplicationContext(), c, false, unit);
				} else
					mSearchAdapter.swapCursor(c);
				mListView.setAdapter(mSearchAdapter);

				mListView.setVisibility(View.VISIBLE);
				mContentView.findViewById(R.id.progressBar1).setVisibility(
						View.INVISIBLE);
			}
		}
	}

	/**
	 * Left empty, so the adapter keeps its cursor here and only onDestroyView or a later swap
	 * releases it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (getActivity() != null) {
			// Rows carry a SearchAdapter.SearchTag with the station _id and isCurrent flag; the
			// result uses the same extra keys as ChooseListFragment, with isTide_choosing set to
			// the inverse of isCurrent.
			SearchAdapter.SearchTag st = (SearchAdapter.SearchTag) view.getTag();

			// Return the chosen station to the calling activity
			Intent data = new Intent();
			data.putExtra("station_id_choosing",
					st._id);
			data.putExtra("isTide_choosing",
					!st.isCurrent);

			getActivity().setResult(Activity.RESULT_OK, data);
			// Finishing the host delivers the result to the activity that started it for a result.
			getActivity().finish();
		}
	}
}
