package com.belbelix.avocarrotsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.belbelix.avocarrotsdk.models.StoryObject;
import com.belbelix.avocarrotsdk.popup.RewardDialog;
import com.belbelix.stubs.Hosts;
import com.belbelix.stubs.RewardsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4 and 6: the reward popup, its inmodal:// links, and the saved email. */
@RunWith(Hosts.Runner.class)
public class PopupTest {

    private RewardsServer server;
    private Activity activity;
    private Belbelix sdk;
    /**
     * Incremented by the dismiss lambda passed in popup() and in the empty-answer test.
     */
    private int dismissals;

    @Before
    public void startHosts() throws Exception {
        activity = Hosts.device();
        server = RewardsServer.start();
        server.reward("purchase", "7", "A free coffee", "Cafe Avocado");
        sdk = Belbelix.init(activity, "key");
    }

    @After
    public void stopServer() {
        // Frees port 443 for the next test's server.
        server.stop();
    }

    private Dialog popup() throws Exception {
        // Waits until the latest dialog is showing and returns that dialog.
        sdk.createStoryWithPopup(activity, "purchase", new StoryObject("coffee"), "Thanks for your order!", () -> dismissals++);
        Hosts.runMainThreadUntil(Hosts::popupShowing);
        return ShadowDialog.getLatestDialog();
    }

    private String emailAnswer() {
        // The page opens get-email when it loads. The SDK answers with javascript:getEmail('...'),
        // where 'null' means no email is saved.
        Hosts.navigate("inmodal://get-email");
        return shadowOf(Hosts.popupView()).getLastLoadedUrl();
    }

    @Test
    public void popupShowsTheServersPageAndDismissNotifies() throws Exception {
        Dialog dialog = popup();

        assertTrue(dialog instanceof RewardDialog);
        // This is the HTML the SDK loaded into the WebView: the server's page with the headline
        // sent in the story and a redeem link for reward 7.
        String page = shadowOf(Hosts.popupView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Thanks for your order!") && page.contains("reward=7"));
        assertEquals(0, dismissals);

        // navigate runs the WebViewClient synchronously, so the dialog is already closed and the
        // listener already called, without idling the looper.
        Hosts.navigate("inmodal://dismiss");
        assertFalse(dialog.isShowing());
        assertEquals(1, dismissals);
    }

    @Test
    public void emptyAnswerShowsNothingAndNotifies() throws Exception {
        // "browse" earns nothing, so the server's page is empty. No dialog appears, and the
        // listener still fires once; waiting for that ends the test.
        sdk.createStoryWithPopup(activity, "browse", new StoryObject("page"), "Thanks!", () -> dismissals++);
        Hosts.runMainThreadUntil(() -> dismissals == 1);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue("PRODUCTION logs nothing", ShadowLog.getLogsForTag("Belbelix").isEmpty());
    }

    @Test
    public void redeemClaimsWithTheSavedEmailUntilItIsCleared() throws Exception {
        Dialog dialog = popup();
        assertEquals("javascript:getEmail('null')", emailAnswer());

        // A successful claim closes the dialog and shows a toast. The email used is saved, and the
        // next get-email answers with it.
        Hosts.navigate("inmodal://redeem?email=ann@example.com&reward=7");
        Hosts.runMainThreadUntil(() -> !dialog.isShowing());
        assertEquals("Check your email for instructions", ShadowToast.getTextOfLatestToast());
        JSONObject claim = server.claims.get(0);
        assertEquals("/api/v1/rewards/7/", claim.getString("reward"));
        assertEquals("ann@example.com", claim.getString("email"));
        assertEquals("javascript:getEmail('ann@example.com')", emailAnswer());

        sdk.clearSavedEmail();
        assertEquals("javascript:getEmail('null')", emailAnswer());
    }

    @Test
    public void refusedClaimToastsTheErrorAndInvalidEmailIsToasted() throws Exception {
        Dialog dialog = popup();

        // Reward 99 was never handed out, so the server refuses the claim. The SDK shows a generic
        // error toast and leaves the dialog open for another try.
        Hosts.navigate("inmodal://redeem?email=ann@example.com&reward=99");
        Hosts.runMainThreadUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An error occurred. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // This toast appears without running the looper, so it is shown synchronously.
        Hosts.navigate("inmodal://email-invalid");
        assertEquals("Email is invalid.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupWithoutAListenerClosesQuietlyAfterARedeem() throws Exception {
        // The static listener field is nulled so the redeem path runs with no dismiss listener
        // present.
        Belbelix.mPopupDismissedListener = null;
        sdk.createStoryWithPopup(activity, "purchase", new StoryObject("coffee"), "Thanks!");
        Hosts.runMainThreadUntil(Hosts::popupShowing);

        Hosts.navigate("inmodal://redeem?email=ann@example.com&reward=7");
        Hosts.runMainThreadUntil(() -> !Hosts.popupShowing());
        assertEquals("Check your email for instructions", ShadowToast.getTextOfLatestToast());
    }
}
