/*
 * Carries JavaScript audio commands to one static AudioPlayer that all AudioAction instances
 * share. The builder creates that player once, and each execute call picks a branch from the
 * "action" string. Every instance also registers a headset-hook key listener that posts a
 * toggle_play_pause event to the page. close stops the shared player and clears it for every
 * instance. Subclasses can swap in their own player by overriding getPlayer and setPlayer.
 */
package fr.dornerix.jembe.android.multimedia;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.KeyListener;
import fr.dornerix.jembe.android.js.JsUtil;
import fr.dornerix.jembe.android.js.action.Action;
import fr.dornerix.jembe.android.js.action.ActionBuilder;
import fr.dornerix.jembe.android.multimedia.audio.AndroidAudioPlayer;
import fr.dornerix.jembe.android.multimedia.audio.AudioPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action for audio (music and sound)
 */
public class AudioAction extends Action {

    /**
     * Used to register the key listener and to look up the audio system service.
     */
    JembeActivity activity;

    // The audio player is static, shared by all the audio actions
    static AudioPlayer audioPlayer;

    protected AudioAction(final Handler handler, JembeActivity activity) {
        super(handler);
        this.activity = activity;
        // This runs on every construction, so each AudioAction that is created adds one more
        // headset listener to the activity.
        activity.addKeyListener(KeyEvent.KEYCODE_HEADSETHOOK,
                new KeyListener() {

                    @Override
                    public boolean exec(int keyCode, int repeatCount) {
                        // The javascript: URL is passed through the handler rather than run
                        // directly, so the page receives the event through the handler's
                        // messaging.
                        JsUtil.sendMessage(handler,
                                "javascript:jembe.control.eventDispatched('toggle_play_pause')");
                        return true;
                    }

                    @Override
                    public int getPriority() {
                        return 1000;
                    }
                });
    }

    /**
     * Initialize the action builder for AudioAction
     * 
     * @param activity
     *            the current activity
     * @param handler
     *            the handler to send message to javascript
     * @param webView
     *            the webview
     * @return the new action builder to instance audio action
     */
    public static ActionBuilder initActionBuilder(final JembeActivity activity,
            final Handler handler, WebView webView) {

        // The player is created only on the first builder initialization. Later calls and every
        // getInstance reuse it.
        if (audioPlayer == null) {
            audioPlayer = new AndroidAudioPlayer(activity);
        }
        return new ActionBuilder() {
            public Action getInstance(JSONObject args) {
                return new AudioAction(handler, activity);
            }
        };
    }

    // -- getter / setter -------------------------------------------------//

    /**
     * Retrieve the audio player used by this audio action
     * 
     * @return the audio player
     */
    public AudioPlayer getPlayer() {
        return audioPlayer;
    }

    /**
     * Set the audio player
     * 
     * @param player the audio player
     */
    public void setPlayer(AudioPlayer player) {
        audioPlayer = player;
    }

    // -- Override methode -----------------------------------------------//

    @Override
    public boolean isForeground() {
        // Audio runs in the background, unlike the video subclass, which answers true.
        return false;
    }

    public void close() {
        Log.i("Jembe", "audio.close()");

        // Going through getPlayer and setPlayer lets an overriding subclass close its own player.
        // Setting null clears the static field seen by every instance.
        if (getPlayer() != null) {
            getPlayer().stop();
            setPlayer(null);
        }
    }

    protected String getDispatchMethod() {
        return "jembe.audio.dispatch";
    }

    @Override
    public void execute(JSONObject args) throws JSONException {
        // src is optional and null when absent. A missing action makes getString throw a
        // JSONException out of execute. Unknown action names fall through every branch and do
        // nothing.
        String src = args.optString("src", null);
        String action = args.getString("action");

        if (action != null) {
            Log.i("Jembe", "AudioAction: " + action + " for " + src);

            if (action.equals("load")) {
                // Only the string "true" (or boolean true, which optString renders as "true")
                // enables recovery. The flag is set before load so that load can see it.
                boolean shouldRecover = args.optString("recover", "false").equals("true");
                getPlayer().tryRecover(shouldRecover);
                getPlayer().load(src);

            } else if (action.equals("play")) {
                getPlayer().play(src);
            } else if (action.equals("pause")) {
                getPlayer().pause(src);
            } else if (action.equals("seek")) {
                String timeStr = args.getString("newTime");
                // newTime must be an integer string. Something like "12.5" throws a
                // NumberFormatException that is not caught here.
                getPlayer().setCurrentTime(Integer.parseInt(timeStr));
            } else if (action.equals("volume")) {
                try {
                    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    float vol = (float) args.getDouble("vol");
                    // vol is a fraction of the music stream maximum, truncated to an int. For
                    // example, with a maximum of 15 and vol 0.5, 7.5 becomes 7. Flags of 0 request
                    // no volume panel.
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * vol), 0);
                    // Notify the player listeners of the volume change
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("volume", vol);
                        getPlayer().dispatchEvent("volumechange", "json", obj.toString());
                    } catch (Exception e) {
                        Log.i("Jembe", "fail to set new volume", e);
                    }

                } catch (Exception e) {
                    Log.i("Jembe", "AudioAction: invalid vol parameter: " + args.getString("vol"));
                }
            } else if (action.equals("currentVolume")) {
                AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Reports the volume as a fraction of the maximum. For example, 7 of 15 gives
                // "0.46666667".
                String result = String.valueOf((float) currentVolume / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

                executeJs("onSuccess", "string", result);
            } else if (action.equals("listen")) {
                String event = args.getString("event");
                // Registers this action with the shared player for the named event.
                getPlayer().listen(event, this);
            }
        }
    }

}
