/*
 * Shows station search results for a query in a list and opens the station the user taps. The
 * query comes from the fragment arguments in onCreateView, or later from onNewSearch, and each
 * starts or restarts loader 5. onCreateLoader turns the query into a provider URI. onLoadFinished
 * then either shows the no-stations text or rebuilds the list and binds it to one reused
 * SearchAdapter. A tap reads the row's tag, starts the current or tide screen and finishes the
 * host activity.
 */
package com.alvovik.app.stations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import com.alvovik.targets.app.provider.StationContentProvider;

public class SearchFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{
    public static final String TAG = "SearchFragment";
    private ViewGroup mContentView;
    private ListView mListView;
    private SearchAdapter mSearchAdapter;
    /**
     * Null until a query arrives; while it is null, onCreateLoader returns no loader.
     */
    private String mQuery;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Returns the fragment already registered under TAG if there is one. The given arguments are
     * applied only to a newly created fragment, so an existing one keeps its earlier query. Adding
     * the fragment to the manager is left to the caller.
     */
    public static SearchFragment findOrCreateRetainFragment(FragmentManager fm, Bundle arguments) { 
        SearchFragment fragment = (SearchFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new SearchFragment();
            fragment.setArguments(arguments);
        }
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	Bundle args = getArguments();
    	mQuery = args == null ? null : args.getString("query");
    	
        mContentView = (ViewGroup) inflater.inflate(R.layout.tmpview, container, false);
        ((TextView)mContentView.findViewById(R.id.no_stations_found)).setText(R.string.no_stations_found);
        
        initListView();
        // Id 5 must match the restartLoader call in onNewSearch, so that a new search replaces
        // this load instead of running beside it.
        getLoaderManager().initLoader(5, null, this);
        return mContentView;
    }
    
    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();
    	
        // Releasing the adapter's cursor and dropping the reference makes the next onLoadFinished
        // build a fresh adapter for the next view.
        if (mSearchAdapter != null) { mSearchAdapter.destroyAdapter(); }
        mSearchAdapter = null;
    }
    
    public void onNewSearch(String searchStr)
    {
    	mQuery = searchStr;

    	// Detaching the adapter clears the old results from the screen while the new query loads.
    	if(mListView != null) { mListView.setAdapter(null); }
    	getLoaderManager().restartLoader(5, null, this);
    }
    
    private void initListView()
    {
    	// Each call replaces the list view with a brand new one and hides both the progress bar
    	// and the no-stations text.
    	if(mListView != null)
        {
            mContentView.removeView(mListView);
            mListView = null;
        }
        
        mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
        mContentView.findViewById(R.id.no_stations_found).setVisibility(View.INVISIBLE);
        
        mListView = new ListView(getActivity());
        mListView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContentView.addView(mListView);
        mListView.setOnItemClickListener(this);
        
        mListView.setScrollingCacheEnabled(true);
    }

	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
        CursorLoader loader = null;
        
        if (mQuery != null)
        {
            String[] proj = new String[] {"_id", "name", "lat", "lng", "isCurrent"};
            // The query text is encoded as one path segment, which the provider reads back decoded.
            Uri uri = Uri.parse(StationContentProvider.CONTENT_URI + "/stations/search/name/" + Uri.encode(mQuery));
            loader = new CursorLoader(getActivity(), uri, proj, null, null, null);
        }
        
        return loader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor c)
	{
		// Results can arrive after the activity or view is gone, and are then ignored.
		if(getActivity() == null || mContentView == null) return;
		
        // A null cursor or one with no rows removes the list and shows the no-stations text
        // instead.
        if(c == null || c.getCount() == 0)
        {
        	if(mListView != null) { mContentView.removeView(mListView); }
        	mListView = null;
            mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
            mContentView.findViewById(R.id.no_stations_found).setVisibility(View.VISIBLE);
            return;
        }
	
        initListView();
        
        final SharedPreferences settings = getActivity().getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
        // The unit setting is read on every load, defaulting to 0 when it was never saved.
        final int unit_preference = settings.getInt(Consts.UNITS, 0);

        // The first load creates the adapter. Later loads keep it and only swap in the new cursor
        // and the current unit setting.
        if(mSearchAdapter == null) { mSearchAdapter = new SearchAdapter(getActivity().getApplicationContext(), c, false, unit_preference); }
        else { mSearchAdapter.setUnitPreference(unit_preference); mSearchAdapter.swapCursor(c); }
        
        mListView.setAdapter(mSearchAdapter);
        mListView.setVisibility(View.VISIBLE);
        mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
	}

	public void onLoaderReset(Loader<Cursor> loader)
	{		
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
        if(getActivity() == null) return;
        
		// Each row view carries a SearchAdapter.SearchTag. Its isCurrent flag picks the target
		// screen, and its _id is passed on as station_id.
		SearchAdapter.SearchTag tag = (SearchAdapter.SearchTag) view.getTag();

		boolean iscurrent = tag.isCurrent;
		
		Intent i = null;		
		if (iscurrent)
		{
			i = new Intent(getActivity().getApplicationContext(), CurrentActivity.class);
		}
		else
		{
			i = new Intent(getActivity().getApplicationContext(), TideActivity.class);
		}
		
		i.putExtra("station_id", tag._id);
		startActivity(i);
		// The host activity is finished, so going back from the station screen does not return to
		// these results.
		getSherlockActivity().finish();
	}
}
