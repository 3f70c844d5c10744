/*
 * Holds the parameters of a device bootloader, given either as a bare module type or parsed from a
 * JSON object. The JSON constructor reads each key only when present, so absent keys leave the
 * defaults: null block size, framed flag and module type, and zero speed and starter wait. Flags
 * and numbers other than starterWait are parsed from their string form. Device builds one from the
 * "bootloader" member of its JSON.
 */
package com.solbevio.android.objects;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Bootloader {

	/**
	 * Matched from the JSON "moduleType" codes "1" to "8" in declaration order.
	 */
	public enum bootloaderModuleType {
		bootloaderModuleTypeBYPASS,
		bootloaderModuleTypeAUDIO,
		bootloaderModuleTypeBLADE,
		bootloaderModuleTypeSTARTER_WITHOUT_BLADE,
		bootloaderModuleTypeDATASTARTER,
		bootloaderModuleTypeCUSTOM_DEVICE,
		bootloaderModuleTypeDATABLADE,
		bootloaderModuleTypeDATABYPASS
	}


	private String blockSize = null;
	/**
	 * Boxed so that null means the JSON had no "framed" key.
	 */
	private Boolean framed;
	private int speed;
	private int starterWait;
	private bootloaderModuleType moduleType = null;

	public String getBlockSize(){
		return blockSize;
	}
	public int getSpeed(){
		return speed;
	}
	public int getStarterWait() { return starterWait; }
	public Boolean getFramed() { return framed; }
	public void setModuleType(bootloaderModuleType moduleType) { this.moduleType = moduleType; }
	public bootloaderModuleType getModuleType() { return moduleType; }

	public Bootloader(bootloaderModuleType moduleType) {
		this.moduleType = moduleType;
	}
	
	public Bootloader(JSONObject bootloaderJSON) throws JSONException{

		if (bootloaderJSON.has("blockSize")){
			this.blockSize=bootloaderJSON.getString("blockSize");
		}
		// Boolean.valueOf is true only for "true", ignoring case, so 57600 is set for that text
		// and 9600 for any other.
		if (bootloaderJSON.has("isHighspeed")){
			if(Boolean.valueOf(bootloaderJSON.getString("isHighspeed"))){
				this.speed=57600;
			}	
			else{
				this.speed=9600;	
			}
		}
		// A positive customSpeed overrides the isHighspeed result, e.g. "115200" replaces 57600;
		// zero or a negative value keeps the earlier speed. Non-numeric text throws
		// NumberFormatException, not JSONException.
		if (bootloaderJSON.has("customSpeed")){
			int customSpeed = Integer.valueOf(bootloaderJSON.getString("customSpeed"));
			if (customSpeed>0){

                this.speed=customSpeed;
            }
		}
		if (bootloaderJSON.has("starterWait")){
			this.starterWait=bootloaderJSON.getInt("starterWait");
		}

		if (bootloaderJSON.has("framed")){
			this.framed=Boolean.valueOf(bootloaderJSON.getString("framed"));
		}

		// An unknown code or a missing key only logs, and moduleType keeps its null default.
		if ( bootloaderJSON.has("moduleType") ){
			if ( bootloaderJSON.getString("moduleType").equals("1") ){
				this.moduleType = bootloaderModuleType.bootloaderModuleTypeBYPASS;
			} else if ( bootloaderJSON.getString("moduleType").equals("2") ){
				this.moduleType = bootloaderModuleType.bootloaderModuleTypeAUDIO;
			} else if ( bootloaderJSON.getString("moduleType").equals("3") ){
				this.moduleType = bootloaderModuleType.bootloaderModuleTypeBLADE;
			} else if ( bootloaderJSON.getString("moduleType").equals("4") ){
				this.moduleType = bootloaderModuleType.bootloaderModuleTypeSTARTER_WITHOUT_BLADE;
			} else if ( bootloaderJSON.getString("moduleType").equals("5") ){
				this.moduleType = bootloaderModuleType.bootloaderModuleTypeDATASTARTER;
			} else if ( bootloaderJSON.getString("moduleType").equals("6") ){
				this.moduleType = bootloaderModuleType.bootloaderModuleTypeCUSTOM_DEVICE;
			} else if ( bootloaderJSON.getString("moduleType").equals("7") ){
				this.moduleType = bootloaderModuleType.bootloaderModuleTypeDATABLADE;
			} else if ( bootloaderJSON.getString("moduleType").equals("8") ){
				this.moduleType = bootloaderModuleType.bootloaderModuleTypeDATABYPASS;
			} else {
				Log.e("BOOTLOADER", "bootloader found with no definition" + bootloaderJSON.getString("moduleType"));
			}
		} else {
			Log.e("BOOTLOADER", "bootloader found with no moduletypes");
		}
	}

}
