/*
 * Cordova bridge that maps JavaScript actions to SDK calls. "init" passes an API key and a mode to
 * Belbelix.init. "createStory" builds a StoryObject from JSON and starts the story popup. Both run
 * on the activity's UI thread and report success to the callback later, so execute returns true
 * before the work is done.
 */
package com.belbelix.plugin;

import com.belbelix.avocarrotsdk.Belbelix;
import com.belbelix.avocarrotsdk.models.StoryObject;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelbelixPlugin extends CordovaPlugin{

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		
		if(action.equals("init")){
            final String apiKey = args.getString(0);
            final String mode 	= args.getString(1);
            // The arguments are read on the calling thread, so a missing argument throws
            // JSONException from execute before anything is queued.
            cordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		            Belbelix.init(cordova.getActivity(), apiKey, mode);
		            callbackContext.success("BelbelixSKD Successfuly Initialized");
				}
			});
            return true;
        }
		else if(action.equals("createStory")){
			
			final String storyAction = args.getString(0);
			final JSONObject storyObj = args.getJSONObject(1);
			final String reason = args.getString(2);
			
			//Creating the StoryObj
			cordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					StoryObject obj = null;
					try {
						// A story without a "name" is reported as an error, and no story is
						// created.
						obj = new StoryObject(storyObj.getString("name"));
					} catch (JSONException e) {
						callbackContext.error(e.getMessage());
						return;
					}
					//Adding the properties; unsupported or missing properties are ignored
					if (obj != null) {
						try {
							// If "properties" is missing, the exception is swallowed, and the
							// story is still created with no properties.
							JSONObject props = storyObj.getJSONObject("properties");
					        Iterator<?> keys = props.keys();
					        while( keys.hasNext() ){
					            String key = (String)keys.next();
					            if( props.get(key) instanceof String ){
					               obj.addProperty(key, props.getString(key));
					            } else if(props.get(key) instanceof Integer) {
					               obj.addProperty(key, props.getInt(key));
						        } else if(props.get(key) instanceof Double) {
						           obj.addProperty(key, props.getDouble(key));
							    } else if(props.get(key) instanceof Boolean){
							       obj.addProperty(key, props.getBoolean(key));
							    } else {
							    	continue;
							    }		            		        
					        }
						} catch (JSONException e) {
						}
					}
					// success fires only when the popup is dismissed, through the listener that
					// RewardDialog.onStop calls, not when the story is created.
					Belbelix.getInstance().createStoryWithPopup(cordova.getActivity(), storyAction, obj, reason, new Belbelix.PopupDismissedListener() {
						
						@Override
						public void onDismiss() {
							callbackContext.success();
						}
					});
				}
			});
			
			
			return true;
		}
		
		// Returning false tells Cordova that the action is unknown.
		return false;
	}

	

}
