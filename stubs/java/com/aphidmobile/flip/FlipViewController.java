// Stand-in for the aphid FlipView library (a flip-card renderer), which no registry here serves:
// shows one card of an adapter at a time; a vertical swipe moves to the next or previous card.
package com.aphidmobile.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class FlipViewController extends FrameLayout {

	private static final String TAG = "FlipViewController";
	private static final int SWIPE_MIN = 50;

	public interface ViewFlipListener {
		void onViewFlipped(View view, int position);
	}

	private Adapter adapter;
	private int position;
	private View card;
	private float downY;
	private ViewFlipListener listener;
	private final DataSetObserver observer = new DataSetObserver() {
		public void onChanged() {
			bind(position, false);
		}

		public void onInvalidated() {
			bind(position, false);
		}
	};

	public FlipViewController(Context context) {
		super(context);
	}

	public FlipViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter a) {
		if (adapter != null)
			adapter.unregisterDataSetObserver(observer);
		adapter = a;
		position = 0;
		card = null;
		removeAllViews();
		if (a != null) {
			a.registerDataSetObserver(observer);
			bind(0, true);
		}
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public int getSelectedItemPosition() {
		return position;
	}

	public void setSelection(int p) {
		bind(p, true);
	}

	public void setOnViewFlipListener(ViewFlipListener l) {
		listener = l;
	}

	/** Re-binds the card at this position if it is the one shown. */
	public void refreshCards(int p) {
		if (p == position && card != null)
			bind(p, false);
	}

	// Shows the card at p (clamped); the listener hears of it when told or when the card shown changes.
	private void bind(int p, boolean tell) {
		int n = adapter == null ? 0 : adapter.getCount();
		if (n == 0) {
			removeAllViews();
			card = null;
			position = 0;
			return;
		}
		p = Math.max(0, Math.min(p, n - 1));
		tell |= p != position || card == null;
		position = p;
		View v = adapter.getView(p, card, this);
		if (v != card) {
			removeAllViews();
			addView(v);
			card = v;
		}
		Log.d(TAG, "card " + p + " of " + n);
		if (tell && listener != null)
			listener.onViewFlipped(v, p);
	}

	private boolean swipe(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			downY = ev.getY();
		else if (ev.getAction() == MotionEvent.ACTION_UP && adapter != null) {
			float dy = ev.getY() - downY;
			downY = ev.getY(); // the same up may come again to onTouchEvent
			if (Math.abs(dy) > SWIPE_MIN) {
				int p = position + (dy < 0 ? 1 : -1);
				if (p >= 0 && p < adapter.getCount())
					bind(p, true);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipe(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		swipe(ev);
		return true;
	}
}
