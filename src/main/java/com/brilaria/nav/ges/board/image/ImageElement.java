/*
 * Places an image on a vision board inside its Manueverable container, with an optional frame and
 * drop shadow around it. Both constructors call addImageView and then changeDecoration. The first
 * sets up a new image with a white frame and both decorations on. The second restores an element
 * from the SharedPreferences keys that writeToPrefs saves under the element's index. The frame
 * colour is held in the ImageView's tag so that writeToPrefs can read it back, and onDelete
 * removes the image file only when it lies under the app's files directory and the image is not
 * the background.
 */
package com.brilaria.nav.ges.board.image;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.board.BoardElement;
import com.brilaria.nav.ges.board.VisionBoard;
import com.brilaria.nav.ges.util.UiUtils;

import java.io.File;
import java.io.IOException;

/**
 * A board element that shows an image. The frame is padding around the image in the frame
 * colour; the shadow is a dark background behind the Manueverable, offset to the bottom right.
 */
public class ImageElement extends BoardElement {

	private static final String TAG = "ImageElement";
	private static final String URI = "uri";
	/**
	 * Preference key suffixes. Each is appended to the element index, so index 3 gives the keys
	 * "3uri", "3C", "3frame" and "3shadow".
	 */
	private static final String COLOR = "C";
	private static final String FRAME = "frame";
	private static final String SHADOW = "shadow";
	private static final int DEFAULT_COLOR = Color.WHITE;
	private static final float FRAME_DP = 8f;
	private static final float SHADOW_DP = 4f;
	/**
	 * Translucent black in ARGB: alpha 0x66 with zero colour channels.
	 */
	private static final int SHADOW_COLOR = 0x66000000;
	private final ImageView iv;
	private String uriPath;
	private boolean frame;
	private boolean shadow;

	public ImageElement(VisionBoard vb, Uri uri) {
		super(vb, 0, 0, 0f, 0.5f);
		iv = addImageView(uri);
		changeDecoration(DEFAULT_COLOR, true, true);
	}

	public ImageElement(SharedPreferences prefs, int index, VisionBoard vb,
			String backgroundUri) {
		super(prefs, index, vb);
		// Keys are index plus a suffix, the same keys writeToPrefs writes.
		String uriString = prefs.getString(index + URI, "");
		iv = addImageView(Uri.parse(uriString));
		// The image serving as the board's background must keep its file when this element goes.
		if (uriString.equals(backgroundUri))
			m.setIsBackgroundImage();
		// The arguments are in changeDecoration's order: colour, then shadow, then frame. Both
		// flags default to on when their keys are missing.
		changeDecoration(prefs.getInt(index + COLOR, DEFAULT_COLOR),
				prefs.getBoolean(index + SHADOW, true),
				prefs.getBoolean(index + FRAME, true));
	}

	/**
	 * Adds the ImageView as the Manueverable's child 0 and loads the image into it.
	 */
	private ImageView addImageView(Uri uri) {
		ImageView view = new ImageView(c);
		view.setAdjustViewBounds(true);
		m.addView(view);
		// uriPath starts as the loaded URI's string and can be replaced later through setUriPath.
		// writeToPrefs saves it and onDelete acts on it.
		uriPath = uri.toString();
		m.setUri(uri);
		UiUtils.loadBitmapToImageView(c, view, uri, true, true);
		return view;
	}

	/**
	 * Shows or hides the frame, in the given colour, and the shadow. The colour is kept in the
	 * ImageView's tag even without a frame, so the edit screen starts from it.
	 */
	public void changeDecoration(int color, boolean shadow, boolean frame) {
		this.frame = frame;
		this.shadow = shadow;
		iv.setTag(R.id.tag_image_element_bg, color);
		// The frame is 8dp of padding on all four sides of the ImageView, through which its
		// background colour shows. At a density of 2.0 that is 16px on each side.
		int framePx = frame ? dpToPx(FRAME_DP) : 0;
		iv.setPadding(framePx, framePx, framePx, framePx);
		if (frame)
			iv.setBackgroundColor(color);
		else
			iv.setBackgroundDrawable(null);
		// For the shadow, the container gets bottom and right padding of shadowPx. Its background
		// is the shadow colour inset by shadowPx from the left and top, so the dark area shows
		// only along the bottom and right edges.
		int shadowPx = shadow ? dpToPx(SHADOW_DP) : 0;
		m.setPadding(0, 0, shadowPx, shadowPx);
		if (shadow)
			m.setBackgroundDrawable(new InsetDrawable(new ColorDrawable(SHADOW_COLOR),
					shadowPx, shadowPx, 0, 0));
		else
			m.setBackgroundDrawable(null);
	}

	private int dpToPx(float dp) {
		// The cast truncates toward zero. For example, 4dp at density 1.5 gives exactly 6px, and
		// at 1.33 gives 5px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				c.getResources().getDisplayMetrics());
	}

	public void setUriPath(String uriPath) {
		this.uriPath = uriPath;
	}

	@Override
	public void writeToPrefs(int index, SharedPreferences.Editor prefsEditor) {
		super.writeToPrefs(index, prefsEditor);
		prefsEditor.putString(index + TYPE, TYPE_IMAGE);
		prefsEditor.putString(index + URI, uriPath);
		// changeDecoration always sets this tag, and both constructors call it, so the cast has a
		// value to unbox.
		prefsEditor.putInt(index + COLOR,
				(Integer) iv.getTag(R.id.tag_image_element_bg));
		prefsEditor.putBoolean(index + FRAME, frame);
		prefsEditor.putBoolean(index + SHADOW, shadow);
	}

	/**
	 * Deletes the image file when it lies under the app's files directory, unless the image now
	 * serves as the background.
	 */
	@Override
	public void onDelete(boolean isSetAsBackground) {
		Uri uri = Uri.parse(uriPath);
		// Only file URIs are considered for deletion. Content URIs, other schemes and the
		// background image are left alone.
		if (isSetAsBackground || !"file".equals(uri.getScheme()))
			return;
		File imageFile = new File(uri.getPath());
		try {
			// Canonical paths resolve symlinks and ".." segments before the prefix test, so only
			// files that really lie under the files directory are deleted. A failed delete is only
			// logged.
			if (imageFile.getCanonicalPath().startsWith(
					c.getFilesDir().getCanonicalPath())
					&& !imageFile.delete())
				Log.e(TAG, "Failed to delete " + uriPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
