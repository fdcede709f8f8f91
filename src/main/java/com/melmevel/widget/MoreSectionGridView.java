package com.melmevel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * The section chooser's grid of sections not chosen. It lays out all its rows, so the child at an
 * index is the cell of that position.
 */
public class MoreSectionGridView extends GridView {

	public MoreSectionGridView(Context context) {
		super(context);
	}

	public MoreSectionGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
