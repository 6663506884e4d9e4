package com.brilaria.nav.ges.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilaria.nav.ges.board.Manueverable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;

/**
 * Various utility methods for UI use.
 */
public class UiUtils {
    private static final String TAG = "UiUtils";

    /**
     * Projection for the MediaStore fallback in getImageOrientation; the orientation is read from
     * column 0, so this must stay the only column.
     */
    private static final String[] PARAMS = {MediaStore.Images.ImageColumns.ORIENTATION};

    /**
     * Shared by all display-size methods and guarded by its own lock. When no display can be
     * obtained, those methods return whatever the last successful call stored here, which is 0
     * before any call has succeeded.
     */
    private static final DisplayMetrics dm = new DisplayMetrics();

    /**
     * True only if at least one activity resolves the intent; passing flags 0 applies no extra
     * filtering.
     */
    public static boolean canStartActivity(Intent intent, Activity act) {
        return act.getPackageManager()
                .queryIntentActivities(intent, 0).size() > 0;
    }

    /**
     * Traverses the view hierarchy and sets all {@link Manueverable}s' touchability.
     * @param v The View to traverse.
     */
    public static void setTouchable(View v, boolean touchable) {
        // The Manueverable check comes first, so a Manueverable that is also a ViewGroup is
        // toggled itself and its children are not visited. Views that are neither are left
        // untouched.
        if (v instanceof Manueverable) {
            v.setEnabled(touchable);
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            final int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                setTouchable(vg.getChildAt(i), touchable);
            }
        }
    }

    /**
     * Gets the height of the Activity's display.
     */
    @SuppressWarnings("deprecation")
    public static int getHeight(Activity act) {
        Display display;
        // The catch also covers a null act, because the chained call then throws before any
        // display is read.
        try { // May return null, though not documented.
            display = act.getWindowManager().getDefaultDisplay();
            if (display == null) {
                throw new NullPointerException("display == null");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (act == null) Log.e(TAG, "act == null");
            // use dm's value without modifying it
            synchronized (dm) { return dm.heightPixels; }
        }
        // getMetrics writes into the shared dm, so the write and the read must happen under the
        // same lock. Otherwise another thread could overwrite the value between them.
        synchronized (dm) {
            display.getMetrics(dm);
            return dm.heightPixels;
        }
    }

    /**
     * Gets the width of the Activity's display.
     */
    @SuppressWarnings("deprecation")
    public static int getWidth(Activity act) {
        Display display;
        try { // May return null, though not documented.
            display = act.getWindowManager().getDefaultDisplay();
            if (display == null) {
                throw new NullPointerException("display == null");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (act == null) Log.e(TAG, "act == null");
            // use dm's value without modifying it
            synchronized (dm) { return dm.widthPixels; }
        }
        synchronized (dm) {
            display.getMetrics(dm);
            return dm.widthPixels;
        }
    }

    /**
     * Gets the width or height of the Activity's display, whichever is longest.
     */
    public static int getLongestDimension(Activity act) {
        Display display;
        // Same fallback as getHeight, applied to the larger of the two sides.
        try { // May return null, though not documented.
            display = act.getWindowManager().getDefaultDisplay();
            if (display == null) {
                throw new NullPointerException("display == null");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (act == null) Log.e(TAG, "act == null");
            // use dm's value without modifying it
            synchronized (dm) { return Math.max(dm.widthPixels, dm.heightPixels); }
        }
        synchronized (dm) {
            display.getMetrics(dm);
            return Math.max(dm.widthPixels, dm.heightPixels);
        }
    }

    /**
     * Gets the width or height of the Activity's display, whichever is shortest.
     */
    public static int getShortestDimension(Activity act) {
        Display display;
        // Same fallback as getHeight, applied to the smaller of the two sides.
        try { // May return null, though not documented.
            display = act.getWindowManager().getDefaultDisplay();
            if (display == null) {
                throw new NullPointerException("display == null");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (act == null) Log.e(TAG, "act == null");
            // use dm's value without modifying it
            synchronized (dm) { return Math.min(dm.widthPixels, dm.heightPixels); }
        }
        synchronized (dm) {
            display.getMetrics(dm);
            return Math.min(dm.widthPixels, dm.heightPixels);
        }
    }

    /**
     * Resizes the bitmap to fit within the dimensions of the Activity's display.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap scaleBitmap(Activity act, Bitmap bmp) {
        final int maxDimension = getLongestDimension(act);
        final int w = bmp.getWidth(), h = bmp.getHeight();
        double d;
        final int longestDim = Math.max(w, h);
        if (longestDim > maxDimension) {
            // Example: a 4000x3000 bitmap with a limit of 1920 gives d = 0.48 and a 1920x1440
            // result. The int casts truncate any fraction.
            d = (double) maxDimension / longestDim;
        } else {
            d = 1.0;
        }
        return Bitmap.createScaledBitmap(bmp, (int) (d * w), (int) (d * h), false);
    }

    /**
     * Resizes the bitmap described by the URI to fit within the dimensions of the Activity's display.
     *
     * @throws  IOException
     * @throws  FileNotFoundException if the provided URI could not be opened
     */
    public static Bitmap scaleBitmap(Activity act, Uri uri) throws IOException, FileNotFoundException {
        final int maxDimension = UiUtils.getLongestDimension(act);
        InputStream is = null;
        try {
            is = openInputStreamFromUri(uri, act);
            // Marking with no read limit lets the bounds pass be rewound instead of reopening the
            // URI.
            if (is.markSupported()) is.mark(Integer.MAX_VALUE);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only outWidth and outHeight are filled; no pixels are allocated. If the bounds
            // cannot be read, both are -1, so no sampling is applied.
            opts.inJustDecodeBounds = true;
            Bitmap unused = BitmapFactory.decodeStream(is, null, opts);
            if (unused != null) {
                Log.w(TAG, "unused != null");
                unused.recycle();
                System.gc();
            }
            final int w = opts.outWidth, h = opts.outHeight;
            final int longestDim = Math.max(w, h);

            opts.inJustDecodeBounds = false;
            int sample;
            // The maxDimension > 0 check prevents a division by zero when no display metrics have
            // ever been read.
            if (longestDim > maxDimension && maxDimension > 0) {
                // Integer division rounds down. The decoder only honours powers of two, so any
                // other value is rounded up below. Example: 6000 / 1920 = 3, which becomes 4, and
                // 6000 / 4 = 1500. The result can still exceed the limit: 4000 / 1920 = 2 gives a
                // 2000-pixel side.
                sample = longestDim / maxDimension;
                Log.d(TAG, "sample = " + sample);

                if (Integer.bitCount(sample) != 1) {
                    // not a power of 2, so round up to the next power of 2
                    sample = Integer.highestOneBit(sample);
                    sample = sample << 1;
                }

                Log.d(TAG, "sampleSize = " + sample);
                opts.inSampleSize = sample;
            }
            // The bounds pass consumed the stream, so it is either rewound to the mark or
            // reopened.
            if (is.markSupported()) {
                is.reset();
            } else {
                is.close();
                is = openInputStreamFromUri(uri, act);
            }
            Bitmap result = BitmapFactory.decodeStream(is, null, opts);
            is.close();
            return result;
        } catch (IOException e) {
            throw e;
        } finally {
            // Runs on every path, including the success path where the stream was already closed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles file, content and android.resource through the ContentResolver, and http or https
     * through URLConnection. Any other scheme returns null. matches() must match the whole scheme.
     * The URI must be absolute, because a null scheme would throw here.
     */
    public static InputStream openInputStreamFromUri(Uri uri, Context c) throws IOException {
        String scheme = uri.getScheme();
        InputStream stream = null;
        if (scheme.matches("file|content|android.resource")) {
            ContentResolver cr = c.getContentResolver();
            stream = cr.openInputStream(uri);
        } else if (scheme.matches("https?")) {
            URL url = new URL(uri.toString());
            URLConnection conn = url.openConnection();
            stream = conn.getInputStream();
        }
        return stream;
    }

    /**
     * Loads the bitmap referenced by the given Uri into the given ImageView, optionally downsampling
     * and asynchronously as well.
     *
     * @param c The context to use for various lookups.
     * @param v The view into which to load the bitmap.
     * @param uri The Uri for the bitmap to load.
     * @param scale Whether to scale the image down to fit our display.
     * @param asynchronous Whether to load the bitmap asynchronously.
     *
     * @return If <code>asynchronous</code> is <code>false</code>, returns <code>null</code> for indicating failure
     * OR the resulting <code>Bitmap</code> if success. However, if <code>asynchronous</code> is <code>true</code>,
     * the task is launched and <code>null</code> is returned (without any indication of failure
     * or success).
     */
    public static Bitmap loadBitmapToImageView(Context c, ImageView v, Uri uri, boolean scale,
            boolean asynchronous) {
        // Scaling reads the display size from an Activity's window manager.
        if (scale && !(c instanceof Activity)) {
            throw new IllegalArgumentException("If scale is true, c must be an Activity.");
        }

        LoadBitmapTask task = new LoadBitmapTask(c, v, scale);
        // get() blocks the caller until doInBackground finishes. Interruption or failure is only
        // logged, and null is returned. The view itself is still updated by onPostExecute on the
        // main thread.
        task.execute(uri);

        if (!asynchronous) {
            try {
                return task.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Decodes a URI, optionally downsampled to the display, and rotates it by the stored
     * orientation. If decoding yields no bitmap, the view falls back to loading the URI itself.
     */
    public static class LoadBitmapTask extends AsyncTask<Uri, Void, Bitmap> {
        private final Context c;
        private final ImageView iv;
        private final boolean scale;
        private Uri uri;

        public LoadBitmapTask(Context c, ImageView v, boolean scale) {
            this.c = c;
            this.iv = v;
            this.scale = scale;
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            Bitmap bitmap;
            // Only the first URI is used; it is kept so onPostExecute can fall back to it.
            uri = params[0];
            try {
                if (scale) {
                    bitmap = scaleBitmap((Activity) c, uri);
                } else {
                    bitmap = MediaStore.Images.Media.getBitmap(c.getContentResolver(), uri);
                }
                // Undecodable data gives no bitmap; onPostExecute then loads the URI itself.
                if (bitmap == null) return null;

                // Cancellation is checked after decoding and again after rotation, so a cancelled
                // task recycles its bitmap instead of returning it.
                if (isCancelled()) {
                    bitmap.recycle();
                    bitmap = null;
                } else {
                    int rotation = getImageOrientation(c, uri);
                    Log.d(TAG, "rotation = " + rotation);
                    if (rotation != 0) {
                        final Bitmap locBmp = bitmap;
                        Matrix mat = new Matrix();
                        mat.setRotate(rotation);
                        // For 90 and 270 degrees the new bitmap has width and height swapped. The
                        // unrotated source is recycled once it has been copied.
                        bitmap = Bitmap.createBitmap(locBmp, 0, 0, locBmp.getWidth(), locBmp.getHeight(),
                                mat, true);
                        locBmp.recycle();
                    }
                    if (this.isCancelled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result means decoding failed, so the view is given the URI to load on its
            // own.
            if (result != null) {
                iv.setImageBitmap(result);
            } else {
                iv.setImageURI(uri);
            }
        }

    }

    /**
     * Returns 0, 90, 180 or 270 degrees. EXIF is read from uri.getPath(), which only names a real
     * file for file URIs; a failed read leaves tag at 0. A readable file without the tag reports
     * ORIENTATION_NORMAL, and flipped or transposed values also give 0.
     */
    public static int getImageOrientation(Context c, Uri uri) {
        int value = 0;
        int tag = 0;
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());
            tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.d(TAG, "got tag: ORIENTATION=" + tag);
        } catch (IOException e) {
            Log.w(TAG, "Error reading EXIF data.", e);
        }
        // Only tag 0 (unreadable or undefined EXIF) falls through to MediaStore; any nonzero tag
        // is taken as final.
        if (tag != 0) {
            switch (tag) {
            case ExifInterface.ORIENTATION_ROTATE_180: value = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: value = 270; break;
            case ExifInterface.ORIENTATION_ROTATE_90: value = 90; break;
            }
        } else { // can't work with EXIF - attempt the MediaStore method
            // The MediaStore orientation column already holds degrees, so it is returned
            // unchanged.
            Cursor cr = c.getContentResolver().query(uri, PARAMS, null, null, null);
            if (cr != null) {
                try {
                    if (cr.moveToFirst()) {
                        value = cr.getInt(0);
                        Log.d(TAG, "got value from cursor: " + value);
                    } else {
                        Log.d(TAG, "Move failed - cursor might be empty.");
                    }
                } finally {
                    cr.close();
                }
            } else Log.e(TAG, "Cursor = null");
        }
        return value;
    }
}
