/*
 * Flows its children into rows left to right and wraps to a new row when the next child would pass
 * the right padding. onMeasure does all the placing: it measures each visible child, records the
 * child's top-left corner in its LayoutParams, and sizes the group from the widest row and the
 * total height. onLayout then only reads those recorded corners, so it relies on onMeasure having
 * run first. Gone children take no space.
 */
package la.pic.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit in
 * the width left, like words in a line of text. Each child's LayoutParams give the space after it
 * in its row and below its row.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// The inner right edge that a child may not cross.
		int right = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
		// with no width limit everything fits in one row
		boolean wrap = widthMode != MeasureSpec.UNSPECIFIED;

		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		int rowSpacing = 0;
		int widest = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;

			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// measureChild takes this group's padding off the spec, so a child is never measured
			// wider than the inner width.
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			// a child that does not fit starts a new row, unless it is the first in its row
			if (wrap && x > getPaddingLeft() && x + childWidth > right) {
				x = getPaddingLeft();
				// The gap below a row is the largest verticalSpacing of its children, and a row is
				// as tall as its tallest child.
				y += rowHeight + rowSpacing;
				rowHeight = 0;
				rowSpacing = 0;
			}

			lp.x = x;
			lp.y = y;
			// Measured from the child's right edge, so the trailing horizontal spacing is not
			// counted in the width.
			widest = Math.max(widest, x + childWidth);
			x += childWidth + lp.horizontalSpacing;
			rowHeight = Math.max(rowHeight, childHeight);
			rowSpacing = Math.max(rowSpacing, lp.verticalSpacing);
		}

		int width = widest + getPaddingRight();
		// The last row's vertical spacing is not added to the height.
		int height = y + rowHeight + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// lp.x and lp.y already include the padding and are relative to this group, which is
			// what child.layout expects.
			child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Returning false makes the framework convert foreign params through generateLayoutParams,
		// so the casts in onMeasure and onLayout hold.
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Children added without params are wrap-content with no spacing.
		return new LayoutParams(0, 0);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	/**
	 * A child's size plus the spacing, in pixels, after it in its row and below its row.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Pixels added after the child in its row.
		 */
		public int horizontalSpacing;
		/**
		 * Pixels below the child's row; the row uses the largest of these among its children.
		 */
		public int verticalSpacing;

		// the child's place, worked out in onMeasure
		int x;
		int y;

		/**
		 * A child as large as its content, with the given spacing.
		 * 
		 * @param horizontalSpacing
		 * @param verticalSpacing
		 */
		public LayoutParams(int horizontalSpacing, int verticalSpacing) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}

		/**
		 * Size from the layout file, no spacing.
		 */
		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
