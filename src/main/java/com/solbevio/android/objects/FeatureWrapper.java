/*
 * Wraps one menu object: its "name" and the features parsed from its "featureConfigurations" list,
 * keeping only features with more than one option. The static factory builds one wrapper per entry
 * of an array of such objects.
 */
package com.solbevio.android.objects;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureWrapper {
	private static final String TAG = "FeatureWrapper";
	
	private ArrayList<Feature> mFeatures = new ArrayList<Feature>();
	private String mMenuName = "";
	
	public FeatureWrapper(JSONObject jsonObject) {
		try {
			// Features are parsed before the name, so if "name" is missing the parsed features are
			// kept and mMenuName stays "".
			mFeatures = new Feature().getFeaturesFromJSONObject(jsonObject);
			mMenuName = jsonObject.getString("name");
			Log.i(TAG, "mFeatures.size : " + mFeatures.size());
			Log.i(TAG, "menuName : " + mMenuName);
		} catch (JSONException e) {
			Log.e(TAG, "FeatureWrapper: " + e.toString());
		}
	}

	/**
	 * Builds a FeatureWrapper for each object of the given array
	 * @param jsonFeaturesArray
	 * @return the wrappers built from the array
	 */
	public static ArrayList<FeatureWrapper> getFeaturesFromJSONResource(JSONArray jsonFeaturesArray) {
		ArrayList<FeatureWrapper> featureWrappers = new ArrayList<FeatureWrapper>();
		try {
			Log.i(TAG, "featuresArray.length : " + jsonFeaturesArray.length());
			// An entry that is not an object ends the loop, so only the wrappers built before it
			// are returned.
			for(int i=0; i<jsonFeaturesArray.length(); i++) {
				JSONObject jsonFeatureObject = jsonFeaturesArray.getJSONObject(i);
				featureWrappers.add(new FeatureWrapper(jsonFeatureObject));
			}
		} catch (JSONException e) {
			Log.e(TAG, "FeatureWrapper: " + e.toString());
		}
		
		return featureWrappers;
	}
	
	public ArrayList<Feature> getFeatures() {
		return mFeatures;
	}
	
	public String getMenuName() {
		return mMenuName;
	}
}
