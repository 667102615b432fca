package com.melmevel.widget;

import android.app.ProgressDialog;
import android.content.Context;

import com.melmevel.R;
import com.melmevel.utils.ToastUtils;

/**
 * A loading box shown while data is fetched, and the toast for a failed fetch.
 */
public class ToastBox {

	private Context context;
	private ProgressDialog dialog;

	public ToastBox(Context context) {
		this.context = context;
	}

	public void loading() {
		// One box is created lazily and reused by every later loading call.
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(R.string.loading));
		}
		dialog.show();
	}

	public void dismiss() {
		// Does nothing if loading was never called or the box is already hidden.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void toastDataLoadingFailure() {
		ToastUtils.toast(context, R.string.data_loading_failure);
	}
}
