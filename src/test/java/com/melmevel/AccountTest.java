/*
 * Tests of account choice, sign-in and stored user data against the BackendStub backend. Helpers
 * add Google accounts to the shadow AccountManager, open a chat screen and press Send, and reset
 * the UserAccount singleton so its next instance shows only what was saved. waitForTasksOf is the
 * shared end check: a GCM registration id exists, the analytics log holds the identify call for
 * the email, and UserAccount returns that email.
 */
package com.melmevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.utils.UserAccount;
import com.melmevel.widget.SignInDialog;

import io.segment.android.Analytics;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	/**
	 * Token type under which the tests give an account its token; an empty token is used to make
	 * sign-in fail.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	private Account addAccount(String email) {
		Account a = new Account(email, "com.google");
		shadowOf(AccountManager.get(app)).addAccount(a);
		return a;
	}

	private void waitForTasksOf(final String email) {
		// "created=2" matches any created value starting with 2, so no exact date is required.
		waitFor(() -> GCMRegistrar.getRegistrationId(app).length() > 0 && Analytics.log.toString().contains("identify u") && Analytics.log.toString().contains("email=" + email + ", created=2"));
		assertEquals(email, UserAccount.getInstance().getUserEmail());
	}

	/**
	 * The topic is built by hand with id c9 and no feed item; typing "hi" and pressing Send starts
	 * whichever sign-in path applies.
	 */
	private ChatThreadDetailActivity chatSend() {
		ChatThreadItem topic = new ChatThreadItem();
		topic.id = "c9";
		topic.title = "Topic";
		ChatThreadDetailActivity chat = Robolectric.buildActivity(ChatThreadDetailActivity.class,
				new Intent(app, ChatThreadDetailActivity.class).putExtra("com.melmevel.TopicItem", topic)).setup().get();
		((EditText) chat.findViewById(R.id.chat_reply_input)).setText("hi");
		chat.findViewById(R.id.chat_reply_send).performClick();
		return chat;
	}

	private String toastOnClick(android.view.View button) {
		// The count is taken before the click, so an earlier toast cannot end the wait.
		final int n = ShadowToast.shownToastCount();
		button.performClick();
		waitFor(() -> ShadowToast.shownToastCount() > n);
		return ShadowToast.getTextOfLatestToast();
	}

	private void storeEmail(String email) throws Exception {
		// Nulling the instance after saving makes the next getInstance build a new UserAccount, so
		// later reads show only what was saved.
		UserAccount.getInstance().updateUserEmail(email);
		setStatic(UserAccount.class, "instance", null);
	}

	/**
	 * Counts UserAccount log lines starting with "retry"; the news sign-in test uses it to time
	 * each retry.
	 */
	private int retries() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UserAccount"))
			n += item.msg.startsWith("retry") ? 1 : 0;
		return n;
	}

	// Job: account pick at start: none leaves the email unset, one is taken at once
	@Test
	public void noAccountThenOneAccount() {
		ActivityController<CategoryActivity> c = startMain();
		settle();
		assertNull(UserAccount.getInstance().getUserEmail());
		// With no accounts no picker appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		addAccount("one@x.com");
		// Restarting reruns the account check now that exactly one account exists, and that
		// account is taken without a picker.
		c.pause().stop().start();
		waitForTasksOf("one@x.com");
	}

	// Job: several accounts open the non-cancellable picker; Confirm keeps the checked one
	@Test
	public void severalAccountsPicker() {
		addAccount("a@x.com");
		addAccount("b@x.com");
		startMain();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The picker must not close on back or an outside tap, so a choice is forced.
		assertFalse(shadowOf(d).isCancelable());
		d.getListView().setItemChecked(1, true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTasksOf("b@x.com");
	}

	// Job: fan app Send asks to sign in; Sign in saves the user from user-info and postUser, or toasts fail
	@Test
	public void fanSignInFromChatSend() throws Exception {
		AccountManager am = AccountManager.get(app);
		Account acc = addAccount("s@x.com");
		// The empty token makes the first sign-in fail: the fail toast shows and no user id is
		// saved.
		am.setAuthToken(acc, SCOPE, "");
		storeEmail("s@x.com");
		chatSend();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.create_user_account_fail), toastOnClick(d.getButton(AlertDialog.BUTTON_POSITIVE)));
		assertNull(UserAccount.getInstance().getUserId());
		// With a real token the second attempt succeeds; the expected name and avatar follow the
		// token, so "tok" gives "User tok" and avatars/tok.png.
		am.setAuthToken(acc, SCOPE, "tok");
		chatSend();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.create_user_account_success), toastOnClick(d.getButton(AlertDialog.BUTTON_POSITIVE)));
		// Resets the singleton so the asserts below read the saved values, not the in-memory ones.
		storeEmail("s@x.com");
		UserAccount u = UserAccount.getInstance();
		assertEquals(backend.userId("s@x.com"), u.getUserId());
		assertEquals("User tok", u.getUserName());
		assertEquals("http://localhost:" + PORT + "/avatars/tok.png", u.getUserAvatar());
		assertEquals("s@x.com", u.getUserEmail());
		u.updateUserName("N");
		u.updateUserAvatar("A");
		u.updateUserEmail("E");
		// After another reset the three updated values must come back unchanged.
		setStatic(UserAccount.class, "instance", null);
		u = UserAccount.getInstance();
		assertEquals("N A E", u.getUserName() + " " + u.getUserAvatar() + " " + u.getUserEmail());
	}

	// Job: news app Send shows SignInDialog; a failed token request retries every 5 s, 10 times, then toasts fail
	@Test
	public void newsSignInRetriesThenFails() throws Exception {
		// With news_app set, Send opens SignInDialog instead of the alert.
		setFlag("news_app", true);
		addAccount("r@x.com");
		storeEmail("r@x.com");
		chatSend();
		ShadowDialog.getLatestDialog().findViewById(R.id.sign_in_button).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SignInDialog);
		// last marks where the wait for each retry starts.
		long last = SystemClock.uptimeMillis();
		for (int i = 0; i < 10; i++) {
			assertNull(ShadowToast.getTextOfLatestToast());
			// Advances the main looper's clock in 10 ms steps until the next retry is logged or 6
			// s pass, so a missing retry ends the loop instead of hanging.
			while (retries() == i && SystemClock.uptimeMillis() - last < 6000)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			long gap = SystemClock.uptimeMillis() - last;
			// Each gap must be 5 s within 4990 to 5200 ms; last then moves on by the gap, so ten
			// retries span about 50 s of looper time.
			assertTrue("gap " + gap, gap >= 4990 && gap <= 5200);
			last += gap;
		}
		assertEquals(10, retries());
		// The fail toast appears only after the tenth retry; the loop checked that none was shown
		// earlier.
		assertEquals(app.getString(R.string.create_user_account_fail), ShadowToast.getTextOfLatestToast());
	}
}
