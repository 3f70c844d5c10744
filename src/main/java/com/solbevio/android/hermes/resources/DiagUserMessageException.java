/*
 * Marks a distinct kind of UserMessageException, built from a string id or a message.
 */
package com.solbevio.android.hermes.resources;

public class DiagUserMessageException extends UserMessageException {

	public DiagUserMessageException(int stringId) {
		super(stringId);
	}
	
	public DiagUserMessageException(String message) {
		super(message);
	}
}
