/*
 * Builds AlertDialogs under the theme named by the context's dialogTheme attribute. It also offers
 * a button listener that maps a clicked view back to the dialog's positive, negative or neutral
 * button. That listener dismisses the dialog only when the abstract onClick returns true.
 */
package com.brilaria.nav.ges.util;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

public class ThemedDialogBuilder extends AlertDialog.Builder {
	public ThemedDialogBuilder(Context c) {
		this(c, getDialogTheme(c));
	}
	
	public ThemedDialogBuilder(Context c, int theme) {
		super(new ContextThemeWrapper(c, theme));
	}
	
	public static ContextThemeWrapper getDialogThemeWrapper(Context c) {
		return new ContextThemeWrapper(c, getDialogTheme(c));
	}
	
	public static int getDialogTheme(Context c) {
		TypedValue out = new TypedValue();
		// With resolveRefs false, out.data holds the attribute's value as stored, which for a
		// theme reference is its resource id.
		c.getTheme().resolveAttribute(android.R.attr.dialogTheme, out, false);
		return out.data;
	}
	
	public static abstract class OnClickListener implements View.OnClickListener {
		private final AlertDialog dialog;
		private final Button pos;
		private final Button neg;
		private final Button neutral;
		
		/**
		 * Buttons are fetched here, so the dialog must already be shown; before that getButton
		 * returns null and no click would match.
		 */
		public OnClickListener(AlertDialog dialog) {
			this.dialog = dialog;
			pos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			neg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		}

		@Override
		public void onClick(View v) {
			// Null views and views other than the three buttons are ignored.
			if(v == null) {
				return;
			}
			
			int which = -1;
			if(v == pos) {
				which = AlertDialog.BUTTON_POSITIVE;
			}
			else if(v == neg) {
				which = AlertDialog.BUTTON_NEGATIVE;
			}
			else if(v == neutral) {
				which = AlertDialog.BUTTON_NEUTRAL;
			}
			else {
				return;
			}
			
			// Only a true result dismisses, so a button given this listener can leave the dialog
			// open by returning false.
			if(onClick(dialog, which)) {
				dialog.dismiss();
			}
		}
		
		public abstract boolean onClick(AlertDialog dialog, int which);
	}
}
