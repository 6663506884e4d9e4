/*
 * Shows a delete confirmation dialog as soon as it is constructed, and leaves the actual deletion
 * to a subclass. The message names the item in singular or plural form. Cancel only dismisses, and
 * the delete button calls onDeleteConfirmed, which decides whether a short deleted toast appears.
 */
package com.brilaria.nav.ges.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.brilaria.nav.ges.R;

public abstract class DeleteConfirmationPrompt {
	public DeleteConfirmationPrompt(final Context c, String whatIsIt, boolean plural) {
		AlertDialog.Builder b = new ThemedDialogBuilder(c);
		b.setTitle(R.string.title_dialog_delete);
		
		if(!plural)
			b.setMessage(c.getString(R.string.text_dialog_delete_fmt, whatIsIt));
		else
			b.setMessage(c.getString(R.string.text_dialog_delete_plural_fmt, whatIsIt));

		b.setPositiveButton(R.string.blurb_delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(onDeleteConfirmed()) {
					Toast.makeText(c, R.string.blurb_deleted, Toast.LENGTH_SHORT).show();				
				}
			}
		});
		b.setNegativeButton(R.string.blurb_cancel, null);
		b.show();
	}
	
	public DeleteConfirmationPrompt(final Context c, String whatIsIt) {
		this(c, whatIsIt, false);
		
	}
	
	/**
	 * Resolves the description from a string resource and uses the singular message.
	 */
	public DeleteConfirmationPrompt(Context c, int whatIsItResID) {
		this(c, c.getString(whatIsItResID));
	}
	
	/**
	 * Runs from the delete button's listener, after construction has finished, so subclass fields
	 * are set by then; return true to show the toast and false to stay silent.
	 */
	protected abstract boolean onDeleteConfirmed();

}
