/*
 * Checks that a user's avatar and a picla's picture are fetched over HTTP and saved in the cache
 * dir under "user-avatar-" and "picla-image-" names. Its static helpers serve other tests too: png
 * makes the bytes to upload, cdn reads back the centre colour of a stored file, and isGreen
 * compares colours within JPEG's tolerance.
 */
package la.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;

import la.pic.adapters.SplashPiclaFragmentAdapter;
import la.pic.widgets.CacheImageView;

/** J19: avatars and picla pictures come from the CDN and are cached in the cache dir. */
public class PicturesTest extends AppTest {

	/** A real PNG picture of one colour. */
	static byte[] png(int color) {
		// 40 by 30 pixels, the width that the test checks on the image shown.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so every pixel keeps the colour exactly; Android ignores the quality
		// 100 for PNG.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The colour in the middle of a picture on the CDN (folder/file). */
	static int cdn(String file) throws Exception {
		// The base URL comes from the system property la.pic.cdn, so file is a path under /Assets/
		// such as "Profile/" plus a stored name.
		try (InputStream in = new URL(System.getProperty("la.pic.cdn") + "/Assets/" + file).openStream()) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// Only the centre pixel is read, for example (20, 15) for a 40 by 30 picture.
			return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		}
	}

	/** Green, give or take what JPEG changes. */
	static boolean isGreen(int color) {
		// For example, a JPEG green read as red 3, green 252 and blue 6 passes, while pure blue
		// fails on green.
		return Color.green(color) > 240 && Color.red(color) < 16 && Color.blue(color) < 16;
	}

	@Test
	public void avatarAndPiclaPictureLoadFromTheCdnIntoTheCache() throws Exception {
		String avatar = server.addFile("Profile", png(Color.RED));
		String picture = server.addFile("Picla", png(Color.BLUE));
		server.addUser("ann", "secret", "ann@mail.test", avatar);
		server.addPicla("ann", "Red or blue", picture, picture, false);

		SplashActivity activity = start(SplashActivity.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.picla_pager);
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
		View page = ((SplashPiclaFragmentAdapter) pager.getAdapter()).getItem(0).getView();
		CacheImageView avatarImage = (CacheImageView) page.findViewById(R.id.avatar_image);
		CacheImageView pictureImage = (CacheImageView) page.findViewById(R.id.pic_1_image);
		// The image ids match only once each view holds the picture it was asked for.
		waitFor(() -> avatar.equals(avatarImage.getImageId()) && picture.equals(pictureImage.getImageId()));
		Bitmap shown = ((BitmapDrawable) pictureImage.getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
		// Exact blue at (5, 5) holds because the uploaded picture was a lossless PNG.
		assertEquals(Color.BLUE, shown.getPixel(5, 5));
		assertTrue(avatarImage.getDrawable() instanceof BitmapDrawable);
		// The cache file names are the prefix followed by the stored file name.
		assertTrue(new File(activity.getCacheDir(), "user-avatar-" + avatar).isFile());
		assertTrue(new File(activity.getCacheDir(), "picla-image-" + picture).isFile());
	}
}
