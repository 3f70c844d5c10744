/*
 * Error text for a dialog, a title and description plus an integer code, which AlertBox turns into
 * a one-button alert.
 */
package com.solbevio.android.objects;

public class DefaultErrorMessage {
	private int errorCode;
	private String title;
	private String description;

	/**
	 * The error code defaults to 0.
	 */
	public DefaultErrorMessage(String title,String description){
		this(0,title,description);
	}

	public DefaultErrorMessage(int errorCode,String title,String description){
		this.errorCode=errorCode;
		this.title=title;
		this.description=description;
	}

	public int getErrorCode(){
		return errorCode;
	}
	public String getTitle(){
		return title;
	}
	public String getDescription(){
		return description;
	}
}
