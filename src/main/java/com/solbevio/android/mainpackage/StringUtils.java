package com.solbevio.android.mainpackage;

import com.solbevio.android.hermes.resources.FlashUtils;

public class StringUtils {

	/**
	 * Hex digits without a "0x" prefix, e.g. "0A81" gives {0x0A, 0x81}.
	 */
	public static byte[] getDataFromHexString(String hex) {
		return FlashUtils.codeFromString(hex);
	}

	/**
	 * Two upper-case digits per byte with no separator, e.g. {0x0A, 0x81} gives "0A81".
	 */
	public static String getHexStringFromData(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			hex.append(FlashUtils.twoCharHex(b));
		}
		return hex.toString();
	}

	/**
	 * The unsigned byte as two upper-case digits, e.g. (byte) 0x81 gives "81".
	 */
	public static String getHexStringFromData(byte data) {
		return FlashUtils.twoCharHex(data);
	}

	/**
	 * The part after the last dot of a fully qualified class name.
	 */
	public static String extractClassName(String className) {
		return className.substring(className.lastIndexOf('.') + 1);
	}
}
