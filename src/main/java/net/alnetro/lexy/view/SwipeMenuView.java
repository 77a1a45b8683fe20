/*
 * A custom ViewGroup that places its children in one row: the content at the row's full width, and
 * the buttons at their own widths beyond the right edge. Revealing the menu is done with scrollX,
 * kept between 0 and the total button width. Touches first pass through onInterceptTouchEvent,
 * which takes over only after a horizontal move past the touch slop. onTouchEvent then drags the
 * row and snaps it on release. The Scroller animates the snap, and computeScroll steps it on every
 * frame.
 */
package net.alnetro.lexy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * List row whose first child is the content, as wide as the row; the other children are menu
 * buttons laid out to its right. Dragging the row left shows the menu; on release it opens or
 * closes, whichever is nearer.
 */
public class SwipeMenuView extends ViewGroup {

	/**
	 * Runs the open and close animations; its position is applied in computeScroll.
	 */
	private Scroller scroller;
	private int touchSlop;
	/**
	 * downX is where the gesture began, used for the slop test; lastX is the previous move's x,
	 * used for step-by-step scrolling.
	 */
	private float downX, lastX;
	/**
	 * True once the finger has really moved; a release without it always closes the menu.
	 */
	private boolean dragging;

	public SwipeMenuView(Context context) {
		this(context, null);
	}

	public SwipeMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The row takes whatever width its parent offers.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Only the content is forced to the row width; each button measures its natural width.
			int childWidthSpec = i == 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The row is as tall as its tallest child.
			height = Math.max(height, child.getMeasuredHeight());
		}
		// Menu buttons take the content's height.
		for (int i = 1; i < getChildCount(); i++) {
			// A second pass forces every button to that height while keeping its measured width.
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		// resolveSize respects the parent's limit: with an exact spec of 100 the row is 100 tall
		// whatever its children measured.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The content fills x 0 to width, so the first button starts just past the right edge
			// and shows only when scrolled.
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}

	/**
	 * The sum of the button widths is the largest scrollX, e.g. 80 + 120 = 200.
	 */
	private int getMenuWidth() {
		int width = 0;
		for (int i = 1; i < getChildCount(); i++) {
			width += getChildAt(i).getMeasuredWidth();
		}
		return width;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false on down leaves the touch with the children, so taps on the
				// content still work.
				downX = lastX = ev.getX();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only horizontal travel counts, so vertical moves never make this row take the
				// gesture.
				if (Math.abs(ev.getX() - downX) > touchSlop) {
					dragging = true;
					// Stops the enclosing list from taking over the swipe.
					getParent().requestDisallowInterceptTouchEvent(true);
					// Returning true sends the rest of the gesture to onTouchEvent and a cancel to
					// the child.
					return true;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				// A down reaching here was not consumed by a child; claiming it keeps the moves
				// coming.
				return true;
			case MotionEvent.ACTION_MOVE:
				// A finger moving left raises scrollX: lastX 300 and x 290 turn scrollX 0 into 10.
				int scrollX = getScrollX() + (int) (lastX - ev.getX());
				// Clamped so the row never scrolls right of its start or past the last button.
				scrollTo(Math.max(0, Math.min(scrollX, getMenuWidth())), 0);
				lastX = ev.getX();
				dragging = true;
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Snaps to the nearer end: with a menu 200 wide, scrollX 120 opens and 80 closes.
				if (dragging && getScrollX() > getMenuWidth() / 2) {
					openMenu();
				} else {
					closeMenu();
				}
				dragging = false;
				return true;
		}
		return super.onTouchEvent(ev);
	}

	private void openMenu() {
		smoothScrollTo(getMenuWidth());
	}

	public void closeMenu() {
		smoothScrollTo(0);
	}

	private void smoothScrollTo(int x) {
		// Animates from the current scrollX to x with the Scroller's default duration; invalidate
		// starts the frames that computeScroll handles.
		scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Stays true while the animation runs; each frame scrolls and invalidates again until it
		// ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			invalidate();
		}
	}
}
