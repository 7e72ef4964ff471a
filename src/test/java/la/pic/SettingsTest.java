/*
 * Covers the settings screen and the change-password screen. The first test edits name, email,
 * auto-accept and the camera avatar, then checks the server's copy and the profile stored on the
 * device. It closes a second settings screen while an album picture loads, and finally signs out.
 * The second test shows that a wrong old password leaves the password as it was and the right one
 * replaces it.
 */
package la.pic;

import static la.pic.AccountTest.tapForToast;
import static la.pic.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import la.pic.data.AppData;
import la.pic.entities.Profile;

/** J6 settings, J7 change password. */
public class SettingsTest extends AppTest {

	@Test
	public void changesReachTheServerAndTheStoredProfile() throws Exception {
		Profile ann = signIn("ann");
		SettingsActivity activity = start(SettingsActivity.class);
		type(activity, R.id.display_name_edit, "Ann A");
		type(activity, R.id.email_edit, "a@mail.test");
		// Ticking auto-accept opens a dialog, and only its positive button keeps the choice.
		activity.findViewById(R.id.auto_accept_checkbox).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		activity.findViewById(R.id.avatar_button).performClick();
		// The camera intent carries in EXTRA_OUTPUT the file that the app reads after the capture.
		activity.findViewById(R.id.camera_button).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A green PNG written to that path does what a camera would.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write(PicturesTest.png(Color.GREEN));
		}
		// The camera result has no data, since the picture is already in the output file.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		tapForToast(activity, R.id.update_button, "Successfully Updated!");

		JSONObject me = new JSONObject(call("GET", "me", ann.getId(), null));
		assertEquals("Ann A", me.getString("DisplayName"));
		assertEquals("a@mail.test", me.getString("Email"));
		assertTrue(me.getBoolean("AutoAccept"));
		// The avatar is checked by colour within JPEG's tolerance, not byte for byte, so a
		// re-encoded upload still passes.
		assertTrue(PicturesTest.isGreen(PicturesTest.cdn("Profile/" + me.getString("Avatar"))));
		Profile stored = AppData.getCurrentProfile(activity);
		assertEquals("Ann A", stored.getDisplayName());
		assertEquals("a@mail.test", stored.getEmail());
		assertTrue(stored.AutoAcceptFriends());
		// The stored profile takes the avatar name that the server gave, not a local path.
		assertEquals(me.getString("Avatar"), stored.getAvatar());

		// a screen that closes while a picture from the album still loads
		ActivityController<SettingsActivity> left = Robolectric.buildActivity(SettingsActivity.class).setup();
		left.get().findViewById(R.id.avatar_button).performClick();
		left.get().findViewById(R.id.album_button).performClick();
		left.pause();
		// The album result arrives while the second screen is paused, and the screen is destroyed
		// before any load it started can finish.
		shadowOf(left.get()).receiveResult(shadowOf(left.get()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		left.resume().pause().stop().destroy();
		// drainTasks runs the picture load after the destroy, so a load that touched the dead
		// screen would fail here.
		drainTasks();

		activity.findViewById(R.id.sign_out_button).performClick();
		// Signing out removes the stored profile and sends the app back to the splash.
		assertNull(AppData.getCurrentProfile(activity));
		assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newPasswordSignsInAndTheOldOneNoLonger() throws Exception {
		signIn("ann");
		PasswordActivity activity = start(PasswordActivity.class);
		type(activity, R.id.old_password_edit, "wrong");
		type(activity, R.id.new_password_edit, "n3w");
		tapForToast(activity, R.id.update_button, "Old password is incorrect");
		// After the failed update, the old password still signs ann in.
		assertTrue(call("POST", "users", null, "Username=ann&Password=secret").contains("\"ann\""));

		type(activity, R.id.old_password_edit, "secret");
		tapForToast(activity, R.id.update_button, "Password updated.");
		assertTrue(activity.isFinishing());
		assertTrue(call("POST", "users", null, "Username=ann&Password=n3w").contains("\"ann\""));
		// A failed sign-in comes back from call as the text "HTTP 401".
		assertEquals("HTTP 401", call("POST", "users", null, "Username=ann&Password=secret"));
	}
}
