/*
 * Base class for the Robolectric tests of the app. Before each test BackendStub starts on port
 * 18080 with routeGoogleApis pointed at the same port, the ServiceManager and UserAccount
 * singletons are cleared, SettingsUtils and FeedButtonUtils get new instances, the analytics log
 * is emptied and a gsf package is installed. waitFor and settle idle the main looper while
 * background threads run, since work posted to the main thread runs only when the looper is idled.
 */
package com.melmevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.melmevel.activity.CategoryActivity;
import com.melmevel.stub.BackendStub;
import com.melmevel.utils.FeedButtonUtils;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.UserAccount;

import io.segment.android.Analytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the backend stand-in and gives each test fresh app singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	public static final int PORT = 18080;

	protected BackendStub backend;
	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		backend = BackendStub.start(PORT);
		BackendStub.routeGoogleApis(PORT);
		app = RuntimeEnvironment.getApplication();
		// Clearing the fields keeps one test's feed and user from carrying over into the next.
		setStatic(ServiceManager.class, "instance", null);
		setStatic(UserAccount.class, "instance", null);
		// Both are built through newInstance with this test's application as their Context.
		setStatic(SettingsUtils.class, "instance", newInstance(SettingsUtils.class));
		setStatic(FeedButtonUtils.class, "instance", newInstance(FeedButtonUtils.class));
		Analytics.log.clear();
		// Installed for every test; BackendClientTest deletes it to start without the push
		// service.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences(app.getString(R.string.preference_file_name), 0);
	}

	/**
	 * Writes into the meta-data bundle that FeatureUtils.getFlag reads, so the flag holds from the
	 * next read on.
	 */
	protected void setFlag(String name, boolean value) {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putBoolean(name, value);
	}

	protected ActivityController<CategoryActivity> startMain() {
		ActivityController<CategoryActivity> controller = Robolectric.buildActivity(CategoryActivity.class).setup();
		// Returns only once a feed has reached ServiceManager, so tests can read feed items and
		// card views at once.
		waitFor(() -> !ServiceManager.getInstance().getFeedItems().isEmpty());
		return controller;
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected static void waitFor(Callable<Boolean> condition) {
		try {
			// 500 rounds with a 20 ms sleep give about 10 s; the condition is checked after each
			// idle, so one already true returns after the first round.
			for (int i = 0; i < 500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// A condition that throws fails the test at once instead of being retried.
			throw new AssertionError(e);
		}
		throw new AssertionError("condition not met in time");
	}

	/** Lets background requests finish and their answers reach the main thread. */
	protected static void settle() {
		// A fixed 15 rounds of idle and a 20 ms sleep, about 300 ms, with no condition; an
		// interrupt ends it early.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected Object newInstance(Class<?> c) throws Exception {
		Constructor<?> constructor = c.getDeclaredConstructor(android.content.Context.class);
		constructor.setAccessible(true);
		return constructor.newInstance(app);
	}

	/**
	 * Static fields only: the null target passed to set needs no instance.
	 */
	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
