/*
 * Checks createStory and createClaim through their listeners, against a fresh RewardsServer per
 * test where only "purchase" earns reward 7. Both listeners write one shared answer field. The
 * story and claim helpers set it to null, make the call and idle the main looper until a listener
 * sets it, so a listener that never fires ends in "timed out". Callers cast the returned Object:
 * an Enhancement or "claimed" on success, the fail message as a String otherwise.
 */
package com.belbelix.avocarrotsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belbelix.avocarrotsdk.models.Enhancement;
import com.belbelix.avocarrotsdk.models.StoryObject;
import com.belbelix.stubs.Hosts;
import com.belbelix.stubs.RewardsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 2 and 5: a story's enhancement handed back, and a claim from code. */
@RunWith(Hosts.Runner.class)
public class StoryTest {

    private RewardsServer server;
    private Activity activity;
    /** The listener's answer: an Enhancement or the fail message; "claimed" for a claim's success. */
    private Object answer;

    private final Belbelix.EnhancementListener enhancementListener = new Belbelix.EnhancementListener() {
        public void onSuccess(Enhancement enhancement) { answer = enhancement; }
        public void onFail(String errorMsg) { answer = errorMsg; }
    };
    private final Belbelix.ClaimListener claimListener = new Belbelix.ClaimListener() {
        public void onSuccess() { answer = "claimed"; }
        public void onFail(String errorMsg) { answer = errorMsg; }
    };

    @Before
    public void startHosts() throws Exception {
        activity = Hosts.device();
        server = RewardsServer.start();
        server.reward("purchase", "7", "A free coffee", "Cafe Avocado");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Object story(Belbelix sdk, String action) throws Exception {
        answer = null;
        StoryObject coffee = new StoryObject("coffee");
        coffee.addProperty("shots", 2);
        // Non-ASCII text checks that the body reaches the server intact, since the server decodes
        // bodies as UTF-8.
        coffee.addProperty("roast", "Łódź dark");
        sdk.createStory(action, coffee, enhancementListener);
        Hosts.runMainThreadUntil(() -> answer != null);
        return answer;
    }

    private Object claim(Belbelix sdk, String reward) throws Exception {
        answer = null;
        sdk.createClaim(reward, "ann@example.com", claimListener);
        Hosts.runMainThreadUntil(() -> answer != null);
        return answer;
    }

    @Test
    public void earnedStoryHandsBackTheReward() throws Exception {
        Enhancement reward = (Enhancement) story(Belbelix.init(activity, "key"), "purchase");

        assertFalse(reward.isEmpty());
        assertEquals("/api/v1/rewards/7/", reward.getRewardId());
        assertEquals("A free coffee", reward.getHeadline());
        assertEquals("Cafe Avocado", reward.getRewardProvider());
        // The answer's img URL points to /img/7.png on the same server, which serves a PNG for any
        // configured reward id.
        assertNotNull(reward.getRewardImage());
        JSONObject sent = server.stories.get(0);
        assertEquals("purchase", sent.getString("action"));
        // This is the same hash as in StartTest, because Hosts.device always sets the same
        // ANDROID_ID.
        assertEquals("41e29575c7361b2924f701502ca6d932b45b9e51", sent.getString("user_hash"));
        JSONObject properties = sent.getJSONObject("object").getJSONObject("properties");
        assertEquals(2, properties.getInt("shots"));
        assertEquals("Łódź dark", properties.getString("roast"));
    }

    @Test
    public void unearnedStoryIsEmptyAndRefusedStoryFails() throws Exception {
        // For "browse" the server answers with a null enhancement. onSuccess still gets an
        // Enhancement, one whose isEmpty is true, rather than onFail being called.
        assertTrue(((Enhancement) story(Belbelix.init(activity, "key"), "browse")).isEmpty());

        // An empty key makes the server answer 400 "api_key is missing". Only the status-line
        // prefix of the fail message is checked.
        Object refused = story(Belbelix.init(activity, ""), "purchase");
        assertTrue(refused.toString(), ((String) refused).startsWith("HTTP/1.1 400 Bad Request: "));
    }

    @Test
    public void claimSucceedsForAHandedOutRewardOnly() throws Exception {
        Belbelix sdk = Belbelix.init(activity, "key");
        // The story must come first: the server refuses a claim for any reward it has not handed
        // out, as the claim for 99 below shows.
        story(sdk, "purchase");

        assertEquals("claimed", claim(sdk, "/api/v1/rewards/7/"));
        assertEquals("ann@example.com", server.claims.get(0).getString("email"));

        Object refused = claim(sdk, "/api/v1/rewards/99/");
        assertTrue(refused.toString(), ((String) refused).startsWith("HTTP/1.1 400 Bad Request: "));
    }
}
