/*
 * Pager version of the server board: each page shows the full-size picture named by image_name in
 * its item's JSON string. The image is downloaded twice, once for its bounds and once subsampled,
 * then scaled to a page-sized bitmap that covers 80% of each screen side. onImageLoadBegin gives
 * the ImageView that same size with a shared placeholder, and onImageLoaded adds a drop shadow. A
 * tap opens NetViewer with the item's string as "data", and long-click is turned off.
 */
package com.brilaria.nav.ges.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.util.GenericBoardPageAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetBoardPageAdapter extends GenericBoardPageAdapter {
    private static final String TAG = "NetBoardPageAdapter";
    
    /**
     * The same fraction is handed to the base adapter and used for the bitmap size, so page and
     * bitmap stay in proportion.
     */
    private static final float PAGE_WIDTH_PERCENTAGE = 0.80f;

    private final Activity act;
    private final int bitmapWidth;
    private final int bitmapHeight;
    private Bitmap defaultBitmap;

    public NetBoardPageAdapter(FragmentManager fm, Activity act, List<String> images) {
        super(fm, images, PAGE_WIDTH_PERCENTAGE);
        this.act = act;
        
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // On a 1080x1920 screen this gives (int)(1080 * 0.8) = 864 wide and (int)(1920 * 0.8) =
        // 1536 high, whatever the orientation.
        bitmapWidth = (int)(Math.min(metrics.widthPixels, metrics.heightPixels) * PAGE_WIDTH_PERCENTAGE);
        bitmapHeight = (int)(Math.max(metrics.widthPixels, metrics.heightPixels) * PAGE_WIDTH_PERCENTAGE);
    }
    
    @Override
    public Bitmap loadBitmap(String data) {
        InputStream in = null;
        try {
            // Without the "_small" suffix the grid uses, so pages load the full picture.
            final URL url = new URL("http://www.app-server.example/images/" + new JSONObject(data).getString("image_name") + ".jpg");

            // decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = url.openConnection().getInputStream();
            BitmapFactory.decodeStream(in, null, options);
            // The bounds pass has used up this stream, so the pixel decode below opens a new
            // connection.
            in.close();
    
            // Calculate inSampleSize
            final int imageWidth = options.outWidth, imageHeight = options.outHeight;
            Log.d(TAG, "width = " + imageWidth + " height = " + imageHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // There is no lower bound here. A 3000x4000 image gives min(3, 2) = 2, while an
            // 800x1200 image gives 0, which BitmapFactory treats as 1, so the image is decoded at
            // full resolution.
            options.inSampleSize = Math.min(imageWidth / bitmapWidth, imageHeight / bitmapHeight);
            in = url.openConnection().getInputStream();
            final Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
            // Setting in to null afterwards stops the finally block from closing it again.
            in.close();
            in = null;
            if (decoded == null) return null; // not an image
            Log.d(TAG, "decoded = " + decoded);
            // Smaller images are scaled up to the page size; the aspect ratio is not kept.
            Bitmap ret = Bitmap.createScaledBitmap(decoded, bitmapWidth, bitmapHeight, true);
            // The source is recycled only when createScaledBitmap returned a new object.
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
        // Reached after any network, JSON or decoding failure.
        return null;
    }

    @Override
    public void onImageLoaded(ImageView imageView, String data) {
        imageView.setBackgroundResource(R.drawable.drop_shadow);
    }

    @Override
    public void onImageLoadBegin(ImageView imageView) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = bitmapHeight;
        layoutParams.width = bitmapWidth;
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        final Resources res = act.getResources();
        // Decoded once on first use and shared by every page.
        if (defaultBitmap == null) {
             defaultBitmap = BitmapFactory.decodeResource(res, R.drawable.loading);
        }
        imageView.setImageBitmap(defaultBitmap);
        // Removes the shadow a reused view may still show, until onImageLoaded sets it again.
        imageView.setBackgroundDrawable(null);
    }
    
    @Override
    protected void onItemClick(int position, ImageView imageView, String data) {
        Intent intent = new Intent(act, NetViewer.class);
        intent.putExtra("data", getName(position));
        act.startActivity(intent);
    }

    @Override
    public boolean getItemLongClickEnabled() {
        // Long-clicks are turned off, so the empty onItemLongClick below does nothing.
        return false;
    }

    @Override
    protected void onItemLongClick(int position, ImageView imageView, String data) {
    }

    @Override
    protected String getBitmapData(int position) {
        return getName(position);
    }

}
