/*
 * Shows a paged feed of posts from the server, either as a grid or as a ViewPager, with a
 * ViewSwitcher choosing which one is visible. Each fetch goes through ServerCom, which asks getUrl
 * for the request and hands the reply to setResult. Replies append serialized posts to the json
 * list that both adapters share, and fields next and pop carry the cursor from one page to the
 * next. Scrolling near the end of the grid triggers the next fetch. setFilter switches between the
 * recent and popular lists and starts over.
 */
package com.brilaria.nav.ges.net;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.util.view.AutoArrangeGridView;

import java.util.ArrayList;

import org.apache.commons.net.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetMainFragment extends Fragment implements ServerCom.Handler
{

	/**
	 * Sent as image_end in every request and never added to next, so it acts as a page size rather
	 * than an end index.
	 */
	private static final int NUM_TO_LOAD_AT_A_TIME = 48;

	private static final String TAG = "NetMain";

	private ServerCom serverCom;

	private ViewSwitcher vs;
	private GridView gv;
	private ViewPager vp;

	private MenuItem layoutItem;
	
	private NetBoardAdapter2 adapter;
	private NetBoardPageAdapter listAdapter;

	int offset = 0;
	/**
	 * The same list instance is given to both adapters, so appending to it and then notifying both
	 * keeps the grid and the pager in step.
	 */
	final ArrayList<String> json = new ArrayList<String>();

	/**
	 * Lets refresh start only one request at a time; setResult and reset clear it.
	 */
	private boolean isLoadingImages = false;
	/**
	 * Cursor for the next page: the image_id of the last post received, 0 before any page arrives.
	 */
	int next = 0;
	/**
	 * Popularity score of the last post received; -1 means none yet, and getUrl then omits
	 * last_popularity_score.
	 */
	int pop = -1;
	boolean isRecent = true;
	/**
	 * Set when a page arrives and cleared when scrolling triggers the next fetch, so one crossing
	 * of the threshold yields exactly one request.
	 */
	boolean continueon = false;

	private static final String STATEKEY_IS_RECENT = "isRecent";
	private boolean displayGrid = true;

	public NetMainFragment()
	{
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only the recent/popular choice survives recreation; the posts and cursor are rebuilt by
		// reset in onViewCreated.
		if (savedInstanceState != null)
		{
			isRecent = savedInstanceState.getBoolean(STATEKEY_IS_RECENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// In onToggleView, child 0 of the switcher is the grid and child 1 is the pager.
		this.vs = (ViewSwitcher) inflater.inflate(R.layout.net_main, null);
		gv = (AutoArrangeGridView) vs.findViewById(R.id.grid);
		vp = (ViewPager) vs.findViewById(R.id.boards_list);

		return vs;
	}

	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState)
	{
		Log.d("NetMainFragment", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		adapter.garbageCollect();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		adapter.garbageCollectAsync();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		setupOnScrollListener();
		adapter = new NetBoardAdapter2(getActivity(), json);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(adapter);

		listAdapter = new NetBoardPageAdapter(getFragmentManager(), getActivity(), json);
		listAdapter.setupViewPagerForCenter(vp, getActivity());
		vp.setAdapter(listAdapter);

		// reset clears the list and cursor but sends nothing; the first fetch comes from the
		// refresh in onToggleView once the options menu is built.
		reset(); // initialize json refresh
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.netmain_menu, menu);

		MenuItem leaderboardItem = menu.findItem(R.id.leader);
		leaderboardItem.setIntent(new Intent(getActivity(), LeaderBoard.class));

		layoutItem = menu.findItem(R.id.toggle_view);
		// Applies the current displayGrid to the switcher and the menu item, then starts a fetch;
		// false because the menu is being built right now.
		onToggleView(false);
	}

	private void onToggleView(boolean invalidate)
	{
		if (displayGrid)
		{
			Log.d(TAG, "Display as grid");
			layoutItem.setIcon(R.drawable.ic_action_page_view);
			layoutItem.setTitle(R.string.text_page_view);
			vs.setDisplayedChild(0);
		} 
		else
		{
			Log.d(TAG, "Display as list");
			layoutItem.setIcon(R.drawable.ic_action_view_as_grid);
			layoutItem.setTitle(R.string.text_grid_view);
			vs.setDisplayedChild(1);
		}

		if (invalidate)
		{
			// Needed so the changed icon and title of layoutItem are redrawn.
			getActivity().invalidateOptionsMenu();
		}
		
		// Runs on every toggle, but refresh ignores it while a load is in progress.
		refresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;
		switch (item.getItemId())
		{
			// Toggle Grid/List View
			case R.id.toggle_view:
				displayGrid = !displayGrid;
				onToggleView(true);
				break;
			default:
				processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(STATEKEY_IS_RECENT, isRecent);
		super.onSaveInstanceState(outState);
	}

	@Override
	public String getUrl()
	{
		// The request is a JSON object, Base64-encoded and appended as the args value.
		String aurl = "https://www.imagehost.example/scripts/api.php?args=";
		JSONObject j = new JSONObject();
		try
		{
			if (isRecent)
			{
				j.put("action", "get_imglist");
			} 
			else
			{
				j.put("action", "get_popular_imglist");
			}
			j.put("image_start", Integer.toString(next));
			j.put("image_end", Integer.toString(NUM_TO_LOAD_AT_A_TIME));
			if (!isRecent && pop >= 0)
			{
				j.put("last_popularity_score", Integer.toString(pop));
			}
			j.put("email", PasswordHolder.email);
			j.put("password", PasswordHolder.password);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// getBytes uses the platform default charset.
		return aurl + new String(Base64.encodeBase64(j.toString().getBytes()));
	}

	@Override
	public void setResult(JSONObject j)
	{
		isLoadingImages = false; // also when the reply holds no more posts
		try
		{
			// A reply without a data array throws JSONException and shows the toast. An empty
			// array adds nothing and leaves continueon false, so scrolling stops asking for more.
			final JSONArray array = new JSONArray(j.getJSONArray("data").toString());
			final int arrayLength = array.length();

			// Get next and pop
			for (int i = 0; i < arrayLength; i++)
			{
				// Only the last post moves the cursor. For example, if a page of 48 posts ends
				// with image_id 1203, the next request sends image_start 1203.
				if (i == arrayLength - 1)
				{
					JSONObject last = array.getJSONObject(arrayLength-1);
					next = last.getInt("image_id");
					continueon = true;
					isLoadingImages = false;
					try
					{
						// If popularity_score is absent, pop keeps its previous value.
						pop = last.getInt("popularity_score");
					}
					catch (JSONException e)
					{
					}
				}

				json.add(array.getJSONObject(i).toString());
			}

			// Notify the adapter to tell it there is new data
			adapter.notifyDataSetChanged();
			listAdapter.notifyDataSetChanged();
		}
		catch (JSONException e)
		{
			Toast.makeText(this.getActivity(), "No Vision Cards, try publishing one of your own", Toast.LENGTH_LONG).show();
		}
	}

	private void reset()
	{
		// Cleared before cancelling so a later refresh can start a new request at once.
		isLoadingImages = false;
		continueon = false;
		next = 0;
		pop = -1;
		json.clear();
		adapter.notifyDataSetChanged();
		listAdapter.notifyDataSetChanged();
		if (serverCom != null)
		{
			serverCom.cancel(false);
		}
	}

	private void setupOnScrollListener()
	{
		gv.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (totalItemCount > 0)
				{
					// ESTABLISHS A VALUE WHICH MUST BE REACHED BY THE SCROLL
					// BEFORE REFRESHING
					if (continueon)
					{
						// WILL TRIGGER A REFRESH IF CURRENT VIEWS MINUS THE VIEWS
						// ALREADY SCROLLED GOES PAST THAT VALUE
						if (firstVisibleItem + visibleItemCount >= totalItemCount - (gv.getNumColumns() * 2))
						{
							// With 4 columns and 96 items, this fires once firstVisibleItem plus
							// visibleItemCount reaches 88, that is, within two rows of the end.
							// Clearing continueon first stops the repeated scroll callbacks from
							// starting more fetches until setResult sets it again.
							continueon = false;
							refresh();
						}
					}
				}
			}
		});
	}

	public void refresh()
	{
		if (!isLoadingImages)
		{
			// Set before execute so a second call made meanwhile is ignored.
			isLoadingImages = true;
			serverCom = new ServerCom(this);
			serverCom.execute();
		}
	}

	public void setFilter(String filter)
	{
		// layoutItem is null until the menu exists. Otherwise this forces grid view, which also
		// calls refresh.
		if (layoutItem != null)
		{
			displayGrid = true;
			onToggleView(true);
		}

		boolean wasRecent = isRecent;
		// Any value other than exactly "Recent" selects the popular list.
		isRecent = filter.equals("Recent");
		
		// adapter is null before onViewCreated; until then the new choice is simply used by the
		// first fetch.
		if ((wasRecent != isRecent) && (adapter != null))
		{
			reset();
		}
	}
}
