/*
 * Represents a video message whose content is a stream URL and whose subject is its title;
 * toString returns both as a JSON object.
 */
package com.dordaren.sp;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of MWMessage for video content. The getContent() method returns the URL for the video stream.
 */
public class MWVideoMessage extends MWMessage{
	
	private String url;
	private Context c;
	private String subject;
	
	public MWVideoMessage(Context con, String url, String subject){
		this.url = url;
		this.subject = subject;
		c = con;
	}
	
	@Override
	public String getContent() {
		return url;
	}

	@Override
	public void delete() {
		// The stream URL itself, not an id, identifies the video to VideoDeleter.
		VideoDeleter.delete(c, url);
	}

	@Override
	public String getSubject() {
		return subject;
	}
	
	@Override
	public String toString(){
		JSONObject js = new JSONObject();
		try {
			js.put("VideoMessageURL", url);
			js.put("Subject", subject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js.toString();
	}

}
