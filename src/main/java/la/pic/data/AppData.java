/*
 * Holds the signed-in profile and the picture and view helpers the screens share, all as static
 * methods. The profile lives only in shared preferences: setProfile writes it as JSON, and every
 * getter rereads and reparses it, so each call sees the latest stored value. Picture loads put an
 * AsyncDrawable naming their task in the view before starting that task on the thread pool. The
 * album and camera readers scale pictures down through getSampleSize, and upload files go to the
 * public pictures directory.
 */
package la.pic.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import la.pic.entities.Profile;
import la.pic.entities.User;
import la.pic.os.AsyncDrawable;
import la.pic.os.PiclaBitmapTask;
import la.pic.os.ProfileBitmapTask;
import la.pic.os.UserBitmapTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helpers. Keeps the signed-in profile, which survives restarts because it is stored as
 * JSON in the app's shared preferences, and holds the picture and view helpers the screens share.
 */
public class AppData {

	private static final String PREFERENCES = "la.pic.AppData";
	private static final String KEY_PROFILE = "Profile";

	/**
	 * Longest side, in pixels, of a picture read from the album or the camera. Larger pictures are
	 * read at a power-of-two fraction of their size.
	 */
	private static final int MAX_IMAGE_SIZE = 1024;

	////////////////////////////////////////////////
	/// signed-in profile...
	////////////////////////////////////////////////

	/**
	 * Stores the signed-in profile, replacing any earlier one. Null signs the user out.
	 * 
	 * @param context
	 * @param profile
	 */
	public static void setProfile(Context context, Profile profile) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// Removing the key makes every getter below return null, 0 or false, which the screens
		// treat as signed out.
		if (profile == null) {
			editor.remove(KEY_PROFILE);
		} else {
			try {
				JSONObject jObject = new JSONObject();
				// The keys are the ones Profile(JSONObject) reads back.
				jObject.put("Id", profile.getId());
				jObject.put("Username", profile.getUsername());
				// A missing avatar is stored as an explicit JSON null, so the key is always
				// present when the profile is read back.
				jObject.put("Avatar", profile.getAvatar() == null ? JSONObject.NULL : profile.getAvatar());
				jObject.put("Reputation", profile.getReputation());
				jObject.put("DisplayName", profile.getDisplayName());
				jObject.put("Email", profile.getEmail());
				jObject.put("VotesTotal", profile.getVotesTotal());
				jObject.put("PiclasTotal", profile.getPiclasTotal());
				jObject.put("VotesPopularPercentage", profile.getVotesPopularPercentage());
				jObject.put("VotesRebelPercentage", profile.getVotesRebelPercentage());
				jObject.put("AutoAccept", profile.AutoAcceptFriends());
				editor.putString(KEY_PROFILE, jObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				// On a JSON failure nothing is committed, so any earlier profile stays stored.
				return;
			}
		}
		// commit writes synchronously, so a getter called right after this sees the new profile.
		editor.commit();
	}

	/**
	 * The stored profile, or null when nobody is signed in.
	 * 
	 * @param context
	 * @return
	 */
	public static Profile getCurrentProfile(Context context) {
		String json = getPreferences(context).getString(KEY_PROFILE, null);
		if (json == null)
			return null;
		try {
			return new Profile(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The signed-in user as a User, for the screens that show users. Reputation and the
	 * percentages stay 0 and the flags false; null when nobody is signed in.
	 * 
	 * @param context
	 * @return
	 */
	public static User getCurrentUser(Context context) {
		Profile profile = getCurrentProfile(context);
		if (profile == null)
			return null;
		return new User(profile.getUsername(), profile.getDisplayName(), profile.getAvatar(), profile.getPiclasTotal());
	}

	/**
	 * The signed-in profile's id, sent as the Auth header; null when nobody is signed in.
	 */
	public static String getUserId(Context context) {
		Profile profile = getCurrentProfile(context);
		return profile == null ? null : profile.getId();
	}

	public static String getUsername(Context context) {
		Profile profile = getCurrentProfile(context);
		return profile == null ? null : profile.getUsername();
	}

	public static String getDisplayName(Context context) {
		Profile profile = getCurrentProfile(context);
		return profile == null ? null : profile.getDisplayName();
	}

	public static String getEmail(Context context) {
		Profile profile = getCurrentProfile(context);
		return profile == null ? null : profile.getEmail();
	}

	public static boolean getAutoAccept(Context context) {
		Profile profile = getCurrentProfile(context);
		// Returns false both when nobody is signed in and when auto-accept is off.
		return profile != null && profile.AutoAcceptFriends();
	}

	/**
	 * The signed-in profile's vote total in short form (1200 gives "1.2k"); null when nobody is
	 * signed in.
	 */
	public static String getTotalVoteCount(Context context) {
		Profile profile = getCurrentProfile(context);
		return profile == null ? null : profile.getTotalVoteCountFormatted();
	}

	public static int getPopularPercentage(Context context) {
		Profile profile = getCurrentProfile(context);
		return profile == null ? 0 : profile.getVotesPopularPercentage();
	}

	public static int getRebelPercentage(Context context) {
		Profile profile = getCurrentProfile(context);
		return profile == null ? 0 : profile.getVotesRebelPercentage();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	////////////////////////////////////////////////
	/// picture loading...
	////////////////////////////////////////////////

	/**
	 * Loads a user's avatar into the view, unless the view already shows or loads it.
	 * 
	 * @param user
	 * @param imageView
	 */
	public static void loadAvatar(User user, ImageView imageView) {
		// Work starts only when the check returns true. The placeholder is set before the task
		// runs, so the view already names the newest task when an older one finishes.
		if (UserBitmapTask.checkExistingWork(user, imageView)) {
			UserBitmapTask task = new UserBitmapTask(imageView);
			imageView.setImageDrawable(new AsyncDrawable(task));
			execute(task, user);
		}
	}

	/**
	 * Loads a profile's avatar into the view, unless the view already shows or loads it.
	 * 
	 * @param profile
	 * @param imageView
	 */
	public static void loadAvatar(Profile profile, ImageView imageView) {
		if (ProfileBitmapTask.checkExistingWork(profile, imageView)) {
			ProfileBitmapTask task = new ProfileBitmapTask(imageView);
			imageView.setImageDrawable(new AsyncDrawable(task));
			execute(task, profile);
		}
	}

	/**
	 * Loads a picla picture ("yes", "no" or a file on the CDN) into the view. The spinner is shown
	 * while it loads.
	 * 
	 * @param image
	 * @param imageView
	 * @param spinner
	 */
	public static void loadImage(String image, ImageView imageView, View spinner) {
		if (PiclaBitmapTask.checkExistingWork(image, imageView)) {
			PiclaBitmapTask task = new PiclaBitmapTask(imageView, spinner);
			imageView.setImageDrawable(new AsyncDrawable(task));
			execute(task, image);
		}
	}

	/**
	 * Pictures load side by side on the thread pool, so a list full of them does not hold up the
	 * requests that run on the serial executor.
	 */
	@SafeVarargs
	private static <T> void execute(AsyncTask<T, ?, ?> task, T... params) {
		// Before Honeycomb, plain execute is the only option, so tasks take whatever executor the
		// platform uses by default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else
			task.execute(params);
	}

	/**
	 * Returns a new round bitmap cut from the middle of the given one, as wide as its shorter
	 * side. The source is left as it is.
	 * 
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
		// Example: a 200x100 source gives size 100, left 50 and top 0, so the middle 100x100
		// square is drawn into the circle.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent, so everything outside the circle stays
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

		// SRC_IN keeps source pixels only where the circle was already drawn, which cuts the
		// picture to the circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * Reads a picture picked from the album.
	 * 
	 * @param context
	 * @param uri
	 *            a content or file Uri
	 * @return the picture, or null when it cannot be decoded
	 * @throws FileNotFoundException
	 */
	public static Bitmap decodeUri(Context context, Uri uri) throws FileNotFoundException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// A FileNotFoundException from openInputStream reaches the caller. The bounds-only pass
		// returns no bitmap and fills outWidth and outHeight.
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, bounds);
		close(in);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = getSampleSize(bounds);
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		close(in);
		return bitmap;
	}

	/**
	 * Reads the photo the camera wrote to the given file.
	 * 
	 * @param path
	 * @return the photo, or null when the file holds no picture
	 */
	public static Bitmap getPic(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = getSampleSize(bounds);
		return BitmapFactory.decodeFile(path, options);
	}

	private static int getSampleSize(BitmapFactory.Options bounds) {
		int sampleSize = 1;
		// Doubles until both sides fit. Example: 3000x2000 tries 1 (3000 too wide), then 2 (1500
		// still too wide), then 4 (750x500), and returns 4. Bounds that could not be read are not
		// positive and give 1.
		while (bounds.outWidth / sampleSize > MAX_IMAGE_SIZE || bounds.outHeight / sampleSize > MAX_IMAGE_SIZE)
			sampleSize *= 2;
		return sampleSize;
	}

	private static void close(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new, empty file in the pictures directory for the camera to write its photo into.
	 * 
	 * @return
	 * @throws IOException
	 *             when the directory or the file cannot be created
	 */
	public static File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// createTempFile adds its own unique part between the prefix and the suffix, so two photos
		// taken in the same second still get different files.
		return File.createTempFile("picla_" + timeStamp + "_", ".jpg", getPicturesDir());
	}

	/**
	 * Writes the bitmap as a JPEG file to be uploaded. Each index (0 for an avatar, 1 and 2 for a
	 * picla's pictures) has its own file, which the next call for that index overwrites.
	 * 
	 * @param index
	 * @param bitmap
	 * @return the file's path, or null when it could not be written
	 */
	public static String createTempImage(int index, Bitmap bitmap) {
		try {
			File file = new File(getPicturesDir(), "picla_upload_" + index + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality 90 of 100. The finally block closes the stream even when compress
				// throws.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static File getPicturesDir() throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// mkdirs runs only when the directory is missing; if it returns false, the directory could
		// not be made.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
		return dir;
	}

	/**
	 * Asks the media scanner to add the photo at the path to the gallery.
	 * 
	 * @param context
	 * @param path
	 */
	public static void galleryAddPic(Context context, String path) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(mediaScanIntent);
	}

	////////////////////////////////////////////////
	/// views...
	////////////////////////////////////////////////

	/**
	 * Converts density-independent pixels to pixels for this screen.
	 */
	public static int convertDPItoPX(Context context, int dpi) {
		// The cast truncates: for example, 10dp on a 1.5 density screen gives 15, and 3dp gives
		// 4.5, which becomes 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, context.getResources().getDisplayMetrics());
	}

	/**
	 * Places a rating avatar along its bar: 0 puts it at the left end, 100 at the right end. The
	 * bar is the view's parent, or the screen width while the parent has not been laid out; the
	 * view needs margin layout params.
	 * 
	 * @param context
	 * @param view
	 * @param percentage
	 *            0 to 100
	 */
	public static void setRatingPosition(Context context, View view, int percentage) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		View bar = (View) view.getParent();
		// Uses the parent's inner width, without its padding, once the parent has been laid out;
		// before that, it falls back to the full screen width.
		int barWidth = bar != null && bar.getWidth() > 0 ? bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()
				: context.getResources().getDisplayMetrics().widthPixels;
		int viewWidth = params.width > 0 ? params.width : view.getWidth();
		// The multiplication comes before the division to keep integer precision. Example: bar
		// 300, view 40 and 50 percent give (260 * 50) / 100 = 130.
		params.leftMargin = (barWidth - viewWidth) * percentage / 100;
		view.setLayoutParams(params);
	}

	/**
	 * Gives the text view, or every text view inside the view group, the app's face for figures.
	 * No font file ships with the app, so that is the platform's bold face.
	 * 
	 * @param view
	 */
	public static void overrideFonts(View view) {
		// Recurses into nested groups, so every text view at any depth gets the bold face.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				overrideFonts(group.getChildAt(i));
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	/**
	 * Short form of a count: below 1000 as it is, then with one decimal and k or m, e.g. 1200
	 * gives "1.2k", 15000 "15k" and 2500000 "2.5m".
	 * 
	 * @param number
	 * @return
	 */
	public static String getShortNumber(int number) {
		// Numbers below 1000, negatives included, are returned unchanged.
		if (number < 1000)
			return String.valueOf(number);
		if (number < 1000000)
			return shorten(number / 100, "k");
		return shorten(number / 100000, "m");
	}

	/**
	 * @param tenths
	 *            the number in tenths of the unit, rounded down
	 */
	private static String shorten(int tenths, String unit) {
		// A whole number of units drops the ".0": 150 tenths give "15k".
		if (tenths % 10 == 0)
			return (tenths / 10) + unit;
		return (tenths / 10) + "." + (tenths % 10) + unit;
	}
}
