// Stand-in for the Cordova host (compile time only, left out of the built jar): gives a plugin the
// app's Activity.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    Activity getActivity();
}
