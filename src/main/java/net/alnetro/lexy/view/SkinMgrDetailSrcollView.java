/*
 * Vertical ScrollView whose constructors only forward to ScrollView's; it also keeps the view
 * handed to setDonwloadInfoView, which nothing shown reads.
 */
package net.alnetro.lexy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Vertical scroller of the skin detail page. The snapshot strip inside it stops it from taking
 * horizontal drags (requestDisallowInterceptTouchEvent).
 */
public class SkinMgrDetailSrcollView extends ScrollView {

	/** The activity's download row of this skin. */
	private View downloadInfoView;

	public SkinMgrDetailSrcollView(Context context) {
		super(context);
	}

	public SkinMgrDetailSrcollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SkinMgrDetailSrcollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDonwloadInfoView(View view) {
		this.downloadInfoView = view;
	}
}
