package com.belbelix.avocarrotsdk.utilities;

import android.util.Log;

/**
 * 
 * A logger class used for debugging.
 *
 */
public class Logger {
	private static Logger mInstance = null;
	private static final String TAG = "Belbelix";
	
	private boolean mLoggingAllowed = false;
	
	/**
	 * Private constructor according to singleton design pattern.
	 */
	private Logger() {
		if ("DEBUG".equals(Settings.getLogMode())) {
			mLoggingAllowed = true;
		} else if ("PRODUCTION".equals(Settings.getLogMode())){
			mLoggingAllowed = false;
		}
	}
	
	/**
	 * @return an instance of this class.
	 */
	public static Logger getInstance()  {
	    if (mInstance != null) {
	    	return mInstance;
	    } else {
	    	mInstance = new Logger();
	    	
	    	return mInstance;
	    }
	}
	
	/**
	 * Create an information log.
	 * @param message message to log
	 */
	public void info(String message) {
		if (mLoggingAllowed) {
			Log.i(TAG, message);
		}
	}
	
	/**
	 * Create a debug log.
	 * @param message message to log
	 */
	public void debug(String message) {
		if (mLoggingAllowed) {
			Log.d(TAG, message);
		}
	}
	
	/**
	 * Create a error log.
	 * @param message message to log
	 */
	public void error(String message) {
		if (mLoggingAllowed) {
			Log.e(TAG, message);
		}
	}
}
