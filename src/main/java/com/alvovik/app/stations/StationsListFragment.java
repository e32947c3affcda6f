/*
 * Shows one pager page of stations (tides, currents or favorites, chosen by the "showFavorites"
 * and "isCurrent" arguments) as a list filled by a CursorLoader over the station content provider.
 * onCreate reads the listing order and this page's saved scroll position. When a load finishes,
 * setListView builds a fresh ListView, creates the adapter once and afterwards reuses it, and then
 * restores the position. onResume restarts the loader when the order or units preference has
 * changed, and it always does so for favorites. onPause, setUserVisibleHint and onDestroy keep
 * mSelectedIndex current, and onDestroy stores it under a per-page key. Tapping a row opens a tide
 * or current screen, and long-pressing a favorite offers to delete it.
 */
package com.alvovik.app.stations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import com.alvovik.targets.app.provider.StationContentProvider;

public class StationsListFragment extends Fragment
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * The arguments should hold the "showFavorites" and "isCurrent" booleans. getArguments() is
	 * read without a null check in onCreate, onItemClick and getQueryUri, so args must be
	 * non-null.
	 */
	static StationsListFragment newInstance(Bundle args) {
		StationsListFragment f = new StationsListFragment();
		f.setArguments(args);
		return f;
	}

		
	private StationCursorAdapter mAdapter;
	
	/**
	 * First visible list position to restore, or -1 for none, in which case setListView leaves the
	 * list at its top.
	 */
	private int mSelectedIndex = -1;
	private SharedPreferences mPrefs;
	private ViewGroup mContentView;
	private ListView mListView;
	private boolean mShowingFavorites;
	/**
	 * Listing order the current list was built for: "ALPHABET", or another stored value such as
	 * "DISTANCE". onResume compares it with the preference to detect a change.
	 */
	private String order = ""; 
	
	/**
	 * Maps a pager position to its page title: 0 is tides, 1 is currents, 2 is favorites, and any
	 * other position gives null.
	 */
	static String getTitle(int position, Context c) {
		String res = null;
		switch (position) {
			case 0:
				res = c.getString(R.string.tides_pager_title);
				break;
			case 1:
				res = c.getString(R.string.currents_pager_title);
				break;
			case 2:
				res = c.getString(R.string.favorites_pager_title);
				break;
		}
		return res;
	}

	
	private String TAG;

	/**
	 * Starts true, so onPause still saves the position for a fragment whose visibility hint was
	 * never set.
	 */
	private boolean isVisibleToUser = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Two preference files are used: SETTINGS holds the saved scroll positions, and
		// MY_PREFERENCES holds the listing order and units.
		SharedPreferences prefs = getActivity().getSharedPreferences(Consts.SETTINGS, Context.MODE_PRIVATE);
		mShowingFavorites = getArguments().getBoolean("showFavorites", false);
		mPrefs = getActivity().getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
		order = mPrefs.getString(Consts.LISTING_ORDER, "ALPHABET");
		
		// Favorites takes precedence over isCurrent. Each page kind has its own saved-index key,
		// matching the keys written in onDestroy.
		if (mShowingFavorites) {
			TAG = "FAVORITES";
			mSelectedIndex = prefs.getInt("selected_index_favorites", -1);
		} else {
			if (getArguments().getBoolean("isCurrent", false)) {
				TAG = "CURRENT";
				mSelectedIndex = prefs.getInt("selected_index_currents", -1);
			} else {
				TAG = "TIDE";
				mSelectedIndex = prefs.getInt("selected_index_tides", -1);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; initListView adds the ListView to this container in code.
		mContentView = (ViewGroup)inflater.inflate(R.layout.tmpview, null);
		initListView();
		return mContentView;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Favorites skip initLoader here. Their load comes from restartListLoader in onResume,
		// whose condition is always true for favorites, so that list is requeried every time the
		// page resumes.
		if (!mShowingFavorites) {
			getLoaderManager().initLoader(0, null, this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		int units = getActivity().getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE).getInt(Consts.UNITS, 0);
		// Reload when showing favorites, when the stored order differs from order, or when the
		// adapter's units differ from the stored units. For example, with order "ALPHABET" and a
		// stored "DISTANCE", the list reloads, order becomes "DISTANCE" and mSelectedIndex is
		// reset to -1, so the old position is not applied to the reordered list.
		if (mShowingFavorites || 
				!order.equals(mPrefs.getString(Consts.LISTING_ORDER, "ALPHABET")) ||
				(mAdapter != null && mAdapter.getUnitPreference() != units)
				) {
			restartListLoader();
			if (!mShowingFavorites  && !order.equals(mPrefs.getString(Consts.LISTING_ORDER, "ALPHABET"))) {
					order = mPrefs.getString(Consts.LISTING_ORDER, "ALPHABET");
					mSelectedIndex = -1;	
			}
			// Updating the adapter's units makes getUnitPreference match, so the next onResume
			// does not reload again for the same value.
			if (mAdapter != null && mAdapter.getUnitPreference() != units) {
				mAdapter.setUnitPreference(units);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A hidden page is skipped here, because setUserVisibleHint already captured its position
		// when it was hidden.
		if (isVisibleToUser) {
			if (mListView != null && mAdapter != null && !mAdapter.isEmpty()) {
				mSelectedIndex = mListView.getFirstVisiblePosition();
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// The list is dropped so that no reference to the old hierarchy survives; the next
		// onCreateView inflates a new container and list.
		mContentView.removeView(mListView);
		mListView = null;
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mContentView != null)
			mContentView.removeAllViews();

		// Writes the position under the same per-page key that onCreate reads, so the list reopens
		// at the same row.
		SharedPreferences prefs = getActivity().getSharedPreferences(Consts.SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if (mShowingFavorites) {
			edit.putInt("selected_index_favorites", mSelectedIndex);
		} else {
			if (getArguments().getBoolean("isCurrent", false)) {
				edit.putInt("selected_index_currents", mSelectedIndex);
			} else {
				edit.putInt("selected_index_tides", mSelectedIndex);
			}
		}
		edit.commit();
		if (mAdapter != null)
			mAdapter.destroyAdapter();
		mAdapter = null;
		mListView = null;
		mContentView = null;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.isVisibleToUser = isVisibleToUser;
		// When the pager hides this page, remember its first visible row, since onPause skips
		// pages that are not visible.
		if (!isVisibleToUser && mListView != null && mAdapter != null && !mAdapter.isEmpty()) {
			mSelectedIndex = mListView.getFirstVisiblePosition(); 
		}
	}
	
	
	/**
	 * Replaces any existing ListView with a new, hidden one and hides the progress and
	 * empty-result views; callers make the list visible once it has an adapter. Fast scroll is on
	 * only for alphabetical, non-favorites lists, the same case in which setListView adds the
	 * alphabet indexer.
	 */
	private void initListView() {
		if (mListView != null) {
			mContentView.removeView(mListView);
			mListView = null;
		}
		mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
		mContentView.findViewById(R.id.no_stations_found).setVisibility(View.INVISIBLE);
		mListView = new ListView(getActivity());
		mListView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		mContentView.addView(mListView);
		mListView.setVisibility(View.INVISIBLE);
		
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setScrollingCacheEnabled(true);
		mListView.setFastScrollEnabled(order.equals("ALPHABET") && !mShowingFavorites);
	}
	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
		if (getActivity() != null){
			// Each row's tag carries the station _id and, on the favorites page, whether it is a
			// current station. Favorites mix both kinds, so there the tag rather than the argument
			// picks the activity.
			StationCursorAdapter.Tag tag = (StationCursorAdapter.Tag) v.getTag();
			mSelectedIndex = position;
			Intent intent;
			boolean iscurrent = getArguments().getBoolean("isCurrent", false);
			if (mShowingFavorites)
				iscurrent = tag.isCurrent;
			if (iscurrent) {
				intent = new Intent(getActivity().getApplicationContext(), CurrentActivity.class);
				
			}else {
				intent = new Intent(getActivity().getApplicationContext(), TideActivity.class);
			}
			intent.putExtra("station_id", tag._id);		
			startActivity(intent);
			
			
		}
	}

	
	
	
	/**
	 * With both flags set, the favorites path is queried.
	 */
	private Uri getQueryUri() {
		Uri uri;
		boolean isCurrent = getArguments().getBoolean("isCurrent", false);
		if (mShowingFavorites) {
			uri = Uri.parse(StationContentProvider.CONTENT_URI + "/favorites");
		} else if (isCurrent) {
			uri = Uri.parse(StationContentProvider.CONTENT_URI + "/currents");
		} else {
			uri = Uri.parse(StationContentProvider.CONTENT_URI + "/tides");
		}
		return uri;
	}
	
	/**
	 * Load results are ignored once the fragment has no activity or no view. A non-empty cursor
	 * gets a new list, an adapter built with the stored units (or the existing adapter with the
	 * cursor swapped in) and the restored position. A null or empty cursor removes the list and
	 * shows the no-stations message.
	 */
	private void setListView(Cursor cursor) {
		if (getActivity() == null || mContentView == null) 
			return;
		if (cursor != null && cursor.getCount() != 0) {
			initListView();
			if (mAdapter == null) {
				int units = getActivity().getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE).getInt(Consts.UNITS, 0);
				mAdapter = new StationCursorAdapter(
						getActivity().getApplicationContext(), 
						cursor, 
						false,
						getArguments().getBoolean("isCurrent", false), 
						mShowingFavorites,
						units);
			} else {
				mAdapter.swapCursor(cursor);
			}
			if (order.equals("ALPHABET") && !mShowingFavorites) {
				// Alphabet indexer for fast scrolling, added on each load of an alphabetical,
				// non-favorites list.
				mAdapter.addIndexer(getString(R.string.alphabet_string));
			}
			mListView.setAdapter(mAdapter);
			mListView.setVisibility(View.VISIBLE);
			mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
			if (mSelectedIndex != -1) {
				mListView.setSelection(mSelectedIndex);
			}
			
		} else {
			if (mListView != null) {
				mContentView.removeView(mListView);
			}
			mListView = null;
			mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
			mContentView.findViewById(R.id.no_stations_found).setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Shows the progress bar in place of the list and restarts loader 0, so onCreateLoader builds
	 * a fresh query and onLoadFinished repopulates. When there is no list, because of an empty
	 * result or no view, only the restart happens.
	 */
	private void restartListLoader() {
		if (mContentView != null && mListView != null) {
			mListView.setVisibility(View.INVISIBLE);
			mContentView.findViewById(R.id.no_stations_found).setVisibility(View.INVISIBLE);
			mContentView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		}
		getLoaderManager().restartLoader(0, null, this);
	}
	
	
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,long id) {
		// Only the favorites page handles long presses. Returning false elsewhere leaves the press
		// unconsumed.
		if (getActivity() == null || !mShowingFavorites)
			return false;
		final StationCursorAdapter.Tag tag = (StationCursorAdapter.Tag) view.getTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		DialogInterface.OnClickListener clickListener =new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
						if (getActivity() != null) {
							// Looks up the favorite row by station _id, because the delete URI is
							// keyed by record number rather than by station id.
							Cursor c = getActivity().getContentResolver().query(Uri.parse(StationContentProvider.CONTENT_URI+"/favorites"), null, "_id = ?", new String[]{Integer.toString(tag._id)}, null);
							if (c != null) {
								c.moveToFirst();
								// column 1 holds the favorite's record number
								int recordNumber = c.getInt(1);
								c.close();
								
								getActivity().getContentResolver().delete(Uri.parse(StationContentProvider.CONTENT_URI+"/favorites/del/"+recordNumber), null, null);
								// Reloads so the deleted favorite disappears from the list.
								restartListLoader();
							}
						}
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            break;
				}
				// Dismissing is skipped once the activity is finishing.
				if (getActivity() != null && !getActivity().isFinishing()) {
					dialog.dismiss();
				}
				
			}
		};
		
		// The dialog is shown only while the activity is alive; the press counts as consumed
		// either way.
		if (getActivity() != null && !getActivity().isFinishing())
			builder.setTitle(null)
				.setMessage(R.string.delete_favorite_message)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener)
				.show();
		
		return true;
	}
	
	
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] proj;
		// Favorites also fetch isCurrent because they mix tides and currents, and each row must
		// know which screen to open.
		if (mShowingFavorites) {
			proj = new String[]{"_id", "name", "lat", "lng",
					"isCurrent"};
		} else {
			proj = new String[]{"_id", "name", "lat", "lng"};
		}
		CursorLoader cursorLoader = new CursorLoader(
				getActivity(),
				getQueryUri(),
				proj,
				null,
				null,
				null
				);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		setListView(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursor from the adapter when the loader resets it.
		if (mAdapter != null)
			mAdapter.swapCursor(null);
	}


}
