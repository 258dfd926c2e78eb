/*
 * lastY and nestedOffsetY carry state across the events of one gesture and are reset on
 * ACTION_DOWN. On each move the drag is offered to the parent first, the WebView scrolls with what
 * remains, and the part it could not scroll is passed back to the parent. Each event handed to the
 * WebView is a shifted copy, so the parent's movement of this view does not show up as finger
 * movement.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that hands its vertical drags to a nested scrolling parent before and after scrolling
 * its own content.
 */
public class NestedScrollWebView extends WebView {

    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private int lastY;
    private int nestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy is shifted and passed on, so the caller's event keeps its own coordinates; the
        // copy is recycled at the end.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int y = (int) ev.getY();
        // nestedOffsetY is the total distance the parent has moved this view during the gesture;
        // adding it keeps the WebView's coordinates steady.
        event.offsetLocation(0, nestedOffsetY);
        boolean result;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // This is positive when the finger moves up. Example: from y=500 to y=470 gives
                // 30. If the parent consumes 10, the WebView is offered 20, and if it scrolls 15,
                // the remaining 5 goes to the parent in dispatchNestedScroll.
                int deltaY = lastY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    event.offsetLocation(0, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // lastY is taken in the view's new position, so the parent's movement is not read
                // as a finger move on the next event.
                lastY = y - scrollOffset[1];
                int oldScrollY = getScrollY();
                result = super.onTouchEvent(event);
                // The WebView's own scroll is measured from getScrollY before and after, because
                // super.onTouchEvent returns only a boolean.
                int scrolledY = getScrollY() - oldScrollY;
                if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, scrollOffset)) {
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastY -= scrollOffset[1];
                }
                break;
            default:
                // Up, cancel and any other action end the nested scroll.
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
        }
        event.recycle();
        return result;
    }
}
