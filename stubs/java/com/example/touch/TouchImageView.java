// A stand-in for the TouchImageView the app was built with, whose source is not at hand: an
// ImageView that, while enabled, pans with one finger and zooms with two. New images are fitted
// to fill the view (centre crop); the image matrix and the zoom over that fit can be read and set.
package com.example.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    private Matrix matrix;
    private float saveScale = 1f;
    private boolean fitPending;
    private ScaleGestureDetector scaleDetector;
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE,
                                saveScale * detector.getScaleFactor()));
                        float factor = newScale / saveScale;
                        saveScale = newScale;
                        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        setImageMatrix(matrix);
                        return true;
                    }
                });
    }

    /** The image (or colour) was replaced: fit the next image to the view and reset the zoom. */
    public void notifyImageChanged() {
        fitPending = true;
        saveScale = 1f;
        fit();
    }

    /** Shows the image with the given matrix and zoom, as read from getImageTransform and getSaveScale. */
    public void setImageState(Matrix m, float scale) {
        fitPending = false;
        matrix.set(m);
        saveScale = scale;
        setImageMatrix(matrix);
    }

    public Matrix getImageTransform() {
        return new Matrix(matrix);
    }

    public float getSaveScale() {
        return saveScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor calls this before init has run.
        if (matrix != null)
            fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** Centre-crops a pending image once both the image and the view have a size. */
    private void fit() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        if (!fitPending || d == null || vw == 0 || vh == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        float s = Math.max((float) vw / dw, (float) vh / dh);
        matrix.setScale(s, s);
        matrix.postTranslate((vw - dw * s) / 2f, (vh - dh * s) / 2f);
        setImageMatrix(matrix);
        fitPending = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Pan on with the finger that stays, without a jump.
            int stays = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(stays);
            lastY = event.getY(stays);
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
            lastX = event.getX();
            lastY = event.getY();
        }
        return true;
    }
}
