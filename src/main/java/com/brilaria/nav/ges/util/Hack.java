/*
 * Swaps a ViewPager's private scroller, through reflection, for one with very low fling friction,
 * reusing the pager's own interpolator when it can be read. Reflection failures are printed or
 * absorbed, and a missing scroller field leaves the pager unchanged.
 */
package com.brilaria.nav.ges.util;

import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class Hack {
	
	/**
	 * Replaces the {@link ViewPager}'s scroller with one of lower friction.
	 * @param vp The view to adjust.
	 */
	public static void fixViewPager(final ViewPager vp) {
		if(vp == null) {
			throw new IllegalArgumentException("vp is null");
		}
		Field mScroller;
		
		try {
			// The field is looked up by its private name; if it is absent, the trace is printed
			// and nothing changes.
			mScroller = ViewPager.class.getDeclaredField("mScroller");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return;
		}
		
		Interpolator ipo = getViewPagerInterpolator();
		mScroller.setAccessible(true);
		
		// The third argument enables flywheel behaviour, so successive flings keep adding speed.
		Scroller scroll = new Scroller(vp.getContext(), ipo, true);
		// 0.01 is below the framework's default scroll friction, so flings travel farther.
		scroll.setFriction(0.01f);
		
		try {
			mScroller.set(vp,  scroll);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	private static Interpolator getViewPagerInterpolator() {
		try {
			Field sInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
			sInterpolator.setAccessible(true);

			// The field is static, so get takes null; any failure, including a missing field or a
			// wrong type, falls back to a decelerate interpolator with factor 4.
			return (Interpolator) sInterpolator.get(null);
		}
		catch(Exception e) {
			return new DecelerateInterpolator(4f);
		}		
	}

}
