/*
 * Runs one end-to-end pass of the SDK and prints each result instead of asserting it. It goes
 * first through the Cordova plugin, as an app's JavaScript would, and then through the SDK
 * directly, as an Android app would. A RewardsServer is started where "purchase" earns reward 7,
 * and the plugin is handed the Robolectric Activity. Popups are driven by Hosts.navigate, which
 * plays the page's part. Answers reach the listeners only while Hosts.runMainThreadUntil idles the
 * main looper, so each step waits on a condition before it prints.
 */
package com.belbelix.example;

import android.app.Activity;

import com.belbelix.avocarrotsdk.Belbelix;
import com.belbelix.avocarrotsdk.models.Enhancement;
import com.belbelix.avocarrotsdk.models.StoryObject;
import com.belbelix.plugin.BelbelixPlugin;
import com.belbelix.stubs.Hosts;
import com.belbelix.stubs.RewardsServer;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the hosts' part (Android under Robolectric, the rewards stand-in, the renderer's part,
 * the Cordova stand-in), then the plugin and the SDK used as an app uses them. See the README.
 */
@RunWith(Hosts.Runner.class)
public class Example {

    /**
     * Listeners append one line here. print waits until it is non-empty, prints it and empties it,
     * so each call's text is printed once and does not run into the next.
     */
    private final StringBuilder mAnswer = new StringBuilder();

    @Test
    public void run() throws Exception {
        // The hosts' part.
        Activity activity = Hosts.device();
        RewardsServer server = RewardsServer.start();
        server.reward("purchase", "7", "A free coffee", "Cafe Avocado");
        BelbelixPlugin plugin = new BelbelixPlugin();
        // CordovaInterface has the single method getActivity, so a lambda is enough; the plugin
        // must have it before execute is called.
        plugin.cordova = () -> activity;
        try {
            // A Cordova app's JavaScript, through the plugin.
            CallbackContext init = new CallbackContext();
            plugin.execute("init", new JSONArray("['demo-key', 'PRODUCTION']"), init);
            System.out.println("plugin init: " + init.status + " " + init.message);
            CallbackContext story = new CallbackContext();
            plugin.execute("createStory", new JSONArray(
                    "['purchase', {name: 'coffee', properties: {size: 'large', shots: 2, price: 3.5, takeaway: true}}, 'Thanks for your order!']"), story);
            Hosts.runMainThreadUntil(Hosts::popupShowing);
            // The server records a story body when the request arrives, before it answers. Once
            // the popup shows, entry 0 is this story.
            System.out.println("plugin createStory: popup shows, sent " + server.stories.get(0));
            // Hosts.navigate calls the WebViewClient synchronously. The plugin answers the
            // createStory call when the popup closes, so story.status is read only after the
            // dismiss.
            Hosts.navigate("inmodal://dismiss");
            System.out.println("plugin createStory: popup dismissed, answer " + story.status);

            // An Android app, through the SDK.
            Belbelix sdk = Belbelix.getInstance();
            StoryObject coffee = new StoryObject("coffee");
            coffee.addProperty("shots", 2);
            sdk.createStory("purchase", coffee, new Belbelix.EnhancementListener() {
                public void onSuccess(Enhancement reward) {
                    mAnswer.append("createStory: reward " + reward.getRewardId() + ", \"" + reward.getHeadline() + "\" from "
                            + reward.getRewardProvider() + ", image " + reward.getRewardImage().getWidth() + "px");
                }
                public void onFail(String errorMsg) { mAnswer.append("createStory failed: " + errorMsg); }
            });
            print();
            // The resourceUri from the earlier story is claimed. The server accepts only rewards
            // it has handed out in a story's answer.
            sdk.createClaim("/api/v1/rewards/7/", "ann@example.com", new Belbelix.ClaimListener() {
                public void onSuccess() { mAnswer.append("createClaim: claimed"); }
                public void onFail(String errorMsg) { mAnswer.append("createClaim failed: " + errorMsg); }
            });
            print();
            sdk.createStoryWithPopup(activity, "purchase", coffee, "Enjoy!");
            Hosts.runMainThreadUntil(Hosts::popupShowing);
            // This is the link the page builds for a valid email. The claim it sends is the
            // server's second, after the createClaim above, hence claims.get(1).
            Hosts.navigate("inmodal://redeem?email=ann@example.com&reward=7");
            Hosts.runMainThreadUntil(() -> !Hosts.popupShowing());
            System.out.println("popup redeem: \"" + ShadowToast.getTextOfLatestToast() + "\", claim sent " + server.claims.get(1));
        } finally {
            // Stopping in finally frees port 443 even when a step times out.
            server.stop();
        }
    }

    private void print() throws InterruptedException {
        // Waits up to 400 rounds of 25 ms for a listener to append, then fails with "timed out".
        Hosts.runMainThreadUntil(() -> mAnswer.length() > 0);
        System.out.println(mAnswer);
        mAnswer.setLength(0);
    }
}
