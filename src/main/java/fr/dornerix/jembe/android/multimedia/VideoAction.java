package fr.dornerix.jembe.android.multimedia;

import android.os.Handler;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.js.action.Action;
import fr.dornerix.jembe.android.js.action.ActionBuilder;
import fr.dornerix.jembe.android.multimedia.audio.AndroidVideoPlayer;
import fr.dornerix.jembe.android.multimedia.audio.AudioPlayer;

import org.json.JSONObject;

/**
 * Action for video
 */
public class VideoAction extends AudioAction {

    /**
     * Separate static player. Since getPlayer and setPlayer are overridden, the inherited execute
     * drives video, not the audio player.
     */
    static AndroidVideoPlayer videoPlayer = null;
    
    private VideoAction(Handler handler, JembeActivity activity) {
        super(handler, activity);
    }
    
    /**
     * Initialize the action builder for VideoAction
     * 
     * @param activity
     *            the current activity
     * @param handler
     *            the handler to send message to javascript
     * @param webView
     *            the webview
     * @return the new action builder to instance video action
     */
    public static ActionBuilder initActionBuilder(final JembeActivity activity, final Handler handler, WebView webView) {
        return new ActionBuilder() {
            public Action getInstance(JSONObject args) {
                // Created on the first instance. Later instances reuse it and hand it the current
                // handler and activity.
                if (videoPlayer == null) {
                    videoPlayer = new AndroidVideoPlayer(handler, activity);
                } else {
                    videoPlayer.updateHandler(handler, activity);
                }
                return new VideoAction(handler, activity);
            }
        };
    }

    @Override
    public AudioPlayer getPlayer() {
        return videoPlayer;
    }

    
    
    @Override
    public void setPlayer(AudioPlayer player) {
        // Any player that is not an AndroidVideoPlayer throws ClassCastException; null is
        // accepted.
        videoPlayer = (AndroidVideoPlayer)player;
    }

    /**
     * Left empty, so unlike audio, closing never stops or clears the video player.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean isForeground() {
        return true;
    }
    

    
 

}
