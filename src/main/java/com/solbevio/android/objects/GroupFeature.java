/*
 * Keeps Feature objects in insertion order in one list; getfeaturesArraylist returns that same
 * list, so changes made through it show here.
 */
package com.solbevio.android.objects;

import java.util.ArrayList;

/**
 * A group of features
 */
public class GroupFeature {
	private ArrayList<Feature> groupFeature = new ArrayList<Feature>();
	
	public GroupFeature(){
		
	}
	
	public void addFeature(Feature feature) {
		groupFeature.add(feature);
	}
	
	public int size() {
		return groupFeature.size();
	}
	
	public boolean isEmpty() {
		return groupFeature.isEmpty();
	}
	
	public Feature get(int i) {
		return groupFeature.get(i);
	}
	
	public ArrayList<Feature> getfeaturesArraylist(){
		return groupFeature;
	}

}
