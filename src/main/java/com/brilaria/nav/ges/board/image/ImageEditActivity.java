/*
 * Lets the user change one image element's frame, frame colour and shadow, starting from the
 * values in the launching intent's extras. onCreate copies the extras into the two checkboxes and
 * the colour field, and seeds the three RGB sliders from that colour. It then attaches one shared
 * listener that rewrites one channel of the colour on each slider move and repaints the preview.
 * Each exit the activity handles (Back, the button and Up) calls createResult first, so the caller
 * gets RESULT_OK with the index unchanged and the current frame, colour and shadow values.
 */
package com.brilaria.nav.ges.board.image;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.brilaria.nav.ges.R;

/**
 * Edits the decoration of one image element: frame on or off, frame colour and shadow. Results go
 * back through createResult().
 */
public class ImageEditActivity extends Activity {

	/**
	 * The same keys are used to read the launch intent and to write the result, so the caller uses
	 * one set of names in both directions.
	 */
	private static final String EXTRA_INDEX = "com.brilaria.nav.ges.board.index";
	private static final String EXTRA_HAS_FRAME = "com.brilaria.nav.ges.HAS_FRAME";
	private static final String EXTRA_FRAME_COLOR = "com.brilaria.nav.ges.FRAME_COLOR";
	private static final String EXTRA_HAS_SHADOW = "com.brilaria.nav.ges.HAS_SHADOW";
	private int index;
	/**
	 * The current frame colour as an ARGB int. It starts from the launch extra, or black when that
	 * extra is absent, and the sliders change it one channel at a time.
	 */
	private int color;
	private CheckBox frame;
	private CheckBox shadow;
	private View preview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_edit);
		setupActionBar();
		Intent intent = getIntent();
		// The index is only passed through, so the caller can tell which element the result
		// belongs to.
		index = intent.getIntExtra(EXTRA_INDEX, 0);
		// Both checkboxes default to checked when their extras are missing.
		color = intent.getIntExtra(EXTRA_FRAME_COLOR, Color.BLACK);
		frame = (CheckBox) findViewById(R.id.image_edit_frame);
		frame.setChecked(intent.getBooleanExtra(EXTRA_HAS_FRAME, true));
		shadow = (CheckBox) findViewById(R.id.image_edit_shadow);
		shadow.setChecked(intent.getBooleanExtra(EXTRA_HAS_SHADOW, true));
		preview = findViewById(R.id.image_edit_color);
		preview.setBackgroundColor(color);
		final SeekBar red = (SeekBar) findViewById(R.id.slider_red);
		final SeekBar green = (SeekBar) findViewById(R.id.slider_green);
		final SeekBar blue = (SeekBar) findViewById(R.id.slider_blue);
		// Each slider covers 0 to 255, one byte of the colour. For a colour 0xFF3366CC the sliders
		// start at 51, 102 and 204.
		red.setMax(255);
		red.setProgress(Color.red(color));
		green.setMax(255);
		green.setProgress(Color.green(color));
		blue.setMax(255);
		blue.setProgress(Color.blue(color));
		SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar v, int progress,
					boolean isUser) {
				// One listener serves all three sliders, so the slider that moved is told apart by
				// identity. The change* helper gets the current colour and the new channel value.
				if (v == red) {
					color = com.brilaria.nav.ges.util.Color.changeRed(color,
							progress);
				} else if (v == green) {
					color = com.brilaria.nav.ges.util.Color.changeGreen(color,
							progress);
				} else if (v == blue) {
					color = com.brilaria.nav.ges.util.Color
							.changeBlue(color, progress);
				}
				// isUser is not checked, so the preview is repainted on every progress change,
				// whether it came from touch or from code.
				preview.setBackgroundColor(color);
			}
		};
		// Listeners are attached after the initial setProgress calls, so seeding the sliders
		// doesn't rewrite color.
		red.setOnSeekBarChangeListener(l);
		green.setOnSeekBarChangeListener(l);
		blue.setOnSeekBarChangeListener(l);
	}

	private void setupActionBar() {
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super finishes the activity.
		createResult();
		super.onBackPressed();
	}

	/**
	 * Ends the screen with the current values, the same way Back and Up do.
	 */
	public void buttonClick(View v) {
		createResult();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled here rather than by navigating to a parent, so it returns a result just as
		// Back does.
		if (item.getItemId() == android.R.id.home) {
			createResult();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the result from the live checkboxes and fields, so it reflects what is on screen when
	 * the user leaves. A second call simply replaces the earlier result.
	 */
	private void createResult() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_INDEX, index);
		resultIntent.putExtra(EXTRA_HAS_FRAME, frame.isChecked());
		resultIntent.putExtra(EXTRA_FRAME_COLOR, color);
		resultIntent.putExtra(EXTRA_HAS_SHADOW, shadow.isChecked());
		setResult(RESULT_OK, resultIntent);
	}
}
