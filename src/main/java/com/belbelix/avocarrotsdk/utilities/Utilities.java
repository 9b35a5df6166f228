package com.belbelix.avocarrotsdk.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Utilities {
	
	/**
	 * Loads an Image from a valid url.
	 * 
	 * @param link the link where the image is
	 * @return the bitmap of the image
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static Bitmap loadImageFromNetwork(String link) throws MalformedURLException, IOException {
    	Bitmap bitmap = null;
    	URL url = new URL(link);
    	    		
    	InputStream in = (InputStream)url.getContent();
    	try {
    		bitmap = BitmapFactory.decodeStream(in);
    	} finally {
    		in.close();
    	}
        
    	return bitmap;
    }

}
