package com.melmevel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.melmevel.R;
import com.melmevel.utils.UserAccount;

/**
 * Asks the user to sign in with the Google account (news app).
 */
public class SignInDialog extends Dialog {

	public SignInDialog(final Context context) {
		super(context);
		setTitle(R.string.sign_in_title);
		setContentView(R.layout.dialog_sign_in);
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissed before the token request starts, so the dialog is gone while the
				// account request runs.
				dismiss();
				UserAccount.getInstance().requestAuthToken(context);
			}
		});
	}
}
