/*
 * Holds one audio message: its stream URL as content, a subject, and optionally the server id used
 * for deletion. toString emits a JSON object that leaves out the id.
 */
package com.dordaren.sp;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class MWAudioMessage extends MWMessage{
	
	private String id;
	private String url;
	private Context c;
	private String subject;
	
	public MWAudioMessage(Context con, String url, String subject, String id){
		c = con;
		this.url = url;
		this.subject = subject;
		this.id = id;
	}
	
	/**
	 * Used for push packages; id stays null here, so delete does nothing for these messages.
	 */
	public MWAudioMessage(Context con, String url, String subject){
		c = con;
		this.url = url;
		this.subject = subject;
	}
	
	@Override
	public String getContent() {
		return url;
	}

	@Override
	public void delete() {
		// Only messages built with an id, such as those from the audio list, can be deleted on the
		// server.
		if (id != null)
			AudioDeleter.delete(c, id);
	}

	@Override
	public String getSubject() {
		return subject;
	}
	
	@Override
	public String toString(){
		JSONObject js = new JSONObject();
		try {
			js.put("AudioMessageURL", url);
			js.put("Subject", subject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js.toString();
	}
	
}
