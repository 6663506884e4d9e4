/*
 * Displays a push message's text in a padded, scrollable text view built in code without a layout
 * file. Up returns to the parent activity declared for this screen.
 */
package com.brilaria.nav.ges.sp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the text of a plain push message, given in the extra "data".
 */
public class Plain extends Activity {
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Converts 16dp of padding to pixels for this screen's density.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f,
				getResources().getDisplayMetrics());
		TextView text = new TextView(this);
		text.setPadding(pad, pad, pad, pad);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		// If the extra is missing, getStringExtra returns null and the view stays empty.
		text.setText(getIntent().getStringExtra("data"));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP finishes the activities above the parent when the parent is already in the
			// task, instead of stacking another copy on top.
			Intent intent = NavUtils.getParentActivityIntent(this);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
