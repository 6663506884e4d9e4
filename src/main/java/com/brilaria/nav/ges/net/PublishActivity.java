/*
 * Lets a user share a JPEG sent to the app with ACTION_SEND. onCreate loads the image from the
 * intent's stream URI and shows it, and the menu's upload item runs Login.ensureLogin and then
 * UploadTask. UploadTask posts the email, password, caption and a 500-pixel-wide JPEG as multipart
 * form data to the url field. The JSON reply goes to setResult, which on success stores the
 * returned IMID and image_name in the VBNAMES preferences under the image_name extra and closes
 * the screen; otherwise it shows the server's error text. UploadTask reads caption and bitmap
 * straight from the activity, so both must be set before the upload runs.
 */
package com.brilaria.nav.ges.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends Activity implements ServerCom.Handler{
	
	EditText caption;
	/**
	 * Upload endpoint returned by getUrl; UploadTask opens an HTTPS connection to it.
	 */
	String url="https://www.app-server.example/scripts/upload_image.php?";
	/**
	 * Set only in onCreate from the shared stream, at full size; UploadTask scales it and sends
	 * it.
	 */
	Bitmap bitmap=null;
	/**
	 * Taken from the launching intent's "image_name" extra; after a successful upload it is the
	 * preferences key under which the server's IMID and image_name are stored.
	 */
	String image_name;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	   
	    setContentView(R.layout.publish);
	    caption = (EditText) findViewById(R.id.publish_edit);
	    Intent intent=getIntent();
	    image_name=intent.getStringExtra("image_name");
	    String action=intent.getAction();
	    String type = intent.getType();
	    // Only a single JPEG sent with ACTION_SEND is accepted; any other action or MIME type ends
	    // the screen.
	    if (Intent.ACTION_SEND.equals(action) && type.equals("image/jpeg")){
	    	ImageView iv = (ImageView) findViewById(R.id.publish_thumb);
	    	// EXTRA_STREAM carries the content URI of the shared image, which the content resolver
	    	// decodes into a bitmap.
	    	Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    	try {
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
				finish();
			}		
	        iv.setImageBitmap(bitmap);
	    }
	    else{
	        // Handle other intents
	        Log.e("PublishActivty","Invalid action or type.");
	        finish();
	    }
	    MWSmartPushUtil.start(this);
	}

	protected void onPause(){
		MWSmartPushUtil.end(this);
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){ 
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.publish_menu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem mi){
		boolean ret=true;
	    switch (mi.getItemId()) {
            case R.id.upload:
            	upload();
                break;
            case R.id.publish_menu_discard:
            	finish();
            	break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                ret = super.onOptionsItemSelected(mi);
                break;
	    }
	    return ret;
	}
	
	public String getUrl(){
		return url;
	}
	
	public Bitmap getBm(){
		return bitmap;
	}
	/**
	 * Handles the parsed upload reply. Success means a "response" value equal to "Success"; any
	 * other value, a missing key or a JSONException counts as failure.
	 */
	public void setResult(JSONObject j){
		boolean success=false;
		try{
			success=j.has("response") && j.getString("response").equals("Success");
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		if(success){
			Toast.makeText(this, "Shared", Toast.LENGTH_LONG).show();
			//store image in preferences
			SharedPreferences prefs=this.getSharedPreferences("VBNAMES", Context.MODE_PRIVATE);
			Editor ed=prefs.edit();
			JSONObject js=new JSONObject();
			try{
			js.put("IMID",j.get("IMID"));
			js.put("image_name",j.get("image_name"));
			}
			catch(JSONException e){
				e.printStackTrace();
			}
			ed.putString(image_name, js.toString());
			ed.apply();
			finish();
		}
		else{
			try{
			// "error" is checked before "errors"; with neither key, a generic message is shown.
			if(j.has("error")){
				Toast.makeText(this, j.getString("error"), Toast.LENGTH_LONG).show();
			}
			else if(j.has("errors")){
				Toast.makeText(this, j.getString("errors"), Toast.LENGTH_LONG).show();
			}
			else{
				Toast.makeText(this, "An error has occurred", Toast.LENGTH_LONG).show();
			}
			}
			catch(JSONException e){
				Toast.makeText(this, "An error has occurred", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * The upload starts only from onLogin; onCancel and onImageLoaded do nothing, so a cancelled
	 * login leaves the screen as it is.
	 */
	public void upload(){
		Login.ensureLogin(this, new Login.OnLoginListener(){
			
			@Override
			public void onLogin() {
				new UploadTask().execute(PublishActivity.this);
			}
			
			@Override
			public void onCancel() {
				
			}

			@Override
			public void onImageLoaded() {
				
			}
		});
	}
	/**
	 * Builds and sends the multipart request off the main thread, then hands the reply text to the
	 * handler on the main thread in onPostExecute.
	 */
	class UploadTask extends AsyncTask<ServerCom.Handler,Integer,String>{
		String response="";
		private ServerCom.Handler handler;
		/**
		 * Hexadecimal form of the current time in milliseconds. It opens each part as "--" +
		 * boundary and closes the body as "--" + boundary + "--".
		 */
		String boundary =  Long.toHexString(System.currentTimeMillis());
		String CRLF = "\r\n";
		protected String doInBackground(ServerCom.Handler... handlers){
			Log.i("theprob","made it into async");
			// Kept for onPostExecute; the body also casts it to PublishActivity to read the
			// caption, so the task works only with this activity as its handler.
			handler=handlers[0];
			HttpsURLConnection con=null;
			try
			{
				URL v=new URL(handlers[0].getUrl());
				con = (HttpsURLConnection) v.openConnection();
				Log.i("theprob","created connection");
			}
			catch(MalformedURLException e){
				Log.i("theprob","url");
				e.printStackTrace();
			}
			catch(IOException e){
				Log.i("theprob","io");
				e.printStackTrace();
			}
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try{
				OutputStream stream = con.getOutputStream();

				StringBuilder str=new StringBuilder();
				
				// Each text part is written as the boundary line, its headers, a blank line, then
				// the value followed by CRLF.
				str.append("--" + boundary).append(CRLF);
				str.append("Content-Disposition: form-data; name=\"user_email\"").append(CRLF);
				str.append("Content-Type: text/plain; charset=UTF-8").append(CRLF);            
				str.append(CRLF);
				str.append(PasswordHolder.email).append(CRLF);
				
				str.append("--" + boundary).append(CRLF);
				str.append("Content-Disposition: form-data; name=\"user_password\"").append(CRLF);
				str.append("Content-Type: text/plain; charset=UTF-8").append(CRLF);            
				str.append(CRLF);
				str.append(PasswordHolder.password).append(CRLF);
				
				str.append("--" + boundary).append(CRLF);
				str.append("Content-Disposition: form-data; name=\"image_caption\"").append(CRLF);
				str.append("Content-Type: text/plain; charset=UTF-8").append(CRLF);            
				str.append(CRLF);
				str.append(((PublishActivity)handler).caption.getText().toString().trim()).append(CRLF);

				
				// Only the headers of the file part go into the text buffer; the image bytes
				// follow it directly on the stream.
				str.append("--" + boundary).append(CRLF);
				str.append("Content-Disposition: file; name=\"UploadFile\"; filename=\"" + "UploadFile"+ ".jpg\"").append(CRLF);
				str.append("Content-Type: image/jpg").append(CRLF);
				str.append("Content-Transfer-Encoding: binary").append(CRLF);
				str.append(CRLF);
				stream.write(str.toString().getBytes("UTF-8"));
				
				// Send binary file.
				stream.flush();
				// Scales to a fixed width of 500 and keeps the aspect ratio with integer division.
				// For example, 3000×2000 becomes 500×333, since 2000*500/3000 = 333.
				Bitmap scaled=Bitmap.createScaledBitmap(PublishActivity.this.bitmap, 500, (PublishActivity.this.bitmap.getHeight()*500/PublishActivity.this.bitmap.getWidth()), true);
				boolean uploadBin = scaled.compress(Bitmap.CompressFormat.JPEG,100,stream);
				Log.i("theprob",Boolean.toString(uploadBin));
				stream.flush();
				// The CRLF ends the binary data, then "--boundary--" marks the end of the
				// multipart body.
				stream.write((CRLF + "--" + boundary + "--" + CRLF).getBytes("UTF-8"));
				stream.close();

			}
			catch(IOException e){
				Log.i("theprob","output exception");
			}
            
			InputStreamReader input=null;
			try {
				input = new InputStreamReader(con.getInputStream());
				StringBuilder str=new StringBuilder();
				String res=null;
				BufferedReader buffer=new BufferedReader(input);
				// Lines are joined without separators, which is enough for a JSON reply; if
				// reading fails, response keeps its empty default.
				while((res=buffer.readLine())!=null){
					str.append(res);
				}
				input.close();
				response=str.toString();
				
			} catch (IOException e) {
				Log.i("theprob","io in async");
			}
			
			con.disconnect();
			return response;
		}
		
		protected void onProgressUpdate(Integer... progress)
		{
			
		}
		 
		/**
		 * An empty or non-JSON reply throws JSONException here, so setResult is never called, no
		 * message appears and the screen stays open.
		 */
		protected void onPostExecute(String result){
			Log.i("theprob", ":"+result);
			try {
				this.handler.setResult(new JSONObject(result));
			} catch (JSONException e) {
				
			}
		}
	}
}
