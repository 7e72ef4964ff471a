/*
 * Launches the app under Robolectric and follows every activity that a screen starts, in turn,
 * until none are pending. The last screen built is the one shown. It then idles the main looper in
 * short rounds of real time so network answers can arrive, and prints the screen's class name and
 * visible texts.
 */
package la.pic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README), not a test: launches MainActivity under Robolectric against the API and
 * CDN that la.pic.api and la.pic.cdn name, follows the screens it opens, and prints the one that
 * shows with the texts of its visible views.
 */
@RunWith(HttpApacheFirstRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next;
		// Each activity built may start another, such as a redirect to the splash, so the loop
		// stops only when nothing more was started.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}
		// let the screen's first requests answer
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.print(AppTest.texts(activity.getWindow().getDecorView()));
	}
}
