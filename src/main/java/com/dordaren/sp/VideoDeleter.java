/*
 * Asks the server to delete one video for this device. delete turns its argument into a video
 * name, stores the Activity in a static field and starts Async. Async sends the name URL-encoded,
 * together with the stored UUID and RegID, and only logs the reply.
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
import java.net.URLEncoder;

//Asks the server to delete a video
class VideoDeleter {

    static Activity act;

    // Takes the video name out of a full URL, or uses the given value as the video name
    static void delete(Context c, String url){
        Log.i("sphurl",url);
        // c must be an Activity, or the cast throws; the task reads this field later on its
        // background thread.
        act = (Activity)c;
        String videoName = url;
        // Any value starting with "http" is cut down to a name by dropping its first 49 and last
        // 16 characters. It must therefore have at least 65 characters, or substring throws; an
        // 80-character value yields characters 49 to 63, 15 in all. Any other value is sent
        // unchanged.
        if(url.startsWith("http")){
            videoName = url.substring(49, url.length()-16);
        }
        new VideoDeleter.Async().execute(videoName);
    }
	
	// Class to actually handle the connection to the server
    private static class Async extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection con = null;
            // Stays empty unless the reply is read; it is used only for logging.
            String result = "";
            try {
                // URLEncoder turns spaces into "+" and reserved characters into %XX escapes, so a
                // name like "a b" is sent as "a+b".
                URL url = new URL("https://www.service-host.example/management/includes/sp_api.php?action=delete_video&app_uuid=" +
                        act.getSharedPreferences("SmartPush", Activity.MODE_PRIVATE).getString("UUID", "") +
                        "&dev_token=" + act.getSharedPreferences("SmartPush", Activity.MODE_PRIVATE).getString("RegID", "") +
                        "&dev_vid=" + URLEncoder.encode(params[0], "UTF-8"));
                con = (HttpURLConnection) url.openConnection();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            InputStreamReader isr = null;
            try {
                isr = new InputStreamReader(con.getInputStream());
                BufferedReader br = null;
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    br = new BufferedReader(isr);
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            con.disconnect();

            return result;
        }

        @Override
        protected void onPostExecute(String string) {
            // No listener is called, so the result is seen only in the log.
            Log.i("sph",string);
        }
    }
}
