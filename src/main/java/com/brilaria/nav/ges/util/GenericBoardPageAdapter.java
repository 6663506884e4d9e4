/*
 * Pager adapter that shows boards by name as fragments, each narrower than the pager, offset with
 * padding and a negative page margin. setupViewPagerForCenter should run before pages are created,
 * because getItem reads the extraPadding it computes. Each PageFragment inflates the thumbnail
 * layout, starts a BoardLoaderTask and forwards clicks to the adapter's abstract hooks. Subclasses
 * supply the bitmap data per position and the loading itself.
 */
package com.brilaria.nav.ges.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.util.async.ImageLoaderTask;

import java.util.List;

public abstract class GenericBoardPageAdapter extends FragmentStatePagerAdapter {
	private static final String TAG = GenericBoardPageAdapter.class.getSimpleName();
	private List<String> names;
	private float pageWidthPercentage;
	/**
	 * Computed by setupViewPagerForCenter; it stays zero until then, so pages created earlier get
	 * no extra padding.
	 */
	private int extraPadding;

	public GenericBoardPageAdapter(FragmentManager fm, List<String> names, float pageWidthPercentage) {
		super(fm);
		this.names = names;
		this.pageWidthPercentage = pageWidthPercentage;
	}

	/**
	 * The click hooks receive the page's current index, looked up by name when the click happens.
	 */
	protected abstract String getBitmapData(int position);
	public abstract void onImageLoadBegin(ImageView iv);
	public abstract void onImageLoaded(ImageView iv, String data);
	public abstract Bitmap loadBitmap(String data);
	protected abstract void onItemClick(int index, ImageView iv, String data);
	protected abstract void onItemLongClick(int index, ImageView iv, String data);
	
	/**
	 * Returning false makes the thumbnail non-long-clickable and attaches no listener.
	 */
	public boolean getItemLongClickEnabled() {
		return true;
	}
	
	public boolean getItemClickEnabled() {
		return true;
	}
	
	protected int getPosition(String name) {
		return names.indexOf(name);
	}

	@Override
	public int getCount() {
		return names.size();
	}

	public String getName(int position) {
		return names.get(position);
	}

	public int getIndexOfName(String name) {
		return names.indexOf(name);
	}

	@Override
	public Fragment getItem(int position) {
		PageFragment fragment = null;
		
		// A lone page gets the extra padding on both sides; otherwise the first page gets none and
		// every later page gets it on the left only.
		if(getCount() == 1) {
			fragment = PageFragment.newInstance(getName(position), getBitmapData(position),
					extraPadding, extraPadding);
		}
		else {
			fragment = PageFragment.newInstance(getName(position), getBitmapData(position),
					position == 0 ? 0 : extraPadding, 0);
		}
		
		// The adapter reaches the fragment only through this call, not through the arguments
		// bundle.
		fragment.setAdapter(this);
		return fragment;
	}

	@Override
	public float getPageWidth(int position) {
		// Example: with pageWidthPercentage 0.8, the first page is 0.8 wide and every later page
		// is 0.8 + 0.1 = 0.9, the added 0.1 matching the left extraPadding.
		if(getCount() == 1) {
			return 1f;
		}
		else {
			return (position == 0 ? pageWidthPercentage : pageWidthPercentage + ((1f - pageWidthPercentage) / 2f));
		}
	}

	public void refresh(List<String> names) {
		this.names = names;
		notifyDataSetChanged();
	}
	
	public void setupViewPagerForCenter(ViewPager vp, Activity act) {
		// When the pager is not laid out yet, its width reads 0, so the width from
		// UiUtils.getWidth is used instead.
		int viewWidth = vp.getWidth();
		
		if(viewWidth == 0) {
			viewWidth = UiUtils.getWidth(act);
		}
		
		// Example: a 1000 px pager at 0.8 gives extraPadding 100 and a page margin of -100, so
		// neighbouring pages overlap by that much.
		extraPadding = (int) (viewWidth * (1f - pageWidthPercentage) / 2f);
		vp.setPageMargin(-extraPadding);
		
		Log.d(TAG, "margin set to " + (-extraPadding));
	}

	
	public static class PageFragment extends Fragment {
		private static final String ARG_NAME = null;
		private static final String ARG_DATA = "bitmapData";
		private static final String ARG_LEFT_MARGIN = "leftMargin";
		private static final String ARG_RIGHT_MARGIN = "rightMargin";
		/**
		 * Set by setAdapter after newInstance; onCreateView dereferences it, so it must be set
		 * before the view is created.
		 */
		GenericBoardPageAdapter adapter;
		String name;
		String data;
		private View root;
		private int leftMargin;
		private int rightMargin;
		private int originalLeft;
		private int originalTop;
		private int originalRight;
		private int originalBottom;
		private BoardLoaderTask task;
		private ImageView iv;
		
		/**
		 * Values travel in the arguments bundle and are read back in onCreate.
		 */
		public static PageFragment newInstance(String name, String data, int leftMargin, int rightMargin) {
		
			PageFragment f = new PageFragment();
			Bundle arguments = new Bundle();
			
			arguments.putString(ARG_NAME, name);
			arguments.putString(ARG_DATA, data);
			arguments.putInt(ARG_LEFT_MARGIN, leftMargin);
			arguments.putInt(ARG_RIGHT_MARGIN, rightMargin);
			
			f.setArguments(arguments);
			return f;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			this.data = args.getString(ARG_DATA);
			this.leftMargin = args.getInt(ARG_LEFT_MARGIN);
			this.rightMargin = args.getInt(ARG_RIGHT_MARGIN);
			this.name = args.getString(ARG_NAME);
		}

		public void setAdapter(GenericBoardPageAdapter adapter) {
			this.adapter = adapter;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			root = inflater.inflate(R.layout.board_chooser_element, null);
			
			// Adds a fixed 10 px on each side to the layout's own padding, before the left and
			// right margins are applied.
			originalLeft = root.getPaddingLeft() + 10;
			originalTop = root.getPaddingTop() + 10;
			originalRight = root.getPaddingRight() + 10;
			originalBottom = root.getPaddingBottom() + 10;
			
			root.setPadding(originalLeft + leftMargin, originalTop, originalRight + rightMargin, originalBottom);
			
			iv = (ImageView) root.findViewById(R.id.board_thumbnail);

			// The begin hook runs before the task starts, and the image view is then tagged with
			// its data string.
			adapter.onImageLoadBegin(iv);
			task =new BoardLoaderTask(adapter, iv, data);
			task.execute();
			iv.setTag(data);
			
			boolean clickable = adapter.getItemClickEnabled();
			iv.setClickable(clickable);
			if(clickable) {
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Looking the index up by name at click time follows the list after a
						// refresh; it is -1 if the name is gone.
						adapter.onItemClick(adapter.getPosition(name), (ImageView) v, data);
					}
				});
			}
			
			boolean longClickable = adapter.getItemLongClickEnabled();
			iv.setLongClickable(longClickable);
			if(longClickable) {
				iv.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						adapter.onItemLongClick(adapter.getPosition(name), (ImageView) v, data);
						return true;
					}
				});
			}
			
			return root;
		}
		
		@Override
		public void onDestroyView() {
			// Cancels without interrupting; BoardLoaderTask.loadBitmap checks the flag and
			// recycles a bitmap that finished anyway.
			task.cancel(false);
			super.onDestroyView();
		}
	};

	/**
	 * Loader used by PageFragment that asks the adapter for the bitmap and reports the filled
	 * image view back to it.
	 */
	public static class BoardLoaderTask extends ImageLoaderTask<String> {
		private final GenericBoardPageAdapter adapter;

		public BoardLoaderTask(GenericBoardPageAdapter adapter, ImageView iv, String data) {
			super(iv, data);
			this.adapter = adapter;
		}

		@Override
		protected Bitmap loadBitmap(String data) {
			Bitmap bitmap = adapter.loadBitmap(data);
			
			// A bitmap finished after cancellation is recycled and null is returned; this expects
			// adapter.loadBitmap to return a bitmap.
			if(isCancelled()) {
				bitmap.recycle();
				bitmap = null;
			}
			
			return bitmap;
		}
		
		@Override
		protected void putImageInView(Bitmap result, ImageView iv) {
			super.putImageInView(result, iv);
			adapter.onImageLoaded(iv, getData());
		}
	};
}
