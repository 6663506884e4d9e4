/*
 * Copies the image at the launching Intent's EXTRA_STREAM Uri into the MediaStore gallery, titled
 * by its "image_name" extra, then shows a toast and closes.
 */
package com.brilaria.nav.ges.board;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.IOException;

public class Gallery extends Activity{
	@Override
	public void onCreate(Bundle b){
	super.onCreate(b);

	Intent intent = getIntent();
	Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

	Bitmap bm;
	try {
	    bm = MediaStore.Images.Media.getBitmap(getContentResolver(),uri);
	    MediaStore.Images.Media.insertImage(getContentResolver(), bm, intent.getStringExtra("image_name"), "");
	    Toast.makeText(this, "Saved to gallery", Toast.LENGTH_LONG).show();
	} catch (IOException e) {
	    e.printStackTrace();
	}

	// This runs after a failed read too, so the activity always ends without showing UI.
	finish();
	}
	}
