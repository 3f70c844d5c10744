/*
 * User-message exception that also carries a cable version string; the message-only constructor
 * leaves that version empty.
 */
package com.solbevio.android.hermes.resources;

public class CableUpdateUserMessageException extends UserMessageException {

	private String mCableVersion = "";

	public CableUpdateUserMessageException(int stringId, String cableVersion) {
		super(stringId);
		this.mCableVersion = cableVersion;
	}
	
	public CableUpdateUserMessageException(String message) {
		super(message);
	}
	
	public String getCableVersion() {
		return this.mCableVersion;
	}
}
