package com.brilaria.nav.ges.net;

import android.graphics.Bitmap;

/**
 * Uses OnProfileLoadedListener interface
 * to access info on onLoad event
 */
public interface OnProfileLoadedListener 
{
	/**
	 * Runs when profile completes
 	 */
	void onLoad(Bitmap bitmap);
}
