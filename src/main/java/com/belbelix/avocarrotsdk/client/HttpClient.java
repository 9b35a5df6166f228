/*
 * Sends the SDK's JSON POST requests and turns each reply into a value the caller posts to its
 * handler. Stories yield a Bundle, claims a JSONObject, and any failure the Exception itself. Each
 * method creates its own DefaultHttpClient and posts to a base URL with the API key appended. It
 * copies the whole body into memory, shuts the connection manager down, then inspects the status.
 * Only 201 Created counts as success; any other status becomes an Exception that is caught and
 * returned, so no method throws.
 */
package com.belbelix.avocarrotsdk.client;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.belbelix.avocarrotsdk.Belbelix;
import com.belbelix.avocarrotsdk.models.StoryObject;
import com.belbelix.avocarrotsdk.utilities.Logger;
import com.belbelix.avocarrotsdk.utilities.Settings;
import com.belbelix.avocarrotsdk.utilities.Utilities;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HttpClient {

	private final String mApiKey;
	private final String mUserHash;
	/**
	 * Read once when the class initializes, so Settings must already hold the URLs by then.
	 */
	private static final String mStoriesUrl = Settings.getStoriesUrl();
	private static final String mClaimsUrl = Settings.getClaimsUrl();

	public HttpClient(String apiKey) {
		this.mApiKey = apiKey;
		// Requires Belbelix's constructor to have set mDeviceInfo first; otherwise this
		// dereferences null.
		mUserHash = Belbelix.mDeviceInfo.getDigestedAndroidId();
	}

	/**
	 * Blocks on network I/O, including an image download, so it must run off the main thread. On
	 * 201 the Bundle gets statusCode 1 with id, headline, provider and image, or statusCode 0 when
	 * "enhancement" is absent or JSON null.
	 */
	public Object createStory(String action, StoryObject obj) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		JSONObject postArgsJson = new JSONObject();
		// Typed as Object so the catch block can replace the Bundle with the Exception; callers
		// tell the two apart with instanceof.
		Object o = new Bundle();
		try {
			postArgsJson.put("action", action);
			postArgsJson.put("user_hash", mUserHash);
			postArgsJson.put("object", obj.getJsonObject());
			StringEntity se = new StringEntity(postArgsJson.toString(), "UTF-8");
			HttpPost post = new HttpPost(mStoriesUrl + mApiKey);
			post.setHeader("Content-Type", "application/json");
			post.setEntity(se);
			HttpResponse response = httpclient.execute(post);
			StatusLine status = response.getStatusLine();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			// The body has already been copied into out, so shutting down here does not lose the
			// response.
			httpclient.getConnectionManager().shutdown();
			if (status.getStatusCode() == HttpStatus.SC_CREATED) {
				JSONObject jsonResponse = new JSONObject(out.toString());
				if (!jsonResponse.isNull("enhancement")) {
					JSONObject enhancement = jsonResponse.getJSONObject("enhancement");
					// Downloaded synchronously; any failure here or a missing field aborts the
					// call and the Exception is returned instead of a partial Bundle.
					Bitmap img = Utilities.loadImageFromNetwork(enhancement.getString("img"));
					((Bundle) o).putInt("statusCode", 1);
					((Bundle) o).putString("statusMsg", "A trigger has fired");
					((Bundle) o).putString("id", enhancement.getString("resourceUri"));
					((Bundle) o).putString("headline", enhancement.getString("headline"));
					((Bundle) o).putString("provider", enhancement.getString("providerName"));
					((Bundle) o).putParcelable("image", img);
				}
				else {
					((Bundle) o).putInt("statusCode", 0);
					((Bundle) o).putString("statusMsg", "No Enhancement was triggered");
				}
			} 
			else {
				// For example, a 400 reply becomes an Exception whose message is the status line,
				// then ": ", then the response body.
				throw new Exception(status.toString() + ": " + out.toString());
			}
		} catch (Exception e) {
			o = e;
		}
		return o;
	}

	/**
	 * Asks for HTML instead of JSON. An empty 201 body means no trigger (statusCode 0). Otherwise
	 * the body is decoded with the platform default charset and stored under "html".
	 */
	public Object createStoryWithHtml(String action, StoryObject obj, String headline) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		JSONObject postArgsJson = new JSONObject();
		Object o = new Bundle();
		try {
			postArgsJson.put("action", action);
			postArgsJson.put("user_hash", mUserHash);
			postArgsJson.put("object", obj.getJsonObject());
			postArgsJson.put("headline", headline);
			// Logs the full request body, including headline and user hash, at debug level.
			Logger.getInstance().debug(postArgsJson.toString());
			StringEntity se = new StringEntity(postArgsJson.toString(), "UTF-8");
			HttpPost post = new HttpPost(mStoriesUrl + mApiKey);
			post.setHeader("Content-Type", "application/json");
			post.setHeader("Accept", "text/html");
			post.setEntity(se);
			HttpResponse response = httpclient.execute(post);
			StatusLine status = response.getStatusLine();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			httpclient.getConnectionManager().shutdown();
			if (status.getStatusCode() == HttpStatus.SC_CREATED) {
				if (out.size() == 0) {
					((Bundle) o).putInt("statusCode", 0);
					((Bundle) o).putString("statusMsg", "No Enhancement was triggered");
				}
				else {
					((Bundle) o).putInt("statusCode", 1);
					((Bundle) o).putString("statusMsg", "A trigger has fired");
					((Bundle) o).putString("html", out.toString());
				}
			} 
			else {
				throw new Exception(status.toString() + ": " + out.toString());
			}
		} catch (Exception e) {
			o = e;
		}
		return o;
	}

	/**
	 * On 201 returns the parsed JSON reply; a body that is not a JSON object makes the parse
	 * throw, and that exception is returned instead.
	 */
	public Object createClaim(String reward, String email) {
		JSONObject postArgsJson = new JSONObject();
		Object o;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			postArgsJson.put("reward", reward);
			postArgsJson.put("email", email);
			postArgsJson.put("user_hash", mUserHash);
			StringEntity se = new StringEntity(postArgsJson.toString(), "UTF-8");
			// Uses the claims base URL; the API key is appended directly, as for stories.
			HttpPost post = new HttpPost(mClaimsUrl + mApiKey);
			post.setHeader("Content-Type", "application/json");
			post.setEntity(se);
			HttpResponse response = httpclient.execute(post);
			StatusLine status = response.getStatusLine();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			httpclient.getConnectionManager().shutdown();
			if (status.getStatusCode() == HttpStatus.SC_CREATED) {
				o = new JSONObject(out.toString());
			} 
			else {
				throw new Exception(status.toString() + ": " + out.toString());
			}
		} catch (Exception e) {
			o = e;
		}
		return o;
	}
}
