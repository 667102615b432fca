/*
 * Lays out a title and a description next to an optional square image in a feed row of fixed
 * height. The text wraps around the image through FlowTextLeadingMarginSpan2 spans and is cut with
 * "..." so that it fits. setContents sizes the row and the image and sets the title with its span.
 * A one-shot global layout listener then trims the title, measures it, spans and trims the
 * description to fit the space left, and calls the callback. If hideImage has made the image GONE,
 * setContentWithoutImage fits the text without any spans.
 */
package com.melmevel.widget;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.utils.SizeUtils;

public class FlowTextView extends LinearLayout {

	private NetworkedCacheableImageView imageView;

	private TextView titleText;

	private TextView descText;

	/**
	 * Kept so that the layout listeners can read dimension resources and the feed page height
	 * after construction.
	 */
	private Context context;

	public FlowTextView(Context context) {
		this(context, null);
	}

	public FlowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates into this view itself, so the findViewById calls below find the children of
		// flow_text_view.
		inflater.inflate(R.layout.flow_text_view, this);

		imageView = (NetworkedCacheableImageView) findViewById(R.id.image);
		titleText = (TextView) findViewById(R.id.title_text);
		descText = (TextView) findViewById(R.id.desc_text);
	}

	public void setContents(final int viewHeight, final String title, final String desc, final LoadContentsCallback callback) {
		// The row takes the full width and a fixed viewHeight, and that height bounds both text
		// blocks below.
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				viewHeight));

		if (imageView.getVisibility() == View.GONE) {
			setContentWithoutImage(viewHeight, title, desc, callback);
			
		} else {
			
			// The image side is a quarter of the feed page height minus the top and bottom
			// padding, e.g. 800 / 4 - 2 * 10 = 180 px.
			final int imageHeight = SizeUtils.getFeedsPageHeight(context) / 4
					- context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical) * 2;
			
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(
					imageHeight, imageHeight));
			// The text starts to the right of the image, after the image margin.
			final int textLeftMargin = imageHeight
					+ context.getResources().getDimensionPixelOffset(R.dimen.feed_item_image_margin);

			float titleLineHeight = titleText.getPaint().getTextSize();
			// Number of title lines that sit beside the image, e.g. 180 px / 30 px text size
			// rounds to 6; the span gets this count with the margin.
			final int lines = Math.round(imageHeight / titleLineHeight);

			SpannableStringBuilder ss = (SpannableStringBuilder) Html.fromHtml(title);

			ss.setSpan(
					new FlowTextLeadingMarginSpan2(lines, textLeftMargin),
					0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			titleText.setText(ss);

			// Trimming needs the rendered line layout, which exists only after a layout pass, so
			// the rest runs in a global layout listener.
			ViewTreeObserver vto = titleText.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = titleText.getViewTreeObserver();

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						// Removed first, so the layouts caused by the setText calls below don't
						// run this listener again.
						obs.removeOnGlobalLayoutListener(this);
					} else {
						@SuppressWarnings("deprecation")
						ViewTreeObserver removeListener = obs;
						removeListener.removeGlobalOnLayoutListener(this);
					}

					// A title longer than the lines beside the image is cut at the end of the last
					// such line, and its last three characters are replaced by "...".
					if (titleText.getLineCount() > lines) {
						int lineEndIndex = titleText.getLayout().getLineEnd(
								lines - 1);
						String text = titleText.getText().subSequence(0,
								lineEndIndex - 3)
								+ "...";
						// The trimmed text is already rendered, so it is used as it is and the span is
						// set again.
						SpannableStringBuilder ss = new SpannableStringBuilder(text);

						// leadingMargin
						ss.setSpan(new FlowTextLeadingMarginSpan2(lines,
								textLeftMargin), 0, ss.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						titleText.setText(ss);
					}

					// Measured from the current text layout when there is one: getHeight still holds
					// the untrimmed title until the next layout pass.
					int titleHeight = titleText.getLayout() == null ? titleText.getHeight()
							: titleText.getLayout().getHeight()
							+ titleText.getCompoundPaddingTop() + titleText.getCompoundPaddingBottom();
					// Image height left below the title, e.g. 180 - 90 = 90 px; with a 30 px
					// description line height, that rounds to 3 indented description lines.
					int heightLeft = imageHeight - titleHeight;

					float descLineHeight = descText.getLineHeight();

					final int linesLeft = Math.round(heightLeft / descLineHeight);

					Log.d("flow_text_view", viewHeight + ", "
							+ titleHeight + ", "
							+ descText.getPaint().getTextSize() + ", "
							+ descText.getLineHeight());

					if (desc != null){
					SpannableStringBuilder ssDesc = (SpannableStringBuilder) Html.fromHtml(desc);
					ssDesc.setSpan(new FlowTextLeadingMarginSpan2(
							linesLeft, textLeftMargin), 0, ssDesc
							.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					descText.setText(ssDesc);

					// Lines that fit in the whole row below the title, e.g. floor((200 - 90 - 10)
					// / 25) = 4.
					int linesCanHold = (int) Math.floor((viewHeight - titleHeight
							- context.getResources().getDimensionPixelOffset(R.dimen.feed_item_image_margin))
							/ descLineHeight);

					Log.d("flow_text_view", "line count: "
							+ descText.getLineCount() + ", " + linesCanHold);

					// With no room for even one line, the description is cleared.
					if (linesCanHold < 1) {
						descText.setText("");
					} else if (descText.getLineCount() > linesCanHold) {
						int lineEndIndex = descText.getLayout().getLineEnd(
								linesCanHold - 1);
						String text = descText.getText().subSequence(0,
								lineEndIndex - 3)
								+ "...";
						SpannableStringBuilder ss = new SpannableStringBuilder(text);

						// leadingMargin
						ss.setSpan(new FlowTextLeadingMarginSpan2(linesLeft,
								textLeftMargin), 0, ss.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						descText.setText(ss);

					}
				}
					// Runs once the text is fitted, including when desc is null.
					if (callback != null)
						callback.callback();
				}
			});
		}

	}

	/**
	 * Fits the text without the image: no margin spans are used, and the description gets whatever
	 * row height the title leaves.
	 */
	public void setContentWithoutImage(final int viewHeight, final String title,
			final String desc, final LoadContentsCallback callback) {

		titleText.setText(Html.fromHtml(title));

		ViewTreeObserver vto = titleText.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = titleText.getViewTreeObserver();

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					@SuppressWarnings("deprecation")
					ViewTreeObserver removeListener = obs;
					removeListener.removeGlobalOnLayoutListener(this);
				}

				int descHeight = viewHeight
						- titleText.getHeight()
						- context.getResources().getDimensionPixelOffset(R.dimen.feed_item_image_margin);

				// When the space left is negative, nothing is set and the callback is not called.
				if (descHeight >= 0) {
					descText.setText(Html.fromHtml(desc == null ? "" : desc));
					// Both operands are ints, so this is integer division, e.g. 100 / 30 = 3.
					int linesCanHold = (int) Math.floor(descHeight
							/ descText.getLineHeight());

					Log.d("flow_text_view", "No Image:"
							+ titleText.getHeight() + ", " + descHeight + ", "
							+ linesCanHold);
					
					if (linesCanHold < 1) {
						descText.setText("");
					} else if (descText.getLineCount() > linesCanHold) {
						int lineEndIndex = descText.getLayout().getLineEnd(
								linesCanHold - 1);
						String text = descText.getText().subSequence(0,
								lineEndIndex - 3)
								+ "...";
						// This sets plain text, so the HTML styling of a trimmed description is
						// dropped.
						descText.setText(text);

					}

					if (callback != null)
						callback.callback();
				}

			}
		});

	}

	public NetworkedCacheableImageView getImageView() {
		return imageView;
	}

	/**
	 * Must run before setContents for the row to take the no-image path.
	 */
	public void hideImage() {
		imageView.setVisibility(View.GONE);
	}

	/**
	 * Called from the layout listener after the title and the description have been fitted.
	 */
	public static abstract class LoadContentsCallback {
		public abstract void callback();
	}

}
