/*
 * Runs one HTTP request for a Handler on a background thread and hands back the reply as a
 * JSONObject. onPreExecute reads the URL on the calling thread, doInBackground fetches it and
 * returns the body text, and onPostExecute either reports a failure or parses the text and calls
 * setResult. The url and errorMessage fields carry state from one phase to the next, so each
 * instance serves a single execute. A URL with a query is sent as a POST with the query as its
 * body, and one without a query is sent as a GET.
 */
package com.brilaria.nav.ges.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that defines how to get and format data from server.
 * The query of the handler's URL (args=<Base64>, which holds the credentials) is sent as the
 * form-encoded body of a POST, so it stays out of the URL; a URL without a query is fetched with GET.
 * Noting: Any errors will be returned using the ErrorHandler interface (if supported).
 */
public class ServerCom extends AsyncTask<Void, Integer, String> {
	/**
	 * Set by doInBackground on any failure; when it is non-null, onPostExecute reports it and
	 * never calls setResult.
	 */
	private String errorMessage=null;
	private boolean isBingRequest = false;
	public interface Handler{
		public String getUrl();
		public void setResult(JSONObject result);
	}

	/**
	 * Interface can be used to handle errors
	 *
	 */
	public interface ErrorHandler{
		/**
		 * Handles errors
		 * @param error the error that happened when communicating with the server
		 */
		public void onError(String error);
	}

	private String url;
	private Handler handler;
	private final ErrorHandler errorHandler;
	public ServerCom(Handler handler){
		this.handler=handler;
		// A handler that also implements ErrorHandler receives its own errors; otherwise errors
		// are silently dropped.
		if(handler instanceof ErrorHandler)
			errorHandler=(ErrorHandler) handler;
		else
			errorHandler=null;
	}

	public ServerCom(Handler handler, ErrorHandler errorHandler){
		this.handler=handler;
		this.errorHandler=errorHandler;
	}
	@Override
	protected void onPreExecute(){
		// Runs before doInBackground, so url is always set by the time the request starts.
		url=handler.getUrl();
	}

	/**
	 * Returns false if there is no network connection
	 */
	public static boolean isNetworkConnected(Context c) {
		ConnectivityManager cm =
				(ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo active = cm.getActiveNetworkInfo();
		// Any active network counts, whether or not it is currently connected.
		return active!=null;
	}
	
	@Override
	protected String doInBackground(Void ... obj) {
		HttpURLConnection con = null;
		int query = url.indexOf('?');
		String address = query < 0 ? url : url.substring(0, query);
		try {
			try{
				// An http address yields a connection that is not an HttpsURLConnection, so the
				// cast fails and the catch below reopens it as a plain HttpURLConnection.
				con = (HttpsURLConnection)new URL(address).openConnection();

			}
			catch(ClassCastException e){
				try {
					con = (HttpURLConnection)new URL(address).openConnection();
				} catch (IOException e1) {
					e1.printStackTrace();
					errorMessage="Connection Error 1";
					return "";
				}

			}catch(IOException e){
				e.printStackTrace();
				errorMessage="Connection Error 2";
				return "";
			}
			if(isBingRequest){
				con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Windows NT 6.2; en-US) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/27.0.1453.116 Safari/537.36");
			}
			InputStreamReader is=null;
			try {
				try{
					if(query >= 0){
						// Position just after the first '=' following '?'; the key up to there is
						// written unchanged and only the remainder is URL-encoded, so "?args=a+b"
						// becomes the body "args=a%2Bb".
						int value = url.indexOf('=', query) + 1;
						// Enabling output turns the request into a POST.
						con.setDoOutput(true);
						con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = con.getOutputStream();
						out.write((url.substring(query + 1, value) + URLEncoder.encode(url.substring(value), "UTF-8")).getBytes("UTF-8"));
						out.close();
					}
					is = new InputStreamReader(con.getInputStream());
				}catch(IOException e){
					errorMessage="Connection Error";
					return "";
				}

				StringBuilder stb=new StringBuilder();
				BufferedReader rd = new BufferedReader(is);
				String line;
				// readLine drops line terminators, so a multi-line reply arrives as one string
				// with no newlines.
				while ((line = rd.readLine()) != null){
					stb.append(line);
				}
				return stb.toString();

			}catch (IOException e1) {
				errorMessage="Connection Error";
				return "";
			}finally{
				// A failure while closing sets errorMessage even though the body was already read,
				// so onPostExecute then reports an error instead of the result.
				if(is!=null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
						errorMessage="Connection Error";
					}
			}



		} finally {
			// This outer finally also runs on the early returns above, so every path that opened a
			// connection releases it.
			if(con!=null)
				con.disconnect();
		} 
	}
	@Override
	protected void onPostExecute(String result) {
		if(errorMessage!=null){
			if(errorHandler!=null)
				errorHandler.onError(errorMessage);
			return;
		}
		JSONObject js=null;
		try {
			// First attempt: the reply is itself a JSON object.
			js=new JSONObject(result);
		} catch (JSONException e) {

		}
		if(js==null)
			try {
				// Second attempt wraps the reply, so "[1,2]" becomes {"data":[1,2]} and arrays or
				// literals still reach the handler under "data".
				js=new JSONObject("{\"data\":"+result+"}");

			} catch (JSONException e) {

				try {
					Log.i("BingAPI",result);
					// Last attempt stores the raw text as a string under "data"; an empty reply
					// ends up here as {"data":""}.
					js= new JSONObject();
					js.put("data", result);
				} catch (JSONException e1) {
					e1.printStackTrace();
					if(errorHandler!=null)
						errorHandler.onError("Server error");
					return;
				}




			}
		handler.setResult(js);


	}
	/**
	 * Must be called before execute, because doInBackground reads the flag it sets.
	 */
	public void setUserAgent() {
		isBingRequest=true;
	}

}
