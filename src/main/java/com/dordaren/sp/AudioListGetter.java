/*
 * Fetches the list of audio messages for this app and device from the SmartPush API off the main
 * thread and hands the raw response body to an SPListener. get stores the listener and the
 * context, cast to Activity, in static fields that Async reads when it runs. A second get before
 * the first task finishes therefore replaces both for the pending task too.
 */
package com.dordaren.sp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class AudioListGetter{
	
	static SPListener listener;
	static Activity act;
	
	static void get(Context con, SPListener listener){
		AudioListGetter.listener = listener;
		// The cast requires an Activity; any other Context throws ClassCastException here, before
		// the task starts.
		act = (Activity)con;
		new Async().execute();
	}

	private static class Async extends AsyncTask<Void, Void, String> {
		@Override
	    protected String doInBackground(Void... args) {
			HttpURLConnection con = null;
			String response = "";
			try{
				URL url = new URL("https://www.notifyhub.example/management/includes/sp_api.php?action=get_audio_list&app_uuid=" + act.getSharedPreferences("SmartPush", Context.MODE_PRIVATE).getString("UUID", "") + "&dev_token=" + act.getSharedPreferences("SmartPush", Context.MODE_PRIVATE).getString("RegID", ""));
			    con = (HttpURLConnection) url.openConnection();
			  } catch (MalformedURLException e) {
				  e.printStackTrace();
			  } catch (IOException e) {
				  e.printStackTrace();
			  }
			
			InputStreamReader input = null;
			try {
				// The GET happens when the stream is opened; an IOException leaves response as "".
				input = new InputStreamReader(con.getInputStream());
				String line;
				StringBuilder sb = new StringBuilder();
			    BufferedReader rd = new BufferedReader(input);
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
			Log.i("sph8", arg);
	    	// Runs on the main thread; an empty string from a failed read reaches
	    	// MWSmartPushUtil's parser, which turns it into an empty list.
	    	listener.setResult(arg);
	    }
	}
}
