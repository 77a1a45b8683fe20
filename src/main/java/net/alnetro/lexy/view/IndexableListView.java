/*
 * Adds no behaviour of its own: the three constructors pass their arguments straight to
 * ListView's, so the view can be built in code or inflated from XML, with or without a default
 * style.
 */
package net.alnetro.lexy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List with an index: with fast scroll on and an adapter that is a SectionIndexer, dragging the
 * scroll thumb shows the current section letter.
 */
public class IndexableListView extends ListView {

	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
