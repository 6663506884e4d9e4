package com.dordaren.sp;

/**
 * All messages fetched and sent by the server are implementations of this class.
 */
public abstract class MWMessage {
	/**
	 * 
	 * @return The content of a smart push message. For message types with URLs this content is the URL of their corresponding resources.
	 */
	public abstract String getContent();
	
	/**
	 * Deletes a smart push message from the server.
	 */
	public abstract void delete();
	
	/**
	 * 
	 * @return A subject string for the message.
	 */
	public abstract String getSubject();
	
	/**
	 * 
	 * @return A string representation of the message.
	 */
	@Override
	public abstract String toString();
}
