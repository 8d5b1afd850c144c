/*
 * Checks that the process-wide DozeWatcher reports deep idle changes: a listener added the default
 * way also gets the current state, one added with false gets only changes, and both hear each
 * switch driven by the PowerManager shadow and the idle-mode broadcast.
 */
package com.velnenor.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Exchange pings (ServiceManager) and IMAP push (ImapIdleSingleton) stop in deep doze and restart
 * after it; ServiceManager also wants the state it starts in, ImapIdleSingleton only changes.
 */
@RunWith(RobolectricTestRunner.class)
public class DozeWatcherStateTest {

    @Before
    public void setUp() throws Exception {
        // A process singleton: the one an earlier test made listens on that test's application.
        Field instance = DozeWatcher.class.getDeclaredField("sInstance");
        // The field is private, so it has to be made accessible before null can be written into
        // it.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void listenersHearDozeChangesAndOnlyTheDefaultOneTheStartState() {
        Application app = RuntimeEnvironment.getApplication();
        DozeWatcher watcher = DozeWatcher.getInstance(app);
        List<DozeWatcher.DozeState> pings = new ArrayList<>();
        List<DozeWatcher.DozeState> push = new ArrayList<>();
        watcher.addListener(pings::add);
        watcher.addListener(push::add, false);
        // Draining the main looper lets any posted delivery run before the lists are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, pings.size());
        assertEquals(DozeWatcher.DozeState.NOT_DOZING, pings.get(0));
        assertTrue(push.isEmpty());

        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The shadow only changes what PowerManager reports; the watcher sees the change through
        // the broadcast below.
        Shadows.shadowOf(pm).setIsDeviceIdleMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertTrue(watcher.isDozing());
        assertEquals(DozeWatcher.DozeState.DEEP, push.get(0));
        // pings' first slot already holds the start state, so DEEP lands at index 1 there.
        assertEquals(DozeWatcher.DozeState.DEEP, pings.get(1));

        Shadows.shadowOf(pm).setIsDeviceIdleMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertFalse(watcher.isDozing());
        assertEquals(DozeWatcher.DozeState.NOT_DOZING, push.get(1));
        // Two entries show that push never got the start state and heard each change exactly once.
        assertEquals(2, push.size());
    }
}
