/*
 * Registers every action builder family with the shared BuilderFactory by passing the same
 * activity, handler and web view to each factory in turn: base actions, then geolocation, then
 * audio, whose factory also registers video.
 */
package fr.dornerix.jembe.android.js.action;

import android.os.Handler;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.geoloc.GeolocBuilderFactory;
import fr.dornerix.jembe.android.multimedia.AudioBuilderFactory;

public class BuilderFactoryImpl {
    
    
    public static void init(JembeActivity activity, Handler handler, WebView webView) {
        BaseBuilderFactory.init(activity, handler, webView);
        GeolocBuilderFactory.init(activity, handler, webView);
        AudioBuilderFactory.init(activity, handler, webView);
    }
}
