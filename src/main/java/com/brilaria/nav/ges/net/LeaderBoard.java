/*
 * Shows a leaderboard of users ranked by leader points over the past 30 days, with a picture,
 * likes, comments, posts and a score on each row. onCreate and the refresh menu item start a
 * ServerCom request whose query getUrl builds. setResult empties six parallel lists, refills them
 * from the reply's data array and installs a fresh adapter over them. Each row starts a LoadImage
 * task for its user's picture, tapping a row opens Profile for that user, and Up goes back through
 * onBackPressed.
 */
package com.brilaria.nav.ges.net;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordaren.sp.MWSmartPushUtil;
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

public class LeaderBoard extends Activity implements ServerCom.Handler {

	/**
	 * Six parallel lists in which index i of each describes the same user, kept in the order the
	 * server returned them.
	 */
	final ArrayList<String> imageNames = new ArrayList<String>();
	final ArrayList<String> names = new ArrayList<String>();
	final ArrayList<Integer> likes = new ArrayList<Integer>();
	final ArrayList<Integer> comments = new ArrayList<Integer>();
	final ArrayList<Integer> posts = new ArrayList<Integer>();
	final ArrayList<Integer> points = new ArrayList<Integer>();
	/**
	 * Lets the anonymous listener and the inner LoadImage reach this activity.
	 */
	final Activity activity = this;
	ListView list;
	MyAdapter adapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.leader_board); 
        list = (ListView) findViewById(R.id.l);
        
        // Runs after list is found, because the reply fills that list.
        refresh();
		setupActionBar();
		MWSmartPushUtil.start(this);
	}
    
    @Override
	protected void onPause() {
		super.onPause();
		MWSmartPushUtil.end(this);
	}

	/**
	 * Shows the Up arrow, which onOptionsItemSelected handles as android.R.id.home.
	 */
	private void setupActionBar() {
    	getActionBar().setDisplayHomeAsUpEnabled(true);
	}
    
    private void refresh(){
    	new ServerCom(this).execute();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.leaderboard_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here report true, and any other item gets the superclass's answer.
		boolean success = true;
		// Respond to the action bar's Up/Home button
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.refresh:
			// Sends a new request, and setResult then replaces the whole list.
			refresh();
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		return success;
	}

	@Override
	public String getUrl() {
		String url = "https://www.service.example/scripts/api.php?args=";
        JSONObject j = new JSONObject();
        try{
        	j.put("email", PasswordHolder.email);
        	j.put("password", PasswordHolder.password);
        	// The query asks for users sorted by leader_points over the last 30 days, sent with
        	// the stored credentials and without paging fields.
        	j.put("action", "get_leader_board");
        	j.put("sort_by", "leader_points");
        	j.put("days_past", "30");
        }
        catch(JSONException e){
        	e.printStackTrace();
        }
        // Base64 of the serialized JSON goes into the args parameter.
        url += new String(Base64.encodeBase64(j.toString().getBytes()));
        return url;
	}
	
	@Override
	public void setResult(JSONObject result) {
		// Cleared first so that a refresh replaces the rows instead of adding to the previous
		// result.
		imageNames.clear();
		names.clear();
		likes.clear();
		comments.clear();
		posts.clear();
		points.clear();
		try
		{
			JSONArray a = result.getJSONArray("data");
			// Each entry fills the lists in a fixed order, so a missing field stops the loop
			// partway through an entry and leaves the earlier lists one item longer than the later
			// ones.
			for (int i = 0; i < a.length(); ++i){
				JSONObject o = a.getJSONObject(i);
				imageNames.add(o.getString("primary_image_name"));
				names.add(o.getString("user_name"));
				likes.add(o.getInt("like_total"));
				comments.add(o.getInt("comment_total"));
				posts.add(o.getInt("image_total"));
				points.add(o.getInt("leader_points"));
			}
			
			// Builds a new adapter after every complete reply, holding these same list objects.
			adapter = new MyAdapter(this, R.layout.leader_item, imageNames, names, likes, comments, posts, points);
			list.setAdapter(adapter);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(activity, Profile.class);
	    			intent.putExtra("user_name", names.get(position));
	    			activity.startActivity(intent);
				}
			});
		}
		catch(JSONException e){
			e.printStackTrace();
			if (adapter != null) // its lists were cleared above
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Downloads one user's picture; setIV must be called before execute, because both the
	 * background and result steps use iv.
	 */
	private class LoadImage extends AsyncTask<String, Integer, Boolean> {
		ImageView iv;
		String aurl;
        Bitmap thumbnail;

        @Override
        protected Boolean doInBackground(String... args) {
        	aurl = args[0];
            Bitmap bitmap = null;
            // args[0] is the image name, which is turned into its small-image URL.
            aurl = "https://service.example/images/"+aurl+"_small.jpg";
            InputStream in = null;
            try {
            	URL url = new URL(aurl);
            	URLConnection conn = url.openConnection();
            	in = conn.getInputStream();
            	bitmap = BitmapFactory.decodeStream(in);
        		in.close();
        	} catch (IOException e1) {
        		// An I/O failure falls back to the bundled noman image and still closes any stream
        		// that was opened.
        		bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.noman);
        		if (in != null) {
        			try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
        		}
            }
            
            if (bitmap == null) // not an image
                bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.noman);
            // The picture keeps its decoded size; only the placeholder in getView is scaled to the
            // row.
            thumbnail = Bitmap.createBitmap(bitmap);
            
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
	
	private class MyAdapter extends BaseAdapter {
        ArrayList<String> image_names;
        ArrayList<String> names;
        ArrayList<Integer> likes;
        ArrayList<Integer> comments;
        ArrayList<Integer> posts;
        ArrayList<Integer> points;
        Activity context;
        int layout;

        public MyAdapter(Activity context, int layout, ArrayList<String> images,
        		ArrayList<String> names, ArrayList<Integer> likes, ArrayList<Integer> comments,
        		ArrayList<Integer> posts, ArrayList<Integer> points) {
            image_names = images;
            this.names = names;
            this.likes = likes;
            this.comments = comments;
            this.posts = posts;
            this.points = points;
            this.context = context;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            // The row count is the shortest of five of the lists, so 4 names with 3 likes give 3
            // rows and a partly added entry is not shown.
            return Math.min(Math.min(Math.min(image_names.size(), likes.size()), 
            		Math.min(names.size(), comments.size())), posts.size());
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

            if(convertView == null){
                convertView = context.getLayoutInflater().inflate(layout, null);
            }
            
            LoadImage la = new LoadImage();
            ImageView iv = (ImageView) convertView.findViewById(R.id.pic);
	        // The placeholder, at one sixth of the screen width, stays until the task replaces it.
	        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.noman);
	        int w = UiUtils.getWidth(context);
            Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, w/6,w/6, true);
        	iv.setImageBitmap(thumbnail);
            la.setIV(iv);
            // The tag marks this task as the view's current one, so an older task for the same
            // recycled view finds a different tag and leaves the image alone.
            iv.setTag(la);
            // Reads the activity's imageNames, the same list object the adapter holds as
            // image_names.
            la.execute(imageNames.get(position));
            
            ((TextView) convertView.findViewById(R.id.name)).setText(names.get(position));
            ((TextView) convertView.findViewById(R.id.likes)).setText(Integer.toString(likes.get(position)));
            ((TextView) convertView.findViewById(R.id.comments)).setText(Integer.toString(comments.get(position)));
            ((TextView) convertView.findViewById(R.id.posts)).setText(Integer.toString(posts.get(position)));
            ((TextView) convertView.findViewById(R.id.points)).setText("Score: "+Integer.toString(points.get(position)));
            
            return convertView;
        }
	}
}
