package fr.dornerix.jembe.android.geoloc;

import android.os.Handler;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.js.BuilderFactory;

/**
 * Create the builders for geoloc action javascript object
 */
public class GeolocBuilderFactory {
    
    
    /**
     * Register the geoloc builder factory
     * 
     * @param activity the current activity
     * @param handler the handler to comuncate with javascript
     * @param webView the webview
     */
    public static void init(JembeActivity activity, Handler handler, WebView webView) {
        // Each getInstance call builds a new GeolocAction, so every request has its own listener
        // and args. The args given to getInstance are not used.
        BuilderFactory.register("geoloc", GeolocAction.initActionBuilder(activity, handler, webView));
    }
}
