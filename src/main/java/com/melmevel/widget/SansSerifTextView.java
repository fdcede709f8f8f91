/*
 * TextView that uses the application's regular sans serif typeface. The shorter constructors chain
 * into the three-argument one with null attributes and style 0, and that constructor sets the
 * typeface.
 */
package com.melmevel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melmevel.EumakhApplication;

/**
 * TextView using the application's sans serif typeface
 */
public class SansSerifTextView extends TextView {
	public SansSerifTextView(final Context context) {
		this(context, null);
	}

	public SansSerifTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SansSerifTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// In the layout editor preview the lookup is skipped, so the default typeface stays.
		if (!isInEditMode()) {
			setTypeface(EumakhApplication.getApplication(context).getSansSerifTypeface());
        }
	}
}
