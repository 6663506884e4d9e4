package com.brilaria.nav.ges.board;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.ViewGroup.LayoutParams;

import com.brilaria.nav.ges.board.image.ImageElement;
import com.brilaria.nav.ges.board.text.TextElement;

/**
 * Base for every item on a board. Each element owns one Manueverable view, which the constructor
 * adds to the board's layout, and it stores its state under keys prefixed with its index.
 */
public abstract class BoardElement {

	/** Key to map to the type of this BoardElement */
	public static final String TYPE = "type";
	/** The value mapped to the TYPE key for an ImageElement */
	public static final String TYPE_IMAGE = "image";
	/** The value mapped to the TYPE key for a TextElement */
	public static final String TYPE_TEXT = "text";
	/** The key used to index the x location in some preferences file */
	private static final String LOC_X = "X";
	/** The key used to index the y location in some preferences file */
	private static final String LOC_Y = "Y";
	/** The key used to index the roatational angle in some preferences file */
	private static final String ROT = "R";
	/** The key used to index the scale in some preferences file */
	private static final String SCL = "S";

	/**
	 * Inflates a specific object, qualified by the given VisionBoard, with
	 * the appropriate preferences allowing it to bootstrap itself.
	 * 
	 * @param i
	 *            The numerical ID of this element
	 * @param vb
	 *            The VisionBoard which provides the context for this object
	 * @return The newly created implementation of a BoardElement
	 */
	static BoardElement inflateBoardElement(SharedPreferences prefs, int i,
			VisionBoard vb, String backgroundUri) {
		BoardElement element;
		// Keys are the element index followed by a suffix, so element 3's type is stored under
		// "3type". A missing type is read as text.
		String type = prefs.getString(i + TYPE, TYPE_TEXT);
		if (type.equals(TYPE_TEXT))
			element = new TextElement(prefs, i, vb);
		else if (type.equals(TYPE_IMAGE))
			element = new ImageElement(prefs, i, vb, backgroundUri);
		else
			throw new IllegalArgumentException("element " + i
					+ " type is not valid (\"" + type + "\")");
		return element;
	}

	static BoardElement inflateBoardElement(SharedPreferences prefs, int i,
			VisionBoard vb) {
		// The image element receives an empty background URI.
		return inflateBoardElement(prefs, i, vb, "");
	}

	/** The Manueverable being manipulated */
	protected final Manueverable m;
	/** The Activity this View is being adding to */
	protected final Context c;

	protected BoardElement(SharedPreferences prefs, int i, VisionBoard vb) {
		// Missing keys fall back to location 0,0, no rotation and scale 1.
		this(vb, prefs.getInt(i + LOC_X, 0), prefs.getInt(i + LOC_Y, 0), prefs
				.getFloat(i + ROT, 0f), prefs.getFloat(i + SCL, 1f));
	}

	protected BoardElement(VisionBoard vb, int x, int y, float rot, float scl) {
		c = vb.getContext();
		m = new Manueverable(c, vb, this);
		m.setScale(scl);
		m.setLocation(x, y);
		m.setRotation(rot);
		m.setBackgroundColor(Color.TRANSPARENT);
		// The view is attached last, so an element is on screen as soon as it is constructed.
		vb.layout.addView(m, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Writes the same index-prefixed keys the prefs constructor reads. The rotation saved is
	 * Manueverable's raw angle, not the snapped angle it draws.
	 */
	public void writeToPrefs(int i, SharedPreferences.Editor prefsEditor) {
		prefsEditor.putInt(i + LOC_X, m.getLocationX());
		prefsEditor.putInt(i + LOC_Y, m.getLocationY());
		prefsEditor.putFloat(i + ROT, m.getRotation());
		prefsEditor.putFloat(i + SCL, m.getScale());
	}

	public void onDelete(boolean isSetAsBackground) {
	}

	public void setRotation(float num) {
		m.setRotation(num);
	}
}
