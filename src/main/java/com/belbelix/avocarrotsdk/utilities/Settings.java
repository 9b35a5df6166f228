package com.belbelix.avocarrotsdk.utilities;

/**
 * Holds the SDK settings.
 * 
 */
public class Settings {
	private static String storiesUrl = "https://api.sdk.example/api/v1/stories/?api_key=";
	private static String claimsUrl = "https://api.sdk.example/api/v1/claims/?api_key=";
	private static String logMode = "PRODUCTION"; // DEBUG or PRODUCTION

	public static String getStoriesUrl() {
		return storiesUrl;
	}
	
	public static String getClaimsUrl() {
		return claimsUrl;
	}

	/**
	 * @return the logMode
	 */
	public static String getLogMode() {
		return logMode;
	}

	/**
	 * @param logMode
	 *            the logMode to set
	 */
	public static void setLogMode(String logMode) {
		Settings.logMode = logMode;
	}
}
