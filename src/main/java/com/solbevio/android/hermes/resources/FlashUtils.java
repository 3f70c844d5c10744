/*
 * Splits flash update data: a fragment opens with a 14-byte CTR block and a 16-byte MAC block,
 * followed by fixed-size pages or, in the compu form, length-prefixed pages. Also converts hex
 * strings to bytes and the reverse.
 */
package com.solbevio.android.hermes.resources;

import com.solbevio.android.common.AdsLogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class FlashUtils {

	public static final int CTR_SIZE = 14;
	public static final int MAC_SIZE = 16;
	public static final int EEPROM_PAGE_SIZE = 16;
	public static final int EEPROM_PAGE_SIZE_COMPU = 1;

	public static byte[] extractCtr(byte[] bytes) {
		byte[] crt = new byte[CTR_SIZE];
		System.arraycopy(bytes, 0, crt, 0, crt.length);
		return crt;
	}

	public static byte[] extractMac(byte[] bytes) {
		byte[] mac = new byte[MAC_SIZE];
		System.arraycopy(bytes, CTR_SIZE, mac, 0, mac.length);
		return mac;
	}

	/**
	 * Drops the 30 header bytes and cuts the rest into pages: a 94-byte fragment at 16 bytes per
	 * page leaves 64 bytes, giving 4 pages. The rest must be whole pages, or the last copy throws.
	 */
	public static byte[][] extractFlashPages(byte[] fragment, int bytesPerPage) {
		byte[][] retPages = null;
		byte[] flashContent = new byte[fragment.length - CTR_SIZE - MAC_SIZE];
		System.arraycopy(fragment, CTR_SIZE + MAC_SIZE, flashContent, 0, flashContent.length);
		int nbPages = flashContent.length / bytesPerPage;
		retPages = new byte[nbPages][bytesPerPage];
		int pageIndex = 0;
		int i = 0;
		while (i < flashContent.length) {
			System.arraycopy(flashContent, i, retPages[pageIndex++], 0, bytesPerPage);
			i += bytesPerPage;
		}
		return retPages;
	}

	/**
	 * Each page opens with a two-byte unsigned big-endian length of what follows, and the kept
	 * page includes those two bytes, so 0x00, 0x03 gives a 5-byte page. The fragment must end
	 * exactly on a page boundary.
	 */
	public static ArrayList<byte[]> extractCompuFlashPages(byte[] fragment) {
		AdsLogger.i("extractCompuFlashPages code.length :" + fragment.length);
		ArrayList<byte[]> retPages = new ArrayList<byte[]>();
		int i = 0;
		while (i < fragment.length) {
			AdsLogger.i("extractCompuFlashPages pageIndex :" + i); 
			int pageSize = ByteUtils.removeTwosComplement(fragment[i]) * 256
					+ ByteUtils.removeTwosComplement(fragment[i + 1]) + 2;
			AdsLogger.i("extractCompuFlashPages pageSize :" + pageSize); 
			byte[] page = new byte[pageSize];
			System.arraycopy(fragment, i, page, 0, pageSize);
			i += pageSize;
			retPages.add(page);
		}
		return retPages;
	}

	/**
	 * Converts a string containing a hexadecimal number into a byte array
	 * 
	 * @param s hexadecimal string
	 * @return the decoded bytes
	 */
	public static byte[] codeFromString(String s) {
		// Needs an even length, two hex digits per byte: "8209" gives {0x82, 0x09}; an odd length
		// throws on the missing last digit.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
	
	/**
	 * Two uppercase digits of the unsigned value, e.g. (byte)-1 gives "FF".
	 */
	public static String twoCharHex(byte b) {
		return String.format("%02X", b);
	}
	
	/**
	 * Big-endian and sign-extended: four or more bytes read the first four as an int, two or three
	 * the first two as a short, one as a byte. Extra bytes are ignored.
	 */
	public static int numFromByteArray(byte[] bytes) {
	    int num;
	    ByteBuffer wrapped = ByteBuffer.wrap(bytes); // big-endian by default
	    if (bytes.length > 3) {
	    	num = wrapped.getInt();
	    } else if (bytes.length > 1) {
	    	num = wrapped.getShort();
	    } else if (bytes.length > 0) {
	    	num = wrapped.get();
	    } else {
	    	num = 0;
	    }
	    return num;
	}
}
