/*
 * Reads the device's Android ID and returns it as a lowercase hex SHA-1 digest, so callers get a
 * fixed-length value derived from the ID instead of the ID itself.
 */
package com.belbelix.avocarrotsdk.utilities;

import android.content.Context;
import android.provider.Settings.Secure;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceInfo {
	private final Context mContext;
	
	public DeviceInfo(Context ctx) {
		this.mContext = ctx;
	}
	
	public String getDigestedAndroidId() {
        String udid = Secure.getString(mContext.getApplicationContext().getContentResolver(), Secure.ANDROID_ID);

        return digestIdentifier(udid);
    }
    
    /**
     * @return the lowercase hex SHA-1 digest of the identifier, or an empty string on failure
     */
    private static String digestIdentifier(String udid) {
    	
        String output = "";

        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(udid.getBytes("UTF-8"));
            byte messageDigest[] = crypt.digest();
            
            for (int i=0; i < messageDigest.length; i++) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded
                // pair. For example, byte 0x0A gives 266, then "10a", then "0a", and byte -1 gives
                // 511, then "1ff", then "ff". A 20-byte digest gives 40 characters.
                output += Integer.toString( (messageDigest[i] & 0xff) + 0x100, 16).substring( 1 );
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return output;
    }

}
