/*
 * Backs the main screen's ViewPager with a fixed pair of fragments: the feed at position 0 and the
 * discussion list at position 1.
 */
package com.melmevel;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melmevel.fragments.PagerDiscussionFragment;
import com.melmevel.fragments.PagerMainFeedFragment;

/**
 * The two pages of the main screen: the feed and the discussion list.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Both fragments are built with the adapter, so getItem returns the same instance each time;
	 * ActionBarFragment casts position 0 to the feed fragment.
	 */
	private Fragment[] pages = new Fragment[] { new PagerMainFeedFragment(), new PagerDiscussionFragment() };

	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return pages[position];
	}

	@Override
	public int getCount() {
		return pages.length;
	}
}
