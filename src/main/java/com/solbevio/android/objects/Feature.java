package com.solbevio.android.objects;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.solbevio.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feature {


	/**
	 * Feature's ID
	 */
	private String mId;
	/**
	 * Feature's description
	 */
	private String mDescription = null;
	/**
	 * Feature's options
	 */
	private ArrayList<FeatureOption> mOptions = new ArrayList<FeatureOption>();
	/**
	 * ID of the option currently selected in the dropdown
	 */
	private String mSelectedOption = null;
	/**
	 * Spinner of the dropdown cell
	 */
	private Spinner mSpinner = null;
    /**
	 * Notified when the selected option of the feature changes
	 */
	private Callback mCallback = null;
	/**
	 * Kind of cell used to display the feature
	 */
	public enum FEATURE_TYPE{Switch, DropDown};
	/**
	 * define one of the two allowed types of FEATURE_TYPE for identify the kind of feature between switch type and dropdown type
	 */
	FEATURE_TYPE mFeatureType;
	/**
	 * just to know if the feature is for the module or for the starter
	 */
	private FEATURE_DEVICE mFeatureDevice;
	
	public enum FEATURE_DEVICE{Module, Starter};
	private Callback mUpdateListCallback = null;

	public Feature()
	{
		
	}
	public Feature(String id, String description, FEATURE_TYPE type, FEATURE_DEVICE device, ArrayList<FeatureOption> options, String selectedOption)
	{
		// The options list is stored as given, so later changes to that list show through this
		// feature.
		mId = id;
		
		mFeatureType = type;
		
		mFeatureDevice = device;

		mDescription = description;
		
		mOptions = options;
		
		if(selectedOption!= null)
		{
			mSelectedOption = selectedOption;
		}
		
	}
	/**
	 * Builds a feature without a selected option
	 */
	public Feature(String id, String description, FEATURE_TYPE type,  FEATURE_DEVICE device, ArrayList<FeatureOption> options)
	{
		this(id, description, type, device, options, null);
	}
	
	/*
	 * Builds a feature from its JSON description
	 */
	public Feature(JSONObject jsonFeature)
	{
		try
		{
			mId = jsonFeature.getString("id");
			mDescription = jsonFeature.getString("name");
			//Analyze and define the FeatureOption 
			mOptions = new FeatureOption().optionsArrayListFromJSONResource(jsonFeature.getJSONArray("option"));
			// Only "radio", in any case, gives a Switch; every other selection type is a DropDown.
			if(jsonFeature.optString("selectionType").equalsIgnoreCase("radio"))
			{
				mFeatureType = FEATURE_TYPE.Switch;
			}
			else
			{
				mFeatureType = FEATURE_TYPE.DropDown;
			}
			
			// check if switch feature has an unique true and false state 
			if(mFeatureType == FEATURE_TYPE.Switch)
			{
				// A Switch needs exactly two options, one enabled and one disabled state. Two
				// enabled options, or three options of any kind, fall back to DropDown.
				Boolean containTrue = false;
				Boolean containFalse = false;
				for (FeatureOption featureOption : mOptions)
				{
					if(!featureOption.getIsDisabledState())
					{
						containTrue = true;
					}
					else  if(featureOption.getIsDisabledState())
					{
						containFalse = true;
					}
				}
				// set the FEATURE_TYPE as a dropdown if the switch feature has more than two states with or has not an unique true and false state
				if(mOptions.size() !=2 || !containTrue || !containFalse)
				{
					mFeatureType = FEATURE_TYPE.DropDown;
				}
				
			}
			
			
			
			// The last option flagged selected wins; failing that, the last one flagged default.
			// With neither, mSelectedOption stays null. Switch features never set it here.
			if(mFeatureType == FEATURE_TYPE.DropDown)
			{
				for (int index = 0; index < mOptions.size(); index++) {
					if(mOptions.get(index).getIsSelected())
					{
						mSelectedOption = mOptions.get(index).getId();
					}
				}
				// Check if mSelectedOption is null for set the right default option
				if(mSelectedOption == null)
				{
					for (int index = 0; index < mOptions.size(); index++) {
						if(mOptions.get(index).getIsDefault())
						{
							mSelectedOption = mOptions.get(index).getId();
						}
					}
				}
			}
		} catch (JSONException e)
		{
			// A JSON error leaves the feature partly filled: fields read before the failing key
			// keep their values and the rest stay at their defaults.
			e.printStackTrace();
		}

		
	}
	
	/**
	 * The first entry must contain "featureConfigurations" even when several entries are given,
	 * otherwise the whole result is empty. With one entry its list is parsed; with more, every
	 * entry of the response, including the first, is parsed as a feature.
	 */
	public ArrayList<Feature> getFeaturesFromJSONResource(JSONArray response)
	{
		ArrayList<Feature> features = new ArrayList<Feature>();
		
		try {
			JSONObject starterConfiguration = response.getJSONObject(0);
			JSONArray jsonFeatureArray = starterConfiguration.getJSONArray("featureConfigurations");
			JSONArray otherStarterArray = response.length() > 1 ? response : null;
	
			// a single entry: parse its "featureConfigurations" list
			if(otherStarterArray == null && jsonFeatureArray!=null)
			{
				for (int index = 0; index < jsonFeatureArray.length(); index++) {
					
					Feature feature = new Feature(jsonFeatureArray.getJSONObject(index));
					
					// Features with fewer than two options offer no choice and are left out.
					if(feature.mOptions.size() > 1)
					{
						features.add(feature);
					}
				}
			}
			// several entries: each entry of the response is a feature
			else if(otherStarterArray != null)
			{
				for (int index = 0; index < otherStarterArray.length(); index++) {
					
					Feature feature = new Feature(otherStarterArray.getJSONObject(index));
					
					if(feature.mOptions.size() > 1)
					{
						features.add(feature);
					}
					
				}
			}
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// Any JSON error discards the features already parsed.
			return new ArrayList<Feature>();
		}
	
			return features;
		
	}

	/**
	 * Check if feature is disabled or not
	 * @return true if the selected option is not the disabled state
	 */
	private boolean isFeatureOn()
	{
		// The first option flagged selected decides. If no option is flagged, the feature counts
		// as off.
		for (FeatureOption featureOption : mOptions)
		{
			if(featureOption.getIsSelected())
			{
				// There is only one checked item in a switch form as seen above so just break as soon as we get the true option
				if(!featureOption.getIsDisabledState())
				{
					 return true;
				 }
				break;
			}
		}
		return false;
	}

	/**
	 * Return the features listed under "featureConfigurations" having more than one option
	 * @param jsonFeature
	 * @return featuresList
	 */
	public ArrayList<Feature> getFeaturesFromJSONObject(JSONObject jsonFeature)
	{
		ArrayList<Feature> features = new ArrayList<Feature>();
		
		try
		{
			JSONArray jsonFeatureArray = jsonFeature.getJSONArray("featureConfigurations");
			
			// parse the Features List from the JSONObject
			if(jsonFeatureArray!=null)
			{
				for (int index = 0; index < jsonFeatureArray.length(); 
						index++) {
					
					Feature f = new Feature(jsonFeatureArray.getJSONObject(index));
					
					if(f.mOptions.size() > 1)
					{
						features.add(f);
					}
				}
			}
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return new ArrayList<Feature>();
		}
	
			return features;
		
	}
	
	public int getViewType() {
		// Switch is 0 and DropDown is 1, so reordering FEATURE_TYPE changes the view types
		// reported for recycled cells.
		return mFeatureType.ordinal();
	}

	/**
	 * Returns the cell of the feature, a Switch or a dropdown depending on its type
	 * @param convertView
	 * @return the feature's cell
	 */
	public View getView(View convertView, LayoutInflater layoutInflater, Context context, Callback callback, Callback updateListCallback) {
		// The callbacks are replaced on every getView, so the ones from the latest call receive
		// the events.
		mCallback = callback;
        mUpdateListCallback = updateListCallback;
		
		switch(mFeatureType)
		{
		case Switch:	return getViewSwitch(convertView, layoutInflater, context);
		case DropDown: return getViewDropDown(convertView, layoutInflater, context);
		default: return getViewDropDown(convertView, layoutInflater, context);
		}
	}
	
	/**
	 * Set feature is cell with a Spinner listing the options
	 * DropDown android spinner case
	 * @param convertView
	 * @return the dropdown cell
	 */
	private View getViewDropDown(View convertView, LayoutInflater layoutInflater, Context context) {

		
		// A recycled convertView must come from feature_dropdown_cell, because the Spinner and the
		// TextView are looked up in it.
		View view = convertView;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.feature_dropdown_cell, null);
		}

		List<String> featuresOptionDescriptionList = new ArrayList<String>();
		String featureDescription = mDescription;
		mSpinner = (Spinner) view.findViewById(R.id.feature_dropdown);
		TextView dropdownText = (TextView) view.findViewById(R.id.dropdown_description_text);
		dropdownText.setText(featureDescription);

		boolean selectedOptionReady = false;
		int selectedOptionIndex = 0;
		// If several options are flagged selected, the last one wins. With none flagged, position
		// 0 is used unless the Starter case below applies.
		for (int index = 0; index < mOptions.size(); ++index) {
			FeatureOption featureOption = mOptions.get(index);
			featuresOptionDescriptionList.add(featureOption.getDescription());
			
			if(featureOption.getIsSelected())
			{
				selectedOptionIndex = index;
				selectedOptionReady = true;
			}
		}
		ArrayAdapter<String> arrayOfFeatureDescription = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, featuresOptionDescriptionList);
		arrayOfFeatureDescription.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(arrayOfFeatureDescription);
		// For a Starter with no option flagged selected, mSelectedOption holds a list position
		// rather than an option id, so "2" selects the third entry; a non-numeric value makes
		// parseInt throw.
		if(!selectedOptionReady && mSelectedOption != null && mFeatureDevice == FEATURE_DEVICE.Starter){
			mSpinner.setSelection(Integer.parseInt(mSelectedOption),false);
		}else{
			mSpinner.setSelection(selectedOptionIndex,false);
		}

		// Selections made by setAdapter and setSelection arrive without a touch, so the flag keeps
		// them from reaching the callback. Only a touch-initiated choice is forwarded, once, and
		// then the flag resets.
		SpinnerInteractionListener viewListener = new SpinnerInteractionListener();
		mSpinner.setOnTouchListener(viewListener);
		mSpinner.setOnItemSelectedListener(viewListener);

		
		return view;
	}


	public class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
		boolean userSelect = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			userSelect = true;
			// Returning false lets the Spinner still handle the touch and open its dropdown.
			return false;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if(userSelect) {
				onItemSelectedListener.onItemSelected(parent, view, pos, id);
				userSelect = false;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Starter features track the selected position as a string, e.g. position 1 is "1"; Module
	 * features track the option id. Nothing is reported when the choice equals mSelectedOption or
	 * when mSelectedOption is null.
	 */
	private AdapterView.OnItemSelectedListener onItemSelectedListener= new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> av, View v, int index, long l) {
			if(mCallback != null)
			{
				if(mSelectedOption != null)
				{
					// Since onItemSelected() is called first time for initial selection, so we need check with the  mSelectedOption 
					if(mFeatureDevice == FEATURE_DEVICE.Starter && !String.valueOf(index).equals(mSelectedOption))
					{
						updateAdapter(String.valueOf(index));
					}
					else if(mFeatureDevice == FEATURE_DEVICE.Module && index < mOptions.size() && !mOptions.get(index).getId().equals(mSelectedOption))
					{
						updateAdapter(mOptions.get(index).getId());
					}
					else if(index >= mOptions.size()) {
						Log.e("Feature", "Index out of bound exception !");
					}
				}
				else
				{
					Log.e("Feature", "mSelectedOption is null for the feature : " +  mId);
				}
			}
			else
			{
				Log.e("Feature", "some callback in OnItemSelectedListener is null for the feature : " +  mId);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapter) {
		}
	};
	
	
	
	/**
	 * Set feature is cell with a Switch
	 * Switch simple case
	 * @param convertView
	 * @return the switch cell
	 */
	private View getViewSwitch(final View convertView, LayoutInflater layoutInflater, Context context) {
		View view = convertView;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.feature_switch_cell, null);
		}
		TextView featureDescription = (TextView) view.findViewById(R.id.switch_description_text);
		featureDescription.setText(mDescription);
		Switch featureSwitch = (Switch) view.findViewById(R.id.feature_switch);
		featureSwitch.setChecked(isFeatureOn());
		
		featureSwitch.setOnClickListener(onClickListener);

		return view;
	}

	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Without a callback nothing is changed, and the option flags stay as they were.
			if(mCallback != null)
			{
				boolean checked = ((Switch) v).isChecked();
				
				for (FeatureOption featureOption : mOptions)
				{
					if(featureOption.getIsDisabledState() == checked)
					{
						featureOption.setIsSelected(false);
					}
					else if(!(featureOption.getIsDisabledState()== checked))
					{
						featureOption.setIsSelected(true);
						mCallback.handleSuccess(mId, featureOption.getId());
					}
				}
			}
			else
			{
				Log.e("Feature", "the callback in onCheckedChangeListener is null !");
			}
		}
	};
	

	/**
	 * Notifies the callbacks of the newly selected option and stores it
	 * @param selectedOption
	 */
	private void updateAdapter(String selectedOption)
	{
		Log.i("feature", "change feature id : " + mId + " from index " + mSelectedOption + " to index " + selectedOption);
		// The callback hears the new option first. The list callback then gets an old and a new
		// snapshot that share the same options list. mSelectedOption is updated only afterwards,
		// so the old snapshot keeps the previous value.
		mCallback.handleSuccess(mId, selectedOption);
		// passes the old and the new state of the feature
        if(mUpdateListCallback != null)
        {
            mUpdateListCallback.handleSuccess(new Feature(mId, mDescription, mFeatureType, mFeatureDevice, mOptions, mSelectedOption), new Feature(mId, mDescription, mFeatureType, mFeatureDevice, mOptions, selectedOption));
        }

        mSelectedOption = selectedOption;
	}

	/**
	 * Return Feature ID
	 * @return feature ID
	 */
	public String getId()
	{
		return mId;
	}

	public void setmFeatureDevice(FEATURE_DEVICE type){
		mFeatureDevice = type;
	}
	
	/**
	 * @return Feature Description
	 */
	public String getDescription()
	{
		return mDescription;
	}
	
	
	public ArrayList<FeatureOption> getOptions()
	{
		return mOptions;
	}
	

	public String getSelectedOption()
	{
		return mSelectedOption;
	}
	

	@Override
	public String toString()
	{
		return "id = " + mId.toString() + " / description = " + mDescription + "\n\t"+ mOptions.toString() + " selected option = " + mSelectedOption;
	}
	

}
