/*
 * Supplies the station picker's two pages: page 0 is a tide-station ChooseListFragment and page 1
 * a current-station one, with titles from ChooseListFragment.getTitle. The constructor attaches
 * the adapter to the given ViewPager itself, so callers only need to create it.
 */
package com.alvovik.app.choose;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ChoosePagesAdapter extends FragmentPagerAdapter {

	private SherlockFragmentActivity mActivity;
	private ViewPager mPager;

	public ChoosePagesAdapter(SherlockFragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());

		mActivity = activity;
		mPager = pager;

		mPager.setAdapter(this);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public int getItemPosition(Object object) {
		// Pages never move or disappear, so the pager keeps its existing fragments when the data
		// set changes.
		return POSITION_UNCHANGED;
	}

	@Override
	public Fragment getItem(int position) {

		Bundle start = new Bundle();

		switch (position) {
		case 0:
			start.putBoolean("isCurrent", false);
			break;
		case 1:
			start.putBoolean("isCurrent", true);
			break;
		}

		return ChooseListFragment.newInstance(start);
	}

	@Override
	public String getPageTitle(int position) {
		return ChooseListFragment.getTitle(position, mActivity);
	}

	/**
	 * Returns the pager's current page, which uses getItem's numbering: 0 for tides, 1 for
	 * currents.
	 */
	public int getSelectedNavigationIndex() {
		return mPager.getCurrentItem();
	}

	@Override
	protected void finalize() throws Throwable {
		mPager.removeAllViews();
		mPager = null;
		mActivity = null;

		super.finalize();
	}

}
