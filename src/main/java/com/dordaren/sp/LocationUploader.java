/*
 * Uploads the device's position to the SmartPush API whenever the network location provider
 * reports a move. start registers a LocationListener with the LocationManager, and each
 * onLocationChanged fix launches an Async task. That task reads the app UUID and registration
 * token from the "SmartPush" preferences and sends latitude, longitude and a UTC timestamp as
 * query parameters. The context is kept in a static field for those tasks. The listener is held
 * only locally, so nothing here removes it and updates keep arriving.
 */
package com.dordaren.sp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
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

class LocationUploader {

	static Activity act;
	
	static void start(Context con){
		
		// Stored for the background tasks; the cast means start must be given an Activity.
		act = (Activity)con;
		
		LocationManager locationManager;
		LocationListener locationListener;
		locationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);

		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Each fix starts its own task, so uploads can overlap if fixes arrive faster than
				// requests finish.
				new Async().execute(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}
		};
		
		// Minimum time 0 ms and minimum distance 16.09f*1000 = 16090 metres, so a callback comes
		// only after the device moves at least that far from the last fix. Location permission
		// must already be granted, or requestLocationUpdates throws SecurityException.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 16.09f*1000, locationListener);
	}
	
	private static class Async extends AsyncTask<Location, Void, String> {
		@Override
	    protected String doInBackground(Location... args) {
			HttpURLConnection con = null;
			String response = "";
			try{
				String base = "https://www.notifyhub.example/management/includes/sp_api.php?action=add_geocode&app_uuid=";
				SharedPreferences sp = act.getSharedPreferences("SmartPush", Context.MODE_PRIVATE);
        		String uuid = sp.getString("UUID", "");
        		String tokenParam = "&dev_token="; 
        		String reg = sp.getString("RegID", "");
        		String latParam = "&lat=";
        		// args[0] is the single Location passed by onLocationChanged.
        		String lat = Double.toString(args[0].getLatitude());
        		String longParam = "&long=";
        		String lon = Double.toString(args[0].getLongitude());
        		String timeParam = "&time=";
        		// Subtracting the zone and DST offsets shifts the epoch time so that
        		// Timestamp.toString, which formats in the default zone, prints UTC wall time. For
        		// example, at 14:00 local with a +1h zone and +1h DST, 7,200,000 ms are removed
        		// and the text reads 12:00:00.0. URL encoding then turns the space into '+' and
        		// the colons into %3A.
        		String time = URLEncoder.encode((new Timestamp(System.currentTimeMillis() - Calendar.getInstance().get(Calendar.ZONE_OFFSET) - Calendar.getInstance().get(Calendar.DST_OFFSET))).toString(), "UTF-8");
				// Logs the full request URL, including the registration token.
				Log.i("sph", base + uuid + tokenParam + reg + latParam + lat + longParam + lon + timeParam + time);
				URL url = new URL(base + uuid + tokenParam + reg + latParam + lat + longParam + lon + timeParam + time);
			    con = (HttpURLConnection) url.openConnection();
			  } catch (MalformedURLException e) {
				  e.printStackTrace();
			  } catch (IOException e) {
				  e.printStackTrace();
			  } catch (IllegalArgumentException e){
				  e.printStackTrace();
			  } catch (ArrayIndexOutOfBoundsException e){
				  e.printStackTrace();
			  }

			InputStreamReader input = null;
			try {
				// The GET is performed when the stream is opened; an IOException leaves response
				// as "".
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
			// The server's reply is only logged.
			Log.i("sph2", arg);
	    }
	}
}
