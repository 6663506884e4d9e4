/*
 * Supplies the slideshow's list views, one ImageView per board name, each showing that board's
 * thumbnail. The constructor turns every name into a file Uri for its thumbnail path. getView then
 * reuses or builds an ImageView and starts an ImageLoaderTask to decode that Uri. Once the image
 * is shown, the board name is stored as the view's tag, so later getView calls skip reloading a
 * view that already shows the right board.
 */
package com.brilaria.nav.ges.slideshow;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brilaria.nav.ges.board.VisionBoard;
import com.brilaria.nav.ges.prefs.PrefsUtils;
import com.brilaria.nav.ges.util.async.ImageLoaderTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Adapter for the boards in the slideshow.
 * 
 */
public class SlideshowAdapter extends BaseAdapter {

    protected static final String TAG = "SlideshowAdapter";

    private final ArrayList<String> namesList;
    // Thumbnail file Uris, one per board name
    private final Uri uris[];

    private final Context context;

    public SlideshowAdapter(Context context) {
        // With no list given, the board names come from PrefsUtils.getNamesList.
        this(context, PrefsUtils.getNamesList(context));
    }

    public SlideshowAdapter(Context context, ArrayList<String> namesList) {
        this.context = context;
        this.namesList = namesList;

        final int size = this.namesList.size();
        // The array is sized once from the list, so uris[position] lines up with namesList only
        // while that list keeps the same names and size after construction.
        uris = new Uri[size];
        // Load file paths
        for (int i = 0; i < size; i++) {
            // getAbsoluteFile makes the Uri absolute even when getThumbnailPath returns a relative
            // path.
            uris[i] = Uri.fromFile(
                    new File(VisionBoard.getThumbnailPath(context, this.namesList.get(i))).getAbsoluteFile());
        }
    }

    @Override
    public int getCount() {
        return namesList.size();
    }

    @Override
    public String getItem(int position) {
        return namesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Loads the board's thumbnail off the file system into an ImageView.
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String name = namesList.get(position);
        Log.d(TAG, "Get view: " + name);
        ImageView image;
        // A recycled view that isn't an ImageView is dropped and a new one is built.
        if (convertView == null || !(convertView instanceof ImageView)) {
            Log.w(TAG, "Constructing ImageView");
            image = new ImageView(this.context);
        } else {
            image = (ImageView) convertView;
        }
        // The tag is set only after an image has loaded, so a recycled view already showing this
        // board keeps its bitmap, while an untagged view or one tagged with another name gets a
        // new load.
        if (!name.equals(image.getTag())) {
            Uri uri = uris[position];
            if (ImageLoaderTask.shouldMakeNewTask(image, uri)) {
                Log.d(TAG, "Starting task: " + name);
                new ImageLoaderTask<Uri>(image, uri) {

                    private final ContentResolver cr = context.getContentResolver();

                    @Override
                    protected Bitmap loadBitmap(Uri data) {
                        Bitmap bmp = null;
                        try {
                            bmp = MediaStore.Images.Media.getBitmap(cr, data);
                        } catch (IOException e) {
                            // On a failed read, bmp stays null and loadBitmap returns null.
                            e.printStackTrace();
                        }
                        return bmp;
                    }

                    @Override
                    protected void putImageInView(Bitmap result, ImageView imageView) {
                        super.putImageInView(result, imageView);
                        // Tagging after the base class has shown the bitmap marks the view as
                        // holding this board for the check in getView.
                        imageView.setTag(name);
                        Log.d(TAG, "Image loaded: " + name);
                    }
                }.execute();
            }
        }
        return image;
    }

}
