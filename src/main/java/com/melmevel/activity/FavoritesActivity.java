/*
 * Lists the feed items marked as favourite, read once from DatabaseHandler when the screen is
 * created, and shows an empty view when there are none. Each row takes its title from the item and
 * its buttons from FeedButtonUtils.
 */
package com.melmevel.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.SeldatroApplication;
import com.melmevel.utils.FeedButtonUtils;

import java.util.ArrayList;

/**
 * The list of favourited feed items.
 */
public class FavoritesActivity extends SherlockActivity {

	private ArrayList<NewsItem> favorites;
	private FeedButtonUtils buttonUtils;

	/**
	 * Reads favorites, which onCreate assigns before setAdapter, so no row is requested before the
	 * list exists.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return favorites.size();
		}

		public Object getItem(int position) {
			return favorites.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row.
			View row = getLayoutInflater().inflate(R.layout.feed_item_row, parent, false);
			NewsItem item = favorites.get(position);
			((TextView) row.findViewById(R.id.feed_item_title)).setText(item.getTitle());
			// The adapter, list and position go along with the row, so the button helper can act
			// on this entry of the list.
			return buttonUtils.setupFeedButton(this, row, item, favorites, position);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.favorites_title);
		setContentView(R.layout.activity_favorites);
		favorites = SeldatroApplication.getApplication(this).getDatabaseHandler().getFavoriteItems();
		buttonUtils = FeedButtonUtils.newInstance(this);
		ListView list = (ListView) findViewById(R.id.favorites_list);
		list.setEmptyView(findViewById(R.id.favorites_empty));
		list.setAdapter(adapter);
	}
}
