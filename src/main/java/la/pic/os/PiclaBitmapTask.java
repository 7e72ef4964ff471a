/*
 * Loads a Picla option image for an ImageView and shows a spinner view from before the background
 * work until it ends. "yes" and "no", ignoring case, map to bundled drawables; any other string is
 * an asset name fetched through the base class's cache and download path. Callers use
 * checkExistingWork first.
 */
package la.pic.os;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import la.pic.R;
import la.pic.widgets.CacheImageView;

public class PiclaBitmapTask extends BitmapTask<String> {
    public String data;
    private Context context;
    WeakReference<View> spinnerViewRef;

    public PiclaBitmapTask(ImageView imageView, View spinnerView) {
        super(imageView);
        context = imageView.getContext();
        spinnerViewRef = new WeakReference<>(spinnerView);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        View v = spinnerViewRef.get();
        if (v != null)
            v.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when a new task should start. Example: with a task running for "a", a request
     * for "b" cancels it and returns true, while a request for "a" returns false. With no task, a
     * CacheImageView already showing the id also returns false.
     */
    public static boolean checkExistingWork(String image, ImageView imageView) {
        PiclaBitmapTask bitmapWorkerTask = (PiclaBitmapTask) BitmapTask.getBitmapWorkerTask(imageView);

        // if there was a bitmap worker task, check to see if it was loading different data, if so, cancel the existing task.
        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData.equals(image)) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        } else {
            // no work needed if the view already shows this image
            if (imageView instanceof CacheImageView) {
                String currentImageId = ((CacheImageView) imageView).getImageId();
                if (image.equals(currentImageId)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected Bitmap doInBackground(String... images) {
        data = images[0];
        setImageId(data);
        Bitmap image;
        if (data.equalsIgnoreCase("yes")) {
            image = BitmapFactory.decodeResource(context.getResources(), R.drawable.yes_option);
        } else if (data.equalsIgnoreCase("no")) {
            image = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_option);
        } else {
            // The host comes from the la.pic.cdn system property with a built-in default, giving
            // host/Assets/Picla/name; the cache file uses the same name with a picla-image-
            // prefix.
            String url = String.format("%s/%s/%s", System.getProperty("la.pic.cdn", "http://cdn.photo-host.example"), "Assets/Picla", data);
            String filename = "/picla-image-" + data;
            image = getImage(filename, url);
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The spinner is hidden even for a null or stale result, because this runs after the base
        // method in every case.
        super.onPostExecute(bitmap);
        View v = spinnerViewRef.get();
        if (v != null)
            v.setVisibility(View.GONE);
    }
}
