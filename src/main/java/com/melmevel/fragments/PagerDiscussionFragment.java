/*
 * Shows the discussion items of the shared feed in a list and opens the comment flow for a tapped
 * row. While its view exists the fragment is registered with the ServiceManager singleton as a
 * receiver, and message code 6 makes it rebuild the list. The discussions list is refilled in
 * place, so the adapter always reads the same object and needs only notifyDataSetChanged after
 * each refill.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.ServiceManager;
import com.melmevel.utils.FeedDiscussionUtils;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.widget.ToastBox;

import java.util.ArrayList;

/**
 * Page 1 of the main pager: the discussion items of the feed.
 */
public class PagerDiscussionFragment extends Fragment implements ServiceManager.MessageReceiver {

	private ArrayList<NewsItem> discussions = new ArrayList<NewsItem>();
	private ToastBox toastBox;

	/**
	 * Rows are recycled through convertView and show the title and reply count of the item at that
	 * position; the position doubles as the item id.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return discussions.size();
		}

		public Object getItem(int position) {
			return discussions.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: getActivity().getLayoutInflater().inflate(R.layout.discussion_item_row, parent, false);
			NewsItem item = discussions.get(position);
			((TextView) row.findViewById(R.id.discussion_item_title)).setText(item.getTitle());
			((TextView) row.findViewById(R.id.discussion_item_cnt)).setText(String.valueOf(item.getRepliesCnt()));
			return row;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pager_discussion, container, false);
		toastBox = new ToastBox(getActivity());
		ListView list = (ListView) view.findViewById(R.id.discussion_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				new FeedDiscussionUtils(getActivity(), discussions.get(position), toastBox).startComment();
			}
		});
		// Pairs with removeReceiver in onDestroyView, so feed messages arrive only while the
		// fragment has a view.
		ServiceManager.getInstance().addReceiver(this);
		showDiscussions();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Checking the container first keeps a repeat call from stacking a second
		// ActionBarFragment in it.
		if (getFragmentManager().findFragmentById(R.id.discussion_actionbar) == null) {
			getFragmentManager().beginTransaction().add(R.id.discussion_actionbar, new ActionBarFragment()).commit();
		}
	}

	@Override
	public void onDestroyView() {
		ServiceManager.getInstance().removeReceiver(this);
		super.onDestroyView();
	}

	public void handleMessage(Message msg) {
		// Any other what value is ignored.
		if (msg.what == 6)
			showDiscussions();
	}

	/**
	 * Keeps, in feed order, only items whose type string equals "discussion"; a feed typed news,
	 * discussion, news, discussion gives two rows.
	 */
	private void showDiscussions() {
		discussions.clear();
		for (NewsItem item : ServiceManager.getInstance().getFeedItems()) {
			if (item.getType().equals(NewsItemTypeEnum.DISCUSSION.getType()))
				discussions.add(item);
		}
		adapter.notifyDataSetChanged();
	}
}
