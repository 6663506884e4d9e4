/*
 * Checks a promo code with the server off the main thread. validate puts the context, listener and
 * code into static fields and starts Async. Async reads those fields in doInBackground to build
 * the request, and again in onPostExecute to deliver the reply. A second validate call before the
 * first finishes replaces all three fields that the first task still reads.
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

// Sends the UUID, RegID and the promo code entered by the user to the server
// and passes the server's response to the listener
public class PromoCodeValidator {

    static Activity act;
    static SPListener listener;
    static String user_promo;

    /**
     * c must be an Activity, or the cast throws ClassCastException; the task later uses it to read
     * the stored UUID and RegID.
     */
    static void validate(Context c, String nmsg, SPListener listener){
        PromoCodeValidator.listener = listener;
        act = (Activity)c;
        user_promo = nmsg;
        new Async().execute();
    }

    private static class Async extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            HttpURLConnection con = null;
            try {
                // UUID and RegID read as empty strings until registration has stored them in
                // preferences.
                URL url = new URL("https://www.service-host.example/management/includes/sp_api.php?action=get_promo_device"
                        +"&app_uuid="+act.getSharedPreferences("SmartPush",Activity.MODE_PRIVATE).getString("UUID","")
                        +"&dev_token="+act.getSharedPreferences("SmartPush",Activity.MODE_PRIVATE).getString("RegID","")
                        +"&promo_code="+user_promo);
                Log.d("SP_PromoCode", "URL:" + url.toString());
                con = (HttpURLConnection) url.openConnection();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            InputStreamReader isr = null;
            // Stays empty if opening or reading the connection fails, so any failure reaches the
            // listener as an empty string.
            String result = "";
            try {
                isr = new InputStreamReader(con.getInputStream());
                BufferedReader br = null;
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    br = new BufferedReader(isr);
                    // readLine strips line breaks, so a reply of several lines arrives joined into
                    // one line.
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
            // AsyncTask runs this on the main thread, so the listener may update the UI directly.
            Log.i("spPromo", string);
            listener.setResult(string);
        }
    }
}
