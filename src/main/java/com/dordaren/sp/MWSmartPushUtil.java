/*
 * Public entry point to the SmartPush client: it registers the device, starts and ends usage
 * reporting, optionally starts location uploads, and turns server responses into MWMessage
 * objects. Each list request passes an SPListener to a getter class. When the getter's background
 * task finishes, that listener parses the JSON body on the main thread. It always calls the
 * caller's MWMessageListListener, even with an empty or partial list if parsing fails. Push
 * intents are turned into messages directly by parsePushPackage.
 */
package com.dordaren.sp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where SmartPush magic happens
 */
public class MWSmartPushUtil {
	
	/**
	 * Must be set to true before startGeo is called; nothing else here reads it.
	 */
	public static boolean userOptLocation = false;
	
	private static String uuid;
	private static String regID;
	
	/**
	 * 
	 * @param guuid The Google Project Id.
	 * @param uuid The Smart Push UUID.
	 * @param lis The code to be executed when the registration procedure is complete.
	 */
	public static void register(Activity act, String guuid, String uuid, MWRegisterListener lis){
		// uuid and regID are static and only written here; nothing else in this class reads them.
		MWSmartPushUtil.uuid = uuid;
		new Utils().register(act, guuid, uuid, new SPListener(){
			@Override
			public void setResult(String s){
				// s is the registration id delivered by Utils; onFinish runs only after it is
				// stored.
				MWSmartPushUtil.regID = s;
				lis.onFinish();
			}
		});
	}
	
	/**
	 * Starts usage reporting through UsageHelper.
	 * @param con The context of the current application.
	 */
	public static void start(Context con){
		UsageHelper.start(con);
	}
	
	/**
	 * Ends usage reporting through UsageHelper.
	 * @param con The context of the current application.
	 */
	public static void end(Context con){
		UsageHelper.end(con);
	}
	
	/**
	 * Starts uploading the user's location to the server-- only effective if userOptLocation is set.
	 * @param con The context of the current activity.
	 */
	public static void startGeo(Context con){
		if (userOptLocation){
			LocationUploader.start(con);
		}
	}
	
	/**
	 * Requests a list of all the current users rich messages.
	 * @param listener The code to be executed when the list is retrieved.
	 */
	public static void getRichMessageList(final Context c, final MWMessageListListener listener){
		RichMessageListGetter.get(c, new SPListener(){
			@Override
			public void setResult(String s){
				ArrayList<MWMessage> messages = new ArrayList<MWMessage>();
				try {
					// If the body is not a JSON object with a "MESSAGES" array, for example the ""
					// left by a failed request, the exception skips the loop and an empty list is
					// delivered. If an element lacks URL, MessageID or Subject, the items before
					// it are kept and the rest are dropped.
					JSONArray js = (new JSONObject(s)).getJSONArray("MESSAGES");
					for (int i = 0; i < js.length(); i++){
						messages.add(new MWRichMessage(c, js.getJSONObject(i).getString("URL"), js.getJSONObject(i).getString("MessageID"), js.getJSONObject(i).getString("Subject")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.setMessageList(messages);
			}
		});
	}
	
	public static void getVideoMessageList(final Context c, final MWMessageListListener listener){
		VideoListGetter.get(c, new SPListener(){
			@Override
			public void setResult(String s){
				ArrayList<MWMessage> messages = new ArrayList<MWMessage>();
				try {
					JSONArray js = (new JSONObject(s)).getJSONArray("VIDEOS");
					for (int i = 0; i < js.length(); i++){
						// Video entries supply only VideoURL and Title, and the URL is what
						// MWVideoMessage later uses to delete the video.
						messages.add(new MWVideoMessage(c, js.getJSONObject(i).getString("VideoURL"), js.getJSONObject(i).getString("Title")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.setMessageList(messages);
			}
		});
	}
	
	public static void getAudioMessageList(final Context c, final MWMessageListListener listener){
		AudioListGetter.get(c, new SPListener(){
			@Override
			public void setResult(String s){
				ArrayList<MWMessage> messages = new ArrayList<MWMessage>();
				try {
					JSONArray js = (new JSONObject(s)).getJSONArray("TRACKS");
					for (int i = 0; i < js.length(); i++){
						// Audio entries use the constructor that takes ID, unlike push audio
						// messages, so these can be deleted on the server.
						messages.add(new MWAudioMessage(c, js.getJSONObject(i).getString("AudioURL"), js.getJSONObject(i).getString("Title"), js.getJSONObject(i).getString("ID")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.setMessageList(messages);
			}
		});
	}
	
	/**
	 * Constructs a MWMessage from the AC, URL and alert extras of a push intent. Returns null for an
	 * unknown message type.
	 */
	public static MWMessage parsePushPackage(Context con, Intent i){
		MWMessage mes = null;
		
		// Only the first character of the AC extra picks the type, so AC must be present and
		// non-empty.
		switch (i.getStringExtra("AC").charAt(0)){
		case 'A':
			// The URL extra is appended to a fixed path; no id is set, so this message's delete
			// does nothing.
			mes = new MWAudioMessage(con, "http://www.notifyhub.example/management/client_audio/" + i.getStringExtra("URL"), i.getStringExtra("alert"));
			break;
        case 'V':
        	// The content points at an HLS playlist, prog_index.m3u8, inside the folder named by
        	// the URL extra.
        	mes = new MWVideoMessage(con, "http://www.notifyhub.example/management/client_video/" + i.getStringExtra("URL") + "/prog_index.m3u8", i.getStringExtra("alert"));
			break;
        case 'M':
        	// The message id starts at index 2 of AC; for AC "M:42" the id is "42".
        	mes = new MWRichMessage(con, i.getStringExtra("AC").substring(2), i.getStringExtra("alert"));
			break;
        case 'N':
        	mes = new MWPlainMessage(i.getStringExtra("alert"));
			// Any other first character leaves mes null.
			break;
		}
		
		return mes;
	}
	
	/**
	 * Used to verify that a promo code is valid.
	 * @param promoCode The Promo Code.
	 * @param listener Code to be executed when the promo code has been returned by the server.
	 */
	public static void validPromoCode(Context con, String promoCode, final MWPromoCodeListener listener){
		PromoCodeValidator.validate(con, promoCode, new SPListener(){
			@Override
			public void setResult(String s){
				boolean result = false;
				String message = "Unrecognized response from Server for PromoCode";
				try {
					JSONObject jo = new JSONObject(s);
					// Only the presence of "Registered" matters; its value is ignored. Otherwise
					// the message comes from "Error"; if that key is also missing, getString
					// throws, the default message stays and result remains false.
					if (jo.has("Registered")){
						result = true;
						message = "Valid PromoCode";
					}
					else{
						message = jo.getString("Error");
					}
				} catch (JSONException e){
					e.printStackTrace();
				}
				listener.setPromoValidation(result, message);
			}
		});
	}
}
