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
	
	/**
	 * Private constructor according to singleton design pattern.
	 */
	private Logger() {
	}
	
	/**
	 * Read on every log, so the mode of the latest init applies.
	 */
	private static boolean loggingAllowed() {
		return "DEBUG".equals(Settings.getLogMode());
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
		if (loggingAllowed()) {
			Log.i(TAG, message);
		}
	}
	
	/**
	 * Create a debug log.
	 * @param message message to log
	 */
	public void debug(String message) {
		if (loggingAllowed()) {
			Log.d(TAG, message);
		}
	}
	
	/**
	 * Create a error log.
	 * @param message message to log
	 */
	public void error(String message) {
		if (loggingAllowed()) {
			Log.e(TAG, message);
		}
	}
}
