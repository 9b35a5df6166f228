/*
 * Checks three things about Belbelix.init. It replaces the instance that getInstance returns. It
 * derives the user hash from the ANDROID_ID that Hosts.device sets. Logger writes to the
 * "Belbelix" tag only in "DEBUG" mode, and the unchanged log count of 1 after a later init without
 * a mode shows that logging is off again.
 */
package com.belbelix.avocarrotsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.belbelix.avocarrotsdk.utilities.Logger;
import com.belbelix.stubs.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The plain Robolectric runner is used, and no RewardsServer is started in this test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void initBuildsTheInstanceWithTheUserHashAndLogsOnlyInDebug() {
        Activity activity = Hosts.device();

        Belbelix debug = Belbelix.init(activity, "key", "DEBUG");
        assertSame(debug, Belbelix.getInstance());
        // SHA-1 of Hosts.ANDROID_ID in lowercase hex
        assertEquals("41e29575c7361b2924f701502ca6d932b45b9e51", Belbelix.mDeviceInfo.getDigestedAndroidId());
        Logger.getInstance().info("in debug");
        assertEquals(1, ShadowLog.getLogsForTag("Belbelix").size());

        Belbelix production = Belbelix.init(activity, "key");
        assertSame(production, Belbelix.getInstance());
        Logger.getInstance().info("in production");
        assertEquals(1, ShadowLog.getLogsForTag("Belbelix").size());
    }
}
