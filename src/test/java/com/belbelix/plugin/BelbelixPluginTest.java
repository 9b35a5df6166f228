/*
 * Drives BelbelixPlugin through execute with JSON argument arrays, as Cordova passes them. The
 * CallbackContext keeps only the first answer to each call. Each test gives the plugin the
 * Robolectric Activity and starts a new server where "purchase" earns reward 7. The tests cover
 * init, createStory with typed properties and a popup that answers only when it is dismissed, a
 * story without a name, and an action the plugin does not handle.
 */
package com.belbelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belbelix.avocarrotsdk.Belbelix;
import com.belbelix.stubs.Hosts;
import com.belbelix.stubs.RewardsServer;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 7 and 8, through execute as Cordova calls it. */
@RunWith(Hosts.Runner.class)
public class BelbelixPluginTest {

    private RewardsServer server;
    private BelbelixPlugin plugin;

    @Before
    public void startHosts() throws Exception {
        Activity activity = Hosts.device();
        server = RewardsServer.start();
        server.reward("purchase", "7", "A free coffee", "Cafe Avocado");
        plugin = new BelbelixPlugin();
        plugin.cordova = () -> activity;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private CallbackContext execute(String action, String args) throws Exception {
        CallbackContext callback = new CallbackContext();
        // Use this only for actions the plugin handles, since it asserts that execute returns
        // true.
        assertTrue(plugin.execute(action, new JSONArray(args), callback));
        return callback;
    }

    @Test
    public void initStartsTheSdk() throws Exception {
        Belbelix before = Belbelix.getInstance();

        CallbackContext callback = execute("init", "['key', 'PRODUCTION']");
        // The init answer can arrive after execute returns, so the test waits for a status.
        Hosts.runMainThreadUntil(() -> callback.status != null);

        assertEquals("OK", callback.status);
        assertEquals("BelbelixSKD Successfuly Initialized", callback.message);
        assertNotSame(before, Belbelix.getInstance());
    }

    @Test
    public void createStorySendsTheTypedPropertiesAndAnswersWhenThePopupCloses() throws Exception {
        execute("init", "['key', 'PRODUCTION']");
        CallbackContext callback = execute("createStory",
                "['purchase', {name: 'coffee', properties: {size: 'large', shots: 2, price: 3.5, takeaway: true}}, 'Thanks!']");
        Hosts.runMainThreadUntil(Hosts::popupShowing);

        JSONObject sent = server.stories.get(0);
        JSONObject properties = sent.getJSONObject("object").getJSONObject("properties");
        assertEquals("coffee", sent.getJSONObject("object").getString("name"));
        assertEquals("large", properties.get("size"));
        // The number 2 arrives as an Integer, 3.5 as a Double and true as a Boolean, which shows
        // the properties keep their JSON types in the sent body.
        assertEquals(2, properties.get("shots"));
        assertEquals(3.5, properties.get("price"));
        assertEquals(true, properties.get("takeaway"));
        assertEquals("Thanks!", sent.getString("headline"));
        // There is no answer while the popup shows; the call is answered on dismiss, as the next
        // lines check.
        assertNull(callback.status);

        Hosts.navigate("inmodal://dismiss");
        assertEquals("OK", callback.status);
    }

    @Test
    public void storyWithoutANameIsAnErrorAndOtherActionsAreNotHandled() throws Exception {
        execute("init", "['key', 'PRODUCTION']");
        CallbackContext shown = execute("createStory", "['purchase', {name: 'coffee'}, 'Thanks!']");
        Hosts.runMainThreadUntil(Hosts::popupShowing);

        // An object without a name gets ERROR even while the first popup is still open.
        CallbackContext callback = execute("createStory", "['purchase', {properties: {}}, 'Thanks!']");
        Hosts.runMainThreadUntil(() -> callback.status != null);
        assertEquals("ERROR", callback.status);
        Hosts.navigate("inmodal://dismiss");
        assertEquals("the shown popup still answers its own call", "OK", shown.status);

        // createClaim is not a plugin action, so execute returns false, as the CordovaPlugin
        // default does.
        assertFalse(plugin.execute("createClaim", new JSONArray(), new CallbackContext()));
    }
}
