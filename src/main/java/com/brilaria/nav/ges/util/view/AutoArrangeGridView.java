/*
 * Grid whose column count follows its measured width: with no suggested width it keeps four
 * columns, otherwise it uses enough columns that none is wider than the suggestion.
 */
package com.brilaria.nav.ges.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AutoArrangeGridView extends GridView {
    private int maxColumnWidth;

    public AutoArrangeGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AutoArrangeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoArrangeGridView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setNumColumns(4);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Zero, the default until setSuggestedColumnWidth is called, means no limit.
        if (maxColumnWidth == 0) {
            setNumColumns(4);
        } else {
            // Example: 700 px of inner width and a 200 px limit give (200 + 699) / 200 = 4
            // columns.
            final int viewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            // rounds up so that no column is wider than maxColumnWidth
            final int columnCount = (maxColumnWidth + viewWidth - 1) / maxColumnWidth;
            setNumColumns(columnCount);
        }
    }

    /**
     * Only read in onMeasure, so it takes effect at the next measure pass.
     */
    public void setSuggestedColumnWidth(int width) {
        maxColumnWidth = width;
    }
}
