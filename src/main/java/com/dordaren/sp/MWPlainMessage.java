/*
 * Text-only message: content, subject and toString all return the same text, and delete does
 * nothing.
 */
package com.dordaren.sp;

public class MWPlainMessage extends MWMessage{
	
	private String text;

	public MWPlainMessage(String text){
		this.text = text;
	}

	@Override
	public String getContent() {
		return text;
	}

	@Override
	public void delete() {}

	@Override
	public String getSubject() {
		return text;
	}
	
	@Override
	public String toString(){
		return text;
	}

}
