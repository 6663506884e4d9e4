/*
 * Reports usage intervals to the server as a start and an end timestamp. start and end form a
 * pair: start saves the current time as a Timestamp string, and end sends that string with the
 * current time. putTimes sends a pair given in milliseconds. Each path runs the same background
 * task, which reads the stored UUID and RegID through the static Activity and only logs the reply.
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
import java.sql.Timestamp;
import java.util.Calendar;

//Sends a connection to the server to update it on when a given user interacted with your app
class UsageTracker {

    static Activity act;
    /**
     * Empty until start runs, and end sends nothing while it is empty. It is never cleared, so
     * each later end call reuses the same start.
     */
    static String startTime = "";

    // Records the start time
    static void start(Context c){
        act = (Activity)c;
        // The zone and DST offsets are taken off before formatting, and toString formats in the
        // default zone, so it prints UTC wall time: at UTC+1 without DST, 13:00 local prints as
        // 12:00:00.0.
        startTime = (new Timestamp(System.currentTimeMillis() - Calendar.getInstance().get(Calendar.ZONE_OFFSET) -
                Calendar.getInstance().get(Calendar.DST_OFFSET))).toString();
    }

    // Sends connection using start time and the current Timestamp as end time
    static void end(){
        String endTime = (new Timestamp(System.currentTimeMillis() - Calendar.getInstance().get(Calendar.ZONE_OFFSET) -
                Calendar.getInstance().get(Calendar.DST_OFFSET))).toString();
        if(!startTime.equals("")) {
            // Both strings are passed as the task's two arguments, start first.
            new UsageTracker.Async().execute(startTime, endTime);
        }
    }

    // Sends connection using the given start and end times
    static void putTimes(Context c, long st, long et){
        act = (Activity)c;
        // st and et come from UsageHelper already shifted as in start, so they are not shifted again.
        String startTime = (new Timestamp(st)).toString();
        String endTime = (new Timestamp(et)).toString();
        new UsageTracker.Async().execute(startTime, endTime);
    }
	
	// Class to actually handle the connection to the server
    private static class Async extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... startEnd) {

            HttpURLConnection con = null;
            try {
                // URLEncoder turns each space in a Timestamp string into "+" and each ":" into
                // "%3A", so 12:30:05.0 is sent as 12%3A30%3A05.0.
                URL url = new URL("https://www.service-host.example/management/includes/sp_api.php?action=add_usage" +
                        "&app_uuid=" + act.getSharedPreferences("SmartPush", Activity.MODE_PRIVATE).getString("UUID", "") +
                        "&dev_token=" + act.getSharedPreferences("SmartPush", Activity.MODE_PRIVATE).getString("RegID", "") +
                        "&start=" + URLEncoder.encode(startEnd[0], "UTF-8") +
                        "&end=" + URLEncoder.encode(startEnd[1], "UTF-8")
                );
                con = (HttpURLConnection) url.openConnection();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                // Reached if the task is executed with fewer than two strings; every caller here
                // passes exactly two.
                e.printStackTrace();
            }

            InputStreamReader isr = null;
            // Stays empty on any failure; the value is only logged.
            String result = "";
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
            // No listener is called, so the server's reply is seen only in the log.
            Log.i("sph1", string);
        }
    }
}
