// The hosts' part, for the tests and the example: a device under Robolectric with a plain Activity
// and an ANDROID_ID, its main thread, and the renderer's part of the reward popup.
package com.belbelix.stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

public class Hosts {

    /**
     * Robolectric's Android with the whole Apache HTTP client from one library, as a device with the
     * legacy Apache HTTP library has it: Robolectric's Android jar holds a few classes of an older
     * client (its HTTPS socket factory among them), which break HTTPS calls when mixed with the rest.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http").build();
        }
    }

    public static final String ANDROID_ID = "9774d56d682e549c";

    /** A started plain Activity on a device whose ANDROID_ID is set, as a device sets it. */
    public static Activity device() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        return activity;
    }

    /** Runs the main thread's handlers, while background requests answer, until done holds. */
    public static void runMainThreadUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Whether the latest popup is showing. */
    public static boolean popupShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** The WebView in the latest popup. */
    public static WebView popupView() {
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The renderer's part: the page in the latest popup navigates to url. */
    public static void navigate(String url) {
        WebView view = popupView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }
}
