/*
 * Represents a rich message identified by a server message id, whose content is the URL of its
 * HTML body. delete hands the id and the stored context to MessageDeleter. toString serialises the
 * URL, id and subject as a JSON object.
 */
package com.dordaren.sp;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of MWMessage for rich messages. getContent() returns the location of the HTML body of the
 * message on the server.
 */
public class MWRichMessage extends MWMessage{
	
	private String url;
	private String mid;
	private String subject;
	private Context c;
	
	/**
	 * Instantiates a Rich Message.
	 * 
	 * @param con The context that the message is instantiated in-- used for deletion.
	 * @param url The URL of the HTML body of a rich message resource.
	 * @param mid The message id assigned to the message by the server.
	 */
	public MWRichMessage(Context con, String url, String mid, String subject){
		this.url = url;
		this.mid = mid;
		this.subject = subject;
		c = con;
	}
	
	/**
	 * Instantiates a Rich Message from just the mid of the associated resource. The URL of its HTML
	 * resource is looked up through RichMessageGetter.
	 * 
	 * @param con The context that the message is instantiated in-- used for deletion.
	 * @param mid The message id assigned to the message by the server.
	 */
	public MWRichMessage(Context con, String mid, String subject){
		this.mid = mid;
		this.subject = subject;
		c = con;
		// The URL comes from RichMessageGetter at construction, so content is whatever that call
		// returned when the object was built.
		this.url = RichMessageGetter.getURL(con, mid);
	}
	
	@Override
	public void delete() {
		// MessageDeleter casts c to Activity, so a message built with any other kind of Context
		// throws ClassCastException here instead of sending a request.
		MessageDeleter.delete(c, mid);
	}

	@Override
	public String getContent() {
		return url;
	}
	
	@Override
	public String getSubject() {
		return subject;
	}
	
	@Override
	public String toString(){
		JSONObject js = new JSONObject();
		try {
			js.put("RichMessageURL", url);
			js.put("MessageID", mid);
			js.put("Subject", subject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js.toString();
	}
}
