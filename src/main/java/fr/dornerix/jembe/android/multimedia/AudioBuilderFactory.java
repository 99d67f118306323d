package fr.dornerix.jembe.android.multimedia;

import android.os.Handler;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.js.BuilderFactory;

/**
 * Create the builders for audio action javascript object
 */
public class AudioBuilderFactory {
    
    
    /**
     * Register the audio builder factory and video
     * 
     * @param activity the current activity
     * @param handler the handler to comuncate with javascript
     * @param webView the webview
     */
    public static void init(JembeActivity activity, Handler handler, WebView webView) {
        BuilderFactory.register("audio", AudioAction.initActionBuilder(activity, handler, webView));
        // Audio is registered first, so the shared audio player already exists. The video player
        // is created later, on the first video instance.
        BuilderFactory.register("video", VideoAction.initActionBuilder(activity, handler, webView));
    }
}
