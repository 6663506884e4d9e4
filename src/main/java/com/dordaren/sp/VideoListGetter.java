/*
 * Fetches a video list over HTTP on a background thread and hands the raw response text to a
 * listener on the main thread. The request URL is built from the "UUID" and "RegID" values in the
 * "SmartPush" preferences. The listener and activity are kept in static fields that each get call
 * overwrites, so a result is delivered to whichever listener was set by the most recent call. The
 * context passed to get must be an Activity because of the cast.
 */
package com.dordaren.sp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class VideoListGetter {
    static SPListener listener;
    static Activity act;

    static void get(Context c, SPListener sl){
        listener=sl;
        act = (Activity) c;
        new Async().execute();
    }

    private static class Async extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Stays empty if the connection or read fails, so the listener receives "".
            String response = "";
            HttpURLConnection urlConnection = null;
            try {
                String link = "https://api.pushservice.example/management/includes/sp_api.php?action=get_video_list&app_uuid=";
                SharedPreferences prefs = act.getSharedPreferences("SmartPush", Context.MODE_PRIVATE);
                // Missing preferences default to empty, which leaves the parameter value blank in
                // the query.
                String uid = prefs.getString("UUID","");
                String tokenParam = "&dev_token=";
                String devid = prefs.getString("RegID", "");
                link +=uid+tokenParam+devid;
                URL url = new URL(link);
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            InputStreamReader isr = null;
            try {
                // The request is sent when the input stream is first requested.
                isr = new InputStreamReader(urlConnection.getInputStream());
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(isr);
                String read;
                // Lines are joined without separators, so line breaks in the response are dropped.
                while ((read = br.readLine()) != null) {
                    sb.append(read);
                }
                response = sb.toString();
            } catch (IOException e) {
                // a failed read leaves the response empty
            } finally {
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            urlConnection.disconnect();
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // AsyncTask runs this on the main thread, so the listener may update the UI.
            listener.setResult(result);
        }
    }
}
