// Stand-in for the Cordova host (compile time only, left out of the built jar): the one field and
// method of the host's plugin base class that BelbelixPlugin uses.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    /** Set by the host before it calls execute. */
    public CordovaInterface cordova;

    /** The host's default: no action is handled. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
