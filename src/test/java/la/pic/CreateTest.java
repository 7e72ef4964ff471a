/*
 * Drives the create screen end to end as a signed-in ann, with a GPS provider that reports a fixed
 * last-known location. The first picla takes picture 1 from the camera and picture 2 from the
 * album, the second uses the yes/no option, and the last screen is closed while its album picture
 * still loads. The helpers keep the current ActivityController in a field that open replaces, look
 * views up inside content_frame, hand back results while the screen is paused, and read the
 * created picla from the server through the intent the screen starts.
 */
package la.pic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import la.pic.entities.Picla;

/** J13: create a picla. */
@Config(qualifiers = "w360dp-h640dp")
public class CreateTest extends AppTest {
	/**
	 * Replaced by every open; view, click, answer and create all act on the latest screen.
	 */
	ActivityController<CreateActivity> controller;

	@Test
	public void createFromCameraAndAlbumThenYesNo() throws Exception {
		String auth = signIn("ann").getId();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.125);
		here.setTime(System.currentTimeMillis());
		// Enables GPS with a known last location; the server is later asked for the stored
		// coordinates, which must come back as the strings "51.5" and "-0.125".
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		open("Cats or dogs");
		// A title alone does not enable create.
		assertFalse(view(R.id.create_button).isEnabled());

		click(R.id.pic_1_button);
		click(R.id.camera_button);
		IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Like a camera app, the test writes the red PNG to the file named in the intent's
		// EXTRA_OUTPUT before answering with an empty result intent.
		Files.write(new File(output.getPath()).toPath(), PicturesTest.png(Color.RED));
		answer(camera.intent, new Intent());
		assertEquals(View.VISIBLE, view(R.id.pic_1_overlay).getVisibility());
		// One picture alone still leaves create off.
		assertFalse(view(R.id.create_button).isEnabled());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		byte[] bytes = PicturesTest.png(Color.BLUE);
		shadowOf(controller.get().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
		click(R.id.pic_2_button);
		click(R.id.album_button);
		IntentForResult album = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, album.intent.getAction());
		answer(album.intent, new Intent().setData(picked));
		// The album picture loads asynchronously, so the test waits for the overlay; the camera
		// overlay above was checked right after the answer.
		waitFor(() -> view(R.id.pic_2_overlay).getVisibility() == View.VISIBLE);
		assertFalse(view(R.id.create_button).isEnabled());

		click(R.id.private_check);
		// Create turns on only once both pictures and a privacy choice are set.
		assertTrue(view(R.id.create_button).isEnabled());
		JSONObject created = create(auth);
		assertEquals("Cats or dogs", created.getString("Title"));
		assertTrue(created.getBoolean("Privacy"));
		// Each stored image name must resolve under /Assets/Picla/ on the CDN base and decode with
		// ImageIO to a nonzero width.
		for (String image : new String[] { created.getString("Image1"), created.getString("Image2") })
			try (InputStream in = new URL(System.getProperty("la.pic.cdn") + "/Assets/Picla/" + image).openStream()) {
				assertTrue(image, ImageIO.read(in).getWidth() > 0);
			}
		assertArrayEquals(new String[] { "51.5", "-0.125" }, server.location(created.getString("Id")));

		open("Yes or no");
		// Choosing yes/no fills both pictures, so only pic_1 is tapped; the server then holds the
		// names "yes" and "no".
		click(R.id.pic_1_button);
		click(R.id.yes_no_button);
		click(R.id.public_check);
		created = create(auth);
		assertEquals("yes", created.getString("Image1"));
		assertEquals("no", created.getString("Image2"));
		assertFalse(created.getBoolean("Privacy"));

		// the screen closes while a picture from the album still loads
		open("Closed");
		click(R.id.pic_1_button);
		click(R.id.album_button);
		IntentForResult late = shadowOf(controller.get()).getNextStartedActivityForResult();
		controller.pause();
		shadowOf(controller.get()).receiveResult(late.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The screen is resumed after the result and destroyed at once; drainTasks lets the
		// pending load finish after the screen is gone.
		controller.resume().pause().stop().destroy();
		drainTasks();
	}

	private void open(String title) throws Exception {
		controller = Robolectric.buildActivity(CreateActivity.class).setup();
		((EditText) view(R.id.title_edit)).setText(title);
		// Runs any work posted by the title change before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A view of the create screen (the title bar has a create_button too). */
	private View view(int id) {
		// The search is limited to content_frame because findViewById returns the first match, and
		// the title bar has its own create_button.
		return controller.get().findViewById(R.id.content_frame).findViewById(id);
	}

	private void click(int id) throws Exception {
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The other app hands back its result while this screen is paused. */
	private void answer(Intent request, Intent data) throws Exception {
		// pause, result, resume is the order in which Android hands a result back; the idle
		// afterwards runs what the result handler posted.
		controller.pause();
		shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, data);
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps create; the screen closes and opens the new picla. Returns it as the stand-in holds it. */
	private JSONObject create(String auth) throws Exception {
		click(R.id.create_button);
		// Creating finishes the screen, so the test waits for isFinishing before reading the
		// started intents.
		waitFor(controller.get()::isFinishing);
		Intent opened = nextStarted();
		// Skips other started activities until PiclaActivity; if none was started, nextStarted
		// returns null and the loop ends in a NullPointerException.
		while (!opened.getComponent().getClassName().equals(PiclaActivity.class.getName()))
			opened = nextStarted();
		// Only the first Picla in the list extra is used; its ID fetches polls/<id> with the same
		// Auth.
		Picla picla = opened.<Picla> getParcelableArrayListExtra(Picla.TAG).get(0);
		return new JSONObject(call("GET", "polls/" + picla.getID(), auth, null));
	}
}
