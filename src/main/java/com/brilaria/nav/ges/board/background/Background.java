/*
 * Shows a board background that is either an image URI or a solid color in a TouchImageView, and
 * saves and restores it through SharedPreferences. Both setBackground overloads go through
 * clear(), which may delete the previous image file before the new one is applied. save() and
 * load() share one key that holds a string for an image or an int for a color, so load() has to
 * try both types. An edit menu item toggles a mode in which the background takes pan and zoom
 * gestures while the resource view pulses and ignores touches; onBackButtonPressed() leaves that
 * mode.
 */
package com.brilaria.nav.ges.board.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.example.touch.TouchImageView;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.net.ServerBackgroundHelper;
import com.brilaria.nav.ges.util.MathUtils;
import com.brilaria.nav.ges.util.UiUtils;

import java.io.File;
import java.io.IOException;

public class Background implements MenuItem.OnMenuItemClickListener {
	private static final String TAG = "Background";
	private final Context context;
	private final TouchImageView backgroundView;
	private final View resourceView;
	private Uri backgroundUri = null;
	private int color = -1;
	private boolean editMode;
	private MenuItem editMenuItem;

	private static final String BACKGROUND_SCALE = "backgroundScale";
	private static final String BACKGROUND_MATRIX = "backgroundMatrix";
	private static final String BACKGROUND_URI = "backgroundUri";
	
	public Background(Context context, TouchImageView backgroundView, View resourceView) {
		this.context = context;
		this.backgroundView = backgroundView;
		backgroundView.setEnabled(false);
		this.resourceView = resourceView;
	}

	/**
	 * Drops the current image and forgets its URI; the file itself is deleted only when the view
	 * is visible, the URI has the file scheme, the file exists and it sits inside the app's
	 * private files directory.
	 */
	private void clear() {
		if(backgroundView.getVisibility() == View.VISIBLE && backgroundUri != null) {
			if(backgroundUri.getScheme().equals("file")) {
				final File imageFile = new File(backgroundUri.getPath());
				if(imageFile.exists()) {
					boolean localFile = false;
					try {
						// Canonical paths resolve links and ".." segments before the prefix test;
						// if resolving throws, localFile stays false and nothing is deleted.
						localFile = imageFile.getCanonicalPath().startsWith(context.getFilesDir().getCanonicalPath());
					} catch(final IOException e) {
					}
					if(localFile) {
						final boolean success = imageFile.delete();
						if(success) {
							Log.i(TAG, "Successfully deleted background: " + backgroundUri.toString());
						} else {
							Log.e(TAG, "Failed to delete local background: " + backgroundUri.toString());
						}
					}
				} else {
					Log.e(TAG, "backgroundUri (" + backgroundUri.toString() + ") file does not exist");
				}
			} else {
				Log.i(TAG, "backgroundUri scheme is not \"file\"");
			}
		}
		if (backgroundUri == null){
			color = -1;
		}
		backgroundView.setImageDrawable(null);
		backgroundUri = null;
	}

	public void setBackground(Uri uri) {
		// The same URI is ignored, because clear() would otherwise delete the very file that is
		// about to be shown; uri must not be null.
		if(!uri.equals(backgroundUri)) {
			clear();
			UiUtils.loadBitmapToImageView(context, backgroundView, uri, true, false);
			backgroundView.notifyImageChanged();
			backgroundUri = uri;
			backgroundView.setVisibility(View.VISIBLE);
			// Only image backgrounds enable the edit item, since the color setter never touches
			// it.
			if(editMenuItem != null) editMenuItem.setEnabled(true);
		}
	}
	
	public void setBackground(int myColor) {
		clear();
		// clear() resets the color when no uri is set, so store it afterwards
		color = myColor;
		// The OR forces full alpha, so 0x3366CC is drawn as 0xFF3366CC.
		backgroundView.setBackgroundColor(0xFF000000 | myColor);
		backgroundView.notifyImageChanged();
		backgroundView.setVisibility(View.VISIBLE);
	}

	private String uriString = "";
	/**
	 * If the key holds an int, getString throws ClassCastException and the int is read as a color
	 * instead, leaving uriString empty; with nothing stored, the helper's default URI is used;
	 * only a stored URI restores the saved matrix and scale.
	 */
	public void load(SharedPreferences prefs){
		uriString = "";
		int colorpref = -1;
		try{
			Log.i("helloThere", "0");
			uriString = prefs.getString(BACKGROUND_URI, "");
		}catch(ClassCastException e){
			// a color background is stored as an int under the same key
			try{
				Log.i("helloThere", "1" + uriString);
				colorpref = prefs.getInt(BACKGROUND_URI, -1);
				Log.i("helloThere", "2" + colorpref);
			}catch(ClassCastException ee){
				ee.printStackTrace();
			}
		}
		
		if (colorpref != -1){
			setBackground(colorpref);
			color = colorpref;
		}else if(uriString.equals("") && colorpref == -1){
			setBackground(ServerBackgroundHelper.getDefaultBackgroundUri(context));
		}else{
			Uri uri = Uri.parse(uriString);
			setBackground(uri);
			final String matString = prefs.getString(BACKGROUND_MATRIX,"");
			Matrix matrix;
			if(matString.isEmpty()) {
				matrix = new Matrix();
			} else {
				matrix = MathUtils.stringToMatrix(matString);
			}
			// Without saved values the image starts with an identity matrix and a scale of 1.
			float scale = prefs.getFloat(BACKGROUND_SCALE, 1);
			backgroundView.setImageState(matrix, scale);
		}
		Log.d("Debug", "background loaded");
	}
	
	/**
	 * Stores the background information into SharedPrefs
	 * @param prefsEditor the prefs to add it to
	 * @see MathUtils#matrixToString(Matrix)
	 */
	public void save(SharedPreferences.Editor prefsEditor){
		// With no image the color goes under the URI key as an int, which is why load() catches
		// ClassCastException; the matrix and scale are written in both cases.
		if (backgroundUri == null){
			prefsEditor.putInt(BACKGROUND_URI, color);
		}else{
			prefsEditor.putString(BACKGROUND_URI, backgroundUri.toString());
		}
		prefsEditor.putString(BACKGROUND_MATRIX, MathUtils.matrixToString(backgroundView.getImageTransform()));
		prefsEditor.putFloat(BACKGROUND_SCALE, backgroundView.getSaveScale());
	}
	
	public void setEditMenuItem(MenuItem edit) {
		editMenuItem = edit;
		editMenuItem.setOnMenuItemClickListener(this);
	}

	/**
	 * Returns false when the press was used to leave edit mode, and true when the caller should
	 * handle it itself.
	 */
	public boolean onBackButtonPressed() {
		boolean callerHandles = true;
		if(editMode) {
			callerHandles = false;
			resourceView.clearAnimation();
			editMenuItem.setChecked(false);
			editMode = false;
			UiUtils.setTouchable(resourceView, true);
			backgroundView.setEnabled(false);
			Toast.makeText(context, "Finished background adjustment.", Toast.LENGTH_LONG).show();
		}
		return callerHandles;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The new mode is the opposite of the item's checked state; the work runs only on a real
		// change, and the click is always consumed.
		boolean newEditMode = false;
		if(!item.isChecked()) newEditMode = true;
		item.setChecked(newEditMode);
		if(editMode != newEditMode) {
			editMode = newEditMode;
			if(newEditMode) {
				resourceView.startAnimation(AnimationUtils.loadAnimation( context, R.anim.alpha_pulse));
			} else {
				resourceView.clearAnimation();
			}
			backgroundView.setEnabled(newEditMode);
			UiUtils.setTouchable(resourceView, !newEditMode);
		}
		return true;
	}
	/**
	 * Returns the string read by the last load(), not the URI set later through setBackground.
	 */
	public String getUri(){
		return uriString;
	}
}
