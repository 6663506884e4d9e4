/*
 * Frame layout that shows one chosen child at a time: each added child starts invisible and is
 * recorded in a list, and setDisplayedChild hides the previous choice, shows the new one and
 * raises it to the front.
 */
package com.brilaria.nav.ges.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class MultiViewSwitcher extends FrameLayout {
	/**
	 * Minus one means no child has been shown yet.
	 */
	private int displayedChild = -1;
	private ArrayList<View> children = new ArrayList<View>();

	public MultiViewSwitcher(Context context) {
		super(context);
	}

	public MultiViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiViewSwitcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// The ViewGroup addView overloads end up here, so list indexes follow the order children
		// were added.
		children.add(child);
		child.setVisibility(INVISIBLE);
	}

	/**
	 * Sets which child view will be displayed
	 *
	 * @param index the index of the child view to display
	 */
	public void setDisplayedChild(int index) {
		// An out-of-range or unchanged index skips the switch, but the redraw and relayout below
		// still run.
		if (getChildCount() > index && index >= 0 && displayedChild != index) {
			if (displayedChild != -1) children.get(displayedChild).setVisibility(INVISIBLE);
			View newDisplayedChild = children.get(index);
			newDisplayedChild.setVisibility(VISIBLE);
			this.bringChildToFront(newDisplayedChild);
			displayedChild = index;
		}
		invalidate();
		requestLayout();
	}
}
