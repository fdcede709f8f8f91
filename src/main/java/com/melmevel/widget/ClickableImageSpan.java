package com.melmevel.widget;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

/**
 * An image in a text that reacts to taps when the text uses ClickableMovementMethod.
 */
public abstract class ClickableImageSpan extends ImageSpan {

	public ClickableImageSpan(Drawable drawable) {
		super(drawable);
	}

	public abstract void onClick(View view);
}
