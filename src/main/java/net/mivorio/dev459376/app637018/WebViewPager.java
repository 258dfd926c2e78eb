/*
 * A ViewPager that does not page while an ExtendedWebView child still has horizontal room to
 * scroll in the drag direction. For other views it defers to ViewPager's own check.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 *  Control about left/right swiping
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    
	@Override
	protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof ExtendedWebView) {
			// The drag delta is negated to give the web view's scroll direction.
			return ((ExtendedWebView) v).hasHorizontalScrollRoom(-dx);
		} else {
			return super.canScroll(v, checkV, dx, x, y);
		}
	}

}
