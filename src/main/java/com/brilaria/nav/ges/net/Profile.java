/*
 * Shows a user's profile: the name and a small picture in the header, a three-page pager of posts,
 * followers and following, and a follow toggle in the menu. One ServerCom handler serves three
 * requests. The state field picks what getUrl sends and how setResult reads the reply, so state
 * must be set before each ServerCom is executed. onCreate fetches the account with state START,
 * and that reply sets the follow title and starts LoadImage for the picture. On the signed-in
 * user's own profile, changePic can pick, capture or rotate a picture and pass it to
 * ProfilePublisher, which calls onLoad back to refresh the header image.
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
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.BigActionBarHelper;
import com.brilaria.nav.ges.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.net.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends FragmentActivity implements ServerCom.Handler, OnProfileLoadedListener{
	private ViewPager pager;
	private FragAdapter adapter;
	private MenuItem follow;
	private BigActionBarHelper abHelper;
	
	ImageView iv;
	TextView name;
	
	/**
	 * Mirrors the server's follow status. It is set from the START reply and after each follow or
	 * unfollow reply, and read by the menu click to choose the next request.
	 */
	boolean is_following;
	static final int START = 0;
	static final int FOLLOW = 1;
	static final int UNFOLLOW = 2;
	
	/**
	 * Never reset to START once a follow request has been made, so every later ServerCom built by
	 * this activity repeats a follow or unfollow request.
	 */
	int state = START;
	
	/**
	 * Holds the most recent reply passed to setResult.
	 */
	JSONObject globaljson = new JSONObject();
	Activity act = this;

	String user; //The name of the user whose profile we are viewing
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		abHelper = new BigActionBarHelper(this);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.profile);

		pager = (ViewPager) findViewById(R.id.flipper);
		pager.setPageMargin(10);
		pager.setPageMarginDrawable(R.drawable.profile_margin);
		// With three pages, a limit of 2 keeps every fragment alive whichever page is showing.
		pager.setOffscreenPageLimit(2);
		adapter = new FragAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		
		iv = (ImageView) findViewById(R.id.iv);
		
		name = (TextView) findViewById(R.id.name);
		
		// This extra drives the title, the own-profile check in the menu, and the three pager
		// fragments.
		user = getIntent().getStringExtra("user_name");
		
		name.setText(user);
		
		setTitle(getString(R.string.title_activity_profile_fmt, user));

		(new ServerCom(this)).execute();
		
		setUpActionBar();
		
		MWSmartPushUtil.start(this);
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    // call MWSmartPushUtil.end() in the overridden onPause activity
	    MWSmartPushUtil.end(this);
	}

	
	private void setUpActionBar() {
		ActionBar ab = getActionBar();
		if(ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profile_menu, menu);
		
		follow = menu.findItem(R.id.profile_menu_follow);
		
		// On your own profile the follow item is hidden and gets no listener.
		if(user.equals(PasswordHolder.user)) {
			follow.setEnabled(false);
			follow.setVisible(false);
		}
		else {
			follow.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The title is not changed here. setResult updates it only when the server
					// replies, so two quick taps before a reply send the same request twice.
					if(is_following)
					{
						state = UNFOLLOW;
					}
					else
					{
						state = FOLLOW;
					}
					(new ServerCom(Profile.this)).execute();
					return true;
				}
			});
		}
		return true;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        abHelper.fixMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent intent = NavUtils.getParentActivityIntent(this);
            // CLEAR_TOP returns to an existing parent instance instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }
	
	@Override
	public String getUrl() {
		// The request is a JSON object, Base64-encoded into the args query parameter. For example,
		// START sends {"action":"get_acct","acct_id":<user>,"email":…,"password":…}. The
		// credentials are added whatever the state, so an unknown state sends them alone.
		String url = "https://www.appserver.example/scripts/api.php?args=";
		JSONObject j = new JSONObject();
		try {
			switch(state) {
				case START:
					j.put("action", "get_acct");
					j.put("acct_id", getIntent().getStringExtra("user_name"));
					break;
				case FOLLOW:
					j.put("action", "follow_user");
					j.put("user_id", getIntent().getStringExtra("user_name"));
					break;
				case UNFOLLOW:
					j.put("action", "unfollow_user");
					j.put("user_id", getIntent().getStringExtra("user_name"));
					break;
				default:
					break;
			}
			j.put("email", PasswordHolder.email);
			j.put("password", PasswordHolder.password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// getBytes uses the platform default charset before encoding.
		url += new String(Base64.encodeBase64(j.toString().getBytes()));
		return url;
	}
	@Override
	public void setResult(JSONObject json) {
		Log.i("somejson", json.toString());
		globaljson = json;
		switch(state) {
			case START:
				try {
					// If userdata or is_following is missing, the JSONException skips both the
					// title update and the image load.
					if (json.getJSONObject("userdata").getBoolean("is_following")) {
						is_following = true;
						follow.setTitle("Unfollow");
					}
					else {
						is_following = false;
						follow.setTitle("Follow");
					}
					(new LoadImage()).execute("https://www.appserver.example/images/" + json.getJSONObject("userdata").getString("primary_image") + "_small.jpg");
					Log.i("somedebug", "made it here");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case FOLLOW:
				is_following = true;
				follow.setTitle("Unfollow");
				break;
			case UNFOLLOW:
				is_following = false;
				follow.setTitle("Follow");
				break;
		}
		
	}
	
	/**
	 * Holds three fixed pages. getItem returns null for positions outside 0 to 2, but getCount
	 * keeps the pager from asking for them.
	 */
	private class FragAdapter extends FragmentStatePagerAdapter {

		public FragAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment ret = null;
			switch(position) {
				case 0:
					ret = UserImageViewer.newInstance(user);
					break;
				case 1:
					ret = Follower.newInstance(user);
					break;
				case 2:
					ret = Following.newInstance(user);
					break;
			}
			return ret;
		}

		@Override
		public int getCount() {
			return 3;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			switch(position) {
				case 0:
					title = "Posts";
					break;
				case 1:
					title = "Followers";
					break;
				case 2:
					title = "Following";
					break;
			}
			return title;
		}
	}
	
	private class LoadImage extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * Starts true and turns false once the connection opened and decoding ran without an
		 * IOException. Any IOException leaves it true, so onPostExecute shows the noman drawable.
		 */
		boolean noman = true;
		@Override
		protected Bitmap doInBackground(String... args) {
			Bitmap bmp = null;
	        InputStream in = null;
	        try {
	            URL url = new URL(args[0]);
	            URLConnection conn = url.openConnection();
	            in = conn.getInputStream();
	            bmp = BitmapFactory.decodeStream(in);
	            noman = false;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }finally {
		        // The stream is closed in finally whether or not decoding succeeded.
		        if (in != null) {
		        	try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
	        }
	        return bmp;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread, so touching iv here is allowed.
			if(noman)
				iv.setImageResource(R.drawable.noman);
			else
				iv.setImageBitmap(result);
		}
	}
	
	
	/**
	 * Public and taking a View, which is the signature Android needs for onClick handlers declared
	 * in layout XML. It opens the image viewer for the same user_name extra.
	 */
	public void images(View v) {
		Intent i = new Intent(this, UserImageViewer.class);
		i.putExtra("user_name", getIntent().getStringExtra("user_name"));
		startActivity(i);
	}
	
	
	public void changePic(View view) {
		// Taps on someone else's profile do nothing.
		if(PasswordHolder.user.equals(user)) {
			AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
			alert_box.setTitle("Change profile picture?");
			alert_box.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// The chooser offers the image GET_CONTENT pickers, with the Bing activity
					// (single pick) and the camera as extra entries. All of them return to
					// onActivityResult with request code 0.
					Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					Intent bingintent = new Intent(Profile.this, Bing.class);
					bingintent.putExtra("Bing.PICK_MULTIPLE", false);
					bingintent.putExtra("com.brilaria.nav.ges.board.visionBoardName", "thisIsForTheProfilePicture");
					Intent chooser = Intent.createChooser(intent, "Get image from...");
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{bingintent, captureIntent});
					startActivityForResult(chooser, 0);
				}
			});
			alert_box.setNeutralButton("Flip", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Matrix m = new Matrix();
					// Rotates the copy that ProfilePublisher saved under files/myProfilePic.jpg by
					// 90 degrees and uploads it. The header changes only when the upload finishes
					// and onLoad runs.
					m.preRotate(90);
					ContextWrapper contextWrapper = new ContextWrapper(Profile.this);
					File file = contextWrapper.getFilesDir();
					Bitmap savedPicture = BitmapFactory.decodeFile(file.getAbsolutePath() + "/myProfilePic.jpg");
					if(savedPicture == null) return; // no picture saved yet
					ProfilePublisher pp = new ProfilePublisher();
					// Applying the matrix produces a rotated copy whose width and height are
					// swapped.
					pp.upload(Bitmap.createBitmap(savedPicture, 0, 0, savedPicture.getWidth(), savedPicture.getHeight(),
							m, false), Profile.this, Profile.this);
				}
			});
			alert_box.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Nothing happens
				}
			});
			AlertDialog alert = alert_box.create();
			
			alert.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored.
		if(resultCode == Activity.RESULT_OK) {
			if(data == null) {
				return;
			}
			switch(requestCode) {
				case 0: //Selected image
					// With no Uri, the picture is read as a Bitmap from the "data" extra, which is
					// how the camera returns a thumbnail when no output file was given. Otherwise
					// the full image is loaded from the content Uri.
					if(data.getData() == null) {
						ProfilePublisher pp = new ProfilePublisher();
						pp.upload((Bitmap) (data.getExtras().get("data")), this, this);
					}
					else {
						try {
							ProfilePublisher pp = new ProfilePublisher();
							pp.upload(MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData()), this, this);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				// Case 0 falls through into default, which only breaks.
				default:
					break;
			}
		}
	}

	@Override
	public void onLoad(Bitmap bm) {
		// Called by ProfilePublisher after the new picture was accepted and saved locally.
		iv.setImageBitmap(bm);
	}
}
