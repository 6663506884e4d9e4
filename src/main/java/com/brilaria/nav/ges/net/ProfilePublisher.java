/*
 * Uploads a new profile picture in two server steps and then keeps a local copy. upload waits for
 * Login.ensureLogin, then crops the bitmap to a centred square, scales it to 500x500 and runs
 * UploadTask. While isFirst is true, UploadTask posts a multipart form to the upload script. A
 * "Success" reply with an IMID flips isFirst and starts ServerCom, whose getUrl then builds an
 * acct_edit request that makes that image the primary one. A second reply without error keys makes
 * setResult save the bitmap to myProfilePic.jpg and pass it to the listener. isFirst is never set
 * back, so one instance handles one upload.
 */
package com.brilaria.nav.ges.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

import com.brilaria.nav.ges.net.ServerCom.Handler;

public class ProfilePublisher implements ServerCom.Handler {
	
	String image_name;
	EditText editText;
	String url = "https://www.appserver.example/scripts/upload_image.php?";
	Bitmap bm = null;
	OnProfileLoadedListener listener;
	Context context;
	/**
	 * Selects the step: true means the multipart upload, false means the account edit.
	 */
	boolean isFirst = true;
	/**
	 * Image id from the first reply, sent back in the acct_edit request.
	 */
	String imid = "";
	
	@Override
	public String getUrl() {
		if(isFirst) {
			return url;
		}
		else {
			String aurl = "https://www.appserver.example/scripts/api.php?args=";
			JSONObject j = new JSONObject();
			try {
				j.put("action", "acct_edit");
				j.put("current_email", PasswordHolder.email);
				j.put("current_password", PasswordHolder.password);
				j.put("user_primary_image", imid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Encoded the same way as Profile.getUrl: the JSON text is Base64-encoded into args.
			aurl += new String(Base64.encodeBase64(j.toString().getBytes()));
			return aurl;
		}
	}
	public Bitmap getBm() {
		return bm;
	}
	@Override
	public void setResult(JSONObject j) {
		if(isFirst){
			boolean success = false;
			try {
				// Success requires a response field equal to exactly "Success". A missing field
				// counts as failure.
				if(j.has("response") && j.getString("response").equals("Success")) {
					success = true;
				}
				else {
					success = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(success) {
				try {
					// A success reply without IMID shows the error toast and never starts the
					// second step.
					imid = j.getString("IMID");
					isFirst = false;
					(new ServerCom(this)).execute();
				} catch (JSONException e) {
					Toast.makeText(context, "An error has occurred", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			else {
				Toast.makeText(context, "An error has occurred", Toast.LENGTH_LONG).show();
			}
		}
		else {
			Log.i("profileStuff", j.toString());
			// Any reply without an "error" or "errors" key is treated as success.
			if(j.has("error") || j.has("errors")) {
				Toast.makeText(context, "An error has occurred", Toast.LENGTH_LONG).show();
				return;
			}
			FileOutputStream out = null;
			try {
				// This is the same file Profile's Flip button reads back.
				out = new FileOutputStream(context.getFilesDir().getAbsolutePath() + "/" + "myProfilePic.jpg");
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
				// The listener gets the cropped, scaled bitmap, not the original.
				listener.onLoad(bm);
			} catch (IOException e) {
				Toast.makeText(context, "An error has occurred", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}finally {
				if(out!= null) {
					try {
						out.close();
					} catch (IOException e) {
						Toast.makeText(context, "An error has occurred", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}

		}
	}
	/**
	 * Context and listener are stored before login because setResult uses them after both network
	 * steps.
	 */
	public void upload(final Bitmap bm, final Context context, final OnProfileLoadedListener listener) {
		this.listener = listener;
		this.context = context;
		Login.ensureLogin(context, new Login.OnLoginListener() {
			@Override
			public void onLogin() {
				Bitmap bmp = null;
				// For example, an 800x600 bitmap gives an x offset of (800-600)/2 = 100, so a
				// 600x600 square starts at x 100. A 600x800 bitmap instead starts at y 100.
				if(bm.getHeight() < bm.getWidth()) {
					bmp = Bitmap.createBitmap(bm, ((bm.getWidth() - bm.getHeight()) / 2), 0, bm.getHeight(), bm.getHeight());
				}
				else if (bm.getHeight() > bm.getWidth()) {
					bmp = Bitmap.createBitmap(bm, 0, (bm.getHeight() - bm.getWidth()) / 2, bm.getWidth(), bm.getWidth());
				}
				else {
					bmp = Bitmap.createBitmap(bm);
				}
				// Always scaled to 500x500, so images smaller than that are enlarged.
				Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, 500, 500, true);
				ProfilePublisher.this.bm = bmp2;
				(new UploadTask()).execute(ProfilePublisher.this);
			}

			@Override
			public void onCancel() {}

			@Override
			public void onImageLoaded() {}
	    });
	}
	/**
	 * Overload for callers that need no callback. It passes a listener that does nothing.
	 */
	public void upload(Bitmap bm, Context context) {
		upload(bm, context, new OnProfileLoadedListener() {
			@Override
			public void onLoad(Bitmap bm) {
				//DO Nothing
			}
		});
	}
	class UploadTask extends AsyncTask<Handler, Integer, String>{
		Handler handler;
		String response = "";
		/**
		 * Boundary string made of the current time in hex, used to separate every part of the
		 * body.
		 */
		String boundary =  Long.toHexString(System.currentTimeMillis());

		String CRLF = "\r\n";
		
		@Override
		protected String doInBackground(Handler... args) {
			Log.i("theprob", "made it into async");
			// The handler is kept for onPostExecute. Its getUrl is called here, off the UI thread,
			// and returns the upload script while isFirst is true.
			handler = args[0];
			HttpsURLConnection connection = null;
			try {
				connection = (HttpsURLConnection) new URL(args[0].getUrl()).openConnection();
				Log.i("theprob", "created connection");
			} catch (MalformedURLException e) {
				Log.i("theprob", "url");
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("theprob", "io");
				e.printStackTrace();
			}
			connection.setDoOutput(true);
            connection.setDoInput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			
			try {
				OutputStream output = connection.getOutputStream();
				StringBuilder writer = new StringBuilder();
				
				//User Email
				writer.append("--" + boundary).append(CRLF);
				writer.append("Content-Disposition: form-data; name=\"user_email\"").append(CRLF);
				writer.append("Content-Type: text/plain; charset=UTF-8").append(CRLF);
				writer.append(CRLF);
				writer.append(PasswordHolder.email).append(CRLF);
				
				//User Password
				writer.append("--" + boundary).append(CRLF);
				writer.append("Content-Disposition: form-data; name=\"user_password\"").append(CRLF);
				writer.append("Content-Type: text/plain; charset=UTF-8").append(CRLF);
				writer.append(CRLF);
				writer.append(PasswordHolder.password).append(CRLF);
				
				//Profile Pic
				writer.append("--" + boundary).append(CRLF);
				writer.append("Content-Disposition: form-data; name=\"profile_pic\"").append(CRLF);
				writer.append("Content-Type: text/plain; charset=UTF-8").append(CRLF);
				writer.append(CRLF);
				// The profile_pic form field is sent with the value "1".
				writer.append("1").append(CRLF);
				
				//File image
				writer.append("--" + boundary).append(CRLF);
				writer.append("Content-Disposition: file; name=\"UploadFile\"; filename=\"UploadFile.jpg\"").append(CRLF);
				writer.append("Content-Type: image/jpg").append(CRLF);
				writer.append("Content-Transfer-Encoding: binary").append(CRLF);
				writer.append(CRLF);
				// The header text is written as UTF-8. The JPEG bytes then stream straight from
				// compress into the connection, followed by a CRLF and the closing boundary ending
				// in "--".
				output.write(writer.toString().getBytes("UTF-8"));
				output.flush();
				bm.compress(Bitmap.CompressFormat.JPEG, 100, output);
				output.flush();
				writer = new StringBuilder(CRLF);
				writer.append("--").append(boundary).append("--").append(CRLF);
				output.write(writer.toString().getBytes("UTF-8"));
				output.close();
	        } catch (IOException e) {
	        	Log.i("theprob", "output exception");
			}
			
			try {
				// Reads the whole reply and joins its lines with no separators.
				InputStreamReader r = new InputStreamReader(connection.getInputStream());
				StringBuilder t = new StringBuilder();
				BufferedReader b = new BufferedReader(r);
				String line;
				while((line = b.readLine()) != null) {
					t.append(line);
				}
				
				r.close();
				response = t.toString();
			} catch (IOException e) {
				Log.i("theprob", "io in async");
			}
			
			connection.disconnect();
			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		
		}
		@Override
		protected void onPostExecute(String result) {
			Log.i("profileStuff", ":" + result);
			try {
				// A reply that is not JSON, such as the empty string left after an IOException, is
				// dropped here, so neither a toast nor the listener runs.
				handler.setResult(new JSONObject(result));
			} catch (JSONException e) {
				//Ignore
			}
			
		}
	}
}
