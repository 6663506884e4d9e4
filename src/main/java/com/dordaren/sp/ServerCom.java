/*
 * Performs an HTTP GET off the main thread for the SPConnection passed to execute, and reads the
 * whole response body. It then hands the body back on the main thread through setResult. A read
 * failure is logged and produces an empty string instead of an exception.
 */
package com.dordaren.sp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// Sends a GET to the URL of the given SPConnection and hands the server's reply back to it
class ServerCom extends AsyncTask<SPConnection, Void, String> {

    /**
     * Kept from doInBackground so that onPostExecute, which runs after it on the main thread,
     * knows where to deliver the result.
     */
    private SPConnection connection;

    @Override
    protected String doInBackground(SPConnection... params) {
        // Only the first of the varargs is used.
        connection = params[0];
        HttpURLConnection con = null;
        try {
            URL url = new URL(connection.getUrl());
            con = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        InputStreamReader isr = null;
        String result = "";
        try {
            isr = new InputStreamReader(con.getInputStream());
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(isr);
            String line;
            // readLine strips line terminators, so a multi-line reply is joined into one line with
            // no separators.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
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
    protected void onPostExecute(String result) {
        Log.i("sph5", result);
        // The result is delivered even when it is empty after a failure.
        connection.setResult(result);
    }
}
