/*
 * Shows one post passed as JSON in the "data" extra, loads its picture in the background, and runs
 * server actions through ServerCom. Field state selects which action getUrl encodes and how
 * setResult reads the reply; each menu action sets state and then starts a new ServerCom. The
 * START reply fills imageData, the menu titles and the caption, and the like toggle and author
 * lookup depend on it. onResume resets to START so the details are fetched again whenever the
 * screen returns to the front.
 */
package com.brilaria.nav.ges.net;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.BigActionBarHelper;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.board.VisionBoardActivity;
import com.brilaria.nav.ges.prefs.PrefsUtils;
import com.brilaria.nav.ges.util.DeleteConfirmationPrompt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.net.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class NetViewer extends Activity implements ServerCom.Handler
{
	private BigActionBarHelper abHelper;
	private MenuItem likeItem;
	private MenuItem reportItem;
	private MenuItem rePostItem;
	private MenuItem commentItem;
	private MenuItem authorItem;

	ImageView iv;
	/**
	 * js is the post as received from the feed; imageData is the server's detail for it and stays
	 * null until the START reply.
	 */
	JSONObject js = null;
	JSONObject imageData = null;
	/**
	 * Set only by LoadImage when it finishes; the edit and profile actions read it.
	 */
	Bitmap bmp;
	State state = State.START;

	private enum State
	{
		START, LIKE, REPORT, DELETE, REPOST, PROFILE;
	};

	@Override
	public void onCreate(Bundle b)
	{
		abHelper = new BigActionBarHelper(this);

		super.onCreate(b);
		setContentView(R.layout.net_viewer);
		setupActionBar();

		Intent i = getIntent();
		try
		{
			// If the extra is missing or not valid JSON, js stays null.
			js = new JSONObject(i.getStringExtra("data"));
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		iv = (ImageView) findViewById(R.id.viewer_image);
		// The picture is fetched separately from the detail request, using the post's image_name.
		new LoadImage().execute(js.toString());

		// server testing start
		new ServerCom(this).execute();
		// server testing stop

		MWSmartPushUtil.start(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Ends what onCreate started.
		MWSmartPushUtil.end(this);
	}

	private void setupActionBar()
	{
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{
		boolean processed = true;
		switch (mi.getItemId())
		{
			case android.R.id.home:
				// Move up to the parent activity
				NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

				break;

			case R.id.comment:
				comment(mi);
				break;

			case R.id.like:
				like(mi);
				break;

			case R.id.report:
				reportOrDelete(mi);
				break;

			case R.id.repost:
				repost(mi);
				break;

			case R.id.profile:
				profile(mi);
				break;

			case R.id.author:
				author(mi);
				break;

			case R.id.edit:
			{
				// Saves the loaded bitmap under a fresh unique name, opens it in the board editor,
				// and closes this viewer.
				Intent intent = new Intent(this, VisionBoardActivity.class);
				String name = PrefsUtils.getUniqueVisionBoardName(this);
				Uri uri = VisionBoardActivity.saveBitmapLocally(this, name, bmp);
				intent.setData(uri);
				startActivity(intent);
				finish();
				break;
			}

			default:
				processed = super.onOptionsItemSelected(mi);
		}

		return processed;
	}

	@Override
	public String getUrl()
	{
		String url = "https://www.imagehost.example/scripts/api.php?args=";
		JSONObject json = new JSONObject();

		try
		{
			// Each case sets the action and the post id. REPORT and DELETE send the id as img_id;
			// the others use image_id.
			switch (state)
			{
				case START:
					json.put("action", "get_img");
					json.put("image_id", js.getString("image_id"));
					break;

				case LIKE:
					// is_liked 0 sends add_like and any other value sends delete_like. setResult
					// stores "1" or "0" strings, which getInt reads back as numbers.
					if (imageData.getInt("is_liked") == 0)
					{
						json.put("action", "add_like");
					} 
					else
					{
						json.put("action", "delete_like");
					}

					json.put("image_id", js.getString("image_id"));
					break;

				case REPORT:
					Log.i("morejson", "hi");
					json.put("action", "report_image");
					json.put("img_id", js.getString("image_id"));
					break;

				case DELETE:
					json.put("action", "delete_image");
					json.put("img_id", js.getString("image_id"));
					break;

				case REPOST:
					json.put("action", "repost_image");
					json.put("image_id", js.getString("image_id"));
					break;

				case PROFILE:
					// The bitmap is uploaded by ProfilePublisher here; the request built
					// afterwards carries only the credentials.
					new ProfilePublisher().upload(bmp, this);
					break;
			}

			json.put("email", PasswordHolder.email);
			json.put("password", PasswordHolder.password);

		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		String encoded = new String(Base64.encodeBase64(json.toString().getBytes()));
		return url + encoded;
	}

	@Override
	public void setResult(JSONObject j)
	{
		try
		{
			switch (state)
			{
				case START:
					// Kept for the like toggle and author, which read is_liked and image_poster_id
					// from it.
					imageData = j.getJSONObject("image_data");

					if (imageData.getInt("is_liked") == 1)
					{
						likeItem.setTitle("Unlike, Current: " + imageData.getString("image_like_count"));
					} 
					else
					{
						likeItem.setTitle("Like, Current: " + imageData.getString("image_like_count"));
					}

					// On the user's own post, report becomes delete and repost is disabled.
					if (js.getString("image_poster_id").equals(PasswordHolder.user))
					{
						reportItem.setTitle("Delete");
						rePostItem.setEnabled(false);
					}

					String authorName = imageData.getString("image_poster_id");
					authorItem.setTitleCondensed(authorName);
					authorItem.setTitle("Author: " + authorName);

					commentItem.setTitle("Comment, Current: " + imageData.getString("image_comment_count"));
					TextView text = (TextView) findViewById(R.id.viewer_text);

					// A caption that is empty or exactly "Caption" hides the text view.
					if (imageData.getString("image_caption").equals("Caption") || imageData.getString("image_caption").equals(""))
					{
						text.setText("");
						text.setVisibility(View.GONE);
					} 
					else
					{
						text.setText(imageData.getString("image_caption"));
					}
					break;

				case LIKE:
					// The LIKE reply carries the new is_liked and image_like_count at the top
					// level. Storing is_liked back makes the next tap send the opposite action.
					if (j.getInt("is_liked") == 1)
					{
						likeItem.setTitle("Unlike, Current: " + Integer.toString(j.getInt("image_like_count")));
						imageData.put("is_liked", "1");
					}
					else
					{
						likeItem.setTitle("Like, Current: " + Integer.toString(j.getInt("image_like_count")));
						imageData.put("is_liked", "0");
					}
					break;

				case REPORT:
					Log.i("morejson", "hi1");
					Toast.makeText(this, "This image has been marked for review", Toast.LENGTH_LONG).show();
					break;

				case DELETE:
					Toast.makeText(this, "Image deleted", Toast.LENGTH_LONG).show();
					// The viewer closes once its post is gone.
					finish();
					break;

				case REPOST:
					Toast.makeText(this, "Image reposted", Toast.LENGTH_LONG).show();
					break;

				case PROFILE:
					Toast.makeText(this, "This is your new profile picture", Toast.LENGTH_LONG).show();
					break;
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// On first launch this comes after the request started in onCreate, so START is sent
		// twice.
		state = State.START;
		new ServerCom(this).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.net_viewer_menu, menu);
		likeItem = menu.findItem(R.id.like);
		reportItem = menu.findItem(R.id.report);
		rePostItem = menu.findItem(R.id.repost);
		commentItem = menu.findItem(R.id.comment);
		authorItem = menu.findItem(R.id.author);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		abHelper.fixMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	public void comment(MenuItem m)
	{
		Intent i = new Intent(this, CommentViewer.class).putExtra("data", js.toString());
		startActivity(i);
	}

	public void like(MenuItem m)
	{
		state = State.LIKE;
		new ServerCom(this).execute();
	}

	public void reportOrDelete(MenuItem m)
	{
		try
		{
			// Posts by others are reported; the user's own posts go through a delete confirmation.
			if (!js.getString("image_poster_id").equals(PasswordHolder.user))
			{
				state = State.REPORT;
				new ServerCom(this).execute();
			} 
			else
			{
				delete();
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		} 
		catch (NullPointerException e)
		{
			// If js or PasswordHolder.user is null, the request for the current state is sent
			// again instead.
			new ServerCom(this).execute();
		}
	}

	private void delete()
	{
		new DeleteConfirmationPrompt(this, "post")
		{
			@Override
			protected boolean onDeleteConfirmed()
			{
				// state changes only after confirmation, so declining leaves it as it was.
				NetViewer.this.state = State.DELETE;
				new ServerCom(NetViewer.this).execute();
				return true;
			}
		};
	}

	public void author(MenuItem m)
	{
		Intent i = new Intent(this, Profile.class);
		try
		{
			i.putExtra("user_name", imageData.getString("image_poster_id"));
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		} 
		catch (NullPointerException e)
		{
			// If imageData is still null, the current state's request is sent again, and Profile
			// still opens without user_name.
			new ServerCom(this).execute();
		}
		startActivity(i);
	}

	public void repost(MenuItem m)
	{
		state = State.REPOST;
		new ServerCom(this).execute();
	}

	public void profile(MenuItem m)
	{
		state = State.PROFILE;
		new ServerCom(this).execute();
	}

	private class LoadImage extends AsyncTask<String, Integer, Boolean>
	{
		Bitmap bm;
		String jsonstring = "";

		@Override
		protected Boolean doInBackground(String... json)
		{
			jsonstring = json[0];

			InputStream is = null;

			try
			{
				final URL url = new URL("http://www.imagehost.example/images/" + new JSONObject(jsonstring).getString("image_name") + ".jpg");

				final URLConnection connect = url.openConnection();

				is = connect.getInputStream();
				// bm stays null if the download or decoding fails, and that null is what the view
				// and bmp receive.
				bm = BitmapFactory.decodeStream(is);

			} 
			catch (IOException e)
			{
				e.printStackTrace();
			} 
			catch (JSONException e1)
			{
				e1.printStackTrace();
			} 
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}

		@Override
		protected void onPostExecute(Boolean b)
		{
			iv.setImageBitmap(bm);
			// Assigned on the UI thread after the image view is updated.
			bmp = bm;
		}

	}
}
