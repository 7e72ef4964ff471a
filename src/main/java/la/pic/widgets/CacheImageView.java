/*
 * An ImageView that also stores the id of the picture it shows, so loading code can compare ids
 * before starting a new load into the same view.
 */
package la.pic.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that remembers the id of the picture it shows (an avatar or picla file name), so
 * the bitmap tasks do not load the same picture into it again.
 */
public class CacheImageView extends ImageView {

	/**
	 * Null until setImageId is called; nothing here clears it when the drawable changes.
	 */
	private String _imageId;

	public CacheImageView(Context context) {
		super(context);
	}

	public CacheImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CacheImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The id of the picture shown, or null before one has loaded.
	 */
	public String getImageId() {
		return _imageId;
	}

	public void setImageId(String imageId) {
		_imageId = imageId;
	}
}
