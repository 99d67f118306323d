/*
 * Checks the activity's start-up, how pause and destroy close the kept actions, and the order in
 * which key listeners run. Each test builds its own Page; playback is simulated by Robolectric's
 * media player shadow with registered media info.
 */
package fr.dornerix.jembe.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import fr.dornerix.jembe.android.js.BuilderFactory;
import fr.dornerix.jembe.android.multimedia.AudioAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsThePageWithTheBridgeAndTheActions() {
        Page page = new Page();
        // onCreate loads the packaged index page with JavaScript on and jembeBridge set.
        assertEquals("file:///android_asset/index.html", page.webView.getLastLoadedUrl());
        assertTrue(page.activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(page.webView.getJavascriptInterface("jembeBridge"));
        for (String name : new String[] {"geoloc", "audio", "video"}) {
            // These builders are expected to be registered during start, through
            // BuilderFactoryImpl.init.
            assertNotNull(name, BuilderFactory.getBuilder(name));
        }
        page.close();
    }

    @Test
    public void pauseClosesForegroundActionsAndDestroyStopsAudio() {
        Page page = new Page();
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records every MediaPlayer made, so the test can inspect the audio's player after the
        // action drops it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // 10000 ms long with a 1000 ms preparation delay, so it is still preparing when the
        // activity goes away.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/a.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 1000));
        page.exec("geoloc", "{}");
        page.exec("audio", "{action:'play',src:'/music/a.mp3'}");
        // Both actions are kept as soon as exec returns.
        assertEquals(2, page.activity.actions.size());

        // geoloc is foreground and closed; audio stays as the only kept action, still holding its
        // player.
        page.controller.pause();
        assertEquals(1, page.activity.actions.size());
        AudioAction audio = (AudioAction) page.activity.actions.get(0);
        assertNotNull(audio.getPlayer());

        // destroy closes audio too, which drops its player.
        page.controller.stop().destroy();
        assertTrue(page.activity.actions.isEmpty());
        assertNull(audio.getPlayer());
        // Left while it was preparing: it does not start
        page.run(1000);
        // Running 1000 ms, past the preparation delay, must not start the released player.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void keysGoToListenersByPriorityUntilOneConsumes() {
        Page page = new Page();
        final List<String> calls = new ArrayList<String>();
        page.activity.addKeyListener(KeyEvent.KEYCODE_BACK, listener("low", 1, true, calls));
        page.activity.addKeyListener(KeyEvent.KEYCODE_BACK, listener("high", 10, false, calls));
        page.activity.addKeyListener(KeyEvent.KEYCODE_BACK, listener("high2", 10, true, calls));
        // Down returns true because a listener consumed it.
        assertTrue(page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Priority 10 runs before 1, high before high2 by insertion; high returns false and high2
        // true, so low never runs.
        assertEquals(Arrays.asList("high", "high2"), calls);
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The up alone does not finish the activity, since the consumed down never reached the
        // default back handling.
        assertFalse(page.activity.isFinishing());

        // None consumes: the activity's own handling goes back
        calls.clear();
        // The list holds low, high, high2; removing index 2 first keeps index 0 pointing at low,
        // leaving only high.
        page.activity.removeKeyListener(KeyEvent.KEYCODE_BACK, page.activity.keyListeners.get(KeyEvent.KEYCODE_BACK).get(2));
        page.activity.removeKeyListener(KeyEvent.KEYCODE_BACK, page.activity.keyListeners.get(KeyEvent.KEYCODE_BACK).get(0));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("high"), calls);
        // high returns false, so down reaches super.onKeyDown and the up completes the default
        // back, which finishes the activity.
        assertTrue(page.activity.isFinishing());
        page.close();
    }

    /**
     * Records its name on each call and returns consumes.
     */
    static KeyListener listener(final String name, final int priority, final boolean consumes, final List<String> calls) {
        return new KeyListener() {
            @Override
            public boolean exec(int keyCode, int repeatCount) {
                calls.add(name);
                return consumes;
            }

            @Override
            public int getPriority() {
                return priority;
            }
        };
    }
}
