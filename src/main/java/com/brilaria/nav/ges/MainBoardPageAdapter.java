/*
 * Shows boards as pager pages, each decoding a full-size thumbnail from a path derived from the
 * board name. A click records the page's image view and path and starts the editor through the
 * starter. onResume reloads that single page once and clears the record, so it belongs after
 * returning from the editor. A long click asks for confirmation, then deletes the board from
 * preferences, notifies the deletion listener and re-sets the adapter on the pager. setViewPager
 * must therefore be called before any delete.
 */
package com.brilaria.nav.ges;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brilaria.nav.ges.board.VisionBoard;
import com.brilaria.nav.ges.board.VisionBoardActivity;
import com.brilaria.nav.ges.prefs.PrefsUtils;
import com.brilaria.nav.ges.util.ActivityStarter;
import com.brilaria.nav.ges.util.DeleteConfirmationPrompt;
import com.brilaria.nav.ges.util.GenericBoardPageAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class MainBoardPageAdapter extends GenericBoardPageAdapter {
    private static final String TAG = "MainBoardPageAdapter";

    private final Context context;
    /**
     * Optional; if it is missing, a deletion is only logged as an error.
     */
    private MyBoardsFragment.OnBoardDeletedListener deletedListener;
    private final ActivityStarter starter;
    /**
     * Set by a click and consumed once by onResume.
     */
    private ImageView editingView;
    private String editingData;
    private ViewPager viewPager;

    public MainBoardPageAdapter(FragmentManager fm, ActivityStarter starter,
            Context context, List<String> names) {
        super(fm, names, 0.80f);
        this.context = context;
        this.starter = starter;
    }

    @Override
    public Bitmap loadBitmap(String data) {
        FileInputStream fs = null;
        Bitmap b = null;
        try {
            fs = new FileInputStream(data);
            BitmapFactory.Options options = new BitmapFactory.Options();
            b = BitmapFactory.decodeStream(fs, null, options);
        } catch (IOException e) {
            b = null;
            e.printStackTrace();
        } finally {
            if (fs != null)
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return b;
    }

    @Override
    public String getBitmapData(int pos) {
        return VisionBoard.getThumbnailPath(context, getName(pos));
    }
    
    @Override
    public void onImageLoadBegin(ImageView iv) {
        // The page stays hidden until its bitmap arrives.
        iv.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onImageLoaded(ImageView iv, String data) {
        iv.setVisibility(View.VISIBLE);        
    }

    @Override
    protected void onItemClick(int pos, ImageView view, String data) {
        editingView = view;
        editingData = data;
        Intent intent = new Intent(context, VisionBoardActivity.class);
        intent.putExtra("com.brilaria.nav.ges.board.visionBoardName",
                getName(pos));
        // The request goes through the starter, so the result arrives wherever the starter routes
        // it.
        starter.startActivityForResult(intent, MyBoardsFragment.REQUEST_EDIT);
    }
    
    public void onResume() {
        // Both values must be present, and clearing them afterwards keeps later resumes from
        // reloading the same page again.
        if (editingView != null && editingData != null) {
            // reload the board that was opened for editing
            new BoardLoaderTask(this, editingView, editingData).execute();
            editingView = null;
            editingData = null;
        }
    }
    
    @Override
    protected void onItemLongClick(final int pos, ImageView view, String data){
        // Deletion runs only after the user confirms; pos is captured as final for the callback.
        new DeleteConfirmationPrompt(context, "board") {
            @Override
            protected boolean onDeleteConfirmed() {
                return deleteBoard(pos);
            }
        };
    }
    
    protected boolean deleteBoard(int pos) {
        String name = getName(pos);
        boolean result = PrefsUtils.deleteVisionBoard(context, name);
        // Nothing changes on failure; on success, viewPager must already be set.
        if ( result ){
            if ( deletedListener != null )
                deletedListener.onBoardDeleted(pos, name);
            else
                Log.e(TAG, "no OnBoardDeleteListener was set");
            
            // reset the adapter so the pager drops the deleted page
            viewPager.setAdapter(this);
        }
        return result;
    }
    
    /**
     * Receives the position and name of each deleted board.
     */
    public void setOnBoardDeletedListener(MyBoardsFragment.OnBoardDeletedListener l) {
        deletedListener = l;
    }

    /**
     * Needed by deleteBoard to refresh the pages after a deletion.
     */
    public void setViewPager(ViewPager p) {
        viewPager = p;
    }
}
