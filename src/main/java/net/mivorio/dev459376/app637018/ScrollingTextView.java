/*
 * A TextView that always reports itself focused, so its scrolling text keeps running without real
 * focus. Focus gains from the view or the window still reach TextView, but focus losses are
 * dropped.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		// Force TextView to report that it's focused so ticker will scroll
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// A loss of focus is not forwarded, so TextView's own focus-loss handling never runs and
		// the text keeps scrolling.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// A lost window focus is ignored for the same reason as a lost view focus.
		if (hasWindowFocus)
			super.onWindowFocusChanged(hasWindowFocus);
	}
}
