package com.belbelix.avocarrotsdk.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It is used for recording Stories
 * A Story Object is the description of the event that occurred: a name and
 * an optional set of custom-defined key-value properties.
 *
 */
public class StoryObject implements Serializable {

	/**
	 * Generated Serial key
	 */
	private static final long serialVersionUID = 5644942312715382229L;
	
	private Map<String, Object> mObjectProperties;
	private String mObjectName;
	
	
	/**
	 * @param objectName set the name of the Story Object
	 */
	public StoryObject(String objectName) {
		mObjectProperties = new HashMap<String, Object>();
		mObjectName = objectName;
	}
	
	public void addProperty(String key, String value) {
		mObjectProperties.put(key, value);
	}
	
	public void addProperty(String key, int value) {
		mObjectProperties.put(key, value);
	}
	
	public void addProperty(String key, boolean value) {
		mObjectProperties.put(key, value);
	}
	
	public void addProperty(String key, float value){
		mObjectProperties.put(key, value);
	}
	
	public void addProperty(String key, double value){
		mObjectProperties.put(key, value);
	}
	
	/**
	 * 
	 * @return true if there are not properties available
	 */
	public boolean hasProperties(){
		return mObjectProperties.isEmpty();
	}
	
	/**
	 * @return returns the serialized Story Object in a convenient Json Object.
	 */
	public JSONObject getJsonObject(){
		return toJson();
	}
	
	/**
	 * @return returns the serialized Story Object in a convenient String.
	 */
	public String getJsonString(){
		return toJson().toString();
	}
	
	private JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {			
			JSONObject prop_json = new JSONObject();
		    		     
		    Iterator<Map.Entry<String, Object>> iter = mObjectProperties.entrySet().iterator();		    
	        while (iter.hasNext()) {
	            Map.Entry<String, Object> pair = iter.next();
	            try {
	                prop_json.put(pair.getKey().toString(), pair.getValue());
	            } catch (JSONException e) {
	                // A NaN or infinite number has no JSON form: only that property is left out.
	            }
	        }
	        json.put("name", mObjectName);
	        json.put("properties", prop_json);
	    } catch (JSONException e) {
	        json = null;
	    }
	    return json;
	}
	
	@Override
	public String toString() {
		return mObjectName;
	}

}
