/*
 * init has an empty body, so calling it adds nothing to BuilderFactory and leaves its arguments
 * untouched.
 */
package fr.dornerix.jembe.android.js.action;

import android.os.Handler;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;

/**
 * Registers the base builders. There are none yet.
 */
public class BaseBuilderFactory {

    public static void init(JembeActivity activity, Handler handler, WebView webView) {
    }
}
