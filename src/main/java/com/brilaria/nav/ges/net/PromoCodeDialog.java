/*
 * Shows a single-line text prompt for a promo code and passes the trimmed entry to a listener that
 * the caller sets.
 */
package com.brilaria.nav.ges.net;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.brilaria.nav.ges.util.ThemedDialogBuilder;

/**
 * Asks for a promo code. OK hands the code to the listener; Cancel just closes.
 */
public class PromoCodeDialog extends DialogFragment {

	public interface PromoCodeDialogListener {
		void onPromoCodeEntered(String inputText);
	}

	/**
	 * Set through setPromoCodeDialogListener before the dialog is shown. It is not kept in the
	 * fragment's arguments or saved state, so after the fragment is recreated it is null and OK
	 * does nothing until it is set again.
	 */
	private PromoCodeDialogListener listener;

	public void setPromoCodeDialogListener(PromoCodeDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new ThemedDialogBuilder(getActivity());
		// The field is built from the builder's context, so it takes the dialog's theme.
		final EditText code = new EditText(builder.getContext());
		code.setInputType(InputType.TYPE_CLASS_TEXT);
		code.setSingleLine(true);
		code.setHint("Promo code");
		builder.setTitle("Enter promo code");
		builder.setView(code);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onPromoCodeEntered(code.getText().toString().trim());
			}
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
