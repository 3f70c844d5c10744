package com.solbevio.android.hermes.resources;

public class CrcUtils {
	private static final int poly = 0x1021;

	/*
	 * Calculates CRC16 on valid data bytes
	 * 
	 * @param data[] - input byte array
	 * 
	 * @param length- data length
	 * 
	 * @return calculated CRC
	 */
	public static int crc16(byte[] data, int length) {
		// MSB-first with polynomial 0x1021 and start value 0. Only the first length bytes are
		// read; length 0 returns 0.
		int crc16 = 0;
		int index = 0;
		while (length > 0) {
			crc16 = crc16 ^ ((data[index++] & 0xFF) << 8);
			for (int i = 0; i < 8; i++) {
				crc16 = crc16 << 1;
				if ((crc16 & 0x10000) > 0) { // modulo 2 division
					crc16 = (crc16 ^ poly) & 0xFFFF; // mask to 2 bytes
				}
			}
			length--;
		}
		return (crc16);
	}
}
