/*
 * A web view that keeps the nested scrolling of NestedScrollWebView and adds a test of whether its
 * content can still scroll horizontally in a given direction.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true if the horizontal scroll can be performed.
     */
    public final boolean hasHorizontalScrollRoom(int direction) {
        boolean result = false;
        final int hOffset = computeHorizontalScrollOffset();
        // hRange is the largest horizontal offset; zero means the content fits the view width, so
        // neither direction has room.
        final int hRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (hRange != 0) {
            if (direction < 0) {
                if (hOffset > 0) {
                    result = true;
                }
            } else {
                // Any direction of zero or more counts as rightward, and the last pixel counts as
                // no room: with hRange 100, room exists only while hOffset is below 99.
                if (hOffset < (hRange - 1)) {
                    result = true;
                }
            }
        }
        return result;
    }
}
