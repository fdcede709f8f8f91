/*
 * A single shared movement method that, when a finger lifts, finds the character under the touch
 * and gives the tap to the first ClickableImageSpan there. Other touches, and taps with no such
 * span, go to LinkMovementMethod, so links still work.
 */
package com.melmevel.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Hands a tap on a ClickableImageSpan to the span, and links to LinkMovementMethod.
 */
public class ClickableMovementMethod extends LinkMovementMethod {
	private static ClickableMovementMethod instance;

	/**
	 * Created on first call, then reused by every caller.
	 */
	public static MovementMethod getInstance() {
		if (instance == null) {
			instance = new ClickableMovementMethod();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Converts the touch to layout coordinates by removing padding and adding scroll; for
			// example, x 100 with 16 px left padding and no scroll gives 84.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			// A zero-width range returns the spans that cover that offset.
			ClickableImageSpan[] spans = buffer.getSpans(offset, offset, ClickableImageSpan.class);
			if (spans.length > 0) {
				spans[0].onClick(widget);
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
