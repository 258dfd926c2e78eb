/*
 * Measures a two-pointer touch by comparing a private copy of the latest MotionEvent with a stored
 * previous one, giving finger separation, midpoint, elapsed time and summed pressure. updateStates
 * needs prevEvent to be set, and both events must carry at least two pointers. Spans are computed
 * lazily and invalidated on each update, and reset recycles both held events.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public final class TwoFingerGestureDetector
{

	private MotionEvent currentEvent;

	Context context;

	Listener listener;

	boolean inProgress;

	boolean scaling;

	float focusX;

	float focusY;

	long timeDelta;

	float edgeSlop;

	MotionEvent prevEvent;

	private float prevDeltaX;

	private float prevDeltaY;

	private float currentDeltaX;

	private float currentDeltaY;

	private float currentSpan;

	private float previousSpan;

	float cachedSpan;

	float currentPressure;

	float previousPressure;

	float deltaX;

	float deltaY;

	public TwoFingerGestureDetector(Context context, Listener listener)
	{
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		this.context = context;
		this.listener = listener;
		// Scaled edge slop from the platform configuration, in pixels for this display.
		edgeSlop = configuration.getScaledEdgeSlop();
	}	

	final void reset()
	{
		if (prevEvent != null)
		{
			prevEvent.recycle();
			prevEvent = null;
		}
		if (currentEvent != null)
		{
			currentEvent.recycle();
			currentEvent = null;
		}
		scaling = false;
		inProgress = false;
	}


	/**
	 * -1 marks the span as not yet computed; deltas of 3 and 4 give 5, which stays cached until
	 * the next updateStates.
	 */
	public final float getCurrentSpan()
	{
		if (currentSpan == -1)
		{
			final float x = currentDeltaX;
			final float y = currentDeltaY;
			currentSpan = (float) Math.sqrt(x*x + y*y);
		}
		return currentSpan;
	}	

	public final float getPreviousSpan()
	{
		if (previousSpan == -1)
		{
			final float x = prevDeltaX;
			final float y = prevDeltaY;
			previousSpan = (float) Math.sqrt(x*x + y*y);	
		}
		return previousSpan;
	}

	final void updateStates(MotionEvent event)
	{
		if (currentEvent != null)
		{
			currentEvent.recycle();
		}
		// obtain makes a copy that this detector owns, because the caller's event may be recycled
		// after dispatch; the old copy is recycled first.
		currentEvent = MotionEvent.obtain(event);
		currentSpan = -1;
		previousSpan = -1;
		cachedSpan = -1;
		final MotionEvent previous = prevEvent;
		final float px0 = previous.getX(0);
		final float py0 = previous.getY(0);
		final float px1 = previous.getX(1);
		final float py1 = previous.getY(1);
		final float cx0 = event.getX(0);
		final float cy0 = event.getY(0);
		final float cx1 = event.getX(1);
		final float cy1 = event.getY(1);
		final float cdx = cx1 - cx0;
		final float cdy = cy1 - cy0;
		prevDeltaX = px1 - px0;
		prevDeltaY = py1 - py0;
		currentDeltaX = cdx;
		currentDeltaY = cdy;
		// Midpoint of the two pointers: x values of 10 and 30 give a focus of 20.
		focusX = cx0 + cdx * 0.5f;
		focusY = cy0 + cdy * 0.5f;
		timeDelta = event.getEventTime() - previous.getEventTime();
		currentPressure = event.getPressure(0) + event.getPressure(1);
		previousPressure = previous.getPressure(0) + previous.getPressure(1);
	}	

	/**
	 * Gives pointer 1's x in screen coordinates by shifting it with the raw-minus-local offset of
	 * the primary pointer.
	 */
	static float getEventX(MotionEvent e)
	{
		final float offsetX = e.getRawX() - e.getX();
		return offsetX + e.getX(1);
	}	

	static float getEventY(MotionEvent e)
	{
		final float offsetY = e.getRawY() - e.getY();
		return offsetY + e.getY(1);
	}	

	public static class SimpleListener implements Listener
	{

		@Override
		public boolean onScaleBegin(TwoFingerGestureDetector detector)
		{
			return true;
		}	

	}

	public interface Listener
	{

		boolean onScaleBegin(TwoFingerGestureDetector detector);

	}

}
