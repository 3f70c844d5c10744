/*
 * Holds the state of a cable or device read over USB: bootloader version, firmware flag, serial
 * number, memory layout, speed and cable version. A record is either parsed from a raw reply of at
 * least 31 bytes by extractFromUsb, which also keeps those bytes, or filled through the setters
 * and addEepromPage. In the second case getBytes builds the same 31-byte layout on its first call
 * and caches it. EEPROM page 0 feeds both the serial number and bytes 1 to 16 of that image.
 * toString prints whichever image is cached, so it is empty until one exists.
 */
package com.solbevio.android.hermes.model;

import com.solbevio.android.common.AdsLogger;
import com.solbevio.android.hermes.resources.ByteUtils;
import com.solbevio.android.hermes.resources.FlashUtils;
import com.solbevio.android.mainpackage.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Sets and handles parameters of the common elements between Hermes and Blade Cable
 */
public class HermesDevice {
	
	public static final int SPEED_FOR_COMPU = 57600;
	public static final byte BYTE_DELAY_FOR_BLADE = 20;
	public static final byte BYTE_DELAY_FOR_COMPU = 20;
	public static final String EXPECTED_CABLE_FIRMWARE_FAMILY_ID = "242";
	public static final String EXPECTED_CABLE_PROTOCOL_ID = "1";
	public static final String EXPECTED_CABLE_FIRMWARE_ID = "209723";
	public static final String DEFAULT_CABLE_VERSION = "8209";
	
    private byte[] mSerialNumber = new byte[] {};
    private byte mBootloaderVersion = 0x00;
    private int mNumberOfBlocks = 0;
    private int mBlockSize = 0;
    private int mEepromPageSize = FlashUtils.EEPROM_PAGE_SIZE;
    private int mNumberOfEepromPages = 0;
    private int mStarterWaitTime = 0;
    private int mNumberOfExtensions = 0;
    private int mCustomSpeed = 9600;
    private boolean mIsHighSpeed = false;
    private boolean mIsLocked = true;
    private boolean mIsFramed = false;
    private boolean mHasFirmware = false;
    private byte mStatus = 0;
    
    /**
     * Four hex digits, e.g. "8209", in the form cableVersion2Printable expects.
     */
    private String mCableVersion = DEFAULT_CABLE_VERSION;
    
    /**
     * EEPROM pages keyed by unsigned page number 0 to 255; adding a page number again replaces the
     * earlier page.
     */
    private Map<Integer, byte[]> mEepromPages = new HashMap<Integer, byte[]>();
    
    /**
     * Raw image of at least 31 bytes; empty means getBytes must still build it.
     */
    private byte[] mBytes = new byte[0]; 
    
	public HermesDevice() {
		
	}
	
    
    /**
     * Returns null unless data has at least 31 bytes. Layout read: byte 0 bootloader, byte 1
     * firmware marker 0xAB, bytes 2 to 6 serial, 17 to 26 parameters, 27 extension count, 28 and
     * 29 cable version, 30 status.
     */
    public static HermesDevice extractFromUsb(byte[] data) {
		HermesDevice device = null; 
		if (data.length > 30) {
			AdsLogger.i("HermesDevice extractFromUsb : ");
			device = new HermesDevice();
			// keep the bytes
			device.mBytes = new byte[data.length];
			// A private copy, so later changes to the caller's array do not alter getBytes or
			// toString.
			System.arraycopy(data, 0, device.mBytes, 0, data.length);
			
			device.mStatus = data[30];
			
			// Status 0x05 takes the version from bytes 17 and 18 instead, which are also the first
			// two parameter bytes; e.g. 0x82, 0x09 gives "8209".
			if (device.mStatus == 0x05) {
				device.mCableVersion = FlashUtils.twoCharHex(data[17]);			
				device.mCableVersion += FlashUtils.twoCharHex(data[18]);	
			} else {			
				// get the cable version
				device.mCableVersion = FlashUtils.twoCharHex(data[28]);
				device.mCableVersion += FlashUtils.twoCharHex(data[29]);				
			}
			device.setBootloaderVersion(data[0]);

			device.setHasFirmware(data[1] == (byte)0xAB);
			// copyOfRange excludes its end index: bytes 2 through 6, five bytes, the serial length
			// getBytes expects.
			device.setSerialNumber(Arrays.copyOfRange(data, 2, 7));
			// Ten bytes, 17 through 26, exactly what setParameters needs.
			device.setParameters(Arrays.copyOfRange(data, 17, 27));
			device.setNumberOfExtensions(data[27]);
	    }
	    return device;
	}
    
    /**
     * Needs at least 10 bytes; shorter input leaves every field unchanged. Each pair is unsigned
     * high byte times 256 plus low byte, e.g. 0x01, 0x00 gives 256.
     */
    public void setParameters(byte[] parameters) {
    	if (parameters.length > 9) {
	    	mIsLocked = (parameters[0] != 0);
	    	mEepromPageSize = (parameters[1] & 0xFF) * 256 + (parameters[2] & 0xFF);
	    	mNumberOfEepromPages = (parameters[3] & 0xFF) * 256 + (parameters[4] & 0xFF);
	    	mBlockSize = (parameters[5] & 0xFF) * 256 + (parameters[6] & 0xFF);
	    	mNumberOfBlocks = (parameters[7] & 0xFF) * 256 + (parameters[8] & 0xFF);
	    	// Byte 9 is signed and multiplied by 9600, e.g. 6 gives 57600, which sets the
	    	// high-speed flag; 1 or less leaves that flag as it was.
	    	mCustomSpeed = parameters[9] * 9600;
	    	if (mCustomSpeed > 9600) {
	    		mIsHighSpeed = true;
	    	}
    	}
    }
    
    /**
     * Copies length bytes starting at first; a span outside the source array throws from
     * arraycopy.
     */
    public void setSerialNumber(byte[] serialNumber, int first, int length) {
    	mSerialNumber = new byte[length];
    	System.arraycopy(serialNumber, first, mSerialNumber, 0, mSerialNumber.length);
    }
    
    public void setSerialNumber(byte[] serialNumber) {
    	mSerialNumber = new byte[serialNumber.length];
    	System.arraycopy(serialNumber, 0, mSerialNumber, 0, mSerialNumber.length);
    }
    
    public void setBootloaderVersion(byte bootloader) {
    	mBootloaderVersion = bootloader;
    }
    
    public void setNumberOfBlocks(int number) {
    	mNumberOfBlocks = number;
    }
    
    public void setBlockSize(int size) {
    	mBlockSize = size;
    }
    
    public void setStarterWaitTime(int wait) {
    	mStarterWaitTime = wait;    
    }
    
    public void setNumberOfExtensions(int number) {
    	mNumberOfExtensions = number;
    }
    
    public void setCustomSpeed(int speed) {
    	mCustomSpeed = speed;    
    }
    
    public void setIsHighSpeed(boolean isHighSpeed) {
    	mIsHighSpeed = isHighSpeed;    
    }
    
    public void setIsFramed(boolean isFramed) {
    	mIsFramed = isFramed;
    }
    
    public void setHasFirmware(boolean hasFirmware) {
    	mHasFirmware = hasFirmware;
    }
    
    /**
     * Built only when no image exists yet; later setter or page changes do not reach an image that
     * is already cached.
     */
    public byte[] getBytes() {
    	if (mBytes.length == 0) {
	    	mBytes = new byte[31];
	    	mBytes[0] = mBootloaderVersion;
	    	byte[] eeprompage = getEepromPage(0);
	    	// A 16-byte page 0 fills bytes 1 to 16, so its bytes 1 to 5 land at 2 to 6, where the
	    	// serial sits; otherwise only a 5-byte serial is copied.
	    	if (eeprompage != null && eeprompage.length == FlashUtils.EEPROM_PAGE_SIZE) {
	    		System.arraycopy(eeprompage, 0, mBytes, 1, eeprompage.length);
	    	} else if (mSerialNumber.length == 5) {
	    		System.arraycopy(mSerialNumber, 0, mBytes, 2, mSerialNumber.length);
	    	}
	    	// Add the default cable version at the end
	    	byte[] cableVersion = FlashUtils.codeFromString(DEFAULT_CABLE_VERSION);
		    // Always the default version rather than mCableVersion, followed by status 0 in byte
		    // 30.
		    mBytes[28] = cableVersion[0];
		    mBytes[29] = cableVersion[1];
		    mBytes[30] = 0x00;
    	}
    	return mBytes;
    }
    
    public byte[] getSerialNumber() {
    	return mSerialNumber;
    }
    
    public byte getBootloaderVersion() {
    	return mBootloaderVersion;
    }
    
    public byte getStatus() {
    	return mStatus;
    }
    
    public int getNumberOfBlocks() {
    	return mNumberOfBlocks;
    }
    
    public int getBlockSize() {
    	return mBlockSize;
    }
    
    public int getEepromPageSize() {
    	return mEepromPageSize;
    }
    
    public int getNumberOfEepromPages() {
    	return mNumberOfEepromPages;
    }
    
    public int getStarterWaitTime() {
    	return mStarterWaitTime;    
    }
    
    public int getNumberOfExtensions() {
    	return mNumberOfExtensions;
    }
    
    public int getCustomSpeed() {
    	return mCustomSpeed;    
    }
    
    public boolean isHighSpeed() {
    	return mIsHighSpeed;    
    }
    
    public boolean isLocked() {
    	return mIsLocked;
    }
    
    public boolean isFramed() {
    	return mIsFramed;
    }
    
    public boolean hasFirmware() {
    	return mHasFirmware;
    }
    
    public String getCableVersion(){
    	return mCableVersion;
    }
    
    public int getNbEepromPages() {
    	return mEepromPages.size();
    }
    
    /**
     * A page that was never added gives an empty array, not null.
     */
    public byte[] getEepromPage(int page) {
    	if (mEepromPages.containsKey(page)) {
    		return mEepromPages.get(page);
    	}
    	return new byte[0];
    }
    
    /**
     * Returns the live map, so changes by the caller alter this device's pages.
     */
    public Map<Integer, byte[]> getEepromPages() {
    	AdsLogger.i("getEepromPages");
    	return mEepromPages;
    }
    
    public void addEepromPage(byte page, byte[] data) {
    	// Page numbers above 127 arrive as negative bytes, e.g. (byte)0xFF becomes page 255.
    	int nPage = ByteUtils.removeTwosComplement(page);
    	if (nPage == 0) {
	    	// Page 0 of at least 7 bytes also sets the serial from its bytes 1 to 5, the same
	    	// offset getBytes relies on.
	    	if (data != null && data.length > 6) {
	    		mSerialNumber = new byte[5];
	    		System.arraycopy(data, 1, mSerialNumber, 0, mSerialNumber.length);
	    	} 
    	}
    	mEepromPages.put(nPage, data);
    }
    
    /**
     * Gets the printable cable version from a four char hex string
     * @param version four char hex string
     * @return the version as "major.minor", or "__" if the string is too short
     */
    public static String cableVersion2Printable(String version) {
    	AdsLogger.i("cableVersion2Printable : " + version);
    	byte[] versionArray = FlashUtils.codeFromString(version);
    	if (versionArray.length > 1) {
    		// Strips the high bit from the first byte: "8209" gives 0x82 - 0x80 = 2 and 9, printed
    		// "2.9"; the second byte prints as a signed decimal.
    		versionArray[0] = (byte) (versionArray[0] - (byte)0x80);
    		return Integer.toString(versionArray[0]) + "." + Integer.toString(versionArray[1]);
    	} 
    	return "__";
    }
    
    @Override
	public String toString() {
		return StringUtils.getHexStringFromData(mBytes);
	}
}
