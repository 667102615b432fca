package com.melmevel.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melmevel.R;

/**
 * The happy card: a small card shown over the feed, and a farewell card when the user leaves.
 * Only plain fields are set before execute, so it may be built on any thread.
 */
public class HappyCardDialog {

	private Activity activity;
	private int layoutId = R.layout.dialog_happy_card;
	private boolean closeButton;
	/**
	 * Each show overwrites this field, and the close listener reads it at click time.
	 */
	private Dialog dialog;

	public HappyCardDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Must be called before execute. The layout must contain happy_card_text and happy_card_close,
	 * because show dereferences both.
	 */
	public void setLayout(int layoutId) {
		this.layoutId = layoutId;
	}

	public void setCloseButton() {
		closeButton = true;
	}

	public void execute() {
		show(R.string.happy_card_text, closeButton);
	}

	/** Shows the farewell card; closing it finishes the activity. */
	public void executeBye() {
		// The close button is always shown here. Any dismissal of this card finishes the activity,
		// whether by the button or by cancelling.
		show(R.string.happy_card_bye, true).setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				activity.finish();
			}
		});
	}

	/**
	 * Creates and shows the dialog, so it must run on the UI thread while the activity is alive.
	 */
	private Dialog show(int textId, boolean withClose) {
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutId);
		((TextView) dialog.findViewById(R.id.happy_card_text)).setText(textId);
		View close = dialog.findViewById(R.id.happy_card_close);
		close.setVisibility(withClose ? View.VISIBLE : View.GONE);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		return dialog;
	}
}
