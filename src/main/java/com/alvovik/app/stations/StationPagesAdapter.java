/*
 * Supplies three station list pages to a ViewPager: non-current stations, current stations and
 * favorites. The adapter attaches itself to the pager when it is constructed. Each page is a
 * StationsListFragment built from arguments chosen by position, and each page title comes from
 * StationsListFragment.getTitle.
 */
package com.alvovik.app.stations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class StationPagesAdapter extends FragmentPagerAdapter
{
	private SherlockFragmentActivity mActivity;
	private ViewPager mPager;
	private int mElementCount = 0;
	
	public StationPagesAdapter(SherlockFragmentActivity activity, ViewPager pager)
	{
		super(activity.getSupportFragmentManager());
		mActivity = activity;
		mPager = pager;
		mElementCount = 3;
		mPager.setAdapter(this);
	}

	public int getCount() { return mElementCount; }
	
	/**
	 * Returning POSITION_NONE for every page makes notifyDataSetChanged rebuild all pages, which
	 * the activity relies on after a settings change.
	 */
	public int getItemPosition(Object object) { return POSITION_NONE; }
	
	public Fragment getItem(int position)
	{
		Bundle args = new Bundle();
        switch(position)
        {
            case 0:
            {
            	args.putBoolean("isCurrent", false);
            	break;
            }
            
            case 1:
            {
            	args.putBoolean("isCurrent", true);
                break;
            }
            
            case 2:
            {
            	args.putBoolean("showFavorites", true);
            	break;
            }
            
            // Any other position gets empty arguments.
            default: { }
        }
        
        return StationsListFragment.newInstance(args);
	}

	public String getPageTitle(int position)
	{
		return StationsListFragment.getTitle(position, mActivity);
	}
	
	public int getSelectedNavigationIndex() { return mPager.getCurrentItem(); }

	protected void finalize() throws Throwable
	{
        mPager.removeAllViews();
        mPager = null;
        mActivity = null;
        
		super.finalize();
	}
}
