/*
 * Reports pinch scaling from the distance between pointers 0 and 1. When a second finger lands,
 * both spans reset. Each later move shifts the current span into prevSpan, measures a new one, and
 * then calls the listener, which reads getScaleFactor. Events with fewer than two pointers are
 * ignored and return false.
 */
package com.brilaria.nav.ges.util;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

/**
 * Follows the distance between the first two fingers. getScaleFactor() is that span at the last
 * event over the span at the event before it, so multiplying a scale by it on every move keeps
 * the scale in step with the fingers.
 */
public class ScaleGestureDetector {

	/** Told of every scale step; may be null. */
	public interface OnScaleGestureListener {
		void onScale(ScaleGestureDetector detector);
	}

	private final OnScaleGestureListener listener;
	/**
	 * Both are zero until the first ACTION_POINTER_DOWN.
	 */
	private float prevSpan, currSpan;

	public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getPointerCount() < 2)
			return false;
		float span = getSpan(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			// A new pair of fingers starts from factor 1.
			prevSpan = span;
			currSpan = span;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			prevSpan = currSpan;
			currSpan = span;
			if (listener != null)
				listener.onScale(this);
		}
		return true;
	}

	public float getScaleFactor() {
		// A span that grows from 200px to 220px gives 1.1. A zero previous span, as before any
		// pointer-down or with two fingers at one point, gives 1 instead of a division by zero.
		return prevSpan > 0 ? currSpan / prevSpan : 1f;
	}

	/**
	 * Screen coordinates where the platform has them per pointer: a view that scales itself gets
	 * its events in its own, scaled coordinates, which would feed its scale back into the span.
	 */
	private static float getSpan(MotionEvent ev) {
		float dx, dy;
		// The per-pointer getRawX(int) and getRawY(int) exist only from API 29. Older versions
		// fall back to view-relative coordinates.
		if (Build.VERSION.SDK_INT >= 29) {
			dx = ev.getRawX(1) - ev.getRawX(0);
			dy = ev.getRawY(1) - ev.getRawY(0);
		} else {
			dx = ev.getX(1) - ev.getX(0);
			dy = ev.getY(1) - ev.getY(0);
		}
		return (float) Math.hypot(dx, dy);
	}
}
