/*
 * Drives the audio action through Robolectric's media player shadow: loading, playing, errors,
 * pause and seek, volume, position recovery, phone calls and the headset key. Each listen call
 * returns an id, and every event for it arrives as
 * jembe.audio.dispatch(id,"callback",datatype,data), which event builds for comparison. Media info
 * gives each source its duration and preparation delay in ms; a source without it cannot be
 * opened.
 */
package fr.dornerix.jembe.android.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import fr.dornerix.jembe.android.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    Page page;
    /**
     * Filled by the create listener, so player() is always the most recently made MediaPlayer.
     */
    final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void start() {
        // Set before the Page is built, so no player made during start is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        page = new Page();
        // 10000 ms and 20000 ms long, ready without delay.
        media("/music/a.mp3", 10000, 0);
        media("/music/b.mp3", 20000, 0);
    }

    @After
    public void close() {
        page.close();
    }

    static void media(String path, int duration, int preparationDelay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
    }

    String listen(String event) {
        return page.exec("audio", "{action:'listen',event:'" + event + "'}");
    }

    static String event(String id, String datatype, String data) {
        return Page.js("jembe.audio.dispatch", id, "callback", datatype, data);
    }

    MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    @Test
    public void loadAnnouncesCanplayAndDuration() {
        String canplay = listen("canplay");
        String duration = listen("durationchange");
        // An empty src sends no event.
        page.exec("audio", "{action:'load',src:''}");
        assertEquals(Collections.emptyList(), page.run());

        // Registered under the files dir: a /jembedocs/ src is expected to be read from there.
        media(page.activity.getFilesDir() + "/song.mp3", 125400, 0);
        page.exec("audio", "{action:'load',src:'/jembedocs/song.mp3'}");
        // 125400 ms is reported as a duration of 125.
        assertEquals(Arrays.asList(event(canplay, null, null), event(duration, "json", "{\"duration\":125}")),
                page.run());

        // Played under the same name, the loaded player starts without being prepared again
        int made = players.size();
        page.exec("audio", "{action:'play',src:'/jembedocs/song.mp3'}");
        // The already loaded source makes no new MediaPlayer.
        assertEquals(made, players.size());
        assertTrue(player().isPlaying());
    }

    @Test
    public void playSendsPlayingTimeupdatesAndEnded() throws Exception {
        String playing = listen("playing");
        String timeupdate = listen("timeupdate");
        String ended = listen("ended");
        page.exec("audio", "{action:'play',src:'/music/a.mp3'}");
        // Only playing is sent, at once.
        assertEquals(Arrays.asList(event(playing, null, null)), page.run());

        // Two seconds of looper clock, then real time, then a drain: the last update reports
        // currentTime 2.
        page.run(2000);
        Thread.sleep(700);
        List<String> urls = page.run();
        assertEquals(event(timeupdate, "json", "{\"currentTime\":2}"), urls.get(urls.size() - 1));

        // Another source: its own ticks alone, two in 1.2 s, not doubled by the first one's
        page.exec("audio", "{action:'play',src:'/music/b.mp3'}");
        page.run();
        Thread.sleep(1200);
        // Fewer than four urls arrive in that drain.
        assertTrue(page.run().size() < 4);

        // 20000 ms covers b's length, so ended is sent and the player stops.
        assertTrue(page.run(20000).contains(event(ended, null, null)));
        assertFalse(player().isPlaying());
    }

    @Test
    public void mediaErrorsEndThePlayAndLeaveTheNextLoadWorking() {
        String canplay = listen("canplay");
        String error = listen("error");
        String ended = listen("ended");
        page.exec("audio", "{action:'play',src:'/music/a.mp3'}");
        page.run();
        // As on Android, whose release() in onError drops the listeners, no completion follows
        player().setOnCompletionListener(null);
        // An unknown media error is reported with code ERROR, then ended.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(Arrays.asList(event(error, "json", "{\"code\":\"ERROR\",\"message\":\"Unknown error occurs\"}"),
                event(ended, null, null)), page.run());
        // The failed source loads again
        String duration = listen("durationchange");
        // The failed a.mp3 is prepared afresh, with canplay and a duration of 10.
        page.exec("audio", "{action:'load',src:'/music/a.mp3'}");
        assertEquals(Arrays.asList(event(canplay, null, null), event(duration, "json", "{\"duration\":10}")),
                page.run());

        // A source that the player cannot open, then a good one
        page.exec("audio", "{action:'load',src:'/music/missing.mp3'}");
        // missing.mp3 has no media info, so it fails; the good load that follows still sends
        // canplay first.
        page.exec("audio", "{action:'load',src:'/music/a.mp3'}");
        assertEquals(event(canplay, null, null), page.run().get(0));
    }

    @Test
    public void pauseAndSeekActOnThePlayer() {
        page.exec("audio", "{action:'play',src:'/music/a.mp3'}");
        page.run(1000);
        // pause acts at once, without a drain.
        page.exec("audio", "{action:'pause'}");
        assertFalse(player().isPlaying());
        // newTime is in seconds: '5' gives a position of 5000 ms.
        page.exec("audio", "{action:'seek',newTime:'5'}");
        page.run();
        assertEquals(5000, player().getCurrentPosition());
        // play without src resumes the current player.
        page.exec("audio", "{action:'play'}");
        assertTrue(player().isPlaying());
    }

    @Test
    public void volumeSetsTheMusicStreamAndCurrentVolumeAnswersIt() {
        String volumechange = listen("volumechange");
        // Half the range sets the music stream to 7, and volumechange reports the asked 0.5.
        page.exec("audio", "{action:'volume',vol:0.5}");
        AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        String current = page.exec("audio", "{action:'currentVolume'}");
        // currentVolume answers with the stream's level as a float fraction written as a string,
        // not the 0.5 asked.
        assertEquals(Arrays.asList(event(volumechange, "json", "{\"volume\":0.5}"),
                Page.js("jembe.audio.dispatch", current, "onSuccess", "string", "0.46666667")), page.run());

        // Any change of the system settings sends the current volume
        Settings.System.putInt(page.activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        // The same float widened to double prints as 0.46666666865348816.
        assertEquals(Arrays.asList(event(volumechange, "json", "{\"volume\":0.46666666865348816}")), page.run());
    }

    @Test
    public void recoverRestoresThePositionUntilTheEnd() throws Exception {
        // recover:'true' asks the action to keep a.mp3's position across loads.
        page.exec("audio", "{action:'load',src:'/music/a.mp3',recover:'true'}");
        page.run();
        page.exec("audio", "{action:'play'}");
        page.run(3000);
        Thread.sleep(700);
        // Paused after 3000 ms of looper time.
        page.exec("audio", "{action:'pause'}");
        page.exec("audio", "{action:'load',src:'/music/b.mp3',recover:'true'}");
        page.run();
        page.exec("audio", "{action:'load',src:'/music/a.mp3',recover:'true'}");
        page.run();
        // Reloading a.mp3 puts it back at the paused position.
        assertEquals(3000, player().getCurrentPosition());

        // Played to the end, it starts again from the beginning
        page.exec("audio", "{action:'play'}");
        // 10000 ms reaches a.mp3's end.
        page.run(10000);
        page.exec("audio", "{action:'load',src:'/music/b.mp3',recover:'true'}");
        page.run();
        page.exec("audio", "{action:'load',src:'/music/a.mp3',recover:'true'}");
        page.run();
        // A source played to its end is reloaded from 0, not its last position.
        assertEquals(0, player().getCurrentPosition());
    }

    @Test
    public void callsPausePlayingAudioAndResumeIt() {
        String pause = listen("pause");
        String playing = listen("playing");
        page.exec("audio", "{action:'play',src:'/music/a.mp3'}");
        page.run();
        TelephonyManager phone = (TelephonyManager) page.activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback and sends pause.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(Arrays.asList(event(pause, null, null)), page.run());
        assertFalse(player().isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Back to idle after off-hook resumes it and sends playing.
        assertEquals(Arrays.asList(event(playing, null, null)), page.run());
        assertTrue(player().isPlaying());

        // A call while paused leaves it paused
        page.exec("audio", "{action:'pause'}");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Paused by the page, it is not resumed after the call and nothing is sent.
        assertEquals(Collections.emptyList(), page.run());
        assertFalse(player().isPlaying());
    }

    @Test
    public void headsetButtonTogglesOncePerPress() {
        // The two listen calls create audio actions before the key is pressed.
        listen("playing");
        listen("ended");
        // A listener consumes the headset key, so dispatchKeyEvent returns true.
        assertTrue(page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        // One down gives one toggle_play_pause call to jembe.control.eventDispatched.
        assertEquals(Arrays.asList("javascript:jembe.control.eventDispatched('toggle_play_pause')"), page.run());
    }
}
