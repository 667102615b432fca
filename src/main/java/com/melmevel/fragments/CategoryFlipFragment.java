/*
 * Shows the loaded feed as flip cards and keeps count of the cards not yet viewed. Creating the
 * view registers this fragment and its CategoryActivity with ServiceManager and this fragment with
 * SettingsUtils, then starts a load; onDestroyView undoes all three. On message 6 it copies
 * ServiceManager's list, resets the viewed set and goes back to the first card. The static
 * instance lets other classes reach the live fragment, as ActionBarFragment does to reload.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;

import com.aphidmobile.flip.FlipViewController;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.ServiceManager;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.utils.FeedButtonUtils;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.SizeUtils;
import com.melmevel.widget.FlowTextView;
import com.melmevel.widget.ToastBox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * The feed as flip cards. It loads through ServiceManager with the current filter and content
 * language, and loads again when the settings change.
 */
public class CategoryFlipFragment extends Fragment implements ServiceManager.MessageReceiver, Observer {

	private static CategoryFlipFragment instance;

	private FlipViewController flipView;
	private WebView articleView;
	private ToastBox toastBox;
	private FeedButtonUtils buttonUtils;
	private ArrayList<NewsItem> items = new ArrayList<NewsItem>();
	/**
	 * Card positions already shown; the unviewed count is items.size() minus its size, so 10 items
	 * with cards 0, 1 and 4 seen give 7.
	 */
	private HashSet<Integer> viewedCards = new HashSet<Integer>();
	private NewsItem newsItemSelected;

	private BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			NewsItem item = items.get(position);
			View card = getActivity().getLayoutInflater().inflate(R.layout.feed_item_card, parent, false);
			FlowTextView flowText = (FlowTextView) card.findViewById(R.id.feed_item_flow_text);
			// With no thumbnail the image is hidden; with one, the image loads and the button
			// strip gets the cover background.
			if (item.getThumbnailUrl() == null || item.getThumbnailUrl().length() == 0) {
				flowText.hideImage();
			} else {
				flowText.getImageView().loadImage(item.getThumbnailUrl());
				card.findViewById(R.id.feed_item_buttons).setBackgroundResource(R.color.feed_cover_background);
			}
			// The text area gets the page height less 64 dp, converted to pixels for this screen.
			int height = SizeUtils.getFeedsPageHeight(getActivity()) - SizeUtils.convertDipToPixels(getActivity(), 64);
			flowText.setContents(height, item.getTitle(), item.getDescription(), null);
			return buttonUtils.setupFeedButton(card, item, flipView, position, toastBox, true);
		}
	};

	public static CategoryFlipFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set on each view creation, so the newest view wins; onDestroyView clears it only if it
		// still points here.
		instance = this;
		View view = inflater.inflate(R.layout.fragment_category_flip, container, false);
		articleView = (WebView) view.findViewById(R.id.article_webview);
		toastBox = new ToastBox(getActivity());
		buttonUtils = FeedButtonUtils.newInstance(getActivity());
		flipView = (FlipViewController) view.findViewById(R.id.flip_view);
		flipView.setAdapter(adapter);
		flipView.setOnViewFlipListener(new FlipViewController.ViewFlipListener() {
			public void onViewFlipped(View card, int position) {
				// add returns false for a position already seen, so flipping back to a card does
				// not lower the count again.
				if (viewedCards.add(position))
					((CategoryActivity) getActivity()).updateUnviewBoard(items.size() - viewedCards.size());
			}
		});
		// The activity is registered too, so it gets the 16, 6 and 7 messages while this view
		// exists.
		ServiceManager.getInstance().addReceiver((CategoryActivity) getActivity());
		ServiceManager.getInstance().addReceiver(this);
		SettingsUtils.getInstance().addObserver(this);
		loadFeed();
		return view;
	}

	@Override
	public void onDestroyView() {
		ServiceManager.getInstance().removeReceiver((CategoryActivity) getActivity());
		ServiceManager.getInstance().removeReceiver(this);
		SettingsUtils.getInstance().deleteObserver(this);
		if (instance == this)
			instance = null;
		super.onDestroyView();
	}

	public void loadFeed() {
		ServiceManager.getInstance().loadFeed(((CategoryActivity) getActivity()).getFeedFilter(),
				SettingsUtils.getInstance().getCurrentContentLanguage());
	}

	public void update(Observable observable, Object data) {
		loadFeed();
	}

	public void handleMessage(Message msg) {
		// Only the loaded message refreshes the cards; 16 and 7 are ignored here.
		if (msg.what != 6)
			return;
		// Copies the list so that changes here leave ServiceManager's list alone; the NewsItem
		// objects are still shared.
		items = new ArrayList<NewsItem>(ServiceManager.getInstance().getFeedItems());
		viewedCards.clear();
		adapter.notifyDataSetChanged();
		flipView.setSelection(0);
		// The first card counts as seen once it is shown, so 8 items start the board at 7, and an
		// empty feed starts it at 0.
		if (!items.isEmpty())
			viewedCards.add(0);
		((CategoryActivity) getActivity()).initUnviewBoard(items.size() - viewedCards.size());
	}

	public void setNewsItemSelected(NewsItem item) {
		newsItemSelected = item;
	}

	/** Shows the selected item's article below the cards. */
	public void loadNewsArticle() {
		if (newsItemSelected != null) {
			articleView.setVisibility(View.VISIBLE);
			articleView.loadUrl(newsItemSelected.getUrl());
		}
	}

	public void updateFavoriteCnt(NewsItem item, boolean isAdded) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by id, so another object for the same item still counts, and every match is
			// adjusted and its card refreshed.
			if (items.get(i).getId().equals(item.getId())) {
				items.get(i).setFavCnt(items.get(i).getFavCnt() + (isAdded ? 1 : -1));
				flipView.refreshCards(i);
			}
		}
	}
}
