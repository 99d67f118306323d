/*
 * Plays one audio source at a time through a single MediaPlayer and reports its progress as named
 * events to the Action lists registered with listen. load, play and pause each build a Runnable.
 * They run it at once when the current player already holds the same source in a fitting state, or
 * hand it to prepare, which replaces the player and runs the Runnable once preparation completes.
 * While playing, a TimerTask sends timeupdate every 500 ms and, if recovery is on, stores the
 * position in seconds in the multimedia_position table, which load reads back. A phone listener
 * pauses playback during calls and resumes it afterwards, and a settings observer reports the
 * music stream volume.
 */
package fr.dornerix.jembe.android.multimedia.audio;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.JembeData;
import fr.dornerix.jembe.android.js.action.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidAudioPlayer implements AudioPlayer {
    /**
     * The one live player. It is null before the first prepare, after an error has cleared it, and
     * after stop releases a player that was still preparing.
     */
    MediaPlayer currentPlayer = null;
    /**
     * Kept here rather than queried from MediaPlayer. play and pause use it to choose between
     * running at once and preparing again, and CLOSED always leads to a new prepare.
     */
    State state = State.CLOSED;
    /**
     * Holds the source exactly as passed to setDataSource, so a /jembedocs path is already
     * resolved. Callers therefore compare it with realSrc(src), not with the raw argument.
     */
    String currentSrc = null;
    /**
     * Set for the whole time between prepare and its prepared or error callback. While it is set,
     * any further prepare call returns without doing anything.
     */
    boolean isPreparing = false;

    /**
     * A single Timer thread runs every progress task. Each play schedules a new task, and pause,
     * stop, completion, error or the next prepare cancels the current one.
     */
    Timer timeUpdateTimer = new Timer();
    TimerTask timeUpdateTask;
    JembeData data;
    /**
     * Milliseconds as returned by getDuration. 0 means not yet known, which makes the progress
     * task ask the player again on each tick.
     */
    int duration = 0;

    /**
     * Maps an event name to its actions in registration order. Adding the same action twice makes
     * it run twice per event.
     */
    Map<String,List<Action>> listeners = new HashMap<String,List<Action>>();

    Activity activity;

    enum State {
        PLAYING,
        PAUSED,
        PREPARED,
        CLOSED
    }

    /**
     * When true, positions are saved per source while playing and restored by load. It is set only
     * through tryRecover.
     */
    boolean shouldRecover = false;

    PhoneStateListener mPhoneListener;
    TelephonyManager tm;

    /**
     * Registers the call listener and the settings observer on the given activity and creates the
     * position table. The activity must be a JembeActivity, or the cast below throws.
     */
    public AndroidAudioPlayer(final Activity activity) {
        this.activity = activity;

        mPhoneListener = new PhoneStateListener() {

            // Records whether playback was running when a call began, so that IDLE only resumes
            // playback this listener paused.
            State stateBeforeCall = State.PAUSED;
            // An answered call goes from RINGING to OFFHOOK
            int lastPhoneState = TelephonyManager.CALL_STATE_IDLE;

            @Override
            public void onCallStateChanged(int phoneState, String incomingNumber) {
                try {
                    Log.i("Jembe", "phone state changed: " + phoneState);
                    switch (phoneState) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            // The pause event is dispatched before pause(null). With state
                            // PLAYING, that call pauses the current player directly and cancels
                            // the progress task.
                            if(AndroidAudioPlayer.this.state == State.PLAYING) {
                                stateBeforeCall = State.PLAYING;
                                AndroidAudioPlayer.this.dispatchEvent("pause", null, null);
                                AndroidAudioPlayer.this.pause(null);
                            } else {
                                stateBeforeCall = State.PAUSED;
                            }
                            break;
                        // Example: a ring while playing records PLAYING and pauses. Answering then
                        // gives OFFHOOK with state PAUSED and lastPhoneState RINGING, so PLAYING
                        // is kept and the later IDLE resumes playback. An outgoing call reaches
                        // OFFHOOK without RINGING, so PAUSED is recorded unless playback was
                        // running.
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            if(AndroidAudioPlayer.this.state == State.PLAYING) {
                                stateBeforeCall = State.PLAYING;
                                AndroidAudioPlayer.this.dispatchEvent("pause", null, null);
                                AndroidAudioPlayer.this.pause(null);
                            } else if (lastPhoneState != TelephonyManager.CALL_STATE_RINGING) {
                                // After RINGING, the state that ringing recorded is kept
                                stateBeforeCall = State.PAUSED;
                            }
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            // resume playback that was interrupted by a call
                            if (stateBeforeCall == State.PLAYING) {
                                // With state PAUSED, play(null) restarts the same player and
                                // schedules a fresh progress task without preparing again.
                                AndroidAudioPlayer.this.play(null);
                            }
                            break;
                        default:
                            Log.i("Jembe", "Unknown phone state=" + phoneState);
                    }
                    // Stored after the switch so the next OFFHOOK can tell an answered call, which
                    // followed RINGING, from an outgoing one.
                    lastPhoneState = phoneState;
                } catch(Exception e) {
                    Log.i("Jembe", "PhoneStateListener() e = " + e);
                }
            }
        };

        tm = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);

        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // new Handler() binds to the Looper of the thread running the constructor, so onChange is
        // delivered on that thread.
        final Handler mHandler = new Handler();
        // Observes all of Settings.System including descendant URIs. onChange can therefore fire
        // for settings other than volume, and each call reports the current music volume
        // regardless.
        activity.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                new ContentObserver(mHandler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Log.d("Jembe", "onChange called");

                        AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Volume as a fraction of the stream maximum: level 5 of 15 gives about
                        // 0.333, and 15 of 15 gives 1.0.
                        float vol = (float)currentVolume / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("volume", vol);
                            dispatchEvent("volumechange", "json", obj.toString());
                        } catch(Exception e) {
                            Log.i("Jembe", "fail to set new volume", e);
                        }
                    }
                }
        );

        this.data = JembeData.getInstance((JembeActivity)activity);
        // Creates the table with one row per source, keyed by src, storing the position in whole
        // seconds.
        this.data.initTable(
                "multimedia_position", 1,
                "create table multimedia_position(src text primary key, position int)");
    }

    public void tryRecover(boolean shouldRecover) {
        // Only sets the flag. It affects later loads, progress ticks and mediaEnded, not a
        // preparation already running.
        this.shouldRecover = shouldRecover;
    }

    @Override
    public void dispatchEvent(String event, String datatype, String data) {
    	Log.i("Jembe", "Dispatch event: " + event);
        // Events with no registered action are dropped. Each action receives datatype and data
        // unchanged; in this class datatype is either null or json.
        List<Action> eventListeners = listeners.get(event);
        if (eventListeners != null) {
            for(Action action:eventListeners) {
                action.executeJs("callback", datatype, data);
            }
        }
    }

    // Escapes single quotes so the value can be placed inside an SQL string literal
    private static String escapeSql(String value) {
        // Example: a path containing it's becomes it''s. A null value stays null, which
        // String.format then writes as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Creates a new player for src and prepares it asynchronously, then runs onPrepared. A call
     * made while a preparation is pending is ignored and its callback never runs. isPreparing is
     * cleared by the prepared or error callbacks, or here when preparing fails before prepareAsync.
     */
    protected void prepare(String src, final Runnable onPrepared) {
        if(isPreparing) {
            return;
        }

        isPreparing = true;

        // The previous player's timer task is cancelled, and the player is stopped or reset and then
        // released before it is replaced. Errors from reset are ignored.
        if (currentPlayer != null) {
            if(timeUpdateTask != null) {
                timeUpdateTask.cancel();
            }
            // A playing player is stopped. Any other is reset to its idle state before release,
            // since stop is only valid in some states.
            if (currentPlayer.isPlaying()) {
                currentPlayer.stop();
            } else {
                try {
                    currentPlayer.reset();
                } catch(Exception e) {
                }
            }

            currentPlayer.release();
            // State and duration are cleared so that events for the next source do not reuse
            // values from the old one.
            state = State.CLOSED;
            currentPlayer = null;
            duration = 0;
        }

        currentPlayer = new MediaPlayer();
        try {
            // Leaves the new player in the idle state that setDataSource requires.
            currentPlayer.reset();
        } catch(Exception e) {
        }

        try {
            // Only paths that begin with /jembedocs are mapped to app files. currentSrc stores the
            // mapped path, which is what later comparisons use.
            if (src.startsWith("/jembedocs")) {
                src = realSrc(src);
                Log.i("Jembe", "Real src: " + src);
            }
            currentSrc = src;
            currentPlayer.setDataSource(src);
            // A partial wake lock keeps the CPU running during playback while the screen is off.
            currentPlayer.setWakeMode(activity, PowerManager.PARTIAL_WAKE_LOCK);
            currentPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // A hook that runs after the data source is set and before the listeners and
            // prepareAsync. The video subclass attaches its display here.
            updatePlayer();

            currentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.i("Jembe", "onPrepared");
                    // When currentPlayer has been cleared meanwhile, canplay and the callback are
                    // skipped, but isPreparing is still reset below.
                    if (currentPlayer != null) {
                        dispatchEvent("canplay", null, null);

                        duration = currentPlayer.getDuration();
                        if(duration > 0) {
                            try {
                                JSONObject obj = new JSONObject();
                                // The duration is sent in whole seconds: 215400 ms becomes 215.
                                obj.put("duration", currentPlayer.getDuration() / 1000);
                                dispatchEvent("durationchange", "json", obj.toString());
                            } catch(JSONException e) {
                                Log.i("Jembe", "Fail to send duration", e);
                            }
                        }
                        onPrepared.run();
                    }
                    isPreparing = false;
                }
            });

            currentPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // The player is cleared before mediaEnded and the events run, so listeners do
                    // not see it as live. The failed player is kept in tmpPlayer and released
                    // last.
                    state = State.CLOSED;
                    isPreparing = false;

                    MediaPlayer tmpPlayer = currentPlayer;

                    if(timeUpdateTask != null) {
                        timeUpdateTask.cancel();
                    }

                    currentPlayer = null;
                    mediaEnded();

                    Log.e("Jembe", "Fail to start player: " + what + " - " + extra);

                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("code", "ERROR");
                        obj.put("message", "Unknown error occurs");
                        dispatchEvent("error", "json", obj.toString());
                    } catch(JSONException e) {
                        Log.i("Jembe", "Fail to send error", e);
                    }

                    dispatchEvent("ended", null, null);

                    tmpPlayer.release();
                    return false;
                }
            });

            currentPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    String info;
                    // Buffering start and end become waiting and playing events. A metadata update
                    // reads the duration again and reports it in seconds. Every other code is only
                    // logged.
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                            info = "Bad Interleaging";
                            break;
                        case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                            info = "Not seekable";
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            info = "playing";
                            dispatchEvent("playing", null, null);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            info = "waiting";
                            dispatchEvent("waiting", null, null);
                            break;
                        case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                            info = "metadata update";
                            duration = currentPlayer.getDuration();
                            if(duration > 0) {
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("duration", duration / 1000);
                                    dispatchEvent("durationchange", "json", obj.toString());
                                } catch(JSONException e) {
                                    Log.i("Jembe", "Fail to send duration", e);
                                }
                            }
                            break;
                        default:
                            info = "Unknown";
                    }

                    Log.i("Jembe", "MediaPlayer info: " + info + " - " + what + " - " + extra);

                    return false;
                }
            });

            currentPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // Buffer percentages are forwarded only while state is PLAYING. Updates during
                    // preparation or while paused are dropped.
                    if(percent >= 0 && state == State.PLAYING) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("buffer", percent);
                            dispatchEvent("buffering", "json", obj.toString());
                        } catch(JSONException e) {
                            Log.i("Jembe", "Fail to send buffering", e);
                        }
                    }
                }
            });

            currentPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player rewinds to 0, and with recovery on mediaEnded stores position 0,
                    // so the next load of this source starts from the beginning. State CLOSED
                    // makes the next play prepare the source again rather than restart it.
                    state = State.CLOSED;

                    if(timeUpdateTask != null) {
                        try {
                            timeUpdateTask.cancel();
                        } catch(Exception e) {

                        }
                    }

                    currentPlayer.seekTo(0);
                    mediaEnded();
                    dispatchEvent("ended", null, null);
                }
            });

            Log.i("Jembe", "launch prepareAsync");
            // Returns at once. The prepared or error listener later clears isPreparing and decides
            // whether the callback runs.
            currentPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("Jembe", "Fail to start audio player", e);
            isPreparing = false;
        }
    }

    /**
     * "/jembedocs" has 10 characters, so "/jembedocs/a.mp3" becomes the app files directory plus
     * "/a.mp3". Other sources stay as they are.
     */
    String realSrc(String src) {
        return src.startsWith("/jembedocs") ? this.activity.getFilesDir() + src.substring(10) : src;
    }

    /**
     * Empty here. Subclasses override it to configure currentPlayer before preparation starts.
     */
    protected void updatePlayer() {

    }

    protected void mediaEnded() {
        // With recovery on, resets the stored position of currentSrc to 0. This runs on
        // completion, on error and on every stop.
        if(shouldRecover) {
            this.data.insertData(String.format("insert or replace into multimedia_position values('%s',%s)", escapeSql(currentSrc), 0));
        }
    }

    public void load(final String src) {
        // A null or empty source is ignored, and no event is sent.
        if(src == null || src.isEmpty()) {
            return;
        }

        // Prepares again when there is no player or the source differs. Prepare itself returns
        // early while a preparation is pending. Otherwise the player is already loaded, and canplay
        // and the duration are announced again.
        if (currentPlayer == null || currentSrc == null || !currentSrc.equals(realSrc(src)) || isPreparing) {
            Runnable load = new Runnable() {
                @Override
                public void run() {
                    // PREPARED lets a later play or pause use this player directly. With recovery
                    // on, a stored position is then restored, for example 95 seeks to 95000 ms.
                    state = State.PREPARED;
                    if(shouldRecover) {
                        JSONArray result = AndroidAudioPlayer.this.data.execQuery(
                                String.format("select position from multimedia_position where src = '%s'", escapeSql(currentSrc)));
                        // The first row's position is read as a string and parsed. A bad or
                        // missing value is only logged, and playback starts from 0.
                        if(result.length() > 0) {
                            try {
                                JSONObject json = (JSONObject)result.get(0);
                                int currentTime = Integer.parseInt(json.getString("position"));
                                setCurrentTime(currentTime);
                            } catch (Exception e) {
                                Log.e("Jembe", "Fail to set current time", e);
                            }
                        }
                    }
                }
            };

            prepare(src, load);
        } else {
            // The same source is already loaded and not preparing, so state stays as it is and
            // only the announcements are repeated.
            dispatchEvent("canplay", null, null);

            duration = currentPlayer.getDuration();
            if(duration > 0) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("duration", currentPlayer.getDuration() / 1000);
                    dispatchEvent("durationchange", "json", obj.toString());
                } catch(JSONException e) {
                    Log.i("Jembe", "Fail to send duration", e);
                }
            }
        }
    }

    /**
     * With a null src, play acts on the current source.
     */
    public void play(String src) {
        Log.i("Jembe", "currentSrc: " + currentSrc);
        // Starts the player, schedules the progress task and then announces playing. It relies on
        // currentPlayer being set, which holds both from the prepared callback and from the PAUSED
        // or PREPARED branch below.
        Runnable play = new Runnable() {
            @Override
            public void run() {
                state = State.PLAYING;
                currentPlayer.start();

                // Runs on the Timer thread every 500 ms, first after 500 ms. It skips ticks while
                // the player is not playing, and asks for the duration while it is still 0.
                // currentTime is sent in whole seconds, so 61750 ms gives 61.
                timeUpdateTask = new TimerTask() {
                    @Override
                    public void run() {
                        if(currentPlayer != null && currentPlayer.isPlaying()) {
                            if(duration == 0) {
                                duration = currentPlayer.getDuration();
                                if(duration > 0) {
                                    try {
                                        JSONObject obj = new JSONObject();
                                        obj.put("duration", duration / 1000);
                                        dispatchEvent("durationchange", "json", obj.toString());
                                    } catch(JSONException e) {
                                        Log.i("Jembe", "Fail to set new duration", e);
                                    }
                                } else {
                                    Log.d("Jembe", "Duraction is 0");
                                }
                            }

                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("currentTime", currentPlayer.getCurrentPosition()/1000);
                                dispatchEvent("timeupdate", "json", obj.toString());

                                if(shouldRecover) {
                                    // Written on every tick, replacing the single row for this
                                    // source.
                                    data.insertData(String.format("insert or replace into multimedia_position values('%s',%s)", escapeSql(currentSrc), currentPlayer.getCurrentPosition()/1000));
                                }
                            } catch(JSONException e) {
                                Log.i("Jembe", "Fail to set curentTime", e);
                            }
                        }
                    }
                };

                timeUpdateTimer.scheduleAtFixedRate(timeUpdateTask, 500, 500);

                dispatchEvent("playing", null, null);
            }
        };

        // A missing player, a missing source or a different source leads to prepare below. PLAYING
        // does nothing, PAUSED and PREPARED start at once, and CLOSED prepares the same source
        // again. Example: play("/jembedocs/a.mp3") after loading that path matches, because both
        // sides are resolved.
        if (currentPlayer == null
                || currentSrc == null
                || (src != null && !currentSrc.equals(realSrc(src)))) {
            Log.i("Jembe", currentSrc + "!=" + src);
        } else if (state == State.PLAYING) {
            return;
        } else if (state == State.PAUSED || state == State.PREPARED) {
            play.run();
            return;
        }

        Log.i("Jembe", "current state: " + state.toString());

        // currentSrc is already resolved, so prepare leaves it unchanged when falling back to it.
        src = (src != null) ? src : currentSrc;
        prepare(src, play);
    }

    /**
     * Keeps a loaded player, but state CLOSED makes the next play() prepare it again. A player
     * still preparing is released, so its prepared callback starts nothing.
     */
    public void stop() {
        state = State.CLOSED;
        if(currentPlayer != null && currentPlayer.isPlaying()) {
            currentPlayer.stop();
        }

        if(timeUpdateTask != null) {
            timeUpdateTask.cancel();
        }

        // Runs even when nothing was playing, so with recovery on the saved position of currentSrc
        // returns to 0.
        mediaEnded();

        if(isPreparing && currentPlayer != null) {
            MediaPlayer tmpPlayer = currentPlayer;
            currentPlayer = null;
            isPreparing = false;
            tmpPlayer.release();
        }
    }

    public void pause(String src) {
        Runnable pause = new Runnable() {
            @Override
            public void run() {
                // The player is paused only if it is actually playing. The progress task is
                // cancelled in either case.
                state = State.PAUSED;
                if (currentPlayer.isPlaying()) {
                    currentPlayer.pause();
                }

                if(timeUpdateTask != null) {
                    timeUpdateTask.cancel();
                }
            }
        };

        // Unlike play, a pause for another source, or in state CLOSED, prepares that source and
        // leaves it PAUSED without starting it. A pause on a PAUSED or PREPARED player does
        // nothing.
        if (currentSrc == null
                || (src != null && !currentSrc.equals(realSrc(src)))) {
            src = (src != null) ? src : currentSrc;
            prepare(src, pause);
        } else if (state == State.PAUSED || state == State.PREPARED) {
            return;
        } else if (state == State.PLAYING) {
            pause.run();
        } else {
            src = (src != null) ? src : currentSrc;
            prepare(src, pause);
        }
    }

    /**
     * newTime is in seconds and converted to milliseconds: 90 seeks to 90000. The call is ignored
     * when there is no player.
     */
    public void setCurrentTime(int newTime) {
        if(currentPlayer != null) {
            currentPlayer.seekTo(newTime * 1000);
        }
    }

    @Override
    public void listen(String event, Action action) {
        // The list is created on first use. This class offers no way to remove an action.
        if(!listeners.containsKey(event)) {
            listeners.put(event, new ArrayList<Action>());
        }
        listeners.get(event).add(action);
    }
}
