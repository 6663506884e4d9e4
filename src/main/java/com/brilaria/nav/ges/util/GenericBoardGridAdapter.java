/*
 * Base grid adapter for boards identified by name. It caches one view per name through weak
 * references and loads each thumbnail with an asynchronous task, while subclasses decide how
 * bitmaps are produced and shown. getView ignores the recycled view Android passes in and reuses
 * the cached view for that name. It reloads the image only when the view is new or its position
 * was flagged by flagForUpdate. Deleting removes the name, its cached view and the stored board;
 * moving persists the new order and redraws.
 */
package com.brilaria.nav.ges.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brilaria.nav.ges.MyBoardsFragment;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.prefs.PrefsUtils;
import com.brilaria.nav.ges.util.async.ImageLoaderTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class GenericBoardGridAdapter extends BaseAdapter {
	protected static final String TAG = "MainBoardAdapter";
	
	/**
	 * Position whose thumbnail must reload on its next getView, or -1 for none; only one can be
	 * pending, so a second flag replaces the first.
	 */
	private int flaggedForUpdate  = -1;
	private ArrayList<String> names;
	/**
	 * Cached view per board name; weak references let views be collected, leaving stale entries
	 * that garbageCollect prunes.
	 */
	private final HashMap<String, WeakReference<View>> map;
	private final Context c;
	private MyBoardsFragment.OnBoardDeletedListener deletedListener;
	
	public GenericBoardGridAdapter(Context c, ArrayList<String> names) {
		this.names = names;
		this.c = c;
		map = new HashMap<String, WeakReference<View>>(names.size());
	}
	
	/**
	 * Keys are gathered first and removed afterwards, because removing while iterating the entry
	 * set would throw ConcurrentModificationException.
	 */
	public void garbageCollect() {
		LinkedList<String> keysToRemove = new LinkedList<String>();
		
		for(Map.Entry<String, WeakReference<View>> entry : map.entrySet()) {
			WeakReference<View> ref = entry.getValue();
			if(ref.get() == null) {
				keysToRemove.add(entry.getKey());
			}
		}
		
		for(String key : keysToRemove) {
			map.remove(key);
		}
	}
	
	public void garbageCollectAsync() {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				garbageCollect();
				return null;
			};
		}.execute();
	}
	
	protected String getName(int position) {
		return names.get(position);
	}
	
	public int getIndexOfName(String name) {
		return names.indexOf(name);
	}
	
	@Override
	public View getView(int position, View unused, ViewGroup parent) {
		View convertView = null;
		String name = names.get(position);
			
		WeakReference<View> ref = map.get(name);
		if(ref != null) {
			convertView = ref.get();
		}
		
		// Example: after flagForUpdate(3), getView(3) on a cached view has modified true and
		// newView false, so onImageLoadBegin receives modified true and the thumbnail reloads.
		boolean modified = (flaggedForUpdate == position);
		boolean newView = false;
		
		if(convertView == null) {
			
			// A reference whose view was collected is dropped before a replacement is inflated.
			if(ref != null) {
				map.remove(name);
			}
			
			convertView = View.inflate(c, R.layout.board_chooser_element, null);
			newView = true;
		}
		convertView.setTag(name);
	
		ImageView iv = (ImageView) convertView.findViewById(R.id.board_thumbnail);
				
		if(modified || newView) {
			String data = getBitmapData(position);
			if(ImageLoaderTask.shouldMakeNewTask(iv, data)) {
				onImageLoadBegin(iv, modified && !newView, convertView);
				new BoardLoaderTask(this, iv, convertView, data).execute();
				Log.d(TAG, "Loading board " + position);
			}
			else {
				Log.d(TAG, "Not creating new task");
			}
			
			// The flag is cleared and the view recached even when no task was started.
			flaggedForUpdate = -1;
			map.put(name, new WeakReference<View>(convertView));
		}
		
		return convertView;
	}
	
	/**
	 * Returns the cached view without creating one; null when the position was never shown or its
	 * view was collected.
	 */
	public View getViewAt(int position) {
		String name = names.get(position);
		WeakReference<View> ref = map.get(name);
		return (ref != null) ? ref.get() : null;
	}
	
	@Override
    public boolean areAllItemsEnabled() 
    {
    	return true;
    }
	
	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public String getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	public ArrayList<String>getNames(){
		return this.names;
	}
	/**
	 * Cached views stay keyed by name, so boards that survive the refresh keep their views.
	 */
	public void refresh(ArrayList<String> names) {
		this.names = names;
		notifyDataSetChanged();
	}
	
	public void setOnBoardDeletedListener(MyBoardsFragment.OnBoardDeletedListener listener) {
		this.deletedListener = listener;
	}
	
	/**
	 * The name and cached view are removed before the stored board is deleted, and they stay
	 * removed even if deletion fails; the listener hears only of successes, with the old position.
	 */
	public boolean deleteBoard(int pos) {
		String name = names.remove(pos);
		map.remove(name);
		boolean success = PrefsUtils.deleteVisionBoard(c, name);
		if(success) {
			if(deletedListener != null) {
				deletedListener.onBoardDeleted(pos, name);
			}
			else {
				Log.e(TAG, "no OnBoardDeleteListener was set");
			}
		}
		return success;
	}

	/**
	 * Remove happens before insert, so newPos indexes the shortened list: moving 0 to 2 in [a, b,
	 * c] gives [b, c, a].
	 */
	public void moveBoard(int oldPos, int newPos) {
		names.add(newPos, names.remove(oldPos));
		PrefsUtils.commitNamesList(c, names);
		
		notifyDataSetChanged();
	}
	
	public void flagForUpdate(int position) {
		flaggedForUpdate = position;
	}
	
	/**
	 * modified is true only when an existing cached view is reloaded rather than newly inflated.
	 */
	public abstract void onImageLoadBegin(ImageView iv, boolean modified, View root);
	public abstract void onImageLoaded(ImageView iv, String data, View root);
	public abstract Bitmap loadBitmap(String data);
	public abstract String getBitmapData(int position);
	
	/**
	 * Delegates bitmap creation to the adapter, then reports the filled image view together with
	 * its root view.
	 */
	private static class BoardLoaderTask extends ImageLoaderTask<String> {
		private View view;
		private final GenericBoardGridAdapter adapter;
		
		public BoardLoaderTask(GenericBoardGridAdapter adapter, ImageView iv, View root, String data) {
			super(iv, data);
			view = root;
			this.adapter = adapter;
		}

		@Override
		protected Bitmap loadBitmap(String data) {
			return adapter.loadBitmap(data);
		}
		
		@Override
		protected void putImageInView(Bitmap result, ImageView iv) {
			super.putImageInView(result, iv);
			adapter.onImageLoaded(iv, getData(), view);
		}
	};
	

    
}
