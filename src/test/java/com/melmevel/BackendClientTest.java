/*
 * Tests of the app's calls to the BackendStub backend: device registration and identify at start,
 * the notification time, popularity counts, and behaviour with the backend stopped. Each test
 * seeds an email or a flag before startMain, then waits for the effect to show in GCMRegistrar,
 * the analytics log or the backend's records.
 */
package com.melmevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.fragments.CategoryFlipFragment;
import com.melmevel.stub.BackendStub;

import io.segment.android.Analytics;


import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BackendClientTest extends AppTestBase {

	// Job: start with a known email registers with GCM, then sends the id; identify posts created
	@Test
	public void startTasksRegisterDeviceAndIdentify() {
		final String email = "gcm@x.com";
		// user_email and userSignupDate are preference keys the start tasks read; the date must
		// come back as created in the identify call.
		prefs().edit().putString("user_email", email).putString("userSignupDate", "2014-01-02").commit();
		ActivityController<CategoryActivity> c = startMain();
		waitFor(() -> GCMRegistrar.getRegistrationId(app).length() > 0 && Analytics.log.toString().contains("identify"));
		// After the first start the device has a GCM id but the backend holds none for the email
		// yet.
		assertNull(backend.deviceFor(email));
		assertTrue(Analytics.log.contains("identify " + backend.userId(email) + " {email=" + email + ", created=2014-01-02}"));
		// Pausing, stopping and starting reruns the start tasks, which this time send the stored
		// registration id.
		c.pause().stop().start();
		waitFor(() -> GCMRegistrar.getRegistrationId(app).equals(backend.deviceFor(email)));
	}

	@Test // A device without the push service skips registration and keeps running
	public void startWithoutPushService() {
		// A one-element array lets the handler lambda record a crash from any thread.
		Throwable[] crash = { null };
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		// Removing the gsf package installed in setUpApp makes the device look as if it lacks the
		// push service.
		shadowOf(app.getPackageManager()).deletePackage("com.google.android.gsf");
		prefs().edit().putString("user_email", "no@x.com").commit();
		startMain();
		settle();
		// Reset before asserting so the handler does not outlive this test.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
	}

	// Job: notification time confirmed in its dialog reaches the backend for the user
	@Test
	public void notificationTimeReachesBackend() {
		prefs().edit().putString("user_email", "time@x.com").commit();
		CategoryActivity a = startMain().get();
		a.findViewById(R.id.menu_notification_time).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The third entry is picked, and the backend must then hold 18 for this email.
		d.getListView().performItemClick(null, 2, 2);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> Integer.valueOf(18).equals(backend.notificationTime("time@x.com")));
	}

	// Job: bookmarking (favourite) and sharing a card are counted and show in the next feed
	@Test
	public void popularityEventsShowInNextFeed() {
		setFlag("news_app", true);
		CategoryActivity a = startMain().get();
		// The first feed item is the card on screen, so the favorite and discussion buttons act on
		// it.
		NewsItem item = ServiceManager.getInstance().getFeedItems().get(0);
		final String id = item.getContentId();
		// Backend event counts and the item's own counts are read first, so the checks are
		// relative to whatever the backend already held.
		final int fav = backend.favoriteEvents(id), share = backend.shareEvents(id);
		int favCnt = item.getFavCnt(), shareCnt = item.getShareCnt();
		a.findViewById(R.id.feed_item_favorite_layout).performClick();
		// With news_app set this button leads to a share event, as the wait below expects.
		a.findViewById(R.id.feed_item_discussion_bt_layout).performClick();
		waitFor(() -> backend.favoriteEvents(id) == fav + 1 && backend.shareEvents(id) == share + 1);
		// The list is kept by reference so the wait can tell when loadFeed has stored a new one.
		final Object old = ServiceManager.getInstance().getFeedItems();
		CategoryFlipFragment.getInstance().loadFeed();
		waitFor(() -> ServiceManager.getInstance().getFeedItems() != old);
		NewsItem next = ServiceManager.getInstance().getFeedItems().get(0);
		assertEquals(favCnt + 1, next.getFavCnt());
		assertEquals(shareCnt + 1, next.getShareCnt());
	}

	// Job: with the backend stopped the calls fail quietly and a new topic toasts its failure
	@Test
	public void backendDownFailsWithoutCrash() throws Exception {
		CategoryActivity a = startMain().get();
		try {
			// Every call below runs with the backend stopped; none may crash or finish the
			// activity.
			backend.stop();
			GCMRegistrar.register(app);
			// A new email and a rerun of the email tasks try registration and identify again, and
			// identify must not reach the analytics log.
			com.melmevel.utils.UserAccount.getInstance().updateUserEmail("down@x.com");
			a.runUserEmailRelatedTasks();
			a.findViewById(R.id.menu_notification_time).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			d.getListView().performItemClick(null, 1, 1);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TextView cnt = (TextView) a.findViewById(R.id.feed_item_favorite_cnt);
			String before = cnt.getText().toString();
			a.findViewById(R.id.feed_item_favorite_layout).performClick();
			// The favorite count still changes on screen although the backend call fails.
			assertNotEquals(before, cnt.getText().toString());
			a.findViewById(R.id.feed_item_discussion_bt_layout).performClick();
			waitFor(() -> app.getString(R.string.data_loading_failure).equals(ShadowToast.getTextOfLatestToast()));
			settle();
			assertFalse(Analytics.log.toString().contains("identify"));
			assertFalse(a.isFinishing());
		} finally {
			// Restarting in finally leaves a running backend in the field even when an assertion
			// fails.
			backend = BackendStub.start(PORT);
		}
	}
}
