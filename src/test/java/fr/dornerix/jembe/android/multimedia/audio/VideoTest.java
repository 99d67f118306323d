/*
 * Drives the video action through the AndroidVideoPlayer it holds: a SurfaceView added over the
 * page, a MediaPlayer made only once the surface exists, and a controller shown over it.
 * createSurface calls the holder's registered callbacks by hand to make the surface exist; events
 * arrive through jembe.audio.dispatch as audio's do.
 */
package fr.dornerix.jembe.android.multimedia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import fr.dornerix.jembe.android.Page;
import fr.dornerix.jembe.android.multimedia.AudioAction;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * New per test, so each test has its own activity and video view.
     */
    Page page = new Page();
    AndroidVideoPlayer video;

    @Before
    public void start() {
        for (String path : new String[] {"/movies/v.mp4", "/movies/w.mp4"}) {
            // Both 10000 ms long, ready without delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
    }

    @After
    public void close() {
        page.close();
    }

    String listen(String event) {
        return page.exec("video", "{action:'listen',event:'" + event + "'}");
    }

    static String event(String id, String datatype, String data) {
        return Page.js("jembe.audio.dispatch", id, "callback", datatype, data);
    }

    void play(String src) {
        page.exec("video", "{action:'play',src:'" + src + "'}");
        // Takes the first kept action as the video one and reads its player.
        video = (AndroidVideoPlayer) ((AudioAction) page.actions().get(0)).getPlayer();
        page.run();
    }

    Collection<SurfaceHolder.Callback> callbacks() {
        // The fake holder keeps the callbacks the player registered.
        return shadowOf(video.surfaceView).getFakeSurfaceHolder().getCallbacks();
    }

    /** Makes the surface of the shown view exist, as Android does; returns what the page gets. */
    List<String> createSurface() {
        for (SurfaceHolder.Callback callback : callbacks()) {
            callback.surfaceCreated(video.surfaceView.getHolder());
        }
        return page.run();
    }

    @Test
    public void playShowsTheVideoOverThePageWithItsController() {
        String canplay = listen("canplay");
        String duration = listen("durationchange");
        String playing = listen("playing");
        play("/movies/v.mp4");
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        // The surface view is the last, topmost child of the content view.
        assertSame(video.surfaceView, content.getChildAt(content.getChildCount() - 1));
        assertNull("nothing is prepared before the surface exists", video.currentPlayer);

        // Surface creation prepares and plays: canplay, duration 10, then playing.
        assertEquals(Arrays.asList(event(canplay, null, null), event(duration, "json", "{\"duration\":10}"),
                event(playing, null, null)), createSurface());
        assertTrue(video.currentPlayer.isPlaying());
        assertTrue(video.controller.isShowing());
        video.controller.hide();
        // A touch on the view shows the hidden controller again.
        video.surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        page.run();
        assertTrue(video.controller.isShowing());

        // Audio keeps its own player
        page.exec("audio", "{action:'listen',event:'playing'}");
        // An audio action gets a player other than the video one.
        assertNotSame(video, ((AudioAction) page.actions().get(page.actions().size() - 1)).getPlayer());

        // A second source plays in the same view
        View view = video.surfaceView;
        page.exec("video", "{action:'play',src:'/movies/w.mp4'}");
        assertTrue(page.run().contains(event(playing, null, null)));
        // The second source reuses the same view and plays.
        assertSame(view, video.surfaceView);
        assertTrue(video.currentPlayer.isPlaying());
    }

    @Test
    public void backStopsTheVideoAndHidesItsView() {
        play("/movies/v.mp4");
        createSurface();
        View view = video.surfaceView;
        MediaPlayer player = video.currentPlayer;
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back hides the view, releases the player to END and clears currentPlayer.
        assertEquals(View.GONE, view.getVisibility());
        assertNull(video.currentPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Play on the controller that is still shown
        video.controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
    }

    @Test
    public void destroyedSurfaceStopsTheVideoAndTheNextPlayShowsANewView() {
        play("/movies/v.mp4");
        createSurface();
        View view = video.surfaceView;
        MediaPlayer player = video.currentPlayer;
        for (SurfaceHolder.Callback callback : callbacks()) {
            callback.surfaceDestroyed(video.surfaceView.getHolder());
        }
        // Destroying the surface releases the player and hides the view.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(view.isShown());

        play("/movies/v.mp4");
        assertNotNull(video.surfaceView);
        // The next play makes a new SurfaceView instead of reusing the destroyed one.
        assertNotSame(view, video.surfaceView);
    }
}
