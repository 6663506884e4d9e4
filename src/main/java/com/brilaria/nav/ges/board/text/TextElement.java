/*
 * Shows a board text element through an inflated TextView with colour, horizontal gravity and
 * font. One constructor starts from global default preferences. The other restores the per-element
 * values written by writeToPrefs under the index-prefixed keys. changeTextView applies new
 * settings, loading any non-default font asynchronously and postponing the text and size update
 * until the font arrives. updateElementView measures the text, then halves or doubles its size
 * while changing the scale the other way so it fits the GL maximum texture size.
 */
package com.brilaria.nav.ges.board.text;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.board.BoardElement;
import com.brilaria.nav.ges.board.VisionBoard;

public class TextElement extends BoardElement {

	private static final String COLOR = "C";
	public static final String DEFAULT_TYPEFACE = "default";
	private static final String TAG = "TextElement";
	private static final String STRING = "string";
	private static final String GRAVITY = "gravity";
	private static final String TYPEFACE = "font";
	private final String DEFAULT_TEXT;
	private final TextView tv;
	private String typefacePath;
	private final float DEFAULT_TEXT_SIZE;

	public TextElement(VisionBoard vb) {
		super(vb, 0, 0, 0f, 0.5f);
		DEFAULT_TEXT = c.getString(R.string.default_text);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(c);
		tv = (TextView) ((ViewGroup) View.inflate(c,
				R.layout.vb_element_text, m)).getChildAt(0);
		tv.setHorizontallyScrolling(true);
		// This is the layout's size before any shrinking, and it is the upper limit when
		// updateElementView enlarges text again.
		DEFAULT_TEXT_SIZE = tv.getTextSize();
		int color = settings.getInt("default_textColor",
				Color.DKGRAY);
		// default_gravity is stored as a string preference and parsed here, so a non-numeric value
		// throws NumberFormatException.
		int gravity = Integer.parseInt(settings.getString(
				"default_gravity", Integer.toString(Gravity.LEFT)));
		String typeface = settings.getString("default_font", DEFAULT_TYPEFACE);
		changeTextView(color, DEFAULT_TEXT, gravity, typeface);
	}

	public TextElement(SharedPreferences prefs, int index, VisionBoard vb) {
		super(prefs, index, vb);
		DEFAULT_TEXT = c.getString(R.string.default_text);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(c);
		tv = (TextView) ((ViewGroup) View.inflate(c,
				R.layout.vb_element_text, m)).getChildAt(0);
		tv.setHorizontallyScrolling(true);
		DEFAULT_TEXT_SIZE = tv.getTextSize();
		// Keys are the index joined to a suffix, so for index 3 they are "3C", "3string",
		// "3gravity" and "3font". A missing key falls back to the global default.
		int color = prefs
				.getInt(index + COLOR, settings.getInt(
						"default_textColor", Color.DKGRAY));
		String str = prefs.getString(index + STRING, DEFAULT_TEXT);
		int gravity = prefs.getInt(index + GRAVITY,
				Integer.parseInt(settings.getString("default_gravity"
						, Integer.toString(Gravity.LEFT))));
		String typeface = prefs.getString(index + TYPEFACE, settings.getString("default_font"
				, DEFAULT_TYPEFACE));
		changeTextView(color, str, gravity, typeface);
	}

	/**
	 * Changes the text properties of this {@link TextElement}
	 */
	public void changeText(int color, String string, int gravity,
			String typefacePath) {
		// Whitespace-only input reverts to the DEFAULT_TEXT placeholder, which the editor in turn
		// shows as empty.
		String s = string.trim();
		if (s.isEmpty()){
			changeTextView(color, DEFAULT_TEXT, gravity, typefacePath);
		}else{
			changeTextView(color, s, gravity, typefacePath);
		}
		// The centre of the current bounds is computed from the position plus half the size and
		// passed to setPos.
		float x = m.getX() + m.getWidth() / 2;
		float y = m.getY() + m.getHeight() / 2;
		m.setPos(x, y);
	}

	/**
	 * Changes the {@link TextView} of this element. */
	private void changeTextView(int color, final String string, int gravity,
			String typefacePath) {

		// typefacePath must be non-null. The default font or an already loaded path updates at
		// once, and the typeface is reset only when switching from another font to the default.
		// The first call sees a null this.typefacePath and so loads any non-default font.
		if (DEFAULT_TYPEFACE.equals(typefacePath)
				|| typefacePath.equals(this.typefacePath)) {
			if(!typefacePath.equals(this.typefacePath))
				tv.setTypeface(Typeface.DEFAULT);
			tv.setText(string);
			updateElementView(string);
		} else {
			FontLoaderTask task = new FontLoaderTask(c, tv);
			task.setOnFontLoadedListener(new FontLoaderTask.OnFontLoadedListener() {

				@Override
				public void onFontLoaded() {
					tv.setText(string);
					updateElementView(string);
				}
			});
			task.execute(typefacePath);
		}
		// Gravity, colour and the new path are set at once, even while a font is still loading.
		// writeToPrefs therefore already saves the new path.
		tv.setGravity(gravity);
		tv.setTextColor(color);
		this.typefacePath = typefacePath;
	}

	/**
	 * Adjusts the element view to the size of the TextView
	 * 
	 * @param string the displayed text
	 */
	private void updateElementView(String string) {
		/*
		 * Measure text view
		 */
		int maxTextWidth = 0;
		// Height is the line count times the line height, and width is the widest line. For
		// example, "ab\ncde" gives two lines measured by "cde".
		String[] lines = string.split("\\n");
		TextPaint pText = tv.getPaint();
		int txtHeight = lines.length * tv.getLineHeight();
		for (String s : lines) {
			int currentWidth = (int) pText.measureText(s);
			if (currentWidth > maxTextWidth)
				maxTextWidth = currentWidth;
		}
		Log.d(TAG, "textHeight = " + txtHeight);
		int horizontalPadding = m.getPaddingLeft() + tv.getPaddingLeft()
				+ tv.getPaddingRight() + m.getPaddingRight();
		int textViewWidth = maxTextWidth + horizontalPadding;
		int textViewHeight = txtHeight
				+ tv.getPaddingBottom() + tv.getPaddingTop()
				+ m.getPaddingBottom() + m.getPaddingTop();
		
		/*
		 * Keep the element within the maximum GL texture size
		 */
		int[] maxTextureSize = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		float supportedSize = maxTextureSize[0];
		// A zero result from the query skips both adjustments and keeps the measured size.
		if (supportedSize != 0) {
			if (textViewWidth > supportedSize || textViewHeight > supportedSize) {
				// reduce text size
				float newTextSize = 0;
				// Each pass halves the text size, doubles the scale and measures again, until both
				// sides fit or the halved size becomes 0. Example: with a 4096 limit and 10000 px
				// of width at 40 px text, 20 px still gives about 5000, and 10 px gives about
				// 2500, which fits after the scale has grown fourfold.
				while ((newTextSize = tv.getTextSize() / 2) != 0) {
					m.setScale(m.getScale() * 2);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
					pText = tv.getPaint();
					maxTextWidth = 0;
					txtHeight = lines.length * tv.getLineHeight();
					for (String s : lines) {
						int currentWidth = (int) pText.measureText(s);
						if (currentWidth > maxTextWidth)
							maxTextWidth = currentWidth;
					}
					textViewWidth = maxTextWidth + horizontalPadding;
					textViewHeight = txtHeight
							+ tv.getPaddingBottom() + tv.getPaddingTop()
							+ m.getPaddingBottom() + m.getPaddingTop();
					if (textViewWidth <= supportedSize
							&& textViewHeight <= supportedSize)
						break;
				}
			} else if (textViewWidth < supportedSize / 2
					&& textViewHeight < supportedSize / 2) {
				// enlarge text size up to the default size
				float newTextSize = 0;
				// This undoes earlier shrinking by doubling the size, never above
				// DEFAULT_TEXT_SIZE. It stops once either side reaches half the limit, so the next
				// doubling cannot overflow it.
				while ((newTextSize = tv.getTextSize() * 2) <= DEFAULT_TEXT_SIZE) {
					m.setScale(m.getScale() / 2);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
					pText = tv.getPaint();
					maxTextWidth = 0;
					txtHeight = 0;
					for (String s : lines) {
						int currentWidth = (int) pText.measureText(s);
						if (currentWidth > maxTextWidth)
							maxTextWidth = currentWidth;
						txtHeight += tv.getLineHeight();
					}
					textViewWidth = maxTextWidth + horizontalPadding;
					textViewHeight = txtHeight
							+ tv.getPaddingBottom() + tv.getPaddingTop()
							+ m.getPaddingBottom() + m.getPaddingTop();
					if (textViewWidth >= supportedSize / 2
							|| textViewHeight >= supportedSize / 2)
						break;
				}
			}
			Log.d(TAG, "adjusted size = " + tv.getTextSize());
		}
		m.setDimens(textViewWidth, textViewHeight);
	}

	@Override
	public void writeToPrefs(int index, SharedPreferences.Editor prefsEditor) {
		super.writeToPrefs(index, prefsEditor);
		prefsEditor.putString(index + TYPE, TYPE_TEXT);
		prefsEditor.putString(index + STRING, tv.getText().toString());
		// Colour and gravity are read back from the TextView, so the saved gravity also includes
		// any bits the layout set.
		prefsEditor.putInt(index + COLOR, tv.getTextColors().getDefaultColor());
		prefsEditor.putInt(index + GRAVITY, tv.getGravity());
		prefsEditor.putString(index + TYPEFACE, typefacePath);
	}

	public String getTypefacePath() {
		return typefacePath;
	}

}
