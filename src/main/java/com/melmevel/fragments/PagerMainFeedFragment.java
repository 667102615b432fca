/*
 * Inflates the main feed page, then adds the action bar and the category flip fragment in one
 * transaction, skipped when the bar container already holds a fragment.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmevel.R;

/**
 * Page 0 of the main pager: the feed's bar and the flip feed.
 */
public class PagerMainFeedFragment extends Fragment {

	/**
	 * Starts as "all" and is held only in memory; nothing here saves it across recreation.
	 */
	private String feedFilter = "all";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pager_main_feed, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getFragmentManager().findFragmentById(R.id.feed_actionbar) == null) {
			getFragmentManager().beginTransaction().add(R.id.feed_actionbar, new ActionBarFragment())
					.add(R.id.category_flip, new CategoryFlipFragment()).commit();
		}
	}

	public String getFeedFilter() {
		return feedFilter;
	}

	public void setFeedFilter(String filter) {
		feedFilter = filter;
	}
}
