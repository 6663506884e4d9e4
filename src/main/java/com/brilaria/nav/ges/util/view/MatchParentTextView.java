package com.brilaria.nav.ges.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * TextView that takes up all space in a parent (or at least as
 * much as it possibly can out of the bounds of the app). Yes,
 * there are better ways.
 */
public class MatchParentTextView extends TextView {

    public MatchParentTextView(Context context) {
        super(context);
    }

    public MatchParentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatchParentTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Grows to at least the parent's last measured size, taken from the parent's previous pass
        // because the parent is still measuring its children. The view must be attached to a
        // ViewGroup parent.
        int newWidth = Math.max(this.getMeasuredWidth(), ((ViewGroup) this.getParent()).getMeasuredWidth());
        int newHeight = Math.max(this.getMeasuredHeight(), ((ViewGroup) this.getParent()).getMeasuredHeight());
        setMeasuredDimension(newWidth, newHeight);
    }
}
