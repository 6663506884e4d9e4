/*
 * Lets the user run a server-backed image search, page through thumbnail results in a grid and
 * pick one or several images, which are saved locally and returned as URIs to the caller. Four
 * parallel lists (thumbnail URL, full URL, saved URI, selected flag) share one index per result;
 * setJSONData appends to all four, renewState clears them, and the click handlers, LoadFull and
 * finishUp read them by position. A search goes search → Login.ensureLogin → getContent →
 * ServerCom → setJSONData, and scrolling near the end calls getContent again with the next start
 * offset. Past queries are kept as a JSON array in shared preferences and fed back as autocomplete
 * suggestions.
 */
package com.brilaria.nav.ges.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.board.VisionBoardActivity;
import com.brilaria.nav.ges.net.Login.OnLoginListener;
import com.brilaria.nav.ges.net.ServerCom.ErrorHandler;
import com.brilaria.nav.ges.net.ServerCom.Handler;
import com.brilaria.nav.ges.util.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.net.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bing extends Activity {

	/**
	 * Result key; finishUp puts the selected URI list under this same string literal in multi-pick
	 * mode.
	 */
	public static final String EXTRA_RETURN_URIS = "com.brilaria.nav.ges.URIS";
	public static final String EXTRA_PICK_MULTIPLE = "Bing.PICK_MULTIPLE";
	
	/**
	 * Saved URI of the picked image in single-pick mode; set by LoadFull just before finishUp,
	 * which parses it into the result data.
	 */
	protected String singleUri;
	
	/**
	 * Count of results received for the current query; it is sent as the start offset of the next
	 * page and caps paging at 105.
	 */
	private int resultNum = 0;
	
	/**
	 * The next four lists are parallel: index i of each belongs to the same result, so they must
	 * only grow together in setJSONData and be cleared together in renewState.
	 */
	private ArrayList<String> thumbUrls = new ArrayList<String>();
	private ArrayList<String> fullUrls = new ArrayList<String>();
	
	/**
	 * Null until LoadFull has saved the full image for that position; LoadFull also leaves it null
	 * if neither image could be loaded.
	 */
	private ArrayList<String> uris = new ArrayList<String>();
	private ArrayList<Boolean> states = new ArrayList<Boolean>();
	/**
	 * Set once the user presses Done while selected images are still loading, so LoadFull calls
	 * finishUp when the last one arrives.
	 */
	private boolean isWaiting = false;
	private ProgressDialog progressDialog;
	
	private AutoCompleteTextView searchBox;
	private GridView grid;
	private Button button;
	private ImageAdapter imageAdapter;
	private ArrayList<String> suggestions = new ArrayList<String>();
	private SharedPreferences prefs;
	
	private boolean pickMultiple;
	/**
	 * Paging gate: cleared before each getContent so scroll events cannot start a second request,
	 * and set again only when setJSONData parses a page successfully.
	 */
	private boolean continueOn = true;
	private String vbName;
	
	/**
	 * Estimated top of the visible window in adapter positions; getView moves it while scrolling
	 * and uses it to decide whether a recycled view can be kept.
	 */
	private int topNum = 0;
	private boolean isNew = true;

    /**
     * Limits the network error toast to one per activity instance; renewState does not reset it.
     */
    private boolean hasHadError = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bing);

        searchBox = (AutoCompleteTextView) findViewById(R.id.textbox);
        grid = (GridView) findViewById(R.id.grid);
        button = (Button) findViewById(R.id.button);
        
        Intent intent = getIntent();
        // Multi-pick is the default when the caller passes no flag.
        pickMultiple = intent.getBooleanExtra("Bing.PICK_MULTIPLE", true); 
        vbName = intent.getStringExtra("com.brilaria.nav.ges.board.visionBoardName");

	
		// Key "json" holds every submitted query in submission order, duplicates included, so the
		// newest queries are at the end.
		prefs = getSharedPreferences("OLD_QUERIES", Context.MODE_PRIVATE);
		
		if (prefs.contains("json")) {
			try {
				JSONArray js = new JSONArray(prefs.getString("json", ""));
				// Walks from the newest entry backwards, skipping duplicates, until min(10,
				// length) suggestions are collected or the array runs out; e.g. ["a","b","a"] has
				// a target of 3 and yields ["a","b"] when the index reaches -1.
				for (int index = js.length() - 1; 
						suggestions.size() < Math.min(10, js.length()) && index >= 0;
						index--) {
					
					boolean isPresent = false;
					for (int i = 0; i < suggestions.size(); i++) {					
						if (suggestions.get(i).equals(js.getString(index))) {
							isPresent = true;
							break;
						}
					}
					
					if (!isPresent) {
						suggestions.add(js.getString(index));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		searchBox.setAdapter(new ArrayAdapter<String>(this, R.layout.a_text_view, suggestions));
		searchBox.setOnItemClickListener(new OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> ad, View v, int pos, long id) {			
				// Copies the chosen suggestion into the box (this also triggers renewState through
				// the text watcher) and then runs the search immediately.
				searchBox.setText(((TextView) v).getText().toString());
				search(null);
			}
			
		});
		
		/**
		 * When an image is selected for multi-select, re-color the image
		 */
		if (pickMultiple) {
			grid.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					
					// Toggles the selected flag for this position; getView repaints from the same
					// flag when the view is rebuilt.
					boolean state = !states.get(position);
					states.set(position, state);
					
					/*
					 * getResources....etc gets a color from colors.xml and sets 
					 * 		the background to that color
					 */
					if (state) {
						v.setBackgroundColor(getResources().getColor((R.color.vb_theme_selected_highlight)));
					}
					else {
						v.setBackgroundColor(getResources().getColor((R.color.transparent)));
					}
					
					/*
					 * If you selected the image and the full image is not
					 * 		loaded, then call loadFull
					 */
					if (uris.get(position) == null) {
						// Starts the full-size download as soon as an image is selected, so it is
						// usually ready when Done is pressed; deselecting does not cancel or
						// discard it.
						loadFull(position);
					}
				}
			});
			
		} else {
			
			/**
			 * If you are only picking one image, mark it as selected and
			 * 		load the full image
			 */
			grid.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					// In single-pick mode a tap always selects; the selection is finished from
					// LoadFull rather than from here.
					states.set(position, true);
					if (uris.get(position) == null) {
						loadFull(position);
						// The dialog is assigned after execute, but onPostExecute runs on the main
						// thread only after this handler returns, so LoadFull always finds
						// progressDialog set.
						progressDialog = ProgressDialog.show(Bing.this, "", "Loading image...");
					}
				}
			});
		}
		
		// when the scroll reaches a certain point, call getContent
		grid.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				if (totalItemCount > 0) {
					
					if (continueOn) {
						// Fetches when the last visible item is within three of the end; e.g. 15
						// items, first visible 6, 6 visible: 12 >= 12 starts the next page.
						if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 
								&& continueOn
								&& resultNum < 105) {
							
							// Cleared first so later scroll callbacks during the request do not
							// queue more fetches.
							continueOn = false;
							getContent();
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {				
				// Any edit to the query discards the current results and turns the button back
				// into Search.
				renewState();
			}
		});
		
		searchBox.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView tv, int actionid, KeyEvent event) {
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
				
				// The keyboard's action key behaves the same as the button.
				search(null);
				
				return true;
			}
			
		});
		
		// set the counter for the result num
		resultNum = 0;
		// Paired with the end call in onPause.
		MWSmartPushUtil.start(this);
    }

    @Override
    protected void onPause() {
    	MWSmartPushUtil.end(this);
    	super.onPause();
    }
	
	public void search(View unused) {
		
		/*
		 * If you're just waiting for the images to download before sending the intent
		 * 		back, then do that
		 */
		if (!isSearch && pickMultiple) {
    		// In multi-pick mode with the button showing Done, it finishes at once if every
    		// selected image already has a saved URI, otherwise it waits with a dialog for
    		// LoadFull.
    		boolean isComplete = true;
    		for (int i = 0; i < states.size(); i++) {
    			if (states.get(i) && uris.get(i) == null) {
    				isComplete = false;
    				break;
    			}
    		}
    		if (isComplete) {
    			finishUp();
    		} else {
        		// Waiting is flagged before the dialog is shown, and LoadFull dismisses that
        		// dialog when the last selected image arrives.
        		isWaiting = true;

        		progressDialog = ProgressDialog.show(Bing.this, "", "Loading images...");
    		}
    		return;
		}

		// The search runs only after a login succeeds; cancelling the login leaves the state
		// unchanged.
		Login.ensureLogin(this, new OnLoginListener() {
			
			@Override
			public void onImageLoaded() {}

			@Override
			public void onLogin() {
				
				/* if you're searching, 
				 * 			set isSearch to false, 
				 * 			change button text to done, 
				 * 			and set up the suggestions and searchBox
				 */
				if(isSearch) {
					// Flipping isSearch makes the next button press take the Done branch above in
					// multi-pick mode.
					isSearch = false; 
					button.setText("Done");
					
					String term = searchBox.getText().toString();
					Editor editor = prefs.edit();
		    		// Appends the term to the persisted history; duplicates are stored and only
		    		// removed when suggestions are rebuilt in onCreate.
		    		if (prefs.contains("json")) {
		    			try {
		    				JSONArray temp = new JSONArray(prefs.getString("json", "")); 
		    				temp.put(term);
		    				editor.putString("json", temp.toString());
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    			}
		    		} else {
		    			JSONArray temp = new JSONArray();
		    			temp.put(term);
		    			editor.putString("json", temp.toString());
		    		}
		    		editor.apply();
		    		
		    		boolean isPresent = false;
		    		for (int i = 0; i < suggestions.size(); i++) {
		    			if (term.equals(suggestions.get(i))) {
		    				isPresent = true;
		        			break;
		    			}
		    		}
		    		if (!isPresent) {
			    		// Once the list holds 10 entries, a new term overwrites the first entry
			    		// instead of growing the list.
			    		if (suggestions.size() == 10) {
			    			suggestions.set(0, term);
			    		} else {
			    			suggestions.add(term);
			    		}
		    		}
		    		
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		    		
		    		// Starts the first page; resultNum is 0 here because the text change that
		    		// preceded the search ran renewState.
		    		getContent();
		    	}
			}
			
			@Override
			public void onCancel() { }			
		});
	}

    /**
     * True while the button means Search; false after a query has run, until the text changes
     * again.
     */
    private boolean isSearch = true;
	public void onError(int errorCode) {

        // Called by LoadImage for each failed thumbnail, so only the first failure is shown to the
        // user.
        if(!hasHadError) {
            Toast.makeText(Bing.this, "Error " + errorCode + ". Please check your network connection.", Toast.LENGTH_LONG).show();
            hasHadError = true;
        }

	}
	
	// get json data from server
	private void getContent() {
		
		// handler for the ServerCom
		Handler handler = new Handler() {
			
			@Override
			public void setResult(JSONObject js) {
				setJSONData(js);
			}
			
			@Override
			public String getUrl() {
				// Builds the request at the time ServerCom asks for the URL, so it reads the
				// current query text and resultNum.
				JSONObject json = new JSONObject();
		
				try {
					json.put("action", "image_search");
					json.put("email", PasswordHolder.email);
					json.put("password", PasswordHolder.password);
					json.put("query", searchBox.getText().toString());
					// The offset is sent as a string; resultNum grows by each page's length in
					// setJSONData.
					json.put("start", Integer.toString(resultNum));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The whole JSON request is Base64-encoded into the single args query parameter.
				return "https://api.example/scripts/api.php?args=" + new String(Base64.encodeBase64(json.toString().getBytes()));
			}
		};
		
		// error handler for the ServerCom
		ErrorHandler errorHandler = new ErrorHandler() {

			@Override
			public void onError(String msg) {
				// Request failures are only logged; continueOn stays false, so scrolling fetches
				// nothing more until the query text changes.
				Log.i("ERRORINVB", "Error is: " + msg);
			}
		};
		
		// execute handlers and connect to the server
		(new ServerCom(handler, errorHandler)).execute();
		
	}
	
	// load the full version of the image
	private void loadFull(int pos) {
		(new LoadFull(pos)).execute(fullUrls.get(pos), thumbUrls.get(pos));
	}
	
	// return intent
	private void finishUp() {
		
		// In multi-pick mode with nothing selected, an empty OK result with no URI extra is
		// returned.
		Intent intent = new Intent();
		
		/*
		 * if you're selecting multiple images, send back uris of pictures
		 * else, just send back the singleUri
		 */
		if (pickMultiple) {
			ArrayList<String> selectedUris = new ArrayList<String>();
	
			for (int i = 0; i < states.size(); i++) {
				// Returns without finishing if any selected image is still unsaved; callers check
				// completeness first, so this normally does not trigger.
				if (states.get(i) && uris.get(i) == null) return;
				
				if (uris.get(i) != null && states.get(i))
					selectedUris.add(uris.get(i));
			}
			
			if (selectedUris.size() != 0) {
				Log.i("GoogleImages", selectedUris.toString());
				intent.putStringArrayListExtra("com.brilaria.nav.ges.URIS", selectedUris);
			}
		}
		
		else {
			// Single-pick mode relies on LoadFull calling this only with a non-null singleUri.
			intent.setData(Uri.parse(singleUri));
		}
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// get the urls out of the JSONObject js
	private void setJSONData(JSONObject js) {
		// get the results array
		JSONArray results;
		
		try {
			// Results are expected at bossresponse.images.results; if any level is missing, paging
			// stops for this query.
			JSONObject bossResponse = js.getJSONObject("bossresponse");
			JSONObject images = bossResponse.getJSONObject("images");
			results = images.getJSONArray("results");
		} catch (JSONException e1) {
			// Leaving continueOn false stops further scroll-triggered fetches until renewState.
			continueOn = false;

			return;
		}
		
		// set the urls from the JSONObject
		try {
			// Each result adds one entry to all four parallel lists: unsaved URI (null) and
			// unselected (false).
			for (int i = 0; i < results.length(); i++) {
				thumbUrls.add(results.getJSONObject(i).getString("thumbnailurl"));
				fullUrls.add(results.getJSONObject(i).getString("clickurl"));
				uris.add(null);
				states.add(false);
			}
			
			// Advances the offset by the actual page size, so a short page still lines up the next
			// start correctly.
			resultNum += results.length();
		} catch (JSONException e) {
			continueOn = false;

			return;
		}
		
		// create imageAdapter if it doesn't exist
		if (imageAdapter == null) {
			imageAdapter = new ImageAdapter(this, thumbUrls);
			grid.setAdapter(imageAdapter);
		} else {
			imageAdapter.notifyDataSetChanged();
		}

		// Re-enables paging only after the new items are in the adapter.
		continueOn = true;
	}
	
	// reset all the variables 
	private void renewState() {
		// Resets every per-query field so the next search starts from offset 0 with empty parallel
		// lists; the adapter keeps the same thumbUrls list object and just redraws it empty.
		resultNum = 0;
		isSearch = true;
		button.setText("Search");
		uris.clear();
		states.clear();
		isWaiting = false;
		thumbUrls.clear();
		fullUrls.clear();
		isNew = true;
		continueOn = true;
		if (imageAdapter != null)
			imageAdapter.notifyDataSetChanged();
	}
	
	// class that handles creating and recycling views
	private class ImageAdapter extends BaseAdapter {

		/**
		 * The same list object as thumbUrls, so clearing or appending to it in the activity
		 * changes getCount directly.
		 */
		ArrayList<String> urls;
		Context context;
		
		/**
		 * Construct with url list
		 * @param c context 
		 * @param urls list of urls
		 */
		public ImageAdapter(Context c, ArrayList<String> urls) {
			context = c;
			this.urls = urls;
		}
		
		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Object getItem(int pos) {
			// Items are identified only by position; callers index the activity's lists directly.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View cv, ViewGroup group) {

			ImageView iv;
			
			// if a new quadrant is reached, set isNew
			isNew = isNew ? true : pos >= 9;
			
			
			/*
			 * if you should not create new imageViews (i.e. you're recycling)
			 * 		then reuse the given view
			 * else completely create imageView
			 */
			if (!((topNum - 9 > pos || topNum < pos + 3) || cv == null || isNew)) {
				// Keeps the recycled view only when isNew is false, convertView exists and pos
				// lies between topNum-9 and topNum-3 (e.g. topNum 15 keeps positions 6 to 12);
				// otherwise a fresh ImageView is built and a LoadImage download starts.
				iv = (ImageView) cv;
			} else {
				iv = (new ImageView(context));
				iv.setImageResource(R.drawable.loading);
				
				iv.setLayoutParams(new GridView.LayoutParams(UiUtils.getWidth((Activity) context) / 3, 
						 UiUtils.getHeight((Activity) context) / 4));
				
				iv.setScaleType(ScaleType.CENTER_INSIDE);
				
				(new LoadImage(iv)).execute(urls.get(pos));
			}
			
			// set the topNum if necessary
			if (topNum < pos && pos % 3 == 0) {
				// Scrolling down: at a row start past topNum it moves to that row's end, e.g. pos
				// 12 with topNum 9 gives 15.
				topNum = pos + 3;
			} else if (topNum > pos + 12 && pos % 3 == 1) {
				// Scrolling up: when topNum is more than 12 past a row's middle cell it pulls
				// back, e.g. pos 4 with topNum 18 gives 15.
				topNum = pos + 11;
			}
			
			// re color if necessary
			int blue = states.get(pos) ? 0xa060a0ff : 0xffffff;
			// The background follows the selection flag, so rebuilt and recycled views show the
			// current selection.
			iv.setBackgroundColor(blue);
			return iv;
		}
		
	}
	
	// load the full version of the bitmap
	private class LoadFull extends AsyncTask<String, Integer, Bitmap> {

		/**
		 * Index into the parallel lists; checked again in onPostExecute because the lists may have
		 * been replaced.
		 */
		int pos;
		String url;
		
		public LoadFull(int pos) {
			this.pos = pos;
		}
		
		@Override
		protected Bitmap doInBackground(String... urls) {
			
			Bitmap bm = null;
			// Stores the requested full URL so onPostExecute can tell whether the list entry at
			// pos still belongs to this load.
			url = urls[0];
			
			// load full url
			try {
				// Tries the full-size image first; an IOException falls back to the thumbnail URL
				// passed as the second argument.
				bm = UiUtils.scaleBitmap(Bing.this, Uri.parse(urls[0]));
			} catch (IOException e) {
				// if that doesn't work, get the thumbnail url and use that
					try {
						bm = UiUtils.scaleBitmap(Bing.this, Uri.parse(urls[1]));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
			}
			
			return bm;
		}

		
		@Override
		protected void onPostExecute(Bitmap bmp) {
			// A new search may have replaced the list since this load began
			if (uris.size() <= pos || !url.equals(fullUrls.get(pos))) return;
			
			// Left null when no bitmap was decoded; in that case the position is deselected so
			// completeness checks do not wait on it.
			String uri = null;
			
			// save if you got a valid bitmap
			if (bmp != null) 
				uri = VisionBoardActivity.saveBitmapLocally(Bing.this, vbName, bmp).toString();
			else
				states.set(pos, false);
			
			
			// if you pick one just send back intent immediately
			if (!pickMultiple) {
				// A null URI keeps the picker open after the dialog closes, so the user can tap
				// another image.
				singleUri = uri;
				progressDialog.dismiss();
				if (uri != null) // else neither image loaded; another can be picked
					finishUp();
			} else {
			
				/* 
				 * set and mark states appropriately and send back intent if all
				 * 		images are done being brought in full
				 */
				uris.set(pos, uri);
				
				// Only after Done has been pressed does a finished load check whether every
				// selected image is now saved, then close the dialog and return.
				if (isWaiting) {
					boolean isComplete = true;
					for (int i = 0; i < states.size(); i++) {
						if (states.get(i) && uris.get(i) == null) {
							isComplete = false;
							break;
						}
					}
					
					if (isComplete) {
						progressDialog.dismiss();
						finishUp();
					}
				}
			}
		}
	}

	private class LoadImage extends AsyncTask<String, Integer, Bitmap> {
		
		private ImageView iv;
		
		public LoadImage(ImageView iv) {			
			this.iv = iv;
		}
		
		/**
		 * Stays 0 unless an IOException occurs on an HTTP connection whose response code can be
		 * read; a stream that decodes to null also leaves 0.
		 */
		private int errorCode;
		
		@Override
		protected Bitmap doInBackground(String... urls) {


			URL url;
			URLConnection conn = null;
			InputStream is = null;
			
			Bitmap bmp = null;
			try {
				url = new URL(urls[0]);
				conn = url.openConnection();
				is = conn.getInputStream();
				// decodeStream returns null for data it cannot decode, which onPostExecute treats
				// as a failure.
				bmp = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				if(conn != null && conn instanceof HttpURLConnection) {
					try {
						// Reads the HTTP status so the error toast can show it.
						errorCode = ((HttpURLConnection) conn).getResponseCode();
					} catch (IOException ee) {
						Log.d("Bing", "Could not retrieve repsonse code.");
						e.printStackTrace();
					}
				}
			} finally {
                // The stream is closed on both success and failure.
                if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}

			return bmp;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			
			// scale if needed and set bitmap
			if (bmp != null) {
				
				float widthbm, heightbm, widthiv, heightiv;
				widthbm = bmp.getWidth();
				heightbm = bmp.getHeight();
				widthiv = iv.getLayoutParams().width;
				heightiv = iv.getLayoutParams().height;
				Bitmap bm;
				
				// Only bitmaps smaller than the cell on both sides are enlarged, keeping the
				// aspect ratio; larger ones are left to CENTER_INSIDE to shrink.
				if (widthbm < widthiv && heightbm < heightiv) {
					float ratio = 1.0f;
					
					// The side nearer its limit sets the scale; e.g. cell 360x480 and bitmap
					// 120x90: 0.33 >= 0.19, so ratio 3 gives 360x270.
					if (widthbm / widthiv >= heightbm / heightiv) {
						ratio = widthiv / widthbm;
						bm = Bitmap.createScaledBitmap(bmp, (int) widthiv, (int) (ratio * heightbm), true);
					} else {
						ratio = heightiv / heightbm;
						bm =Bitmap.createScaledBitmap(bmp, (int) (ratio * widthbm), (int) heightiv, true);
					}
					
					iv.setImageBitmap(bm);
				} else {
					iv.setImageBitmap(bmp);
				}
			} else  {
			 	// Removes the loading placeholder so a failed cell shows nothing.
			 	iv.setImageDrawable(null);
                // Reports the code from doInBackground; onError shows at most one toast per
                // activity.
                onError(errorCode);
			}
		}
		
	}

}
