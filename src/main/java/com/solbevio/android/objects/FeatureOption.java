/*
 * Holds one selectable option of a feature: its id, display name, and flags saying whether it is
 * the off state of a switch, whether it is selected and whether it is the default. Options come
 * from the two-argument constructor or from optionsArrayListFromJSONResource, which is called on a
 * throwaway instance and builds a fresh option per array entry. Feature reads these flags to
 * choose between a switch and a dropdown and to pick the shown option, and changes isSelected
 * through setIsSelected when a switch is toggled.
 */
package com.solbevio.android.objects;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureOption {


	/**
	 * Option's ID
	 */
	private String id = null;
	/**
	 * Option's description
	 */
	private String description = null;
	/**
	 * Whether the option is the currently selected one
	 */
	private Boolean isSelected = false;
	/**
	 * Whether the option is the disabled (off) state of a switch
	 */
	private Boolean isDisabledState = false;

	private Boolean isDefault = false;
	
	public FeatureOption()
	{
		
	}
	public FeatureOption(String featureId, String featureDescription)
	{
		id = featureId;
		description = featureDescription;
	}
	public String getId()
	{
		return id;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public Boolean getIsSelected()
	{
		return isSelected;
	}
	
	public Boolean getIsDefault()
	{
		return isDefault;
	}
	
	public void setIsSelected(Boolean select)
	{
		isSelected = select;
		
	}
	
	public Boolean getIsDisabledState()
	{
		return isDisabledState;
	}
	
	/**
	 * Each array index yields exactly one option, so the result is as long as the input array.
	 */
	public ArrayList<FeatureOption> optionsArrayListFromJSONResource(JSONArray jsonOptionsArray) {
		ArrayList<FeatureOption> options = new ArrayList<FeatureOption>();
		for (int index = 0; index < jsonOptionsArray.length(); ++index) {
			JSONObject jsonOption = null;
			FeatureOption featureOption = new FeatureOption();
			try {
				jsonOption = jsonOptionsArray.getJSONObject(index);
				featureOption.id = jsonOption.getString("id");
				featureOption.description = jsonOption.getString("name");
				featureOption.isDisabledState = jsonOption.getBoolean("isDisabledState");
				// Only the exact string "1" marks an option selected, so "true" gives false,
				// whereas isDefault below matches "true" in any case.
				featureOption.isSelected = jsonOption.getString("isSelected").equalsIgnoreCase("1") ? true : false;
				featureOption.isDefault = jsonOption.getString("isDefault").equalsIgnoreCase("true") ? true : false;

			} catch (JSONException e) {
				Log.e("FeatureOption", "json error for index:" + index);
				Log.e("FeatureOption", "Json:" + jsonOption);
				e.printStackTrace();

			}
			options.add(featureOption);
		}
		return options;
	}
	


	@Override
	public String toString()
	{
		// Falls back to the default Object text when either field is null.
		if(description != null && id != null)
		{
			return "id = " + id.toString() + " / description = " + description;
		}
		else
		{
			return super.toString();
		}
	}


	
}
