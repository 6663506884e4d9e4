package com.brilaria.nav.ges.util.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.FrameLayout;

import com.brilaria.nav.ges.slideshow.SlideshowActivity;

import java.util.LinkedList;

/**
 * Shows adapter views one at a time from a queue of prebuilt offscreen views. The view that leaves
 * is handed back to the adapter as convertView. The adapter and both animations must be set before
 * showNext.
 */
public class AdapterViewFlipper extends FrameLayout {
    private static final String TAG = "AdapterViewFlipper";

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private Adapter adapter;
    private SlideshowActivity.MemoPlayer memoPlayer;
    private int flipInterval;
    private Animation inAnimation;
    private Animation outAnimation;
    private boolean loopViews;

    private View current;
    private View next;
    private View recycle;

    private int indexOfNext;
    private int offscreenBufferSize = 2;
    private final Handler handler = new Handler();

    public AdapterViewFlipper(Context context) {
        super(context);
    }

    public AdapterViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructing(context, attrs);
    }

    public AdapterViewFlipper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        constructing(context, attrs);
    }

    private void constructing(Context context, AttributeSet attrs) {
        // These attributes are only read by the two- and three-argument constructors. The
        // one-argument constructor leaves looping off and indexOfNext at 0.
        loopViews = attrs.getAttributeBooleanValue(ANDROID_NAMESPACE, "loopViews", false);
        boolean first = attrs.getAttributeBooleanValue(ANDROID_NAMESPACE, "animateFirstView", false);
        if (first) {
            // indexOfNext is the adapter index of the view last brought in. Starting at -1 makes
            // the buffer begin at index 0; starting at 0 makes the first shown view index 1.
            indexOfNext = -1;
        } else {
            indexOfNext = 0;
        }
    }

    /**
     * Shows the next view and, if that succeeds, starts a timed flipping task.
     */
    public void startFlipping() {
        if (showNext()) {
            scheduleNextFlip();
        }
    }

    private void scheduleNextFlip() {
        // With the default interval of 0, the next flip is posted to run as soon as possible.
        handler.postDelayed(flipper, flipInterval);
    }

    /**
     * Stops a timed flipping task, if it has been started.
     */
    public void stopFlipping() {
        handler.removeCallbacks(flipper);
    }

    /**
     * Do flipping of views without setting up a timer.
     */
    public boolean showNext() {
        indexOfNext++;
        // At the end, the index wraps to 0. Without looping, showNext returns false before any
        // view changes; the buffer was filled modulo the count, so it already holds index 0.
        if (indexOfNext >= adapter.getCount()) {
            indexOfNext = 0;
            if (!loopViews) {
                Log.d(TAG, "break because don't loopViews");
                return false;
            }
        }
        // The old current becomes the convertView for the next getView. The previous next is
        // animated out and removed once the out animation's duration has passed.
        recycle = current;
        current = next;
        if (current != null) {
            current.startAnimation(outAnimation);
            // The view going out now, even if a later flip has replaced current by then.
            final View outgoing = current;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeView(outgoing);
                }
            }, outAnimation.getDuration());
        }
        // poll() yields null on an empty buffer, so setAdapter must have filled it first.
        next = buffer.poll();
        addView(next);
        next.startAnimation(inAnimation);
        if (memoPlayer != null) {
            memoPlayer.onShowNext(next);
        }
        fillBuffer();
        return true;
    }

    private LinkedList<View> buffer = new LinkedList<View>();
    private void fillBuffer() {
        // The buffer never holds more views than the adapter has items; with a count of 0 nothing
        // is added, which avoids a modulo by zero. Example: count 5, size 2, indexOfNext 3 queues
        // indices 4 and 0.
        int bufferSize = Math.min(offscreenBufferSize, adapter.getCount());
        if (buffer.size() < bufferSize) {
            while (buffer.size() < bufferSize) {
                int nextIndex = indexOfNext + buffer.size() + 1;

                int count = adapter.getCount();
                if (nextIndex >= count) nextIndex %= count;

                buffer.add(adapter.getView(
                        nextIndex,
                        recycle, // null if nothing
                        this));
                // Only the first view added per fill receives the recycled view.
                recycle = null;
            }
        } else {
            Log.i(TAG, "Buffer filled.");
        }
    }

    //// Getters and Setters ////

    /**
     * Returns the time between flips.
     * @return The time, in milliseconds, between flips.
     */
    public int getFlipInterval() {
        return flipInterval;
    }

    /**
     * Sets the time between flips.
     * @param flipInterval The time, in milliseconds, between flips.
     */
    public void setFlipInterval(int flipInterval) {
        this.flipInterval = flipInterval;
    }

    /**
     * Returns the current offscreen buffer size.
     * @return The size of the buffer of offscreen views used by this instance.
     */
    public int getOffscreenBufferSize() {
        return offscreenBufferSize;
    }

    /**
     * Sets the size of the buffer of offscreen views used by this instance.
     * @param offscreenBufferSize The desired offscreen buffer size, which must be at least one.
     */
    public void setOffscreenBufferSize(int offscreenBufferSize) {
        // Shrinking the size does not drop views already queued. The buffer is refilled
        // immediately, so the adapter must already be set.
        if (offscreenBufferSize < 1) throw new IllegalArgumentException("Cannot set buffer size less than one.");
        this.offscreenBufferSize = offscreenBufferSize;
        fillBuffer();
    }

    /**
     * Returns the animation used for transitions into views.
     * @return The animation used to transition children views in
     */
    public Animation getInAnimation() {
        return inAnimation;
    }

    /**
     * Sets the animation used for transitions into views.
     * @param inAnimation The animation used to transition child views in
     */
    public void setInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
        // Keeps the final frame so the view stays in its end state until it is removed.
        inAnimation.setFillAfter(true);
    }

    /**
     * Specifies the animation used for transitions into views.
     *
     * @param resID The animation resource ID.
     */
    public void setInAnimation(Context context, int resID) {
        setInAnimation(AnimationUtils.loadAnimation(context, resID));
    }

    /**
     * Returns the animation used for transitions out of views.
     * @return The animation used to transition children views out
     */
    public Animation getOutAnimation() {
        return outAnimation;
    }

    /**
     * Sets the animation used for transitions out of views.
     * @param outAnimation The animation used to transition child views out
     */
    public void setOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
        outAnimation.setFillAfter(true);
    }

    /**
     * Specifies the animation used for transitions out of views.
     *
     * @param resID The animation resource ID.
     */
    public void setOutAnimation(Context context, int resID) {
        setOutAnimation(AnimationUtils.loadAnimation(context, resID));
    }

    /**
     * Returns whether automatic looping from end to start is on.
     * @return loopViews
     */
    public boolean getLoopViews() {
        return loopViews;
    }

    /**
     * Set whether automatic looping from end to start is on.
     * @param flag loopViews
     */
    public void setLoopViews(boolean flag) {
        loopViews = flag;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        fillBuffer();
    }

    public void setMemoPlayer(SlideshowActivity.MemoPlayer memoPlayer) {
        this.memoPlayer = memoPlayer;
    }

    //// Worker ////
    /**
     * Task for flipping here.
     */
    private final Runnable flipper = new Runnable() {
        @Override
        public void run() {
            if (memoPlayer != null) {
                // The memo player can veto the flip, which ends the timed loop.
                boolean flip = memoPlayer.shouldShowNext();
                if (!flip) {
                    stopFlipping();
                    return;
                }
            }
            boolean keepFlipping = showNext();
            if (keepFlipping) {
                scheduleNextFlip();
            } else {
                stopFlipping();
            }
        }
    };
}
