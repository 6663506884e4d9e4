/*
 * Loads a Typeface from an app asset path on a background thread, then applies it to the given
 * TextView on the main thread. If a ViewSwitcher was passed, it also shows the TextView in it, and
 * it then notifies the optional listener. Callers construct the task, may chain
 * setOnFontLoadedListener, then execute it with the asset path.
 */
package com.brilaria.nav.ges.board.text;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.ViewSwitcher;

class FontLoaderTask extends AsyncTask<String, Void, Typeface> {
    
    private final TextView view;
    private final Context c;
    private final ViewSwitcher vs;
    private OnFontLoadedListener listener;

    public FontLoaderTask(Context c, ViewSwitcher vs, TextView tv){
        this.c = c;
        this.vs = vs;
        this.view = tv;
    }
    
    public FontLoaderTask(Context c, TextView tv){
        this(c, null, tv);
    }

    public FontLoaderTask setOnFontLoadedListener(OnFontLoadedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected Typeface doInBackground(String... params) {
        // Only the first parameter is read, so the task must be executed with at least one asset
        // path, and any extra paths are ignored.
        return Typeface.createFromAsset(
                c.getAssets(),
                params[0]);
    }
    
    @Override
    protected void onPostExecute(Typeface result) {
        view.setTypeface(result);
        if(vs != null){
            // A result of -1 means the TextView is not a direct child of the switcher, so the
            // displayed child is left as it was.
            int index = vs.indexOfChild(view);
            if(index != -1){
                vs.setDisplayedChild(index);
            }
        }
        if(listener != null){
            listener.onFontLoaded();
        }
    }
    
    public static interface OnFontLoadedListener{
        void onFontLoaded();
    }

}
