/*
 * Gives the tests one lazily started PayCenterServer, a sign-in that waits until LoginManager
 * holds the member, the text of the latest toast and a polling wait. waitFor is what lets
 * background work finish: it idles the main looper between short sleeps, so callbacks posted by
 * other threads get delivered.
 */
package com.cyvolio.mobilepay;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.mobilepay.model.MemberInfo;
import com.cyvolio.mobilepay.server.PayCenterServer;
import com.cyvolio.mobilepay.service.LoginManager;

import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: one stand-in server per JVM, toasts, and waiting for background work. */
public class TestSupport {

	private static PayCenterServer server;

	/**
	 * Synchronized so two callers cannot start two servers; the server is never stopped and lasts
	 * for the JVM.
	 */
	public static synchronized PayCenterServer server() throws Exception {
		if (server == null) {
			server = new PayCenterServer();
			server.start();
		}
		return server;
	}

	/** Signs the member in through LoginManager and the engine stand-in, as LoginActivity does. */
	public static void signIn(final String name) throws Exception {
		server();
		// The manager outlives a test: signing the same member in again would pass through
		// LOGINING while the test runs, so a member already signed in stays.
		if (signedIn(name)) {
			return;
		}
		LoginManager.getInstance().login(name, "secret");
		waitFor(new Condition() {
			public boolean holds() {
				return signedIn(name);
			}
		});
	}

	private static boolean signedIn(String name) {
		MemberInfo member = LoginManager.getInstance().getMemberInfo();
		return member != null && name.equals(member._username);
	}

	/** The text of the latest toast (the app shows its own toast view). */
	public static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		// The app's toast view carries its text in R.id.message; with no toast shown yet the
		// result is null.
		return toast == null ? null
				: ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
	}

	/** Runs the main looper until the condition holds, letting background threads work. */
	public static void waitFor(Condition condition) throws Exception {
		// Ten-second deadline, checked only after the condition, so a condition that turns true
		// late still passes once; timing out throws AssertionError, which JUnit reports as a
		// failure.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
