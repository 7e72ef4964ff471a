/*
 * Base class for the app tests. Before each test it starts an ApiServer, points the la.pic.api and
 * la.pic.cdn system properties at that server's port, and keeps the Robolectric application; after
 * each test it stops the server. Static helpers run the main looper until a condition holds
 * (waitFor, waitShown) or until the background AsyncTasks are done (drainTasks). Instance helpers
 * call the server over HTTP, seed a signed-in profile, start activities, and read started intents
 * and visible texts. Subclasses run under HttpApacheFirstRunner.
 */
package la.pic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import api.ApiServer;
import la.pic.data.AppData;
import la.pic.entities.Profile;

/**
 * Base of the app's tests: a fresh stand-in server for every test, with the app pointed at it.
 */
@RunWith(HttpApacheFirstRunner.class)
public abstract class AppTest {
	/**
	 * A new server is made before every test, so no users or piclas carry over between tests.
	 */
	protected ApiServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(0);
		// These are set before any activity starts, so app code that reads them sees this test's
		// port; the CDN base has no /api suffix.
		System.setProperty("la.pic.api", "http://127.0.0.1:" + server.port() + "/api");
		System.setProperty("la.pic.cdn", "http://127.0.0.1:" + server.port());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10_000;
		// The condition is checked before each pass, so a condition that already holds returns
		// without idling; the 10 ms sleep gives background threads time to post their results.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checks once more after the loop, so a condition that turns true right at the deadline
		// still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** As waitFor, running frames (layout) on the way. */
	public static void waitShown(BooleanSupplier condition) throws InterruptedException {
		waitFor(() -> {
			// idleFor moves the clock 20 ms on each pass, so delayed messages and layout frames
			// come due; a plain idle only runs what is due now.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	/** Runs the main looper until the AsyncTasks started so far have finished, then what they posted. */
	public static void drainTasks() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The pool counts as done only when no worker is busy and nothing is queued. The idle
		// afterwards runs the onPostExecute work those tasks posted to the main thread. Tasks sent
		// to other executors are not tracked.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GET on the stand-in, for conditions. */
	protected String get(String path, String auth) {
		try {
			return call("GET", path, auth, null);
		} catch (Exception e) {
			// Checked exceptions are wrapped so that get can be called inside BooleanSupplier
			// lambdas.
			throw new RuntimeException(e);
		}
	}

	/** One call to the stand-in; the answer body, or "HTTP code" for an error. */
	protected String call(String method, String path, String auth, String form) throws Exception {
		// Each call opens a new connection; auth, when given, goes in the "Auth" header and form
		// in a url-encoded body.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/" + path).openConnection();
		c.setRequestMethod(method);
		if (auth != null)
			c.setRequestProperty("Auth", auth);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status of 300 or more becomes a string such as "HTTP 401" instead of an exception,
		// so tests can assert on it directly.
		if (c.getResponseCode() >= 300)
			return "HTTP " + c.getResponseCode();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString(StandardCharsets.UTF_8);
		}
	}

	/** Adds a user on the stand-in (password "secret") and stores them as the signed-in profile. */
	protected Profile signIn(String username) throws Exception {
		// The id that addUser returns serves as the Auth value. The profile is built from the
		// server's own "me" reply and stored in AppData, so screens open as already signed in.
		String id = server.addUser(username, "secret", username + "@mail.test", null);
		Profile profile = new Profile(new JSONObject(call("GET", "me", id, null)));
		AppData.setProfile(app, profile);
		return profile;
	}

	protected <T extends Activity> T start(Class<T> activity) {
		return Robolectric.buildActivity(activity).setup().get();
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** The next activity that the app started, or null. */
	protected Intent nextStarted() {
		// Each call removes the intent it returns, so repeated calls step through the started
		// activities in order, ending with null.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The texts of the visible views under a view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// A view that is not VISIBLE hides its whole subtree. For example, a visible group holding
		// a TextView "bob" and an ImageView described "avatar" yields "bob\n[avatar]\n".
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		else if (view instanceof ImageView && view.getContentDescription() != null)
			out.append('[').append(view.getContentDescription()).append("]\n");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}
}
