/*
 * Holds a firmware image and its post-flash timing, parsed from JSON by completeDownloadFromJson.
 * The "code" hex string becomes bytes through codeFromString. delayAfterFlash, delayOFF and
 * delayON stay 0 unless the JSON sets them.
 */
package com.solbevio.android.objects;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Download {

	private byte[] code;
	private int delayAfterFlash;
	private int delayOFF = 0;
	private int delayON = 0;

	public Download(){
	}

	public Download completeDownloadFromJson(JSONObject download) throws JSONException{

		String code = jsonHaveInfo(download,"code");
		if(code!=null)
			this.code =codeFromString(code);

		String delayAfterFlash = jsonHaveInfo(download,"delayAfterFlash");
		// parseInt throws NumberFormatException on non-numeric text.
		if(delayAfterFlash!=null)
			this.delayAfterFlash=Integer.parseInt(delayAfterFlash);

		// "cycleAfterFlash" holds [delayOFF, delayON]
		if (download.has("cycleAfterFlash")) {
			// getInt throws JSONException when the array has fewer than two entries; it reaches
			// the caller.
			final JSONArray cycleAfterFlash = download.getJSONArray("cycleAfterFlash");
			delayOFF = cycleAfterFlash.getInt(0);
			delayON = cycleAfterFlash.getInt(1);
			Log.i("Download", "Set delayOFF to " + delayOFF + " and delayON to " + delayON);
		}

		return this;
	}

	/**
	 * Two hex digits per byte, high nibble first: "1F" gives 31. An odd length throws
	 * StringIndexOutOfBoundsException on the last charAt(i+1), and a non-hex character makes
	 * Character.digit return -1, which is added into the byte.
	 */
	private byte[] codeFromString(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}


	public byte[] getCode(){
		return code;
	}

	public int getDelayAfterFlash() {
		return delayAfterFlash;
	}


	public int getDelayOFF() {
		return delayOFF;
	}

	public int getDelayON() {
		return delayON;
	}

	public void setCode(byte[] code) {
		this.code = code;
	}
	private String jsonHaveInfo(JSONObject downloadJSON , String field) {
		String string = null;
		try {
			string = downloadJSON.getString(field);
			if("null".equals(string))
				string = null;
		}catch (JSONException e) {
			string=null;
		}
		return string;
	}
	
}
