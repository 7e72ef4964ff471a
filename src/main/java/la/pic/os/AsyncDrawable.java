/*
 * Placeholder for an ImageView while its picture loads. It is drawn fully transparent and keeps
 * only a weak reference to the task that owns the view, which the tasks compare against to skip or
 * drop outdated work.
 */
package la.pic.os;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.lang.ref.WeakReference;

/**
 * A clear drawable an ImageView shows while a BitmapTask loads its picture. It names that task,
 * so a view that is reused before the picture arrives can tell which task is still wanted.
 */
public class AsyncDrawable extends ColorDrawable {

	// weak, so the drawable does not keep a finished or cancelled task alive
	private final WeakReference<BitmapTask<?>> bitmapWorkerTaskReference;

	public AsyncDrawable(BitmapTask<?> bitmapWorkerTask) {
		super(Color.TRANSPARENT);
		bitmapWorkerTaskReference = new WeakReference<BitmapTask<?>>(bitmapWorkerTask);
	}

	/**
	 * The task loading this view's picture, or null once it is gone.
	 */
	public BitmapTask<?> getBitmapWorkerTask() {
		// Returns null once the task has been collected, so callers must handle null.
		return bitmapWorkerTaskReference.get();
	}
}
