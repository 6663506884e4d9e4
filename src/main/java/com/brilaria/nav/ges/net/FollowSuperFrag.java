/*
 * Shows a list of users linked to one user name, fetched from the server with a thumbnail for each
 * row. onCreate reads the user_name argument and starts a ServerCom request. getUrl builds that
 * request's Base64-encoded JSON query around the subclass's getAction, and setResult appends the
 * returned names and image names to two shared lists. The adapter is created once, on the first
 * returned entry, over those same lists, so later entries only need a notify. Each row starts a
 * LoadImage task for its user's picture, and tapping a row opens Profile for that user.
 */
package com.brilaria.nav.ges.net;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.util.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.net.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FollowSuperFrag extends Fragment implements ServerCom.Handler{
	
	/**
	 * Id of the tenth user in the last reply, and -1 until a full page of ten has come back;
	 * getUrl sends user_start only once this is set.
	 */
	int current_id = -1;
	String user;
	ListView list;
	MyAdapter adapter;
	/**
	 * Parallel lists where entry i of each belongs to the same user; setResult only appends to
	 * them and never clears them.
	 */
	ArrayList<String> userNames = new ArrayList<String>(), imageNames = new ArrayList<String>();
	/**
	 * Lets the anonymous click listener and the inner classes reach this fragment's activity.
	 */
	Fragment fragment = this;
	
	@Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate, as the newInstance methods of Follower and
        // Following do.
        user = getArguments().getString("user_name");
        new ServerCom(this).execute();
        Log.d(getClass().getSimpleName(),"onCreate: " + user);
        
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The inflated root is itself the ListView that setResult later fills.
		list = (ListView) inflater.inflate(R.layout.follower, null);
		Log.d(getClass().getSimpleName(), "onCreateView");
		return list;
	}

	@Override
	public String getUrl() {
		
		String url = "https://www.service.example/scripts/api.php?args=";
        JSONObject j = new JSONObject();
        try{
        	j.put("action", getAction());
        	j.put("email", PasswordHolder.email);
        	j.put("password", PasswordHolder.password);
        	j.put("follower_id", user);
        	// The first request leaves out user_start; after a page of ten, the tenth user's id is
        	// sent as the starting point, with the page size fixed at 10.
        	if (current_id != -1)
        		j.put("user_start",Integer.toString(current_id));
        	j.put("user_count","10");
        }
        catch(JSONException e){
        	e.printStackTrace();
        }
        // The JSON is serialized and Base64-encoded into the args parameter, so
        // {"action":"get_followers",...,"user_count":"10"} travels as its Base64 text.
        url += new String(Base64.encodeBase64(j.toString().getBytes()));
        
		return url;
	}

	protected abstract String getAction();

	@Override
	public void setResult(JSONObject result) {
		// Starts as an empty array, so a reply without a followers array leaves the loop with
		// nothing to do.
		JSONArray group = new JSONArray();
		try {
			group = result.getJSONArray("followers");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < group.length(); ++i){
			try{
				userNames.add(group.getJSONObject(i).getString("user_name"));
				imageNames.add(group.getJSONObject(i).getString("primary_image"));
				// Only the entry at index 9 sets the next start id, so a reply shorter than ten
				// leaves current_id unchanged.
				if (i == 9)
					current_id = group.getJSONObject(i).getInt("user_id");
				// Once the adapter exists, a notify is all that is needed because it reads these
				// same lists. Before that, adapter is null, the NullPointerException is swallowed
				// and the code falls through to create the adapter.
				try{
					adapter.notifyDataSetChanged();
					continue;		
				}
				catch(NullPointerException e){}
				
				// No adapter yet: create it on the first result
				adapter = new MyAdapter(fragment.getActivity(),R.layout.follow_item, imageNames, userNames);
				list.setAdapter(adapter);
				// The row position indexes userNames directly, the same list the adapter draws its
				// names from.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(fragment.getActivity(), Profile.class);
		    			intent.putExtra("user_name", userNames.get(position));
		    			fragment.getActivity().startActivity(intent);
					}
				});
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches one row's thumbnail off the UI thread; setIV must be called before execute, because
	 * both background and result steps use iv.
	 */
	private class LoadImage extends AsyncTask<Integer, Integer, Boolean> {
		ImageView iv;
        Bitmap thumbnail;
        int index;
        String name;
        int w;

        @Override
        protected void onPreExecute() {
            // Read here, as the fragment may be gone by the time the background work runs
            w = UiUtils.getWidth(fragment.getActivity());
        }

        @Override
        protected Boolean doInBackground(Integer... args) {
        	// args[0] is the row position, used to pick the image name from the shared list.
        	index = args[0];
        	name = imageNames.get(index);
            Bitmap bitmap = null;
            String aurl = "http://www.service.example/images/"+name+"_small.jpg";
            InputStream in = null;
            try {
            	URL url = new URL(aurl);
            	URLConnection conn = url.openConnection();
            	in = conn.getInputStream();
            	bitmap = BitmapFactory.decodeStream(in);
        	} catch (IOException e1) {
        		// An I/O failure falls back to the bundled noman image, and undecodable data does
        		// the same below, so a thumbnail always exists.
        		bitmap = BitmapFactory.decodeResource(iv.getResources(), R.drawable.noman);
        	} finally {
        		if (in != null) {
        			try {
    					in.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
        		}
            }
            
            if (bitmap == null) // not an image
                bitmap = BitmapFactory.decodeResource(iv.getResources(), R.drawable.noman);
            // Makes a square thumbnail one sixth of the screen width, so a 720 px wide screen
            // gives 120 x 120.
            thumbnail = Bitmap.createScaledBitmap(bitmap, w/6,w/6, true);
            
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (iv.getTag() == this) // else the row now shows another user
                iv.setImageBitmap(thumbnail);
            thumbnail = null;
        }

        public void setIV(ImageView iv) {
        	this.iv = iv;
        }
	}
	
	/**
	 * Adapter over the fragment's own list objects, so entries appended by setResult show up after
	 * notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter {
        ArrayList<String> image_names;
        ArrayList<String> names;
        Activity context;
        int layout;

        public MyAdapter(Activity context, int layout, ArrayList<String> images, ArrayList<String> names) {
            image_names = images;
            this.names = names;
            this.context = context;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            // Counts only users that have both a name and an image name, so 5 names and 4 image
            // names give 4 rows.
            return Math.min(image_names.size(),names.size());
        }

        @Override
        public Object getItem(int position) {
            return names.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when one is given and inflates only when there is none.
            if(convertView == null){
                convertView = context.getLayoutInflater().inflate(layout, null);
            }
            LoadImage la = new LoadImage();
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
	        // Shows the placeholder at thumbnail size straight away, so a recycled row does not
	        // keep the previous user's picture while loading.
	        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.noman);
	        int w = UiUtils.getWidth(context);
            Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, w/6,w/6, true);
        	iv.setImageBitmap(thumbnail);
            la.setIV(iv);
            // Tagging the view with its newest task lets an older task for the same recycled view
            // see the change and drop its bitmap.
            iv.setTag(la);
            la.execute(position);
            ((TextView) convertView.findViewById(R.id.tv)).setText(names.get(position));
            
            return convertView;
        }
	}

}
