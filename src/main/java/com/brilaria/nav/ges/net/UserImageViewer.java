/*
 * Shows a user's posted images in a grid that loads more pages as the user scrolls. getUrl builds
 * each request as Base64 of a JSON object holding the action, the paging start `next`, the page
 * size, the poster id and the stored credentials. ServerCom sends it, and setResult adds each
 * returned item's JSON text to the `json` list that the adapter displays. setResult then moves
 * `next` to the last item's image_id and sets `continueon`. The scroll listener reads `continueon`
 * to ask for the following page only once each page has arrived.
 */
package com.brilaria.nav.ges.net;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.brilaria.nav.ges.R;

import java.util.ArrayList;

import org.apache.commons.net.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the images posted by one user.
 */
public class UserImageViewer extends Fragment implements ServerCom.Handler {
	private static final String ARG_USER_NAME = "user_name";
	private ViewGroup rootView;
	private NetBoardAdapter2 adapter;
	Menu amenu;
	UserImageViewer frag=this;
	int offset=0;
	ArrayList<Bitmap> bms=new ArrayList<Bitmap>();
	ArrayList<String> json=new ArrayList<String>();
	/**
	 * Returns a new instance of this fragment for the given user.
	 * @param user_name
	 */
	public static Fragment newInstance(String user_name) {
		UserImageViewer fragment = new UserImageViewer();
		Bundle args = new Bundle();
		args.putString(ARG_USER_NAME, user_name);
		fragment.setArguments(args);
		return fragment;
	}
	private GridView gv;
	public UserImageViewer(){

	}
	int next=0;
	boolean continueon=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is null only on the first creation; when the view is rebuilt later, the loaded
		// items and the adapter are kept, but refresh below still requests another page from the
		// current next.
		if(rootView==null){
			next=0;
			json=new ArrayList<String>();
			bms=new ArrayList<Bitmap>();
			adapter=new NetBoardAdapter2(frag.getActivity(), json);
		}
		rootView = (ViewGroup) inflater.inflate(R.layout.net_main, null,false);
		gv=(GridView) rootView.findViewById(R.id.grid);
		gv.setAdapter(adapter);


		gv.setOnItemClickListener(adapter);

		gv.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView lw, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

					try{
						// Fires only when the last item is visible with its bottom inside the list
						// and a reply has arrived since the last request; clearing continueon
						// first stops repeated scroll events from sending duplicate requests.
						if(firstVisibleItem + visibleItemCount == totalItemCount&& lw.getChildAt(lw.getChildCount() - 1).getBottom()<=lw.getHeight()&&continueon){
							Log.i("someprob","here");
							continueon=false;
							frag.more();
						}
						
					}catch(NullPointerException e){
						e.printStackTrace();
					}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

		});
		refresh();
		return rootView;
	}

	@Override
	public String getUrl() {
		String aurl="https://www.app-server.example/scripts/api.php?args=";
		JSONObject j=new JSONObject();
		try {
			j.put("action", "get_user_images");
			j.put("image_start", Integer.toString(next));
			// The end value is always 16, independent of next.
			j.put("image_end", Integer.toString(16));
			j.put("poster_id", getArguments()
					.getString(ARG_USER_NAME));
			j.put("email", PasswordHolder.email);
			j.put("password", PasswordHolder.password);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Encodes the JSON text's bytes in the platform default charset.
		return aurl+new String(Base64.encodeBase64(j.toString().getBytes()));
	}


	@Override
	public void setResult(JSONObject j) {
		Log.i("aprob",j.toString());
		try{


			JSONArray ja=new JSONArray(j.getJSONArray("data").toString());
			for(int i=0;i<ja.length();i++){

				if(i==ja.length()-1){
					// Paging resumes from the last returned image_id rather than from a count; a
					// page ending with id 87 sets next to 87.
					next=ja.getJSONObject(ja.length()-1).getInt("image_id");
					continueon=true;
				}
				json.add(ja.getJSONObject(i).toString());

				// Notifies once per appended item, inside the loop.
				adapter.notifyDataSetChanged();
				}

		}catch(JSONException e){
			e.printStackTrace(); // no list in the reply; the adapter stays for the next one
		}
	}




	public void more(MenuItem item) {
		refresh();
	}
	public void more(){
		refresh();
	}
	/**
	 * Each call starts a new ServerCom whose reply arrives in setResult.
	 */
	public void refresh(){
		new ServerCom(this).execute();
	}





}
