/*
 * Robolectric tests of the start screen MainActivity. They cover loading config from a local
 * ConfigServer into Constants and the "BC" preferences, the version check that sets updateGame,
 * and the fallback to a stored server. They also cover the loading bar followed by the game
 * screen, and quitting with Back. Config is read on a separate thread, so tests poll with waitFor
 * until Constants.gameServerIp or the billing client appears.
 */
package com.norvora.ro.yqxy;

import static com.norvora.ro.yqxy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import com.norvora.googleplay.GoogleBillingManager;
import com.norvora.launcher.LauncherView;
import com.norvora.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.ConfigServer;
import und.yws.usdd1.R;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private SharedPreferences gameSp;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        gameSp = RuntimeEnvironment.getApplication().getSharedPreferences("BC", Context.MODE_PRIVATE);
    }

    @Test
    public void configIsStoredAndBillingClientConnects() throws Exception {
        TestSupport.installGooglePlayServices();
        ConfigServer config = new ConfigServer();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // The billing client appears only with Play services installed; the assertions rely on
            // the config being stored by the time it appears.
            waitFor(() -> GoogleBillingManager.getInstance().getBillingClient() != null);
        } finally {
            config.stop();
        }
        assertEquals("127.0.0.1", Constants.gameServerIp);
        assertEquals("127.0.0.1", gameSp.getString("serverIp", null));
        // Fresh preferences hold no vc, so the served "1" counts as new and updateGame is set.
        assertEquals("1", gameSp.getString("vc", null));
        assertTrue(gameSp.getBoolean("updateGame", false));
        assertFalse(gameSp.getBoolean("ir", true));
    }

    @Test
    public void sameVersionSetsNoUpdate() throws Exception {
        // A stored vc equal to the served one leaves updateGame false.
        gameSp.edit().putString("vc", "1").commit();
        ConfigServer config = new ConfigServer();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> Constants.gameServerIp != null);
        } finally {
            config.stop();
        }
        assertFalse(gameSp.getBoolean("updateGame", false));
        assertEquals("no Google Play services, no billing client", null, GoogleBillingManager.getInstance().getBillingClient());
    }

    @Test
    public void unreachableConfigFallsBackToStoredServer() throws Exception {
        gameSp.edit().putString("serverIp", "127.0.0.2").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> Constants.gameServerIp != null);
        assertEquals("127.0.0.2", Constants.gameServerIp);
        assertEquals("127.0.0.2", Constants.OerderServerIp);
    }

    /** Starts the screen with a stored server, and waits for its config thread to end. */
    private MainActivity start() throws InterruptedException {
        gameSp.edit().putString("serverIp", "127.0.0.1").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Constants.gameServerIp != null);
        return activity;
    }

    @Test
    public void launcherRunsThenGameScreenOpens() throws InterruptedException {
        MainActivity activity = start();
        LauncherView lv = activity.findViewById(R.id.load_view);
        // After 500 ms the loading bar's animation has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(lv.getAnimation());
        assertTrue(lv.getAnimation().hasStarted());

        // After 6500 ms more, 7000 ms from the start, the game screen has been started and this
        // screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheApp() throws InterruptedException {
        MainActivity activity = start();
        // Both presses come with no clock advance: the first shows a toast, and the second kills
        // the process.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次Back鍵退出遊戲", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
