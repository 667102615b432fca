/*
 * Custom bar inflated on both main pages and told apart by the fragment's view id. The feed bar
 * shows the app name and a list of filters; the other bar shows the discussions title with the
 * filter button hidden. Picking a filter closes the list, passes that filter to the feed fragment
 * in the pager, updates CategoryActivity's selection and reloads through CategoryFlipFragment.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevel.MainPagerAdapter;
import com.melmevel.R;
import com.melmevel.SeldatroApplication;
import com.melmevel.activity.CategoryActivity;

import java.util.ArrayList;

/**
 * The app's own bar on top of both pages: the menu button, the unviewed-card board and, on the
 * feed page, the list of feed filters.
 */
public class ActionBarFragment extends Fragment {

	private TextView unviewBoard;
	private ListView optionList;
	private ArrayList<String[]> categories;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_actionbar, container, false);
		// getId is the fragment's container or layout id, so only a bar placed under
		// feed_actionbar counts as the feed bar.
		boolean isFeedBar = getId() == R.id.feed_actionbar;
		((TextView) view.findViewById(R.id.actionbar_title)).setText(isFeedBar ? R.string.app_name : R.string.discussions);
		unviewBoard = (TextView) view.findViewById(R.id.actionbar_unview_board);
		optionList = (ListView) view.findViewById(R.id.actionbar_option_list);

		view.findViewById(R.id.actionbar_menu_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((CategoryActivity) getActivity()).toggleMainMenu();
			}
		});

		View filterButton = view.findViewById(R.id.actionbar_filter_button);
		if (!isFeedBar) {
			filterButton.setVisibility(View.GONE);
			// The discussion bar returns here, so categories stays null and the option list gets
			// no adapter.
			return view;
		}
		categories = SeldatroApplication.getApplication(getActivity()).getDatabaseHandler().getCategories();
		ArrayList<String> names = new ArrayList<String>();
		for (String[] category : categories) {
			names.add(category[0]);
		}
		optionList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
		optionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The first category starts checked, which is the first category element of the XML.
		optionList.setItemChecked(0, true);
		optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				optionList.setVisibility(View.GONE);
				ViewPager pager = (ViewPager) getActivity().findViewById(R.id.mainPager);
				((PagerMainFeedFragment) ((MainPagerAdapter) pager.getAdapter()).getItem(0)).setFeedFilter(categories.get(position)[1]);
				((CategoryActivity) getActivity()).updateOptionFilterSelected(position);
				CategoryFlipFragment.getInstance().loadFeed();
			}
		});
		filterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				optionList.setVisibility(optionList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		return view;
	}

	public void initUnviewBoard(int count) {
		// Makes the board visible before setting the first count; later counts go through
		// updateUnviewBoard and change only the text.
		unviewBoard.setVisibility(View.VISIBLE);
		updateUnviewBoard(count);
	}

	public void updateUnviewBoard(int count) {
		unviewBoard.setText(String.valueOf(count));
	}

	public void updateOptionFilterSelected(int idx) {
		optionList.setItemChecked(idx, true);
	}

	/** Closes the open option list; answers whether there was one. */
	public boolean destroy() {
		// optionList is null until onCreateView has run, and in that case this returns false.
		if (optionList != null && optionList.getVisibility() == View.VISIBLE) {
			optionList.setVisibility(View.GONE);
			return true;
		}
		return false;
	}
}
