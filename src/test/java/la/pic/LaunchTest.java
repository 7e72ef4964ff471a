/*
 * Starts MainActivity with no stored user and checks that it finishes and opens SplashActivity
 * exactly once. The splash, started with the captured intent, shows its sign-in and register
 * buttons and still has no user id.
 */
package la.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import la.pic.data.AppData;

/** J1: launch without a stored user. */
public class LaunchTest extends AppTest {

	@Test
	public void withoutStoredUserMainOpensTheSplash() throws Exception {
		MainActivity main = start(MainActivity.class);
		assertTrue(main.isFinishing());
		Intent splash = nextStarted();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		// only one splash opens
		assertEquals(null, nextStarted());

		// Uses the intent that MainActivity sent, so the splash starts as it would in the app.
		SplashActivity activity = start(SplashActivity.class, splash);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.register_button).getVisibility());
		assertEquals(null, AppData.getUserId(activity));
	}
}
