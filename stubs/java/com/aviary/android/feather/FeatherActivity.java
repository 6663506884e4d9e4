// A stand-in for the photo editor's FeatherActivity, whose SDK no public registry serves: it edits
// nothing, but does what the app relies on: it reads the image given as the intent's data and
// returns it, written to a new file in the app's files directory in the asked "output-format"
// (JPEG unless told otherwise) and "output-quality", as the result's data Uri.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String formatName = intent.getStringExtra("output-format");
        Bitmap.CompressFormat format = formatName == null
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(formatName);
        int quality = intent.getIntExtra("output-quality", 90);
        String suffix = format == Bitmap.CompressFormat.JPEG
                ? "jpg" : format.name().toLowerCase(Locale.US);
        File out = new File(getFilesDir(), "edited_" + System.currentTimeMillis() + "." + suffix);
        try {
            Bitmap bitmap;
            InputStream in = getContentResolver().openInputStream(intent.getData());
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null)
                throw new IOException("not an image: " + intent.getData());
            OutputStream os = new FileOutputStream(out);
            try {
                bitmap.compress(format, quality, os);
            } finally {
                os.close();
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
