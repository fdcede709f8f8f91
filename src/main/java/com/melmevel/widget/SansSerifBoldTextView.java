/*
 * TextView that uses the application's bold sans serif typeface. The one- and two-argument
 * constructors chain into the three-argument one with null attributes and style 0, and that
 * constructor sets the typeface.
 */
package com.melmevel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melmevel.EumakhApplication;

/**
 * TextView using the application's bold sans serif typeface
 */
public class SansSerifBoldTextView extends TextView {
	public SansSerifBoldTextView(final Context context) {
		this(context, null);
	}

	public SansSerifBoldTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SansSerifBoldTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// In the layout editor preview the typeface lookup is skipped, and the default typeface
		// stays.
		if (!isInEditMode()) {
			setTypeface(EumakhApplication.getApplication(context).getSansSerifBoldTypeface());
        }
	}
}
