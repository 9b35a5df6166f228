/*
 * Entry point for creating stories and claiming rewards. Each public request method stores its
 * caller's activity or listener, runs one HttpClient call on a new thread, and hands the result to
 * returnData. The result is a Bundle, a JSONObject or an Exception. returnData wraps it in a
 * Message tagged with one of four request codes and posts it to SessionHandler. SessionHandler
 * dispatches on the code to open a RewardWebView popup, build an Enhancement, or call the stored
 * listener. Device info and listeners are static, so the latest init and the latest request of
 * each kind decide who receives results.
 */
package com.belbelix.avocarrotsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belbelix.avocarrotsdk.client.HttpClient;
import com.belbelix.avocarrotsdk.models.Enhancement;
import com.belbelix.avocarrotsdk.models.StoryObject;
import com.belbelix.avocarrotsdk.popup.RewardWebView;
import com.belbelix.avocarrotsdk.utilities.DeviceInfo;
import com.belbelix.avocarrotsdk.utilities.Logger;
import com.belbelix.avocarrotsdk.utilities.Settings;

@SuppressLint("NewApi")
public class Belbelix {

    /**
     * Message codes passed as Message.what so SessionHandler can tell which request produced a
     * result; each must stay distinct.
     */
    private final static int POPUP = 0x01;
    private final static int POPUP_WITH_DISMISS_HOOK = 0x02;
    private final static int DEEP_INTEGRATION = 0x03;
    private final static int CLAIM = 0x04;
    /**
     * Name of the private preferences file; clearSavedEmail removes the "email" key from it.
     */
    private static final String PREFS = "Belbelix";

    /**
     * Created in the constructor with Handler's no-argument constructor, so it is bound to the
     * Looper of the thread that calls init, and every callback below runs on that thread.
     */
    private SessionHandler mSessionHandler;
    private HttpClient mClient;
    private Logger mLogger;
    /**
     * Activity the next popup attaches to; each createStoryWithPopup call overwrites it, so a
     * popup opens on the most recent caller's activity.
     */
    private Activity mRef;
    private static Belbelix mInstance;
    private SharedPreferences mPrefs;

    /**
     * Static and reassigned on every construction; HttpClient reads the hashed device id from it
     * in its own constructor.
     */
    public static DeviceInfo mDeviceInfo;
    final String mApiKey;
    /**
     * Replaced on each request of its kind; the listener stored when SessionHandler handles the
     * message receives it, so overlapping requests of one kind all report to the last listener.
     */
    static ClaimListener mClaimListener;
    static EnhancementListener mEnhancementListener;
    public static PopupDismissedListener mPopupDismissedListener;

    public interface EnhancementListener {
        public void onSuccess(Enhancement enhancement);
        public void onFail(String errorMsg);
    }

    public interface ClaimListener {
        public void onSuccess();
        public void onFail(String errorMsg);
    }

    public interface PopupDismissedListener {
        public void onDismiss();
    }

    /**
     * Order matters: mDeviceInfo must be assigned before HttpClient is created because the client
     * reads from it. Run init on a thread with a Looper, such as the main thread, because the
     * handler needs one.
     */
    private Belbelix(Context context, String apiKey) {
        mApiKey = apiKey;
        mDeviceInfo = new DeviceInfo(context);
        mSessionHandler = new SessionHandler();
        mClient = new HttpClient(apiKey);
        mLogger = Logger.getInstance();
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a fresh instance and replaces the shared one and the static device info;
     * the log mode is set before construction.
     */
    public static Belbelix init(Context context, String apiKey, String logMode) {
        Settings.setLogMode(logMode);
        mInstance = new Belbelix(context, apiKey);
        return mInstance;
    }

    public static Belbelix init(Context context, String apiKey) {
        Settings.setLogMode("PRODUCTION");
        mInstance = new Belbelix(context, apiKey);
        return mInstance;
    }

    /**
     * Returns null until init has been called.
     */
    public static Belbelix getInstance() {
        return mInstance;
    }

    /**
     * The network call runs on its own thread so the caller is not blocked. The listener is called
     * on the handler's thread whenever no popup appears: on a request error, on an empty server
     * body, or when the web view fails to launch.
     */
    public void createStoryWithPopup(final Activity ref, final String action, final StoryObject obj, final String headline, final PopupDismissedListener listener) {
        mRef = ref;
        mPopupDismissedListener = listener;

        Runnable runnable = new Runnable() {
            public void run() {
                Object response = mClient.createStoryWithHtml(action, obj, headline);
                returnData(response, POPUP_WITH_DISMISS_HOOK);
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Same flow as the variant above, but errors and no-trigger results are only logged.
     */
    public void createStoryWithPopup(final Activity ref, final String action, final StoryObject obj, final String headline) {
        mRef = ref;

        Runnable runnable = new Runnable() {
            public void run() {
                Object response = mClient.createStoryWithHtml(action, obj, headline);
                returnData(response, POPUP);
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * The listener gets onFail with the exception message, or onSuccess with an Enhancement built
     * from the response bundle. onSuccess is also called when the server reports no trigger
     * (statusCode 0).
     */
    public void createStory(final String action, final StoryObject obj, final EnhancementListener listener) {
        mEnhancementListener = listener;

        Runnable runnable = new Runnable() {
            public void run() {
                Object response = mClient.createStory(action, obj);
                returnData(response, DEEP_INTEGRATION);
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * The parsed claim reply is not passed on; the listener only learns success or the failure
     * message.
     */
    public void createClaim(final String rewardId, final String userEmail, final ClaimListener listener) {
        mClaimListener = listener;

        Runnable runnable = new Runnable() {
            public void run() {
                Object response = mClient.createClaim(rewardId, userEmail);
                returnData(response, CLAIM);
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * commit writes synchronously and blocks until the preferences file is saved.
     */
    public void clearSavedEmail() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove("email");
        editor.commit();
    }

    /**
     * Moves a worker-thread result onto the handler's thread; msgWhat selects the branch in
     * handleMessage and obj carries either the result or the Exception.
     */
    private void returnData(Object result, int msgWhat) {
        Message message = new Message();
        message.what = msgWhat;
        message.obj = result;
        mSessionHandler.sendMessage(message);
    }

    private class SessionHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each case checks for an Exception first, since HttpClient returns failures as values
            // instead of throwing them.
            switch (msg.what) {
                case POPUP:
                    if (msg.obj instanceof Exception) {
                        Exception e = (Exception) msg.obj;
                        mLogger.error(e.getMessage());
                    }
                    else {
                        Bundle bundle = (Bundle) msg.obj;
                        int status = bundle.getInt("statusCode");
                        // statusCode 1 means the server sent a non-empty HTML body; 0 means the
                        // body was empty, so no popup is shown.
                        if (status == 1) {
                            mLogger.info("A trigger has fired. Enhancing moment!");
                            try {
                                RewardWebView wv = RewardWebView.init(mRef, mClient);
                                // With a null base URL the HTML from the response is rendered as
                                // given.
                                wv.loadDataWithBaseURL(null, bundle.getString("html"), "text/html", "UTF-8", null);
                            }
                            catch (Exception e) {
                                mLogger.error("Failed to launch popup: " + e.getMessage());
                            }
                        }
                        else {
                            mLogger.info("No Enhancement was triggered");
                        }
                    }
                    break;
                // Mirrors POPUP, but each path that ends without a popup calls onDismiss so the
                // caller can carry on.
                case POPUP_WITH_DISMISS_HOOK:
                    if (msg.obj instanceof Exception) {
                        Exception e = (Exception) msg.obj;
                        mLogger.error(e.getMessage());
                        mPopupDismissedListener.onDismiss();
                    }
                    else {
                        Bundle bundle = (Bundle) msg.obj;
                        int status = bundle.getInt("statusCode");
                        if (status == 1) {
                            mLogger.info("A trigger has fired. Enhancing moment!");
                            try {
                                RewardWebView wv = RewardWebView.init(mRef, mClient);
                                wv.loadDataWithBaseURL(null, bundle.getString("html"), "text/html", "UTF-8", null);
                            }
                            catch (Exception e) {
                                mLogger.error("Failed to launch popup: " + e.getMessage());
                                mPopupDismissedListener.onDismiss();
                            }
                        }
                        else {
                            mLogger.info("No Enhancement was triggered");
                            mPopupDismissedListener.onDismiss();
                        }
                    }
                    break;
                case DEEP_INTEGRATION:
                    if (msg.obj instanceof Exception) {
                        Exception e = (Exception) msg.obj;
                        mEnhancementListener.onFail(e.getMessage());
                    }
                    else {
                        Bundle bundle = (Bundle) msg.obj;

                        // Built from the bundle whatever its statusCode, so a no-trigger reply
                        // still reaches onSuccess.
                        Enhancement enhancement = new Enhancement(bundle);

                        mEnhancementListener.onSuccess(enhancement);
                    }
                    break;
                case CLAIM:
                    if (msg.obj instanceof Exception) {
                        Exception e = (Exception) msg.obj;
                        mClaimListener.onFail(e.getMessage());
                    }
                    else {
                        mLogger.info("Reward Successfully Claimed!");
                        mClaimListener.onSuccess();
                    }
                    break;
                // Not reached through returnData, which only sends the four codes above.
                default:
                    mLogger.error("Invalid message, message will not be processed.");
            }
        }
    }
}
