package com.belbelix.avocarrotsdk.models;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Enhancements are information that you can show to your players.
 * The only supported enhancement is rewards at the moment.
 *
 */
public class Enhancement {

	private int mStatusCode;
	private String mEnhancementType;
	private Bundle mBundle;
	
	/**
	 * @param responseBundle A {@link Bundle} object which contains all the information about the reward
	 */
	public Enhancement(Bundle responseBundle) {
		mEnhancementType = "reward";
		mStatusCode = responseBundle.getInt("statusCode");
		mBundle = responseBundle;
	}
	
	/**An empty enhancement has a status code 0.
	 * 
	 * @return a boolean value indicating whether the enhancement is empty.
	 */
	public boolean isEmpty() {
		if (mStatusCode == 0) {
			return true;
		}
		return false;
	}
	
	/**	
	 * @return a string var which indicates the type of enhancement.
	 */
	public String getEnhancementType() {
		return mEnhancementType;
	}
	
	/**
	 * @return a String var containing the story id.
	 */
	public String getRewardId() {
		return mBundle.getString("id");
	}
	
	/**
	 * @return a String var containing the provider of the rewarded action
	 */
	public String getRewardProvider() {
		return mBundle.getString("provider");
	}
	
	/**
	 * @return a String var containing the headline of the story.
	 */
	public String getHeadline() {
		return mBundle.getString("headline");
	}
	
	/**
	 * @return a Bitmap object of the reward image.
	 */
	public Bitmap getRewardImage() {
		return mBundle.getParcelable("image");
	}
	
}
