/*
 * Grid adapter for server boards. Each item's string is a JSON object whose image_name names a
 * picture on the server. loadBitmap downloads the small variant of that picture, decodes it
 * subsampled and scales it to a fixed cell size. onImageLoadBegin sizes the ImageView and shows a
 * shared placeholder, and onImageLoaded adds a drop shadow. Tapping an item opens NetViewer with
 * the item's string as "data". The cell size is computed once in the constructor and used by both
 * the view sizing and the scaling, so bitmap and view always match.
 */
package com.brilaria.nav.ges.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.util.GenericBoardGridAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetBoardAdapter2 extends GenericBoardGridAdapter implements AdapterView.OnItemClickListener {
    private final Activity act;
    private int bitmapWidth;
    private int bitmapHeight;
    private Bitmap defaultBitmap;

    public NetBoardAdapter2(Activity act, ArrayList<String> imagesList) {
        super(act, imagesList);
        this.act = act;
        
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Derived from the short and long screen sides, so it is the same in portrait and
        // landscape: on a 1080x1920 screen, cells are 270 wide and 1920/4 - 10 = 470 high.
        bitmapWidth = Math.min(metrics.widthPixels, metrics.heightPixels) / 4;
        bitmapHeight = Math.max(metrics.widthPixels, metrics.heightPixels) / 4 - 10;
    }

    @Override
    public Bitmap loadBitmap(String data) {
        InputStream in = null;
        try {
            // Data that isn't valid JSON, or has no image_name, throws JSONException, and the
            // method returns null.
            final URL url = new URL("http://www.app-server.example/images/" + new JSONObject(data).getString("image_name") + "_small.jpg");

            // decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, so no pixels are held in memory yet.
            options.inJustDecodeBounds = true;
            in = url.openConnection().getInputStream();
            BitmapFactory.decodeStream(in, null, options);

            // The bounds pass has used up the stream, so a second connection is opened below for
            // the real decode.
            in.close();
    
            // Calculate inSampleSize
            final int imageWidth = options.outWidth, imageHeight = options.outHeight;
            Log.d("MainBoardAdapter", "width = " + imageWidth + " height = " + imageHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // A 2160x3840 image gives min(8, 8) = 8, while a 200x300 image gives 0, which is
            // raised to 2. BitmapFactory rounds the value down to a power of two.
            options.inSampleSize = Math.max(Math.min(imageWidth / bitmapWidth, imageHeight / bitmapHeight), 2);
            in = url.openConnection().getInputStream();
            final Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
            // Setting in to null afterwards keeps the finally block from closing the stream a
            // second time.
            in.close();
            in = null;
            if (decoded == null) return null; // not an image
            Log.d("MainBoardAdapter", "decoded = " + decoded);
            // Scaled to exactly the cell size, without keeping the aspect ratio.
            Bitmap ret = Bitmap.createScaledBitmap(decoded, bitmapWidth, bitmapHeight, true);
            // createScaledBitmap can return the same object when the size already matches, so the
            // source is recycled only when it is a different bitmap.
            if (ret != decoded) {
                decoded.recycle();
            }
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Any network, JSON or decoding failure ends here, and null is returned.
        return null;
    }
    
    @Override
    public String getBitmapData(int position) {
        // The item's JSON string is what loadBitmap parses.
        return getName(position);
    }

    @Override
    public void onImageLoaded(ImageView imageView, String data, View gridItem) {
        imageView.setBackgroundResource(R.drawable.drop_shadow);
    }

    @Override
    public void onImageLoadBegin(ImageView imageView, boolean hasOldContent, View gridItem) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = bitmapHeight;
        layoutParams.width = bitmapWidth;
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        final Resources res = act.getResources();
        // Decoded once on first use and then shared by every cell.
        if (defaultBitmap == null) {
             defaultBitmap = BitmapFactory.decodeResource(res, R.drawable.loading);
        }
        imageView.setImageBitmap(defaultBitmap);
        // Clears the drop shadow a reused view may still show from an earlier image, until
        // onImageLoaded sets it again.
        imageView.setBackgroundDrawable(null);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        Intent intent = new Intent(act, NetViewer.class);
        intent.putExtra("data", getName(position));
        act.startActivity(intent);
    }
}
