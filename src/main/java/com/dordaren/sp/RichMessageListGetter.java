/*
 * Fetches this device's rich message list in the background and hands the reply text to a
 * listener. get stores the Activity and listener in static fields and starts Async. Async builds
 * the request from the stored UUID and RegID and reads the whole body. Back on the main thread, it
 * logs the body and passes it on. A second get call before the first finishes replaces the
 * listener that the first task will report to.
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

// Retrieves the list of rich messages for this device
// The server's response is passed to the listener
class RichMessageListGetter {

    static Activity act;
    static SPListener listener;

    /**
     * c must be an Activity; otherwise the cast throws ClassCastException.
     */
    static void get(Context c, SPListener listener){
        RichMessageListGetter.listener = listener;
        act = (Activity)c;
        new Async().execute();
    }

    private static class Async extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            HttpURLConnection con = null;
            try {
                URL url = new URL("https://www.service-host.example/management/includes/sp_api.php?action=get_rich_message_list"
                        +"&app_uuid="+act.getSharedPreferences("SmartPush", Activity.MODE_PRIVATE).getString("UUID","")
                        +"&dev_token="+act.getSharedPreferences("SmartPush",Activity.MODE_PRIVATE).getString("RegID",""));
                con = (HttpURLConnection) url.openConnection();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            InputStreamReader isr = null;
            // Left empty if opening or reading fails, so the listener then receives an empty
            // string.
            String result = "";
            try {
                isr = new InputStreamReader(con.getInputStream());
                BufferedReader br = null;
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    br = new BufferedReader(isr);
                    // Lines are joined with no separator between them.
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
            Log.i("sph8", string);
            // Runs on the main thread after doInBackground returns, with the same string that was
            // just logged.
            listener.setResult(string);
        }
    }
}
