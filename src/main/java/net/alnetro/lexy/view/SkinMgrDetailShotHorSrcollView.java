/*
 * Fills a horizontally scrolling row with one ImageView per screenshot URL and loads each image
 * asynchronously. Touch handling brackets every gesture. On the first down it asks the vertical
 * detail scroller and the ViewPager, whichever have been set through their setters, not to
 * intercept. On up or cancel it lets them intercept again, so they only regain touches between
 * gestures.
 */
package net.alnetro.lexy.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.alnetro.lexy.view.image.AvatarOptions;

/**
 * Horizontal strip of a skin's screenshots. While the user drags it, neither the page's vertical
 * scroller nor the ViewPager around it takes the gesture.
 */
public class SkinMgrDetailShotHorSrcollView extends HorizontalScrollView {

	private LinearLayout container;
	private SkinMgrDetailSrcollView detailSrcollView;
	private ViewPager viewPager;

	public SkinMgrDetailShotHorSrcollView(Context context) {
		this(context, null);
	}

	public SkinMgrDetailShotHorSrcollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SkinMgrDetailShotHorSrcollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		// Wrap-content width lets the row grow wider than this view, which is what makes it
		// scrollable.
		addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setDetailSrcollView(SkinMgrDetailSrcollView view) {
		this.detailSrcollView = view;
	}

	public void setViewPager(ViewPager pager) {
		this.viewPager = pager;
	}

	/**
	 * Replaces the shown screenshots; null shows none.
	 */
	public void setSnapshots(String[] urls) {
		container.removeAllViews();
		if (urls == null) {
			return;
		}
		// Eight density-independent pixels of space after each image, e.g. 16 px at density 2.
		int gap = (int) (8 * getResources().getDisplayMetrics().density);
		for (String url : urls) {
			ImageView image = new ImageView(getContext());
			// With the height matched to the strip, adjusting bounds sizes each image's width to
			// keep its aspect ratio.
			image.setAdjustViewBounds(true);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.rightMargin = gap;
			container.addView(image, params);
			// Uses the same placeholder options as device and skin icons while the image loads or
			// if it fails.
			ImageLoader.getInstance().displayImage(url, image, AvatarOptions.getOptions());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The hold starts on the first touch, so even a mostly vertical drag that begins
				// on the strip will not scroll the page.
				holdParents(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				holdParents(false);
				break;
		}
		// HorizontalScrollView still decides whether to take the gesture from its image children.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Once the strip itself handles the gesture, up and cancel arrive here rather than in
		// onInterceptTouchEvent, so the release is repeated here.
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			holdParents(false);
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Either parent may be unset; a null one is skipped.
	 */
	private void holdParents(boolean hold) {
		if (detailSrcollView != null) {
			detailSrcollView.requestDisallowInterceptTouchEvent(hold);
		}
		if (viewPager != null) {
			viewPager.requestDisallowInterceptTouchEvent(hold);
		}
	}
}
