/*
 * Keeps a folder of background images in the app cache and refreshes it from the server in three
 * chained steps. A get_base request lists background image URLs, LoadImage downloads the ones not
 * yet cached and scales them to the screen, and a get_colors request fetches colors. The
 * loadingColors flag decides which request getUrl builds and how setResult reads the reply, and
 * runningTask holds whichever step is in flight so cancelRefresh can stop it. The static methods
 * seed the cache from bundled drawables and list its files.
 */
package com.brilaria.nav.ges.net;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.util.UiUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.commons.net.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerBackgroundHelper implements ServerCom.Handler {
	private static final String URL_PREFIX = "https://www.app-server.example/scripts/api.php?args=";
	private static final String TAG = "ServerBackgroundHelper";
	
	private final Activity activity;
	/**
	 * False during the backgrounds request and true during the colors request; refreshBackgrounds
	 * resets it, so a new refresh always starts with backgrounds.
	 */
	private boolean loadingColors = false;
	private RefreshListener refreshListener;
	/**
	 * The ServerCom or LoadImage task now running, or null; setResult clears it when a reply
	 * arrives.
	 */
	private AsyncTask runningTask;
	
	public static interface RefreshListener{
		/**
		 * Called when the refresh starts
		 */
		public void onRefreshBegin();
		/**
		 * Called when backgrounds and colors are loaded, with the cached background paths followed by the colors.
		 */
		public void onRefreshComplete(boolean success, String[] uris);
		public void onRefreshCancel();
	}
	
	private static interface OnImagesLoadedListener{
		public void onImagesLoaded();
	}
	
	public ServerBackgroundHelper(Activity activity){
		this.activity = activity;
	}
	
	public void refreshBackgrounds(RefreshListener listener){
		refreshListener = listener;
		// The listener hears onRefreshBegin synchronously, before the first request starts.
		listener.onRefreshBegin();
		loadingColors = false;
		ServerCom s = new ServerCom(this);
		s.execute();
		runningTask = s;
	}
	
	@Override
	public String getUrl() {
		JSONObject j = new JSONObject();
		if(!loadingColors){
			 try {
			     j.put("action", "get_base");
			     j.put("type", "backgrounds");
			     j.put("end_img", "max");
			} catch (JSONException e) {
			     e.printStackTrace();
			}
		}
		else{
			try {
		         j.put("action", "get_colors");
		    } catch (JSONException e) {
		         e.printStackTrace();
		    }
		}
        String astring=j.toString();
        String encoded = new String(Base64.encodeBase64(astring.getBytes()));
        return URL_PREFIX + encoded;
	}

	@Override
	public void setResult(JSONObject j) {
		runningTask = null;
		if(!loadingColors){
			JSONArray ja = null;
			try {
				// A reply without an "images" array ends the refresh as failed; single entries
				// that aren't strings are skipped.
				ja = j.getJSONArray("images");
			} catch (JSONException e1) {
				e1.printStackTrace();
				refreshListener.onRefreshComplete(false, null);
				return;
			}
			final ArrayList<String> urls = new ArrayList<String>();
			for(int i = 0; i < ja.length(); i++){
				try {
					urls.add(ja.getString(i));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			// Without a cache all images are loaded, otherwise only the missing ones
			boolean doCheck = true;
			// Without a cache folder, initCache creates it and starts writing the default images
			// in the background, and every server image is downloaded, not only the missing ones.
			if(!getBackgroundCache(activity).exists()){
				doCheck = false;
				initCache(activity, false);
			}
			final OnImagesLoadedListener listener = new OnImagesLoadedListener(){

				@Override
				public void onImagesLoaded() {
					// The flag is set before execute, so the second request's getUrl builds
					// get_colors and its reply is read as colors.
					loadingColors = true;
					ServerCom s = new ServerCom(ServerBackgroundHelper.this);
					s.execute();
					runningTask = s;
				}
				
			};
			Log.d(TAG, "Downloading backgrounds...");
			//Filter for ones that don't exist
			final int count = urls.size();
			final ArrayList<String> urlsToLoad = new ArrayList<String>();
			for(int i = 0; i < count; i++){
				final String s = urls.get(i);
				final File f = LoadImage.getFile(activity, s);
				// A file counts as present by name only: the part of the URL after the last "/" is
				// looked up in the cache folder.
				if(!doCheck || !f.exists()){
					urlsToLoad.add(s);
				}
			}
			if(!urlsToLoad.isEmpty()){
				final String[] uris = new String[urlsToLoad.size()];
				urlsToLoad.toArray(uris);
				AsyncTask task = new LoadImage(activity, listener);
				task.execute(uris);
				runningTask = task;
			}
			else{
				// With nothing to download, the colors request starts at once.
				Log.e(TAG, "No Backgrounds to download");
				listener.onImagesLoaded();
			}
		}
		else{
			try {
				JSONArray ja = j.getJSONArray("colors");
				final File background_cache = getBackgroundCache(activity);
				final File[] backgrounds = background_cache.listFiles();
				final int backgroundsCount = backgrounds.length;
				// Cached file paths come first and colors after them. With 3 cached files and 2
				// colors, the array has 5 entries and the colors sit at 3 and 4; each color string
				// loses its first character.
				final String[] uris = new String[ja.length() + backgroundsCount];
				for(int i = 0; i < backgroundsCount; i++){
					uris[i] = backgrounds[i].getAbsolutePath();
				}
				for(int i = 0; i < ja.length(); i++){
					uris[i + backgroundsCount] = ja.getString(i).substring(1);
				}
				refreshListener.onRefreshComplete(true, uris);
			} catch (JSONException e) {
				e.printStackTrace();
				refreshListener.onRefreshComplete(false, null);
			}
		}
	}

	/**
	 * Decodes each URI into a bitmap, scales it down to cover 1.5 times the screen size, and
	 * writes it as a JPEG into the background cache, one file per URI.
	 */
	private static class LoadImage extends AsyncTask<String, Void, Void>{
		private final Activity activity;
		private final OnImagesLoadedListener listener;
		private final String[] names;
		
		public LoadImage(Activity activity, OnImagesLoadedListener listener){
			this(activity, listener, null);
		}
		
		/**
		 * @param names null if the file names should be taken from the uris
		 */
		public LoadImage(Activity activity, OnImagesLoadedListener listener, String[] names){
			this.activity = activity;
			this.names = names;
			this.listener = listener;
		}
		
		@Override
		protected Void doInBackground(String... uris) {
			// An empty argument list, or a names array of a different length, throws before any
			// file is written.
			if(uris.length == 0){
				throw new IllegalArgumentException("LoadImage.execute() is being called with no parameters!");
			}
			final int count = uris.length;
			final boolean hasNames = names != null;
			if(hasNames && names.length != count){
				throw new IllegalArgumentException("names.length and uris.length don't match");
			}
	        for(int i = 0; i < count; i++){
	        	InputStream in = null;
	    		OutputStream out = null;
				try {
		        	Uri imageUri = Uri.parse(uris[i]);
					in = UiUtils.openInputStreamFromUri(imageUri, activity);
		    		Bitmap bmp = BitmapFactory.decodeStream(in);
		    		in.close();
		    		// A stream that doesn't decode is reported as an IOException and logged, and
		    		// the loop moves on to the next URI.
		    		if(bmp == null) throw new IOException("Not an image: " + uris[i]);
		    		int width = (int) (UiUtils.getWidth(activity) * 1.5);
		    		int height = (int) (UiUtils.getHeight(activity) * 1.5);
		    		final double wscale = width / (double) bmp.getWidth();
		    		final double hscale = height / (double) bmp.getHeight();
		    		// The larger of the two scale factors wins, so the result covers both target
		    		// sides. With 1080×1920 from UiUtils the target is 1620×2880; a 4000×4000
		    		// image gives wscale 0.405 and hscale 0.72, so the target becomes 2880×2880
		    		// and the image is scaled down.
		    		if(hscale > wscale) {
		    			width = (int) (bmp.getWidth() * hscale);
		    		}
		    		else {
		    			height = (int) (bmp.getHeight() * wscale);
		    		}
		    		//Scale down when larger than needed, then compress
		    		File file;
		    		if(hasNames){
		    			file = new File(getBackgroundCache(activity), names[i]);
		    		}
		    		else{
		    			file = getFile(activity, uris[i]);
		    		}
		    		out = new BufferedOutputStream(new FileOutputStream(file, false));
		    		// An image no wider than the target is written at its own size and never
		    		// scaled up.
		    		if(width < bmp.getWidth()){
		    			final Bitmap resized = Bitmap.createScaledBitmap(bmp, width, height, true);
		    			bmp.recycle();
		    			resized.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    			resized.recycle();
		    		}
		    		else{
		    			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    			bmp.recycle();
		    		}
		    		Log.d(TAG, "Compressed bitmap");
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(out != null){
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(in != null){
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				System.gc();
				// Cancellation is checked only between images. A cancelled task doesn't run
				// onPostExecute, so the listener and the colors request are skipped.
				if(isCancelled()){
					break;
				}
				
	        }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			if(listener != null){
				listener.onImagesLoaded();
			}
		}
		
		public static Uri getFileUri(Context c, String inUri){
			return Uri.fromFile(getFile(c, inUri));
		}
		
		public static File getFile(Context c, String inUri){
			// For example, ".../images/sky.jpg" maps to "sky.jpg" in the cache folder.
			String name = inUri.substring(inUri.lastIndexOf("/") + 1);
			return new File(getBackgroundCache(c), name);
		}
	}
	
	/**
	 * Returns the URI of the default background
	 */
	public static Uri getDefaultBackgroundUri(Context c){
		// Returns the first non-directory file in the listing, and a cache folder with no files
		// throws. A missing folder is filled from the defaults when the context is an Activity,
		// blocking until the files are written.
		final File cache = getBackgroundCache(c);
		if(cache.exists()){
			for(File file : cache.listFiles()){
				if(!file.isDirectory()){
					return Uri.fromFile(file);
				}
			}
			throw new IllegalStateException("Cache is empty!");
		}
		else{
			if(c instanceof Activity){
				return initCache((Activity) c, true);
			}
			else{
				Log.e(TAG, "Unable to create cache, c is not an Activity");
				return null;
			}
		}
	}
	
	/**
	 * Initializes the cache with the default images. Returns the URI for the first default image,
	 * or null if the cache already exists
	 */
	public static Uri initCache(Activity c, boolean waitForFinish){
		// Only a missing folder triggers seeding. The drawables in default_backgrounds become
		// android.resource URIs, and LoadImage writes them under the file names in
		// default_background_names.
		final File cache = getBackgroundCache(c);
		if(!cache.exists()){
			cache.mkdir();
			final Resources res = c.getResources();
			final TypedArray ta = res.obtainTypedArray(R.array.default_backgrounds);
			final String[] names = res.getStringArray(R.array.default_background_names);
			final String[] uris = new String[ta.length()];
			for(int i = 0; i < ta.length(); i++){
				final int resourceId = ta.getResourceId(i, 0);
				final String filename = res.getResourceEntryName(resourceId);
				final String uri = "android.resource://" + c.getPackageName() + "/drawable/" + filename;
				uris[i] = uri;
			}
			ta.recycle();
			LoadImage task = new LoadImage(c, null, names);
			task.execute(uris);
			// get() blocks the calling thread until every default image is written; with false,
			// the files appear later in the background.
			if(waitForFinish){
				try {
					task.get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			return LoadImage.getFileUri(c, uris[0]);
		}
		else{
			return null;
		}
	}
	private static File getBackgroundCache(Context c){
		return new File(c.getCacheDir(), "backgrounds/");
	}
	
	public static Uri[] getUris(Context c){
		// Same folder as getBackgroundCache; subfolders are left out, and an absent folder throws.
		final File cache = new File(c.getCacheDir(), "backgrounds/");
		if(cache.exists()){
			final File[] files = cache.listFiles(new FileFilter(){
				@Override
				public boolean accept(File f) {
					return !f.isDirectory();
				}
			});
			final int count = files.length;
			final Uri[] uris = new Uri[count];
			for(int i = 0; i < count; i++){
				uris[i] = Uri.fromFile(files[i]);
			}
			return uris;
		}
		else{
			throw new IllegalStateException("Cache is not initialized!");
		}
	}

	public void cancelRefresh() {
		Log.d(TAG, "cancelRefresh");
		// Does nothing when no task is running, for instance after the colors reply has arrived;
		// otherwise the task is interrupted and the listener is told of the cancel.
		if(runningTask != null){
			Log.d(TAG, "runningTask != null");
			runningTask.cancel(true);
			runningTask = null;
			if(refreshListener != null){
				Log.d(TAG, "refreshListener != null");
				refreshListener.onRefreshCancel();
			}
		}
	}
}
