/*
 * Loads a bitmap off the UI thread for an ImageView held only weakly, so the task never keeps the
 * view alive. Subclasses override doInBackground and call getImage, which reads the app cache
 * directory first and otherwise downloads the URL and saves the result back to the cache.
 * onPostExecute shows the bitmap only while the view's drawable still points at this task. It then
 * hands the stored image id to a CacheImageView.
 */
package la.pic.os;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import la.pic.R;
import la.pic.widgets.CacheImageView;

public class BitmapTask<T> extends AsyncTask<T, Void, Bitmap> {

    // A weak reference to the target ImageView so the task does not keep it alive
    private WeakReference<ImageView> imageViewReference;

    /**
     * Id of the image being loaded; subclasses set it in doInBackground, and it is copied to a
     * CacheImageView once the bitmap is shown.
     */
    private String imageId;

    public BitmapTask(ImageView imageView) {
        imageViewReference = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(T... params) {
        // The base task loads nothing; a null result makes onPostExecute leave the view untouched.
        return null;
    }

    public Bitmap getImage(String filename, String url) {
        // Cache first, network second: only a successful download is saved, so a failed fetch
        // returns null and writes nothing.
        Bitmap result = getImageFromFile(filename);
        if (result == null) {
            result = getImageFromUrl(url);
            if (result != null)
                saveImage(filename, result);
        }
        return result;
    }

    private Bitmap getImageFromFile(String filename) {
        Bitmap bitmap = null;
        try {
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null && imageView.getContext() != null) {
                    File cacheDir = imageView.getContext().getCacheDir();
                    // The filename is appended to the cache path as plain text, so it must begin
                    // with a separator; subclasses pass names like "/user-avatar-" plus the id.
                    String fullPath = cacheDir + filename;
                    File file = new File(fullPath);
                    // Names that resolve outside the cache directory, such as ones containing
                    // "/../", are never read.
                    if (isInsideDir(cacheDir, file) && file.exists())
                        bitmap = BitmapFactory.decodeFile(fullPath);
                }
            }
        } catch (Exception ex) {
            // Any failure yields null, which getImage treats as a cache miss.
            ex.printStackTrace();
        }
        return bitmap;
    }

    protected void setImageId(String value) {
        this.imageId = value;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator keeps a sibling such as "cache2" from matching "cache"; a
            // path that cannot be resolved counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private Bitmap getImageFromUrl(String url) {
        Bitmap bitmap = null;
        try {
            URL newurl = new URL(url);
            try (InputStream in = newurl.openConnection().getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void saveImage(String filename, Bitmap image) {
        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null && imageView.getContext() != null && imageView.getContext().getCacheDir() != null) {
                File cacheDir = imageView.getContext().getCacheDir();
                File file = new File(cacheDir + filename);
                if (!isInsideDir(cacheDir, file)) {
                    Log.w("ExternalStorage", "Error writing " + file);
                    return;
                }
                try (FileOutputStream outStream = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument has no effect on the saved file.
                    image.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                } catch (IOException e) {
                    Log.w("ExternalStorage", "Error writing " + file, e);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            final BitmapTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            // If the view was given another task's AsyncDrawable in the meantime, this result is
            // dropped rather than overwriting newer content.
            if (this == bitmapWorkerTask && imageView != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.picla_fade_in);
                imageView.startAnimation(anim);
                // assign current image id to image view object
                if (imageView instanceof CacheImageView) {
                    ((CacheImageView) imageView).setImageId(imageId);
                }
            }
        }
    }

    /**
     * Returns the task attached through the view's AsyncDrawable, or null when the view is null or
     * shows any other drawable.
     */
    public static BitmapTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
}
