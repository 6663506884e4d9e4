/*
 * Shows a swipeable list of backgrounds in which each page is either a cached image URI or a color
 * held as a decimal integer string. Tapping a page puts the choice in the result, as intent data
 * for an image or a "color" extra for a color, and closes the activity, while the home button
 * returns RESULT_CANCELED. The refresh menu item asks ServerBackgroundHelper to fetch backgrounds,
 * and its callbacks show a progress view on that item and then rebuild the pages from the returned
 * paths. The adapter and the page fragments share one string encoding: refresh results turn hex
 * entries into decimal strings, and each fragment reads a decimal integer as a color and anything
 * else as a URI.
 */
package com.brilaria.nav.ges.board.background;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.net.ServerBackgroundHelper;
import com.brilaria.nav.ges.net.ServerCom;
import com.brilaria.nav.ges.util.UiUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Lets the user scroll through the cached backgrounds and colors to choose a background.
 */
public class BackgroundPickerActivity extends FragmentActivity implements ServerBackgroundHelper.RefreshListener {
	protected static final String TAG = "BackgroundPickerActivity";
	/**
	 * Intent extra key for whether the picked background is a resource
	 */
	public static final String EXTRA_BG_IS_RES = "com.brilaria.nav.ges.board.BackgroundIsResource";
	/**
	 * Intent extra key for the picked background resource
	 */
	public static final String EXTRA_BG_RESOURCE = "com.brilaria.nav.ges.board.background_resource";

	/** The ViewPager's adapter */
	private BackgroundPagerAdapter adapter;
	private MenuItem refresh;
	private ServerBackgroundHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_activity_background_picker);

		requestWindowFeature(Window.FEATURE_ACTION_BAR); 
		setContentView(R.layout.background_picker);
		setupActionBar();
		ServerBackgroundHelper.initCache(this, false);
		final ViewPager pager = (ViewPager) findViewById(R.id.background_uri_pager);
		// Together with the 0.8 page width, this keeps two pages on each side alive so the
		// neighbours can be seen and scroll smoothly.
		pager.setOffscreenPageLimit(2);

		// The first list holds only cached URIs turned into strings; colors only arrive through a
		// refresh.
		final Uri[] uriArray = ServerBackgroundHelper.getUris(this);
		final ArrayList<String> uris = new ArrayList<String>();
		for(int i = 0; i < uriArray.length; i++) {
			uris.add(uriArray[i].toString());
		}

		helper = new ServerBackgroundHelper(this);
		// Each page view carries its value as a tag; the Integer cast is tried first and a Uri
		// cast second, so a tag of any other type just logs and leaves the picker open.
		adapter = new BackgroundPagerAdapter(getSupportFragmentManager(), uris, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the tag is either an Integer color or a Uri
				Uri uri = null;
				int color = -1;
				try{
					color = (Integer) v.getTag();
				}catch(ClassCastException e){
					try{
						uri =(Uri) v.getTag();
					}catch(ClassCastException f){
						Log.e(TAG, "Tag is not correct type.");
						e.printStackTrace();
						f.printStackTrace();
						return;
					}
				}
				if(uri == null){
					createResultColor(color);
				}else{
					createResult(uri);
				}
				finish();
			}
		});
		pager.setAdapter(adapter);

		MWSmartPushUtil.start(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops a running refresh so no callback reaches the menu item after the activity has been
		// paused.
		helper.cancelRefresh();
		MWSmartPushUtil.end(this);
	}

	/**
	 * The copy keeps the launching intent's extras and adds the chosen image URI as its data.
	 */
	protected void createResult(Uri uri) {
		final Intent result = new Intent(getIntent());
		result.setData(uri);
		setResult(RESULT_OK, result);
	}

	/**
	 * Colors travel in the "color" extra and leave the intent data unset.
	 */
	protected void createResultColor(int color) {
		final Intent result = new Intent(getIntent());
		result.putExtra("color", color);
		setResult(RESULT_OK, result);
	}


	private void setupActionBar() {
		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bg_menu, menu);
		refresh = menu.findItem(R.id.bg_menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.bg_menu_refresh:
			refreshBackgrounds();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void refreshBackgrounds() {
		// Without a network connection the refresh request is dropped and no callback or message
		// follows.
		if(ServerCom.isNetworkConnected(this)) {
			helper.refreshBackgrounds(this);
		}
	}

	@Override
	public void onRefreshBegin() {
		// Swaps the refresh icon for a progress layout until the refresh completes or is
		// cancelled.
		refresh.setActionView(R.layout.background_picker_refreshactionview);
	}

	@Override
	public void onRefreshComplete(boolean changed, String[] paths) {
		refresh.setActionView(null);
		if(changed) {
			Log.i(TAG, "Refresh completed");
			final int count = paths.length;
			final ArrayList<String> uris = new ArrayList<String>();
			for(int i = 0; i < count; i++) {
				// hex entries are colors, everything else is a file path
				try{
					// An entry that parses as hex is a color, so "ff8800" becomes the string
					// "16746496"; any other entry throws NumberFormatException and is turned into
					// a file URI string.
					uris.add(Integer.toString(Integer.valueOf(paths[i], 16)));
				}catch(NumberFormatException  e){
					uris.add(Uri.fromFile(new File(paths[i])).toString());
				}
				Log.i("yayColors5", uris.get(i));
			
			}

			// The update is forced so the pages are rebuilt even when the new list equals the old
			// one.
			adapter.setUris(uris, true);
		}
	}

	@Override
	public void onRefreshCancel() {
		refresh.setActionView(null);
		Toast.makeText(this, "Refresh cancelled.", Toast.LENGTH_LONG).show();
	}

	/** The scrollable view's slider */
	private class BackgroundPagerAdapter extends FragmentStatePagerAdapter {
		private final View.OnClickListener listener;
		private ArrayList<String> urisAndColors;
		/**
		 * The list holds URI strings and decimal color strings side by side, and the listener is
		 * handed to every page it creates.
		 */
		public BackgroundPagerAdapter(FragmentManager fm, ArrayList<String> urisAndColors, View.OnClickListener l) {
			super(fm);
			this.listener = l;
			this.urisAndColors = urisAndColors;
		}

		@Override
		public int getCount() {
			return urisAndColors.size();
		}

		@Override
		public Fragment getItem(int position) {
			final BackgroundPageFragment f = BackgroundPageFragment.newInstance(urisAndColors.get(position));
			f.setOnClickListener(listener);
			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages restored after a recreation don't come from getItem, so they get the listener here.
			final Object f = super.instantiateItem(container, position);
			((BackgroundPageFragment) f).setOnClickListener(listener);
			return f;
		}

		@Override
		public int getItemPosition(Object object) {
			// A changed list rebuilds every page, so none keeps stale content.
			return POSITION_NONE;
		}

		@Override
		public float getPageWidth(int position) {
			// Each page takes 80% of the pager's width, so part of the next page stays visible.
			return 0.8f;
		}

		/**
		 * Changes the uri list to the new list.
		 * @param newUrisAndColors the new list of uris and colors
		 * @param mandatory if true, it will force the adapter to update even if the lists are the same
		 */
		public void setUris(ArrayList<String> newUrisAndColors, boolean mandatory) {
			// Without mandatory, an equal list leaves the pages alone.
			if(mandatory || !urisAndColors.equals(newUrisAndColors)) {
				urisAndColors = newUrisAndColors;
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * A fragment that represents a single view in the scrollable view
	 * */
	public static class BackgroundPageFragment extends Fragment {
		private int color;
		private Uri uri;
		private static final String ARG_URI = "backgroundUri";
		private View.OnClickListener listener;
		private UiUtils.LoadBitmapTask task;

		/**
		 * The value is stored in the arguments bundle so that a fragment rebuilt by the system can
		 * parse it again in onCreate.
		 */
		public static BackgroundPageFragment newInstance(String uriOrColor) {
			final BackgroundPageFragment f = new BackgroundPageFragment();

			final Bundle args = new Bundle();
			args.putString(ARG_URI, uriOrColor);
			f.setArguments(args);

			return f;
		}

		/**
		 * If the view already exists the listener is attached at once, otherwise it is kept for
		 * onCreateView; it is stored in both cases.
		 */
		public void setOnClickListener(View.OnClickListener l) {
			final View root = getView();
			if(root != null) {
				final View iv = root.findViewById(R.id.background_picker_element_iv);
				if(iv != null) {
					iv.setClickable(true);
					iv.setOnClickListener(l);
				} else {
					Log.e("BGPageFrag", "iv == null");
				}
			}
			listener = l;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			final String uriOrColor = getArguments().getString(ARG_URI);
			try{
				// A decimal string such as "16746496" becomes the color, and anything that fails
				// to parse becomes the URI, which leaves color at 0.
				color = Integer.valueOf(uriOrColor);
			}catch(NumberFormatException e){
				uri = Uri.parse(uriOrColor);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View root = inflater.inflate(R.layout.background_picker_element, null);
			final ImageView imageView = (ImageView) root.findViewById(R.id.background_picker_element_iv);
			if(uri != null){
				// Images load in the background; the tag lets the click listener tell images from
				// colors.
				task = new UiUtils.LoadBitmapTask(getActivity(), imageView, false);
				task.execute(uri);
				imageView.setTag(uri);
			}else{
				// As in Background, the OR forces the color to full opacity.
				imageView.setBackgroundColor(0xFF000000 | color);
				imageView.setVisibility(View.VISIBLE);
				imageView.setTag(color);
			}

			if(listener != null) {
				imageView.setClickable(true);
				imageView.setOnClickListener(listener);
			}
			return root;
		}

		@Override
		public void onDestroyView() {
			// Cancels any bitmap load still pending for this page's image view.
			if(task != null)
				task.cancel(false);
			super.onDestroyView();
		}
	}
}
