/*
 * Loads a user's avatar into an ImageView and crops it before display. Background work chooses
 * between the cached or downloaded avatar and a bundled placeholder. checkExistingWork tells
 * callers whether to start that work. A null user never starts work, and failures during cropping
 * or display are caught and printed.
 */
package la.pic.os;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import la.pic.R;
import la.pic.data.AppData;
import la.pic.entities.User;
import la.pic.widgets.CacheImageView;

public class UserBitmapTask extends BitmapTask<User> {
    public User data;
    private Context context;

    public UserBitmapTask(ImageView imageView) {
        super(imageView);
        context = imageView.getContext();
    }

    public static boolean checkExistingWork(User user, ImageView imageView) {
        // done means a new task should start; it stays false for a null user.
        boolean done = false;
        if (user != null) {
            UserBitmapTask bitmapWorkerTask = (UserBitmapTask) BitmapTask.getBitmapWorkerTask(imageView);

            // if there was a bitmap worker task, check to see if it was loading different data, if so, cancel the existing task.
            if (bitmapWorkerTask != null) {
                final User bitmapData = bitmapWorkerTask.data;
                // A running task for a different username is cancelled; one for the same username
                // is left to finish, and no new work is requested.
                if (bitmapData == null || !bitmapData.getUsername().equals(user.getUsername())) {
                    bitmapWorkerTask.cancel(true);
                    done = true;
                } else {
                    done = false;
                }
            } else {
                done = true;
                // no work needed if the view already shows this avatar
                if (imageView instanceof CacheImageView) {
                    String currentImageId = ((CacheImageView) imageView).getImageId();
                    // Both ids must be non-null to match, so a view with no stored id always gets
                    // a new task.
                    if (user.getAvatar() != null && currentImageId != null && user.getAvatar().equals(currentImageId)) {
                        done = false;
                    } else {
                        done = true;
                    }
                }
            }
        }
        return done;
    }

    @Override
    protected Bitmap doInBackground(User... users) {
        data = users[0];
        setImageId(data.getAvatar());
        Bitmap image;
        // As in the profile variant, an empty avatar falls back to the placeholder only when a
        // context is held.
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
            try {
                // An exception in cropping or in the base display step is printed, and the view
                // keeps its previous content.
                bitmap = AppData.getCroppedBitmap(bitmap);
                super.onPostExecute(bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
