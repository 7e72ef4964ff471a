/*
 * Loads a profile's avatar into an ImageView and crops it before display. doInBackground uses the
 * cached or downloaded avatar when the profile names one, and a bundled placeholder otherwise.
 * checkExistingWork decides whether a new task must start, from the username of a running task or
 * from the image id a CacheImageView already shows.
 */
package la.pic.os;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import la.pic.R;
import la.pic.data.AppData;
import la.pic.entities.Profile;
import la.pic.widgets.CacheImageView;

public class ProfileBitmapTask extends BitmapTask<Profile> {
    public Profile data;
    private Context context;

    public ProfileBitmapTask(ImageView imageView) {
        super(imageView);
        context = imageView.getContext();
    }

    public static boolean checkExistingWork(Profile user, ImageView imageView) {
        ProfileBitmapTask bitmapWorkerTask = (ProfileBitmapTask) BitmapTask.getBitmapWorkerTask(imageView);

        // if there was a bitmap worker task, check to see if it was loading different data, if so, cancel the existing task.
        if (bitmapWorkerTask != null) {
            final Profile bitmapData = bitmapWorkerTask.data;
            // Tasks are matched by username, not avatar, so a running task for the same user is
            // kept even if the avatar changed.
            if (bitmapData == null || !bitmapData.getUsername().equals(user.getUsername())) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        } else {
            // no work needed if the view already shows this avatar
            if (imageView instanceof CacheImageView) {
                String currentImageId = ((CacheImageView) imageView).getImageId();
                if (user != null && user.getAvatar() != null && user.getAvatar().equals(currentImageId)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected Bitmap doInBackground(Profile... profiles) {
        data = profiles[0];
        setImageId(data.getAvatar());
        Bitmap image;
        // An empty avatar normally uses the placeholder; without a context the download path is
        // taken instead, because the placeholder needs the context's resources.
        if (data.getAvatar() != null && (!data.getAvatar().equals("") || context == null)) {
            String url = String.format("%s/%s/%s", System.getProperty("la.pic.cdn", "http://cdn.photo-host.example"), "Assets/Profile", data.getAvatar());
            String filename = "/user-avatar-" + data.getAvatar();
            image = getImage(filename, url);
        } else {
            image = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_empty);
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            // Null results skip both cropping and the base display step.
            bitmap = AppData.getCroppedBitmap(bitmap);
            super.onPostExecute(bitmap);
        }
    }
}
