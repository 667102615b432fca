/*
 * Builds and wires the favorite or bookmark toggle and the discussion or share button on feed
 * rows, and drives the matching action-bar item. FeatureUtils.isNewsApp picks the pair: bookmark
 * plus share in that mode, favorite plus discussion otherwise. Favorited state lives in the
 * DatabaseHandler. getFavorited reads it, with 0 meaning unset, and toggleFavorite flips it. Each
 * toggle path updates the drawable, the shown count and analytics tracking, and adds also send a
 * popularity call. The flip-view setupFeedButton stores its controller and loading box in instance
 * fields that later click handlers read, so one instance serves the most recent flip-view setup.
 */
package com.melmevel.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;
import com.aphidmobile.flip.FlipViewController;
import com.melmevel.SeldatroApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.api.SeldatroApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.CategoryFlipFragment;
import com.melmevel.widget.ToastBox;

import io.segment.android.models.EventProperties;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Instances come either from newInstance with the caller's context or from the shared instance
 * built at class load.
 */
public class FeedButtonUtils {

	// BUTTON TYPES
	private static final int BOOKMARK_BUTTON = 2;
	/**
	 * These values match FeedButtonEnum.getValue(), which the switch statements below test, so
	 * both must change together.
	 */
	private static final int DISCUSSION_BUTTON = 1;
	private static final int FAVORITE_BUTTON = 0;
	private static final int SHARE_BUTTON = 3;

	// DRAWABLES
	private static final int DRAWABLE_ADD_FAVORITE_WHITE =  R.drawable.feed__add_to_favorite_white;
	private static final int DRAWABLE_ADD_FAVORITE =  R.drawable.feed__add_to_favorite;
	/**
	 * The filled drawables mark the set state and the add_to ones the unset state; the _WHITE ones
	 * are for cards drawn over a thumbnail and the action__ ones are action-bar icons.
	 */
	public static final int DRAWABLE_FAVORITE =  R.drawable.feed__favorite;
	private static final int DRAWABLE_ACTION_ADD_FAVORITE =  R.drawable.action__add_to_favorite;
	private static final int DRAWABLE_ACTION_FAVORITE =  R.drawable.action__favorite;
	
	private static final int DRAWABLE_ADD_BOOKMARK =  R.drawable.feed__add_to_bookmark;
	public static final int DRAWABLE_BOOKMARK =  R.drawable.feed__bookmark;
	private static final int DRAWABLE_ACTION_ADD_BOOKMARK =  R.drawable.action__add_to_bookmark;
	private static final int DRAWABLE_ACTION_BOOKMARK =  R.drawable.action__bookmark;
	
	private static final int DRAWABLE_DISCUSSION_WHITE =  R.drawable.feed__discussion_white;
	private static final int DRAWABLE_DISCUSSION =  R.drawable.feed__discussion;
	private static final int DRAWABLE_SHARE =  R.drawable.feed__share;
	
	/**
	 * Built when the class loads with whatever SeldatroApplication.getContext returns at that
	 * moment.
	 */
	private static FeedButtonUtils instance = new FeedButtonUtils(SeldatroApplication.getContext());
	
	/**
	 * Overwritten by each flip-view setupFeedButton call; controller and loadingBox are read when
	 * a click arrives, not when setup runs.
	 */
	private NewsItem item;
	private FlipViewController controller;
	private ToastBox loadingBox;
	
	private Context context;
	private DatabaseHandler database;
	private View rootView;
	
	public static FeedButtonUtils newInstance(Context con) {
		return new FeedButtonUtils(con);
	}
	
	public static FeedButtonUtils getInstance() {
		return instance;
	}
	
	private FeedButtonUtils(Context con) {
		context = con;
		
		// The database handler is looked up only when a context is given, and every favorite read
		// and toggle below goes through it.
		if (context != null ) {
			database = SeldatroApplication.getApplication(context).getDatabaseHandler();
		}
	}
	
	/**
	 * Matches the action-bar icon to the stored state without a toast, choosing bookmark or
	 * favorite the same way setupToggleButtonDialog does.
	 */
	public void initialActionbarIcon(MenuItem item, NewsItem newsItem) {
		int isFavorite = database.getFavorited(newsItem.getId());
		Log.d("get_fav", newsItem.getId() + "," + isFavorite);
		if (FeatureUtils.isNewsApp(context)) {
			setupActionBarIcon(item, isFavorite, FeedButtonEnum.BOOKMARK, false);
		} else {
			setupActionBarIcon(item, isFavorite, FeedButtonEnum.FAVORITE, false);
		}
	}
	
	// for actionbar button
	public void setupToggleButtonDialog(MenuItem item, NewsItem newsItem) {
		// Adding happens immediately, while removal asks for confirmation first (see setupDialog).
		if (FeatureUtils.isNewsApp(context)) {
			setupDialog(item, newsItem, FeedButtonEnum.BOOKMARK);
		} else {
			setupDialog(item, newsItem, FeedButtonEnum.FAVORITE);
		}
	}
	
	// for flipview
	public View setupFeedButton(View rowView, final NewsItem newsItem, final FlipViewController con, final int position, 
								ToastBox box, final boolean isFullWidth) {
		
		// init variables
		this.controller = con;
		this.rootView = rowView;
		item = newsItem; 
		loadingBox = box;
		
		// setup button block according to video type
		if (newsItem.getVideoType() != null && newsItem.getVideoType().equals("official_mv")) {
			// Official music videos, whose video type is "official_mv", get neither button, and
			// both layouts are set to GONE.
			hiddenToggleButton(rowView);
			hiddenImageButton(rowView);
		} else {
			// Full-width cards with a non-empty thumbnail URL use white styling for both buttons.
			if (FeatureUtils.isNewsApp(context)) {
				setupToggleButton(rowView, newsItem, position, isFullWidth, FeedButtonEnum.BOOKMARK);
				setupImageButton(rowView, newsItem, isFullWidth, FeedButtonEnum.SHARE);
			} else {
				setupToggleButton(rowView, newsItem, position, isFullWidth, FeedButtonEnum.FAVORITE);
				setupImageButton(rowView, newsItem, isFullWidth, FeedButtonEnum.DISCUSSION);
			}
		}
		return rowView;
	}
	
	// for listview
	public View setupFeedButton(final BaseAdapter adapter, View rowView, final NewsItem newsItem, 
					final ArrayList<NewsItem> list, final int position) {
		
		// List rows get only the toggle button, with the count hidden and no image button.
		if (FeatureUtils.isNewsApp(context)) {
			setupToggleButton(adapter, rowView, newsItem, list, position, FeedButtonEnum.BOOKMARK);
		} else {
			setupToggleButton(adapter, rowView, newsItem, list, position, FeedButtonEnum.FAVORITE);
		}
		return rowView;
	}
	
	/**
	 * Shows the item's favorite count with grouping separators and hides it at zero, then styles
	 * and wires the toggle. The surrounding layout, not the ToggleButton itself, receives the
	 * click.
	 */
	private void setupToggleButton(View rowView, final NewsItem newsItem,  final int position, 
					final boolean isFullWidth, final FeedButtonEnum btnType) {
		// toggle button
		final TextView favoriteCntView = (TextView) rowView.findViewById(R.id.feed_item_favorite_cnt);
		final ToggleButton favoriteBt = (ToggleButton) rowView.findViewById(R.id.feed_item_favorite_bt);
		LinearLayout favoriteBtLayout = (LinearLayout) rowView.findViewById(R.id.feed_item_favorite_layout);
		
		// response count
		if (newsItem.getFavCnt() > 0) {
			displayCount(favoriteCntView, true);
			favoriteCntView.setText(NumberFormat.getIntegerInstance().format(newsItem.getFavCnt()));
		} else {
			displayCount(favoriteCntView, false);
		}
		
		if (favoriteBt != null && favoriteBtLayout != null) {
			// get favorite saved data
			final int isFavorite = database.getFavorited(newsItem.getId());
			
			// toggle button styling
			if (isFullWidth) {
				// White styling needs both full width and a non-empty thumbnail URL; the same test
				// runs again at click time so the re-styled button keeps the same look.
				if (newsItem.getThumbnailUrl() != null && newsItem.getThumbnailUrl().length() > 0) {
					setupToggleButtonColor(favoriteBt, favoriteCntView, true, isFavorite, btnType);					
				} else {
					setupToggleButtonColor(favoriteBt, favoriteCntView, false, isFavorite, btnType);
				}
			} else {
				setupToggleButtonColor(favoriteBt, favoriteCntView, false, isFavorite, btnType);
			}
			
			// set up favorite toggle button on click function
			favoriteBtLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (isFullWidth) {
						if (newsItem.getThumbnailUrl() != null && newsItem.getThumbnailUrl().length() > 0) {
							toggleButton(newsItem, favoriteBt, favoriteCntView, true, btnType);
						} else {
							toggleButton(newsItem, favoriteBt, favoriteCntView, false, btnType);
						}
					} else {
						toggleButton(newsItem, favoriteBt, favoriteCntView, false, btnType);
					}
					// Reads the controller field, which holds the controller from the latest
					// flip-view setupFeedButton call, to redraw the card at this position after
					// the toggle.
					controller.refreshCards(position);
				}	
			});
		}
	}
	
	/**
	 * List variant: styling is always non-white. On click it toggles, removes the entry at
	 * position from list when a list is given, and then notifies the adapter so the row drops out
	 * of the view.
	 */
	private void setupToggleButton(final BaseAdapter adapter, final View rowView, final NewsItem newsItem, 
					final ArrayList<NewsItem> list, final int position, final FeedButtonEnum btnType) {
		
		// toggle button
		final TextView favoriteCntView = (TextView) rowView.findViewById(R.id.feed_item_favorite_cnt);
		final ToggleButton favoriteBt = (ToggleButton) rowView.findViewById(R.id.feed_item_favorite_bt);
		LinearLayout  favoriteBtLayout = (LinearLayout) rowView.findViewById(R.id.feed_item_favorite_layout);
		
		// hidden repsonse count
		favoriteCntView.setVisibility(View.GONE);
		
		if (favoriteBt != null && favoriteBtLayout != null) {
			// get favorite saved data
			final int isFavorite = database.getFavorited(newsItem.getId());
			
			// toggle button styling
			setupToggleButtonColor(favoriteBt, favoriteCntView, false, isFavorite, btnType);
			
			// set up favorite toggle button on click function
			favoriteBtLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					toggleButton(newsItem, favoriteBt, favoriteCntView, false, btnType);
					if (list != null) {
						list.remove(position);
					}
					adapter.notifyDataSetChanged();
				}	
			});
		}
	}

	/**
	 * Flips the stored state and adjusts the visible count by one. The count is parsed from the
	 * TextView with its grouping separators removed, so a display of "1,234" or "1.234" becomes
	 * 1234, and an empty display counts as 0.
	 */
	public void toggleButton(NewsItem newsItem, ToggleButton btn, TextView cntView, 
			boolean isWhite, FeedButtonEnum btnType) {
		// get saved favorite data
		int isFavorite = database.getFavorited(newsItem.getId());
		
		// track info
		String contentType = newsItem.getType();
		String contentId = newsItem.getContentId();
		// get favorite count
		int cnt;
		// Stripping everything except Unicode digits and the minus sign leaves an empty string for
		// a blank view, which becomes 0, so a first add shows "1".
		if (cntView.getText().toString().replaceAll("[^\\p{Nd}-]", "").equals("")) {
			cnt = 0;
		} else {
			cnt = Integer.parseInt(cntView.getText().toString().replaceAll("[^\\p{Nd}-]", ""));
		}
		
		// determine favorite count response display
		if (isFavorite == 0) { // original state is not favorite
			// Adding moves the stored state from 0 to 1. For news items it also selects and loads
			// the article in the category flip fragment, when that fragment exists.
			database.toggleFavorite(newsItem.getId());
			setupToggleButtonColor(btn, cntView, isWhite, 1, btnType);
			
			if ((newsItem.getType().equals(NewsItemTypeEnum.NEWS.getType())) && (CategoryFlipFragment.getInstance() != null)) {
				CategoryFlipFragment.getInstance().setNewsItemSelected(newsItem);
				CategoryFlipFragment.getInstance().loadNewsArticle();
			}
			
			newsItem.setFavCnt(cnt + 1);
			cntView.setText(NumberFormat.getIntegerInstance().format(cnt + 1));
			
			// track
			SeldatroApi.track("Liked content", new EventProperties(
					"contentType", contentType, "ref", "content", "contentId", contentId));
			
			// tracking pop
			SeldatroApi api = new SeldatroApi();
			api.popularityTrackFeedFavorite(contentId);
			
		} else { // original state is favorite
			// Removing lowers the count by one, so "12" becomes "11"; removals make no popularity
			// call.
			database.toggleFavorite(newsItem.getId());
			setupToggleButtonColor(btn, cntView, isWhite, 0, btnType);
			
			newsItem.setFavCnt(cnt - 1);
			cntView.setText(NumberFormat.getIntegerInstance().format(cnt - 1));
			
			// track
			SeldatroApi.track("Unliked content", new EventProperties(
					"contentType", contentType, "ref", "content", "contentId", contentId));
		}
		
		// there is no button count, then hidden
		if (Integer.parseInt(cntView.getText().toString().replaceAll("[^\\p{Nd}-]", "")) < 1) {
			// Re-parses the text just written. Any value below 1, such as 0 after removing the
			// last favorite, hides and blanks the view, so the next toggle reads it as 0.
			displayCount(cntView, false);
			cntView.setText("");
		} else {
			displayCount(cntView, true);
		}
	}
	
	/**
	 * Reuses the discussion layout ids for both discussion and share. Only DISCUSSION and SHARE get a
	 * click handler or a count; other types leave both at their defaults.
	 */
	private void setupImageButton(View rowView, final NewsItem newsItem, boolean isFullWidth, final FeedButtonEnum btnType) {
		// discussion button
		View discussionBtnLayout = rowView.findViewById(R.id.feed_item_discussion_bt_layout);
		// The discussion handler reads loadingBox and the share handler reads context from this
		// instance at click time.
		if (discussionBtnLayout != null) {
			
			// on click event
			switch (btnType.getValue()) {
			case DISCUSSION_BUTTON:
				discussionBtnLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Opens the item's chat thread, creating it in the background first if the
						// item has none, with loadingBox as the progress indicator.
						FeedDiscussionUtils disc = new FeedDiscussionUtils(context, newsItem, loadingBox);
						disc.startComment();
					}
				});
				break;
			case SHARE_BUTTON:
				discussionBtnLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (newsItem != null) {
							Log.d("share_intent", "update");
							String contentType = newsItem.getType();
							String contentId = newsItem.getContentId();
							
							// The shared text is the share endpoint with the content id appended.
							// FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when context is
							// not an activity.
							final Intent mShareIntent = new Intent(Intent.ACTION_SEND);
							mShareIntent.setType("text/plain");
							mShareIntent.putExtra(Intent.EXTRA_TEXT, SeldatroApplication.getShareEndpoint() + contentId);
							mShareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							// track
							SeldatroApi.track("Shared content", 
									new EventProperties("contentType", contentType, "contentId", contentId));
							
							// tracking pop
							SeldatroApi api = new SeldatroApi();
							api.popularityTrackFeedShare(contentId);
							
							context.startActivity(mShareIntent);
						}
					}
				});
				break;
			}
			
			// display discussion count
			ImageView discusstionIcon = (ImageView) rowView.findViewById(R.id.feed_item_discusstion_icon);
			TextView discussionCntView = (TextView) rowView.findViewById(R.id.feed_item_discussion_cnt);
			
			// Discussion items use their own reply count, other items use the reply count of their
			// attached chat thread or 0 when none is attached, and share uses the share count.
			int rplCnt = 0;
			switch (btnType.getValue()) {
			case DISCUSSION_BUTTON:
				if (newsItem.getType().equals(NewsItemTypeEnum.DISCUSSION.getType())) {
					rplCnt = newsItem.getRepliesCnt();
				} else {
					if (newsItem.getChatThreadItem() != null) {
						rplCnt = newsItem.getChatThreadItem().replyCount;
					}
				}
				break;
			case SHARE_BUTTON:
				rplCnt = newsItem.getShareCnt();
				break;
			}
			
			// Counts above 0 are shown with grouping, so 1500 appears as "1,500" in an English
			// locale; 0 hides the view.
			if (rplCnt > 0) {
				displayCount(discussionCntView, true);
				discussionCntView.setText(NumberFormat.getIntegerInstance().format(rplCnt));
				
				Log.d("feed_item_reply_count", rplCnt + "");
			} else {
				displayCount(discussionCntView, false);
			}
			
			if (isFullWidth) {
				if (newsItem.getThumbnailUrl() != null && newsItem.getThumbnailUrl().length() > 0) { // have news picture
					setupImageButtonColor(discusstionIcon, discussionCntView, true, btnType);					
				} else {
					setupImageButtonColor(discusstionIcon, discussionCntView, false, btnType);
				}
			} else {
				setupImageButtonColor(discusstionIcon, discussionCntView, false, btnType);
			}
		}
	}

	/**
	 * White styling always uses the favorite drawables, even for bookmarks. In non-white styling,
	 * only FAVORITE and BOOKMARK set a drawable.
	 */
	private void setupToggleButtonColor(ToggleButton btn, TextView cntView, boolean isWhite, int isFavorite, FeedButtonEnum btnType) {
		if (isWhite) {
			// Cover text color is for text drawn over a thumbnail; the secondary feed color is
			// used otherwise.
			cntView.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			
			btn.setBackgroundResource(isFavorite == 0? DRAWABLE_ADD_FAVORITE_WHITE : DRAWABLE_FAVORITE);
		} else {
			cntView.setTextColor(context.getResources().getColor(R.color.feed_text_secondary));
			
			switch (btnType.getValue()) {
			case FAVORITE_BUTTON:
				btn.setBackgroundResource(isFavorite == 0? DRAWABLE_ADD_FAVORITE : DRAWABLE_FAVORITE);	
				break;
			case BOOKMARK_BUTTON:
				btn.setBackgroundResource(isFavorite == 0? DRAWABLE_ADD_BOOKMARK : DRAWABLE_BOOKMARK);
				break;
			}
		}
	}

	/**
	 * White styling uses the white discussion drawable for both DISCUSSION and SHARE. Otherwise
	 * each of those types gets its own drawable and any other type gets none.
	 */
	private void setupImageButtonColor(ImageView btn, TextView cntView, boolean isWhite, FeedButtonEnum btnType) {
		if (isWhite) {
			cntView.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			btn.setBackgroundResource(DRAWABLE_DISCUSSION_WHITE);
		} else {
			cntView.setTextColor(context.getResources().getColor(R.color.feed_text_secondary));
			switch (btnType.getValue()) {
			case DISCUSSION_BUTTON:
				btn.setBackgroundResource(DRAWABLE_DISCUSSION);
				break;
			case SHARE_BUTTON:
				btn.setBackgroundResource(DRAWABLE_SHARE);
				break;
			}
			
		}
	}
	
	/**
	 * Hides the whole toggle layout, count included.
	 */
	private void hiddenToggleButton(View rowView) {
		LinearLayout favoriteBtLayout = (LinearLayout) rowView.findViewById(R.id.feed_item_favorite_layout);
		favoriteBtLayout.setVisibility(View.GONE);
	}
	
	private void hiddenImageButton(View rowView) {
		// discussion button
		View discussionBtnLayout = rowView.findViewById(R.id.feed_item_discussion_bt_layout);
		discussionBtnLayout.setVisibility(View.GONE);
	}
	
	/**
	 * A null view is ignored. GONE removes the view from the layout rather than leaving blank
	 * space.
	 */
	private void displayCount(TextView cntView, boolean isDisplay) {
		if (cntView != null) {
			if (isDisplay) {
				cntView.setVisibility(TextView.VISIBLE);
			} else {
				cntView.setVisibility(TextView.GONE);
			}
		}
	}
	
	/**
	 * Adding is immediate and shows a toast. Removal opens a non-cancelable dialog, and only Yes
	 * flips the state, updates the category fragment's count, sets the icon and tracks the unlike;
	 * No leaves everything unchanged.
	 */
	private void setupDialog(final MenuItem item, final NewsItem newsItem, final FeedButtonEnum btnType) {
		// get favorite saved data
		int isFavorite = database.getFavorited(newsItem.getId());
		
		// save info
		final String contentType = newsItem.getType();
		final String contentId = newsItem.getContentId();
		
		if (isFavorite == 0 ) {
			database.toggleFavorite(newsItem.getId());
			// update favorite count of the selected news in the category fragment
			if (CategoryFlipFragment.getInstance() != null) {
				CategoryFlipFragment.getInstance().updateFavoriteCnt(newsItem, true);
			}
			setupActionBarIcon(item, 1, btnType, true);
			
			// track
			SeldatroApi.track("Liked content", 
					new EventProperties("contentType", contentType, "ref", "content", "contentId", contentId));
			
			// tracking pop
			SeldatroApi api = new SeldatroApi();
			api.popularityTrackFeedFavorite(contentId);
		} else {
			// set alert dialog
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			String confirmMsg = context.getResources().getString(R.string.favorite_remove_confirm);
			// Bookmark mode uses bookmark-specific wording, and every other type keeps the
			// favorite wording.
			if (btnType == FeedButtonEnum.BOOKMARK) {
				confirmMsg = context.getResources().getString(R.string.bookmark_remove_confirm);
			}
			dialog.setMessage(confirmMsg);
			dialog.setCancelable(false);
			dialog.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					database.toggleFavorite(newsItem.getId());
					// update favorite count of the selected news in the category fragment
					if (CategoryFlipFragment.getInstance() != null) {
						CategoryFlipFragment.getInstance().updateFavoriteCnt(newsItem, false);
					}
					setupActionBarIcon(item, 0, btnType, true);
					
					// track
					SeldatroApi.track("Unliked content", 
							new EventProperties("contentType", contentType, "ref", "content", "contentId", contentId));
				}
			});
			dialog.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
			dialog.create();
			dialog.show();
		}
	}
	
	/**
	 * A toast is created only for FAVORITE and BOOKMARK. If displayToast is true with any other type,
	 * toast stays null and show() throws.
	 */
	private void setupActionBarIcon(MenuItem item, int isFavortite, FeedButtonEnum btnType, boolean displayToast) {
		Toast toast = null;
		
		// isFavortite 0 means unset and gives the add_to icon with a "removed" message; any other
		// value gives the filled icon with an "added" message.
		switch (btnType.getValue()) {
		case FAVORITE_BUTTON:
			if (isFavortite == 0) { // not favorite
				item.setIcon(DRAWABLE_ACTION_ADD_FAVORITE);
				if (displayToast) {
					toast = Toast.makeText(context, context.getResources().getString(R.string.favorite_remove_success), 
						Toast.LENGTH_SHORT);
				}
			} else { // favorite
				item.setIcon(DRAWABLE_ACTION_FAVORITE);
				if (displayToast) {
					toast = Toast.makeText(context, context.getResources().getString(R.string.favorite_add_success), 
						Toast.LENGTH_SHORT);
				}
			}
			break;
		case BOOKMARK_BUTTON:
			if (isFavortite == 0) { // not bookmarked
				item.setIcon(DRAWABLE_ACTION_ADD_BOOKMARK);
				if (displayToast) {
					toast = Toast.makeText(context, context.getResources().getString(R.string.bookmark_remove_success), 
							Toast.LENGTH_SHORT);
				}
			} else { // bookmarked
				item.setIcon(DRAWABLE_ACTION_BOOKMARK);
				if (displayToast) {
					toast = Toast.makeText(context, context.getResources().getString(R.string.bookmark_add_success), 
							Toast.LENGTH_SHORT);
				}
			}
			break;
		}
		
		if (displayToast) {
			toast.show();
		}
	}
	
	/**
	 * getValue is what the switch statements compare against the *_BUTTON constants; getString
	 * returns the lowercase name.
	 */
	public static enum FeedButtonEnum {
		FAVORITE("favorite", 0),
		DISCUSSION("discussion", 1),
		BOOKMARK("bookmark", 2),
		SHARE("share", 3);
		
	    private final String type;
	    private final int value;

	    FeedButtonEnum(String type, int val) {
	        this.type = type;
	        this.value = val;
	    }

	    public String getString() { return this.type; }
	    public int getValue() { return this.value; }
	}
}
