/*
 * Turns sideways swipes on list rows into dismissals. A touch down records the row and starts a
 * velocity tracker only for an adapter item that may be dismissed; a null tracker means later
 * moves, ups and cancels are ignored. Moves past the slop that are mostly horizontal make the row
 * follow the finger and fade. On release, the row either slides out or slides back. Rows that
 * slide out are queued and shrunk, and once the last pending row finishes, onDismiss gets all
 * their positions together and the rows get their height and look back.
 */
package la.pic.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user dismiss a list row by swiping it sideways. The constructor sets it as the touch
 * listener of the list and of every row the list adds (a row that takes clicks keeps the touches
 * from the list). A row that is dragged past half its width, or flung, slides out, then shrinks
 * to nothing, and the callbacks hear of it. A row let go short of that slides back.
 * <p>
 * Positions are positions in the list's own adapter: header views are not counted, and headers
 * and footers cannot be swiped.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	/**
	 * Tells the listener which rows may go, and hears when they have gone.
	 */
	public interface DismissCallbacks {
		/**
		 * Whether the row at this adapter position may be swiped away.
		 */
		boolean canDismiss(int position);

		/**
		 * Called once the dismissed rows have shrunk away; the callee removes their items. The
		 * positions are in descending order, so they can be removed one by one.
		 */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView _listView;
	private final DismissCallbacks _callbacks;

	private final int _slop;
	private final int _minFlingVelocity;
	private final int _maxFlingVelocity;
	private final long _animationTime;

	// the row being touched
	private View _downView;
	private int _downPosition;
	private float _downX;
	private float _downY;
	private VelocityTracker _velocityTracker;
	private boolean _swiping;
	// the slop is taken off the drag so the row does not jump when swiping starts
	private int _swipingSlop;

	// rows sliding out or shrinking; onDismiss waits until the last has finished
	private int _dismissAnimationCount = 0;
	private final List<View> _dismissedViews = new ArrayList<View>();
	// each row's layout height before it shrank, given back once the items are removed
	private final List<Integer> _dismissedHeights = new ArrayList<Integer>();
	private final List<Integer> _dismissedPositions = new ArrayList<Integer>();

	/**
	 * Sets the new listener as the list's touch listener.
	 * 
	 * @param listView
	 * @param callbacks
	 */
	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		_listView = listView;
		_callbacks = callbacks;

		ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
		_slop = configuration.getScaledTouchSlop();
		// The threshold is sixteen times the platform's minimum fling speed, so only a fast flick
		// dismisses a row that was dragged less than half its width.
		_minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
		_maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		// The platform's short animation duration, in milliseconds.
		_animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

		listView.setOnTouchListener(this);
		// A ViewGroup keeps a single hierarchy listener, so this replaces any the list had. Every
		// row added later, including recycled ones, gets this touch listener.
		listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				child.setOnTouchListener(SwipeDismissListViewTouchListener.this);
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_downView = findRow(event);
			if (_downView != null) {
				_downX = event.getRawX();
				_downY = event.getRawY();
				// Converts to an adapter position: with 2 headers, list position 2 becomes 0. A
				// header gives a negative value and a footer one at or past itemCount, which the
				// check below rejects.
				_downPosition = _listView.getPositionForView(_downView) - _listView.getHeaderViewsCount();
				int itemCount = _listView.getCount() - _listView.getHeaderViewsCount() - _listView.getFooterViewsCount();
				if (_downPosition >= 0 && _downPosition < itemCount && _callbacks.canDismiss(_downPosition)) {
					_velocityTracker = VelocityTracker.obtain();
					_velocityTracker.addMovement(event);
				} else {
					_downView = null;
				}
			}
			// the list still gets the touch, for scrolling and clicks
			return false;

		case MotionEvent.ACTION_MOVE:
			if (_velocityTracker == null)
				break;
			_velocityTracker.addMovement(event);
			float deltaX = event.getRawX() - _downX;
			float deltaY = event.getRawY() - _downY;
			// Starts swiping only when the drag passes the slop and stays mostly horizontal.
			// Example: slop 16, deltaX 20 and deltaY 8 start it, since 8 < 20 / 2.
			if (!_swiping && Math.abs(deltaX) > _slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
				_swiping = true;
				// Carries the sign of the drag, so the slop is taken off in the direction the
				// finger moved.
				_swipingSlop = deltaX > 0 ? _slop : -_slop;
				// keep the list and its parents from taking the gesture, and end the touched view's press
				_listView.requestDisallowInterceptTouchEvent(true);
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				// The cancel goes to the view that received this event, which ends its pressed
				// state and any pending click.
				view.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (_swiping) {
				_downView.setTranslationX(deltaX - _swipingSlop);
				// Fades to clear at half the row's width. Example: width 400 and deltaX 100 give
				// alpha 0.5.
				_downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / _downView.getWidth())));
				// Consumes moves once swiping has started, so the list does not also scroll.
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (_velocityTracker == null)
				break;
			_velocityTracker.addMovement(event);
			// Computes velocity in pixels per second, the same unit the fling limits use.
			_velocityTracker.computeCurrentVelocity(1000);
			float upDeltaX = event.getRawX() - _downX;
			float velocityX = _velocityTracker.getXVelocity();
			float absVelocityX = Math.abs(velocityX);
			float absVelocityY = Math.abs(_velocityTracker.getYVelocity());

			boolean dismiss = false;
			boolean dismissRight = false;
			// A drag past half the width dismisses on its own, whatever the speed.
			if (_swiping && Math.abs(upDeltaX) > _downView.getWidth() / 2) {
				dismiss = true;
				dismissRight = upDeltaX > 0;
			} else if (_swiping && absVelocityX >= _minFlingVelocity && absVelocityX <= _maxFlingVelocity
					&& absVelocityY < absVelocityX && (velocityX < 0) == (upDeltaX < 0)) {
				// a fling counts only in the direction the row was dragged
				dismiss = true;
				dismissRight = velocityX > 0;
			}

			if (dismiss) {
				slideOut(_downView, _downPosition, dismissRight);
			} else if (_swiping) {
				slideBack(_downView);
			}
			// The slide-out has already captured the row and position, so the touch state can be
			// cleared at once for the next gesture.
			reset();
			break;

		case MotionEvent.ACTION_CANCEL:
			if (_velocityTracker == null)
				break;
			// A cancelled swipe always returns, even if it was past half the width.
			if (_swiping)
				slideBack(_downView);
			reset();
			break;
		}
		return false;
	}

	/**
	 * The list's child under the touch, or null.
	 */
	private View findRow(MotionEvent event) {
		Rect rect = new Rect();
		int[] listViewCoords = new int[2];
		_listView.getLocationOnScreen(listViewCoords);
		// Raw coordinates minus the list's screen position give list coordinates, the same frame
		// that getHitRect uses for children.
		int x = (int) event.getRawX() - listViewCoords[0];
		int y = (int) event.getRawY() - listViewCoords[1];
		for (int i = 0; i < _listView.getChildCount(); i++) {
			View child = _listView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y))
				return child;
		}
		return null;
	}

	private void reset() {
		if (_velocityTracker != null) {
			_velocityTracker.recycle();
			_velocityTracker = null;
		}
		_downView = null;
		_downPosition = ListView.INVALID_POSITION;
		_swiping = false;
	}

	private void slideBack(View row) {
		// Clearing the listener stops a reused row from collapsing when this animation ends.
		row.animate().translationX(0).alpha(1).setDuration(_animationTime).setListener(null);
	}

	private void slideOut(final View row, final int position, boolean right) {
		// Counted before the animation starts, so a row that is still sliding keeps an earlier
		// row's collapse from calling onDismiss too soon.
		_dismissAnimationCount++;
		row.animate()
				.translationX(right ? row.getWidth() : -row.getWidth())
				.alpha(0)
				.setDuration(_animationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Cleared so that later animations on this row, once the list reuses it,
						// do not collapse it again.
						row.animate().setListener(null);
						collapse(row, position);
					}
				});
	}

	/**
	 * Shrinks the row to nothing. When the last pending row has shrunk, the callbacks remove the
	 * items, and the rows, which the list will reuse, get back their size and look.
	 */
	private void collapse(final View row, int position) {
		final ViewGroup.LayoutParams params = row.getLayoutParams();
		final int originalHeight = row.getHeight();

		_dismissedViews.add(row);
		// Saves the layout height, which may be WRAP_CONTENT, not the pixel height that the shrink
		// starts from.
		_dismissedHeights.add(params.height);
		_dismissedPositions.add(position);

		ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(_animationTime);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				params.height = (Integer) valueAnimator.getAnimatedValue();
				row.setLayoutParams(params);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				_dismissAnimationCount--;
				if (_dismissAnimationCount > 0)
					return;

				int[] positions = new int[_dismissedPositions.size()];
				List<Integer> sorted = new ArrayList<Integer>(_dismissedPositions);
				// Descending order means removing a higher position never shifts a lower one still
				// to be removed: [2, 5] arrives as [5, 2].
				Collections.sort(sorted, Collections.reverseOrder());
				for (int i = 0; i < positions.length; i++)
					positions[i] = sorted.get(i);
				_callbacks.onDismiss(_listView, positions);

				// Restored only after onDismiss has removed the items, because the list will reuse
				// these rows for other items.
				for (int i = 0; i < _dismissedViews.size(); i++) {
					View dismissed = _dismissedViews.get(i);
					dismissed.setAlpha(1f);
					dismissed.setTranslationX(0);
					ViewGroup.LayoutParams lp = dismissed.getLayoutParams();
					lp.height = _dismissedHeights.get(i);
					dismissed.setLayoutParams(lp);
				}
				_dismissedViews.clear();
				_dismissedHeights.clear();
				_dismissedPositions.clear();
			}
		});
		animator.start();
	}
}
