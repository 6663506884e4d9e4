package com.brilaria.nav.ges.util.async;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.brilaria.nav.ges.R;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask for loading images. Performs all work in doInBackground, and
 * registers itself in the specified View's tag so that a later task for other
 * data can cancel it.
 *
 * @param <Data> The type of data used to identify the image the task is loading.
 */
public abstract class ImageLoaderTask<Data> extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Cancels the task referenced by iv's tag, or returns false if that task is
     * already loading the same data. Must be queried about whether a new task
     * should be made or not.
     *
     * @param iv The view to query for tasks.
     * @param data The data the task will be using.
     *
     * @return Whether a task should be made or not.
     */
    public static boolean shouldMakeNewTask(View iv, Object data) {
        // Only the task registered in the view's tag is considered. Equal data reuses the running
        // task; different data cancels it. The running task's data must be non-null for equals to
        // be called.
        boolean shouldMake = true;
        Object oldTag = iv.getTag(R.id.tag_image_loading);
        if (oldTag != null && oldTag instanceof ImageLoaderTask) {
            ImageLoaderTask<?> currentTask = (ImageLoaderTask<?>) oldTag;
            if (currentTask.data.equals(data)) {
                shouldMake = false;
            } else { // cancel and make a new one
                currentTask.cancel(true);
            }
        }
        return shouldMake;
    }

    /**
     * A weak reference, so a pending task does not keep the view alive.
     */
    private final WeakReference<ImageView> ref;
    private final Data data;

    public ImageLoaderTask(ImageView iv, Data data) {
        ref = new WeakReference<ImageView>(iv);
        this.data = data;
        // Replaces any earlier registration, so shouldMakeNewTask must run first to cancel the
        // earlier task.
        iv.setTag(R.id.tag_image_loading, this);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return loadBitmap(data);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        ImageView iv = getImageView();
        // Only the task still registered may touch the view, so a superseded result is dropped.
        // Clearing the tag lets the next request start fresh. A null result leaves the current
        // image in place.
        if (iv != null && iv.getTag(R.id.tag_image_loading) == this) {
            if (result != null) putImageInView(result, iv);
            iv.setTag(R.id.tag_image_loading, null);
        }
    }

    protected void putImageInView(Bitmap result, ImageView iv) {
        iv.setImageBitmap(result);
    }

    protected abstract Bitmap loadBitmap(Data data);

    protected ImageView getImageView() {
        return ref.get();
    }

    protected Data getData() {
        return data;
    }
}
