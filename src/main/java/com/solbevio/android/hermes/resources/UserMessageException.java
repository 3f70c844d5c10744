/*
 * Carries either a numeric string id or a literal message to show the user.
 */
package com.solbevio.android.hermes.resources;

import android.text.TextUtils;

public class UserMessageException extends Exception {

	private int mStringId = -1;
	private String mMessage = "";
	
	public UserMessageException(int stringId) {
		this.mStringId = stringId;
	}
	
	public UserMessageException(String message) {
		this.mMessage = message;
	}
	
	public int getStringId() {
		return this.mStringId;
	}
	
	public String getString() {
		return this.mMessage;
	}
	
	/**
	 * True only when neither was given, since -1 and the empty string are the defaults of the one
	 * not set.
	 */
	public boolean isEmpty() {
		return this.getStringId() == -1 && TextUtils.isEmpty(this.getString());
	}
	
}
