/*
 * Shows the comments on one image, whose JSON arrives in the intent extra "data", and lets the
 * user post, delete, report and page through them. Every server exchange starts with new
 * ServerCom(this).execute(), and the activity, as its handler, builds the request in getUrl and
 * takes the reply in setResult. The flags isDelete, isReport, isShare and isMore choose the
 * request and are set before each execute. Five parallel lists hold one entry per row, and
 * MyAdapter reads these same list objects, so changes show after notifyDataSetChanged.
 */
package com.brilaria.nav.ges.net;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.util.ThemedDialogBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentViewer extends Activity implements ServerCom.Handler {
	MyAdapter adapter;
	EditText commentInput;
	Activity act = this;
	String commentId;
	ListView listView;
	/**
	 * Parallel lists: index i in each describes the same row, and commentJsons keeps the whole
	 * server object so comment_id and comment_poster_id can be read back on a tap or when paging.
	 */
	ArrayList<String> commentTexts = new ArrayList<String>();
	ArrayList<String> commentJsons = new ArrayList<String>();
	/**
	 * Filled only as each LoadImage task finishes, or by a post, so it may be shorter than the
	 * other lists while downloads are pending.
	 */
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> times = new ArrayList<String>();
	/**
	 * getUrl and setResult test these in the order delete, report, share, so the first true flag
	 * decides the request.
	 */
	boolean isDelete = false, isReport = false, isShare = false, isMore = false;
	boolean isLoadingMore = false; // a next page is on its way

	public void onCreate(Bundle bu) {
		super.onCreate(bu);
		setContentView(R.layout.comment_viewer);
		commentInput = (EditText)findViewById(R.id.ed);
		listView = (ListView)findViewById(R.id.l);
		// Captured so the anonymous scroll listener can call next() on the activity.
		final CommentViewer v = this;
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
			}
			// Load more comments once the last row is fully visible
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				try {
					// Requires both that the last adapter item is on screen and that its bottom
					// edge meets the list's bottom. With no rows, 0 + 0 == 0 holds and
					// getChildAt(-1) returns null, which is why NullPointerException is caught.
					if((firstVisibleItem + visibleItemCount == totalItemCount) && (view.getChildAt(view.getChildCount()-1).getBottom() == view.getHeight()))
						v.next();
				}
				catch(NullPointerException x) {
					x.printStackTrace();
				}
			}
		});
		// First request: with every flag false, getUrl asks for the first page of comments.
		new ServerCom(this).execute();
		setupActionBar();
		// Paired with the end call in onPause.
		MWSmartPushUtil.start(this);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		MWSmartPushUtil.end(this);
	}	

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() 
	{
		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button; go back to the parent activity.
			Intent intent = NavUtils.getParentActivityIntent(this);
			// CLEAR_TOP brings back the parent if it is already on the back stack instead of
			// stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getUrl() 
	{
		// The whole request, credentials included, is sent as Base64 of the JSON text appended to
		// this query parameter.
		String url="https://www.photoshare.example/scripts/api.php?args=";
		JSONObject j = new JSONObject();
		if(isDelete) {
			try 
			{
				j.put("action", "del_comment");
				j.put("comment_id", commentId);				
			} 
			catch (JSONException e) {}
		}
		else if(isReport) {
			try 
			{
				j.put("action", "report_comment");
				j.put("comment_id", commentId);				
			} 
			catch (JSONException e) {}
		}
		else if(isShare) {
			// With empty input nothing is added here, so only email and password are sent.
			if(!commentInput.getText().toString().equals("")) {
				try {
					j.put("action", "add_comment");
					j.put("image_id", new JSONObject(getIntent().getStringExtra("data")).getString("image_id"));
					j.put("comment_data", commentInput.getText().toString());
				} catch (JSONException e) {}
			}
		}
		else {
			if(isMore) {
				try {
					j.put("comment_start", commentId);    //last comment loaded so far
				} catch (JSONException e) {}
			}
			try 
			{
				j.put("action", "get_comments");
				// A JSONException here is swallowed, so the request can go out with action set but
				// without image_id.
				j.put("image_id", new JSONObject(getIntent().getStringExtra("data")).getString("image_id"));
			} 
			catch (JSONException e) {}			
		}
		try 
		{
			// Added in every mode, read from PasswordHolder at call time.
			j.put("email", PasswordHolder.email);
			j.put("password", PasswordHolder.password);
		} 
		catch (JSONException e) {}			
		// The JSON text is turned into bytes with the platform default charset before encoding.
		return url + new String(Base64.encodeBase64(j.toString().getBytes()));
	}

	@Override
	public void setResult(JSONObject j) 
	{
		// Cleared on every reply so that next() can fire again.
		isLoadingMore = false;
		// Delete and report replies are not inspected; a deleted row was already removed locally
		// when the request started.
		if(isDelete) {		
			Toast.makeText(this, R.string.blurb_deleted, Toast.LENGTH_SHORT).show();
		}
		else if(isReport){
			Toast.makeText(this, "This image will be reviewed.", Toast.LENGTH_LONG).show();
		}
		else {
			if(!isShare) {
				JSONArray jsonArray;
				try {
					// A reply without comment_data ends here, leaving the lists and the click
					// listener as they were.
					jsonArray = j.getJSONArray("comment_data");
				} catch (JSONException e1) {
					return;
				}
				for(int i = 0; i < jsonArray.length(); i++) {
					try {
						commentTexts.add(jsonArray.getJSONObject(i).getString("comment_text"));
						commentJsons.add(jsonArray.getJSONObject(i).toString());
						names.add(jsonArray.getJSONObject(i).getString("comment_poster_id"));
						Log.i("times", jsonArray.getJSONObject(i).getString("comment_date") + Timestamp.valueOf(jsonArray.getJSONObject(i).getString("comment_date")));
						// Timestamp.valueOf needs the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...];
						// any other form throws IllegalArgumentException, which this catch does
						// not handle.
						Timestamp timestamp = (Timestamp.valueOf(jsonArray.getJSONObject(i).getString("comment_date")));
						// The age label is computed once, here, and is not refreshed while the
						// screen stays open.
						TimeStampHelper t = new TimeStampHelper(timestamp.getTime());
						times.add(t.getString());
						// The poster picture is fetched asynchronously, and its bitmap joins the
						// bitmaps list whenever that download ends.
						new LoadImage().execute("http://www.photoshare.example/images/"+jsonArray.getJSONObject(i).getString("poster_primary_image") + "_small.jpg");
					} catch (JSONException e) {}
				}
				// Tapping a comment offers delete and/or report, depending on ownership
				final CommentViewer viewer = this;
				// Replaced on every page reply; the listener reads the shared lists when tapped,
				// so pos indexes the current row order.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View v, final int pos, long id) 
					{
						AlertDialog.Builder b = new ThemedDialogBuilder(viewer);
						boolean isImageOwner = false;
						boolean isCommentOwner = false;
						try {
							// Both ownership tests compare poster ids with PasswordHolder.user; a
							// parse failure leaves them false, which leads to the report-only
							// dialog.
							isImageOwner = new JSONObject(getIntent().getStringExtra("data")).getString("image_poster_id").equals(PasswordHolder.user);
							isCommentOwner = new JSONObject(commentJsons.get(pos)).getString("comment_poster_id").equals(PasswordHolder.user);
						} catch (JSONException e) {}
						boolean canDelete = false;
						try {
							// True when the user owns the image or the comment; since the first
							// branch takes an image owner tapping someone else's comment, this
							// branch serves the user's own comments.
							canDelete = new JSONObject(getIntent().getStringExtra("data")).getString("image_poster_id").equals(PasswordHolder.user) || new JSONObject(commentJsons.get(pos)).getString("comment_poster_id").equals(PasswordHolder.user);
						} 
						catch (JSONException e) 
						{
						}
						if(isImageOwner && !isCommentOwner){
							b.setMessage("Will you delete or report this comment?");
							b.setTitle("Delete/Report?");
							b.setPositiveButton("Delete", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface d, int which) 
								{
									isReport = false;
									isShare = false;
									isDelete = true;
									try {
										// commentId is set before execute so getUrl sends this
										// row's id, and it is read before the lists are pruned,
										// after which pos names a different row.
										commentId = new JSONObject(commentJsons.get(pos)).getString("comment_id");
									} catch (JSONException e) {
									}
									new ServerCom(viewer).execute();
									// The row disappears at once without waiting for the reply;
									// its bitmap is removed only if it has already arrived.
									commentTexts.remove(pos);
									commentJsons.remove(pos);
									names.remove(pos);
									times.remove(pos);
									if(pos < bitmaps.size())
										bitmaps.remove(pos);
									adapter.notifyDataSetChanged();
								}
							});
							b.setNeutralButton("Report", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									isReport = true;
									isShare = false;
									isDelete = false;
									try {
										commentId = new JSONObject(commentJsons.get(pos)).getString("comment_id");
									} catch (JSONException e) {
									}
									new ServerCom(viewer).execute();

								}
							});
							b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									//do nothing
								}
							});
							b.create().show();
						}
						else if(canDelete) {
							b.setMessage("Will you delete this comment?");
							b.setTitle("Delete?");
							b.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface d, int which) 
								{
									isReport = false;
									isShare = false;
									isDelete = true;
									try {
										commentId = new JSONObject(commentJsons.get(pos)).getString("comment_id");
									} catch (JSONException e) {
									}
									new ServerCom(viewer).execute();
									commentTexts.remove(pos);
									commentJsons.remove(pos);
									names.remove(pos);
									times.remove(pos);
									if(pos < bitmaps.size())
										bitmaps.remove(pos);
									adapter.notifyDataSetChanged();
								}
							});
							b.setNegativeButton("No", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									//do nothing
								}
							});
							b.create().show();
						}
						else {
							b.setMessage("Will you report this comment as inappropriate?");
							b.setTitle("Report?");
							b.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface d, int which) 
								{
									isReport = true;
									isDelete = false;
									isShare = false;
									try 
									{
										commentId = new JSONObject(commentJsons.get(pos)).getString("comment_id");
									}
									catch (JSONException e) {}
									new ServerCom(viewer).execute();
								}
							});
							b.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) 
								{
									//do nothing
								}
							});
							b.create().show();
						}			
					}
				});
			}
			else {
				// For a post, a local copy of the new comment is built with the comment_id from
				// the reply, so the new row can later be tapped and deleted like the others.
				JSONObject comment = new JSONObject();
				try {
					comment.put("poster_primary_image", "mine");
					comment.put("comment_id", j.getString("comment_id"));
					comment.put("comment_date", new Timestamp(System.currentTimeMillis()).toString());
					comment.put("comment_poster_id", PasswordHolder.user);
					comment.put("comment_text", commentInput.getText().toString());
				} 
				catch (JSONException e1) {}
				// The new comment goes to index 0 of every list, the top of the screen; the input
				// is read before it is cleared.
				commentTexts.add(0, commentInput.getText().toString());
				commentInput.setText("");
				commentJsons.add(0, comment.toString());
				DisplayMetrics mydisplay = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(mydisplay);
				// The user's own picture comes from a file in the app's files directory, and the
				// noman drawable is used when it is absent.
				Bitmap mine = BitmapFactory.decodeFile(new ContextWrapper(act).getFilesDir().getAbsolutePath() + "/myProfilePic.jpg");
				if(mine == null) mine = BitmapFactory.decodeResource(getResources(), R.drawable.noman); // no picture of mine saved
				// Sized one sixth of screen width wide and 10 pixels shorter; a 1080-pixel-wide
				// screen gives 180 by 170.
				bitmaps.add(0, Bitmap.createScaledBitmap(mine, mydisplay.widthPixels/6, mydisplay.widthPixels/6 - 10, true));
				times.add(0, "Just Now");
				names.add(0, PasswordHolder.user);
				try {
					// adapter is still null when no download has finished yet; the catch then
					// creates it and attaches it to listView.
					adapter.notifyDataSetChanged();
				}
				catch(NullPointerException e1) {
					adapter = new MyAdapter(act, R.layout.comment_item, bitmaps, names, times, commentTexts);
					listView.setAdapter(adapter);
				}
			}
		}
	}

	/**
	 * Downloads one poster thumbnail off the main thread and appends it to bitmaps on the main
	 * thread.
	 */
	private class LoadImage extends AsyncTask<String, Integer, Boolean> 
	{
		Bitmap thumbBitmap;
		@Override
		protected Boolean doInBackground(String... urls) 
		{
			InputStream is = null;
			try {
				URL url = new URL(urls[0]);
				URLConnection connect = url.openConnection();
				is = connect.getInputStream();
				DisplayMetrics mydisplay = new DisplayMetrics();
				act.getWindowManager().getDefaultDisplay().getMetrics(mydisplay);
				Bitmap decoded = BitmapFactory.decodeStream(is);
				// decodeStream returns null when the data is not an image, and the noman drawable
				// is used then.
				if(decoded == null) decoded = BitmapFactory.decodeResource(act.getResources(), R.drawable.noman); // not an image
				// Scaled square to one sixth of screen width; a 1080-pixel-wide screen gives 180
				// by 180.
				thumbBitmap = Bitmap.createScaledBitmap(decoded,mydisplay.widthPixels/6, mydisplay.widthPixels/6, true);
			} 
			catch (IOException e) {
				// A failed download gives the same noman placeholder, so each task that finishes
				// appends exactly one bitmap.
				Bitmap decoded = BitmapFactory.decodeResource(act.getResources(), R.drawable.noman);
				DisplayMetrics mydisplay = new DisplayMetrics();
				act.getWindowManager().getDefaultDisplay().getMetrics(mydisplay);
				thumbBitmap = Bitmap.createScaledBitmap(decoded,mydisplay.widthPixels/6, mydisplay.widthPixels/6, true);
			} 
			finally {
				if (is != null) {
					try {
						is.close();
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The result is always true, and onPostExecute does not read it.
			return true;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Boolean results) {
			// onPostExecute runs on the main thread, so this append happens on the same thread as
			// getView.
			bitmaps.add(thumbBitmap);
			try {
				adapter.notifyDataSetChanged();
			}
			catch(NullPointerException e1) {
				// The first finished download creates the adapter, which keeps references to the
				// activity's lists rather than copies.
				adapter = new MyAdapter(act, R.layout.comment_item, bitmaps, names, times, commentTexts);
				listView.setAdapter(adapter);
			}
		}
	}

	/**
	 * Binds row i of the four shared lists into the given row layout, reusing views through
	 * ViewHolder.
	 */
	public class MyAdapter extends BaseAdapter 
	{
		int layout;
		ArrayList<Bitmap> bitmaps;
		ArrayList<String> comments;
		ArrayList<String> names;
		ArrayList<String> times;
		Activity context;

		public MyAdapter(Activity context, int layout, ArrayList<Bitmap> bitmaps, ArrayList<String> names, ArrayList<String> times, ArrayList<String> comments)
		{
			this.bitmaps = bitmaps;
			this.names = names;
			this.times = times;
			this.comments = comments;
			this.context = context;
			this.layout = layout;
		}

		public int getCount() 
		{
			// The count is the smallest list size, so a row shows only once all its entries exist;
			// 10 comments with 7 images loaded show 7 rows.
			return Math.min(Math.min(comments.size(), times.size()), Math.min(bitmaps.size(), names.size()));
		}

		public Object getItem(int position) 
		{
			return comments.get(position);
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int pos, View view, ViewGroup parent) 
		{
			ViewHolder holder;
			View rowView = view;
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if(rowView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(layout, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView)rowView.findViewById(R.id.iv);
				holder.name = (TextView)rowView.findViewById(R.id.name);
				holder.time = (TextView)rowView.findViewById(R.id.time);
				holder.comment = (TextView)rowView.findViewById(R.id.comment);
				rowView.setTag(holder);
			}
			else {
				holder = (ViewHolder) rowView.getTag();
			}
			holder.imageView.setImageBitmap(bitmaps.get(pos));
			holder.name.setText(names.get(pos));
			holder.time.setText(times.get(pos));
			holder.comment.setText(comments.get(pos));
			return rowView;
		}
	}

	public void next() 
	{
		if(isLoadingMore) return; // onScroll repeats while the last row stays in view
		isLoadingMore = true;
		try {
			// The paging cursor is the comment_id of the last row in commentJsons, which getUrl
			// sends as comment_start.
			commentId = new JSONObject(commentJsons.get(commentJsons.size() - 1)).getString("comment_id");
		} catch (JSONException e) {
		}
		// The other flags are cleared so getUrl reaches the get_comments branch and adds
		// comment_start.
		isMore = true;
		isDelete = false;
		isReport = false;
		isShare = false;
		new ServerCom(this).execute();
	}

	/**
	 * Its View parameter matches the android:onClick signature; getUrl reads the text to post from
	 * commentInput.
	 */
	public void share(View v) 
	{
		// isMore is left as it is, because the share branch of getUrl does not read it.
		isShare = true;
		isDelete = false;
		isReport = false;
		new ServerCom(this).execute();
	}

	/**
	 * Turns a comment time in milliseconds into a coarse age label such as "3 Hours".
	 */
	class TimeStampHelper
	{
		long time;
		TimeStampHelper(long time) 
		{
			this.time = time;
		}

		String getString()
		{
			Calendar c = Calendar.getInstance(); 
			// The age in whole seconds, further reduced by the current zone plus DST offset; a
			// comment 7,300 s old on a device at UTC+1 gives 7300 − 3600 = 3700.
			long total = (new Date().getTime() / 1000) - (time/1000) - ((c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET))/1000);
			Log.i("times", Long.toString(total));
			// Thresholds are inclusive: up to 60 s is Just Now, up to 3600 counts minutes, up to
			// 86400 counts hours, and beyond that days. Integer division truncates before
			// Math.round, so both 3700 s and 7199 s give "1 Hour", and a negative age reads Just
			// Now.
			return total <= 60 ? "Just Now" : (total <= 3600 ? ((Math.round((total/60)) == 1 ? Long.toString(Math.round(total/60)) + " Minute" : Long.toString(Math.round(total/60)) + " Minutes")) : (total <= 86400 ? (Math.round(total/3600) == 1 ? Long.toString(Math.round(total/3600)) + " Hour" : Long.toString(Math.round(total/3600)) + " Hours") : (Math.round(total/3600/24) == 1 ? Long.toString(Math.round(total/3600/24)) + " Day" : Long.toString(Math.round(total/3600/24)) + " Days")));  
		}
	}

	/**
	 * Caches the four row views found once in getView.
	 */
	static class ViewHolder 
	{
		TextView name; TextView time; TextView comment; ImageView imageView;
	}
}
