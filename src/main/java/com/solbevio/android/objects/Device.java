/*
 * Models a connected device, filled from a server JSON object by completeDeviceFromJson, from its
 * "bootloader" member by setBootloaderFromJSON, and through setters. Each text field is read
 * through jsonHaveInfo, which turns a missing key or the text "null" into null. A null result
 * leaves the field's current value, so a later call overwrites only the fields present in the new
 * JSON. The service and option lists are appended to, never cleared. toJSON and toString render
 * the hardware, serial, bootloader and firmware identity as text.
 */
package com.solbevio.android.objects;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {

	private String manufacturerName;
	private String manufacturerId;
	private String serial = null;
	private String imageUrlString = null;
	private String brandImageUrl= null;
	private String productName = null;
	private String productId = null;
	private String protocolId = null;
	private String firmwareId = null;
	private String firmwareName = null;
	private String firmwareVersion= null;
	private String bootloaderVersion = null;
	private String latestId=null;
	private String deviceFunction = null;
	/**
	 * Kept as "0" when the JSON gives no expected bootloader version.
	 */
	private String expectedBootloaderVersion = "0";
	private boolean isNeedBootloaderUpdate = false;

	private Bootloader bootloader=null;

	/**
	 * Only completeDeviceFromJson adds entries, so repeated calls can add duplicates; the getters
	 * return these live lists.
	 */
	private ArrayList<String> allowedServices = new ArrayList<String>();
	private ArrayList<String> options = new ArrayList<String>();

	private String guideUrl=null;
	private String hardwareName=null;

	/**
	 * Only set and read from outside; nothing here parses or checks it.
	 */
	private byte [][] eeprom = null;
	
	public Device(){
	}

	/**
	 * Returns this so it can be chained after new Device().
	 */
	public Device completeDeviceFromJson(JSONObject device){


		String guideUrl = jsonHaveInfo(device,"guideDownloadUrl");
		if(guideUrl!=null)
			this.guideUrl = guideUrl;

		String hardwareName = jsonHaveInfo(device,"hardwareName");
		if(hardwareName!=null)
			this.hardwareName = hardwareName;
		String serial = jsonHaveInfo(device,"serial");
		if(serial!=null)
			this.serial = serial;
		// "mediumImage" is preferred, "image" is the fallback
		String medium = jsonHaveInfo(device,"mediumImage");
		if(medium!=null)
			this.imageUrlString = medium;
		else {
			medium = jsonHaveInfo(device, "image");
			if (medium != null) {
				this.imageUrlString = medium;
			}
		}
		String defaultProtocolId = jsonHaveInfo(device,"defaultProtocolId");
		if(defaultProtocolId!=null)
			this.protocolId = defaultProtocolId;

		String brand_image = jsonHaveInfo(device,"brandImage");
		if(brand_image!=null)
			this.brandImageUrl = brand_image;
		String deviceFunction = jsonHaveInfo(device,"deviceFunction");
		if(deviceFunction!=null)
			this.deviceFunction = deviceFunction;

		String partName = jsonHaveInfo(device,"partName");
		if(partName!=null)
			this.productName = partName;


		String firmwareID = jsonHaveInfo(device,"firmwareID");
		if(firmwareID!=null)
			this.firmwareId = firmwareID;


		String firmwareVersion = jsonHaveInfo(device,"firmwareVersion");
		if(firmwareVersion!=null)
			this.firmwareVersion = firmwareVersion;

		// "latestId" is preferred, "latestFirmwareId" is the fallback
		String latestId = jsonHaveInfo(device,"latestId");
		if(latestId!=null)
			this.latestId = latestId;
		else {
			latestId = jsonHaveInfo(device,"latestFirmwareId");
			if(latestId!=null)
				this.latestId = latestId;
		}

		String firmwareName = jsonHaveInfo(device,"firmwareName");
		if(firmwareName!=null)
			this.firmwareName = firmwareName;

		String bootloaderVersion = jsonHaveInfo(device,"bootloaderVersion");
		if(bootloaderVersion!=null)
			this.bootloaderVersion = bootloaderVersion;


		String expectedBootloaderVersion = jsonHaveInfo(device,"expectedBootloaderVersion");
		if(expectedBootloaderVersion!=null) {
			this.expectedBootloaderVersion = expectedBootloaderVersion;
		}
		String needBootloaderUpdate = jsonHaveInfo(device,"needBootloaderUpdate");
		// without a value the default (no bootloader update) is kept
		if(needBootloaderUpdate!=null) {
			this.isNeedBootloaderUpdate = Boolean.valueOf(needBootloaderUpdate);
		}

		// A bad entry, such as an object without "name", ends the loop there and keeps the names
		// already added; the options step still runs because it has its own try.
		try {
			if (device.has("allowedServices")) {
				JSONArray services = device.getJSONArray("allowedServices");

				for (int i = 0; i < services.length(); i++) {
					JSONObject serviceJSON = services.getJSONObject(i);
					allowedServices.add(serviceJSON.getString("name"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (device.has("options")) {
				JSONArray optionsJSON = device.getJSONArray("options");

				for (int i = 0; i < optionsJSON.length(); i++) {
					// getString turns non-string entries, such as numbers, into their text.
					String optionName = optionsJSON.getString(i);
					options.add(optionName);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


		return this;
	}

	/**
	 * getString throws when the key is missing, which becomes null here; a value whose text is
	 * "null" is also mapped to null.
	 */
	private String jsonHaveInfo(JSONObject deviceJSON , String field) {
		String string = null;
		try {
			string = deviceJSON.getString(field);
			if("null".equals(string))
				string = null;
		}catch (JSONException e) {
			string=null;
		}
		return string;
	}

	/**
	 * If Bootloader parsing throws, the previous bootloader stays in place and only the stack
	 * trace is printed.
	 */
	public void setBootloaderFromJSON(JSONObject device_info_JSON) {
		Log.i("Device","setBootloaderFromJSON()");
		if (device_info_JSON.has("bootloader")){
			try {
				this.bootloader = new Bootloader(device_info_JSON.getJSONObject("bootloader"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("Device","the JSON doesn't contain a bootloader object");
			Log.e("Device",device_info_JSON.toString());
		}
	}

	public String toJSON(){
		return toJSON(this.hardwareName, this.serial, this.bootloaderVersion, this.firmwareName, this.firmwareVersion);
	}
	
	/**
	 * Values are concatenated without escaping, and a null field is written as the quoted text
	 * "null", e.g. "serial":"null"; the last key contains a space.
	 */
	public String toJSON(String hardwareName,String serial, String bootloaderVersion, String firmwareName, String firmwareVersion){
		String device = "{";
		device += "\"hardware\":\"" + hardwareName+ "\",";
		device += "\"serial\":\"" + serial + "\",";
		device += "\"bootloader\":\"" + bootloaderVersion + "\",";
		device += "\"firmware\":\"" + firmwareName + "\",";
		device += "\"firmware version\":\"" + firmwareVersion + "\"}";
		return device;
	}
	
	public String toString(){
		return "hw=" + hardwareName + ",sn=" + serial + ",bl=" + bootloaderVersion + ",fw=" + firmwareName + ",v=" + firmwareVersion;
	}

	/**
	 * The text "null" is ignored and the previous name kept; a null argument throws
	 * NullPointerException.
	 */
	public void setManufacturerName(String manufacturerName) {
		if (!manufacturerName.equals("null"))
			this.manufacturerName = manufacturerName;
	}
	public String getManufacturerName() { return manufacturerName ; }
	public String getManufacturerId() { return manufacturerId; }
	public void setManufacturerId(String manufacturerId) {
		if (!manufacturerId.equals("null"))
			this.manufacturerId = manufacturerId;
	}
	public void setBootloader(Bootloader bootloader){this.bootloader = bootloader;}
	public void setSerial(String serial){ this.serial = serial;	}
	public String getSerial() {	return serial; }

	public void setBootloaderVersion(String bootloaderVersion){this.bootloaderVersion = bootloaderVersion;}
	public String getBootloaderVersion() { return this.bootloaderVersion; }
	public String getExpectedBootloaderVersion() {return this.expectedBootloaderVersion; }
	public boolean isNeedBootloaderUpdate() {return this.isNeedBootloaderUpdate; }
	public String getImageUrlString() {
		return imageUrlString;
	}
	public String getProtocolId() {
		return protocolId;
	}
	public String getProductName() {
		return productName;
	}
	public String getGuideUrl() { return guideUrl; }
	public String getHardwareName() {
		return hardwareName;
	}
	public String getBrandImageUrl() {
		return brandImageUrl;
	}
	public String getDeviceFunction() {
		return deviceFunction;
	}
	public String getFirmwareName() { return firmwareName ; }
	public void setFirmwareId(String firmwareId) {
		this.firmwareId = firmwareId;
	}
	public String getFirmwareId() {
		return firmwareId;
	}
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	public String getLatestId() { return latestId; }
	public ArrayList<String> getOptions() {
		return options;
	}
	public Bootloader getBootloader() {
		return bootloader;
	}
	public byte[][] getEeprom() {
		return eeprom;
	}
	public void setEeprom(byte[][] eeprom) {
		this.eeprom = eeprom;
	}
	public ArrayList<String> getAllowedServices() {
		return allowedServices;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public void setFirmwareName(String firmwareName) {
		this.firmwareName = firmwareName;
	}
}
