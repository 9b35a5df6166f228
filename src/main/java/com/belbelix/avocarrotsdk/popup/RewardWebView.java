/*
 * Shows a reward web page inside a full-screen RewardDialog and handles the page's requests, which
 * arrive as navigations to URLs whose scheme contains "inmodal". init builds the view and attaches
 * the HTTP client and the dialog, and the dialog is shown when a page finishes loading. The page
 * can ask for the saved email, dismiss the dialog, or redeem a reward. Redeeming saves the email
 * and sends a claim request on a background thread, and the result is posted to ClaimHandler on
 * the thread that built the view. The email is kept in the "Belbelix" preferences file, so every
 * instance sees the same value.
 */
package com.belbelix.avocarrotsdk.popup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.belbelix.avocarrotsdk.client.HttpClient;
import com.belbelix.avocarrotsdk.utilities.Logger;

/**
 * A WebView which is used to send and get information from inmodal
 *
 */
public class RewardWebView extends WebView {
	
	private HttpClient mClient;
	private Dialog mDialog;
	private static final String PREFS = "Belbelix";
	private SharedPreferences mPrefs;
	private Logger mLogger; 
	private ClaimHandler mClaimHandler;
	
	private RewardWebView(final Context context) {
		super(context);
		
		configure(this.getSettings());
		this.setWebViewClient(new RewardWebViewClient());
		this.setWebChromeClient(new RewardWebChromeClient());
		
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		mLogger = Logger.getInstance();
		// A Handler built with no arguments binds to the looper of the constructing thread, so
		// claim results that the worker thread posts are handled there, where the toasts and
		// dialog calls run.
		mClaimHandler = new ClaimHandler();
		

	}
	
	/**
	 * Use this instead of the constructor, because page loads and claims use mClient and mDialog,
	 * which only the setters fill in.
	 */
	public static RewardWebView init(Context context, HttpClient client) {
		RewardWebView webView = new RewardWebView(context);
		webView.setHttpClient(client);

		Dialog dialog = new RewardDialog(context, android.R.style.Theme_Black_NoTitleBar);
		dialog.setContentView(webView);
		webView.setDialog(dialog);
		
		return webView;
	}
	
	public void setHttpClient(HttpClient client) {
		mClient = client;
	}
	
	public void setHandler(ClaimHandler handler) {
		mClaimHandler = handler;
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		return super.requestFocus(direction, previouslyFocusedRect);
	}
	
	public void setDialog(Dialog dialog) {
		mDialog = dialog;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void configure(WebSettings settings) {
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		
	}
	
	private class RewardWebChromeClient extends WebChromeClient {
		
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return super.onConsoleMessage(consoleMessage);
		}
		
	}
	
	private class RewardWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			// The dialog is shown after every finished load, so the user sees the reward only once
			// its page has rendered.
			mDialog.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			Uri uri = Uri.parse(url);
			
			// Any URL with this scheme is consumed by returning true, even if its host matches no
			// branch, so the WebView never tries to load it; other URLs load normally.
			if (uri.getScheme().contains("inmodal")) {
				handled = true;
				
				if (uri.getHost().contains("dismiss")) {
					mDialog.dismiss();
				}else if (uri.getHost().contains("get-email")) {
					// The "none" default means no email is saved, and in that case the page
					// receives the literal string 'null'.
					String email = mPrefs.getString("email", "none");
					if (email != "none") {
						// Escape the stored value so it stays inside the JavaScript string literal
						String escapedEmail = email.replace("\\", "\\\\").replace("'", "\\'");
						loadUrl(String.format("javascript:getEmail('%s')", escapedEmail));
					} else {
						loadUrl("javascript:getEmail('null')");
					}
				} else if (uri.getHost().contains("redeem")) {
					// The email is saved before the claim starts, so a later get-email returns it
					// even if the claim fails.
					final String email = uri.getQueryParameter("email");
					
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("email", email);
					editor.commit();
				
					
					// Uri.encode keeps the id within one path segment, but it leaves "." and ".."
					// unchanged, and those would change the path, so they are turned into an error
					// result instead of a request.
					final String id = uri.getQueryParameter("reward");
					
					Runnable runnable = new Runnable() {
						
						@Override
						public void run() {
							Object response;
							if (".".equals(id) || "..".equals(id)) {
								response = new IllegalArgumentException("Invalid reward id");
							} else {
								response = mClient.createClaim("/api/v1/rewards/"+Uri.encode(id)+"/", email);
							}
							// message.obj carries either an Exception or the client's response,
							// and the handler tells them apart by type.
							Message message = new Message();
							message.obj = response;
							mClaimHandler.sendMessage(message);						
						}
					};
					// The network call runs off the UI thread, so the WebView stays responsive
					// while the claim is pending.
					Thread thread = new Thread(runnable);
					thread.start();
				}  else  if (uri.getHost().contains("email-invalid")) {
					Toast.makeText(getContext(), "Email is invalid.", Toast.LENGTH_LONG).show();
				}
			}
			
			return handled;
		}
		
	}
	
	private class ClaimHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// An Exception means failure: the dialog stays open so the user can retry. Any other
			// object counts as success, and the dialog is closed.
			if (msg.obj instanceof Exception) {
				mLogger.error(msg.obj.toString());
				Toast.makeText(getContext(), "An error occurred. Please try again.", Toast.LENGTH_SHORT).show();
			} else {
				mLogger.info("A reward has been claimed!");
				mDialog.dismiss();
				Toast.makeText(getContext(), "Check your email for instructions", Toast.LENGTH_SHORT).show();
			}
		}
		
	}

}
