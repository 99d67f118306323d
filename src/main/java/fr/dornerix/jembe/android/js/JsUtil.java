/*
 * Wraps the url in a message with what 0 and the url as obj; the handler delivers messages on its
 * looper in posting order.
 */
package fr.dornerix.jembe.android.js;

import android.os.Handler;

/**
 * Sends javascript to the page: the activity's handler loads the message's string in the webview.
 */
public class JsUtil {

    /**
     * @param handler the handler of the activity
     * @param js a "javascript:..." url
     */
    public static void sendMessage(Handler handler, String js) {
        handler.sendMessage(handler.obtainMessage(0, js));
    }
}
