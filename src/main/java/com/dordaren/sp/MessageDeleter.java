/*
 * Sends a delete request for one rich message, by message id, to the SmartPush API in a background
 * task and logs the reply. delete keeps the context, cast to Activity, in a static field. Async
 * reads it when it runs, along with the UUID and registration token from the "SmartPush"
 * preferences. A later delete call replaces the context for any task still pending.
 */
package com.dordaren.sp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class MessageDeleter {

	static Activity act;
	
	static void delete(Context con, String mid){
		// A Context that is not an Activity throws ClassCastException here, so no request is sent.
		act = (Activity)con;
		new Async().execute(mid);
	}
	
	private static class Async extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... mid) {
			HttpURLConnection con = null;
			String response = "";
			try{
				String base = "https://www.notifyhub.example/management/includes/sp_api.php?action=delete_message&app_uuid=";
				SharedPreferences sp = act.getSharedPreferences("SmartPush", Context.MODE_PRIVATE);
        		String uuid = sp.getString("UUID", "");
        		String tokenParam = "&dev_token="; 
        		String reg = sp.getString("RegID", "");
        		String midParam = "&mid=";

				// The id is appended without encoding, so it must already be URL-safe; mid[0] is
				// the single id passed by delete.
				URL url = new URL(base + uuid + tokenParam + reg + midParam + mid[0]);
			    con = (HttpURLConnection) url.openConnection();
			  } catch (MalformedURLException e) {
				  e.printStackTrace();
			  } catch (IOException e) {
				  e.printStackTrace();
			  }

			InputStreamReader input = null;
			try {
				// The request is performed when the stream is opened; an IOException leaves
				// response as "".
				input = new InputStreamReader(con.getInputStream());
				String line;
				StringBuilder sb = new StringBuilder();
			    BufferedReader rd = new BufferedReader(input);
				// readLine drops line breaks, so a multi-line reply is joined into one string.
				while ((line = rd.readLine()) != null) {
				    sb.append(line);
				 }
				response = sb.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally{
				if (input != null)
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		    con.disconnect();
		    return response;
	    }
		@Override
	    protected void onPostExecute(String arg) {
			// The logged body is the only use of the server's reply.
			Log.i("sph", arg);
	    }
	}

}
