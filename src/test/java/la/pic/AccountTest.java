/*
 * Drives the sign-in, register and forgot-password screens against the local ApiServer that
 * AppTest starts for every test. Each test seeds the user ann first, so a failing case (wrong
 * password, taken username, unknown email) is checked before the succeeding one. The helpers type
 * into fields and tap buttons, and the main looper is run until a toast, a stored user id or a
 * started intent shows the outcome. Results are confirmed both through AppData and by calling the
 * server directly with call.
 */
package la.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import la.pic.data.AppData;

/** J3 sign in, J4 register, J5 forgot password. */
public class AccountTest extends AppTest {

	/**
	 * The found view is cast to EditText, so the id must name an EditText on the activity's
	 * current layout; an id the layout lacks gives a NullPointerException.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the button and runs the looper until the toast shows. */
	static void tapForToast(Activity activity, int id, String toast) throws InterruptedException {
		// Only the most recent toast is compared, so the expected text must be the last one shown;
		// waitFor fails the test if it does not appear within 10 s.
		activity.findViewById(id).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void signInStoresTheProfileAndOpensMain() throws Exception {
		server.addUser("ann", "secret", "ann@mail.test", null);
		SignInActivity activity = start(SignInActivity.class);
		View button = activity.findViewById(R.id.sign_in_button);
		type(activity, R.id.username_edit, "ann");
		// With only a username typed the button stays off; it turns on once the password is filled
		// as well.
		assertFalse(button.isEnabled());
		type(activity, R.id.password_edit, "wrong");
		assertTrue(button.isEnabled());
		button.performClick();
		// The answer arrives asynchronously, so the looper is run until the error toast shows;
		// after a failure no user id is stored and no screen is started.
		waitFor(() -> ShadowToast.showedToast("Invalid username/password"));
		assertNull(AppData.getUserId(activity));
		assertNull(nextStarted());

		type(activity, R.id.password_edit, "secret");
		button.performClick();
		// Success shows no toast here, so the wait is on the stored user id instead.
		waitFor(() -> AppData.getUserId(activity) != null);
		assertEquals("ann", AppData.getUsername(activity));
		Intent main = nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Because the flags are compared with equals, FLAG_ACTIVITY_CLEAR_TOP must be the only
		// flag set on the intent.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());

		// a reply that comes after the screen has closed changes nothing
		ActivityController<SignInActivity> left = Robolectric.buildActivity(SignInActivity.class).setup();
		type(left.get(), R.id.username_edit, "ann");
		type(left.get(), R.id.password_edit, "secret");
		left.get().findViewById(R.id.sign_in_button).performClick();
		// The screen is destroyed before its sign-in reply is handled; drainTasks then waits for
		// the AsyncTask pool to empty and runs what the tasks posted, and still no activity may
		// have been started.
		left.pause().stop().destroy();
		drainTasks();
		assertNull(nextStarted());
	}

	@Test
	public void registerWithAnAlbumAvatarSignsIn() throws Exception {
		server.addUser("ann", "secret", "ann@mail.test", null);
		ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
		RegisterActivity activity = controller.get();
		type(activity, R.id.username_edit, "ann");
		type(activity, R.id.display_name_edit, "Bøb B");
		type(activity, R.id.email_edit, "bob@mail.test");
		type(activity, R.id.password_edit, "pw");
		// ann was seeded above, so this first registration must be refused with the in-use toast.
		tapForToast(activity, R.id.register_button, "Username is already in use");

		Uri photo = Uri.parse("content://media/external/images/media/7");
		byte[] png = PicturesTest.png(Color.GREEN);
		// The supplier builds a new stream on every call, so the picture can be opened more than
		// once.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png));
		activity.findViewById(R.id.avatar_button).performClick();
		activity.findViewById(R.id.album_button).performClick();
		// The album result is delivered between pause and resume, the same order in which Android
		// returns a result to an activity.
		controller.pause();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
		controller.resume();
		// Switches to the free username bob, after the avatar result has been handed back.
		type(activity, R.id.username_edit, "bob");
		// the 40x30 picture, cut round to 30x30
		waitFor(() -> ((ImageView) activity.findViewById(R.id.avatar_button)).getDrawable().getIntrinsicWidth() == 30);
		activity.findViewById(R.id.register_button).performClick();
		waitFor(() -> AppData.getUserId(activity) != null);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Reads the new account back through "me", sending the stored user id as Auth; the display
		// name with ø checks that the form encoding kept non-ASCII text, and the avatar must be
		// the green picture on the CDN.
		JSONObject me = new JSONObject(call("GET", "me", AppData.getUserId(activity), null));
		assertEquals("Bøb B", me.getString("DisplayName"));
		assertTrue(PicturesTest.isGreen(PicturesTest.cdn("Profile/" + me.getString("Avatar"))));

		// a screen that closes while a picture from the album still loads
		ActivityController<RegisterActivity> left = Robolectric.buildActivity(RegisterActivity.class).setup();
		left.get().findViewById(R.id.avatar_button).performClick();
		left.get().findViewById(R.id.album_button).performClick();
		left.pause();
		shadowOf(left.get()).receiveResult(shadowOf(left.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
		// The screen is resumed after the result and then closed at once, so the album picture is
		// still loading; drainTasks lets that load finish against the destroyed screen.
		left.resume().pause().stop().destroy();
		drainTasks();
	}

	@Test
	public void forgotPasswordPrintsANewPasswordThatSignsIn() throws Exception {
		server.addUser("ann", "secret", "ann@mail.test", null);
		ForgotPasswordActivity activity = start(ForgotPasswordActivity.class);
		type(activity, R.id.email_edit, "nobody@mail.test");
		tapForToast(activity, R.id.submit_button, "Invalid email address");

		// System.out is swapped for a buffer so the new password that the server prints can be
		// read; the finally block restores the console even when the toast never shows.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			type(activity, R.id.email_edit, "ann@mail.test");
			tapForToast(activity, R.id.submit_button, "You will receive your new password shortly.");
		} finally {
			System.setOut(console);
		}
		// A successful submit closes the screen.
		assertTrue(activity.isFinishing());
		// (?s) lets .* span line breaks, so the whole output is replaced by the word captured
		// after "new password of ann is "; if that phrase is missing, the full output stays and
		// the sign-in below fails.
		String password = printed.toString().replaceAll("(?s).*new password of ann is (\\w+).*", "$1");
		// The printed password signs ann in, and the old password "secret" now gets HTTP 401.
		assertTrue(call("POST", "users", null, "Username=ann&Password=" + password).contains("\"ann\""));
		assertEquals("HTTP 401", call("POST", "users", null, "Username=ann&Password=secret"));
	}
}
