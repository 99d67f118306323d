/*
 * Hosts the page in a WebView with JavaScript on and hands it the jembeBridge object. Bridge.exec
 * parses the page's arguments, builds an action through BuilderFactory, keeps it in actions and
 * runs it. Actions answer by posting javascript: urls to the main-looper handler made in onCreate,
 * which loads them into the same WebView. Key presses go first to the listeners kept per key code
 * in keyListeners. onPause closes the foreground actions and onDestroy every one left, so an
 * action stays listed from its call until a pause or destroy closes it.
 */
package fr.dornerix.jembe.android;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import fr.dornerix.jembe.android.js.BuilderFactory;
import fr.dornerix.jembe.android.js.action.Action;
import fr.dornerix.jembe.android.js.action.BuilderFactoryImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows the page in a webview. The page calls the actions through jembeBridge, and the actions
 * answer with javascript sent to the handler.
 */
public class JembeActivity extends Activity {

    /**
     * Made in onCreate before the handler, BuilderFactoryImpl.init and the bridge use it.
     */
    WebView webView;

    /**
     * Filled by Bridge.exec, which WebView calls on a thread other than the main one, and emptied
     * on the main thread by closeActions, hence every access locks the list itself.
     */
    final List<Action> actions = new ArrayList<Action>();

    /**
     * A key code gets its list on its first addKeyListener and keeps it, possibly empty, after
     * removals.
     */
    final Map<Integer, List<KeyListener>> keyListeners = new HashMap<Integer, List<KeyListener>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        // WebView methods must run on the main thread, so every answer is posted to a handler on
        // the main looper; each message's obj is the url to load, as JsUtil.sendMessage builds it.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                webView.loadUrl((String) msg.obj);
            }
        };
        // Runs before the page loads, so whatever it registers is in place when the page's first
        // exec arrives.
        BuilderFactoryImpl.init(this, handler, webView);
        // The page reaches Bridge.exec as jembeBridge.exec; only methods marked
        // @JavascriptInterface are exposed.
        webView.addJavascriptInterface(new Bridge(), "jembeBridge");
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * The page's way to the actions.
     */
    public class Bridge {

        /**
         * Makes the action registered under name, which answers under id, and runs it.
         *
         * @param args the text of a JSON object
         */
        @JavascriptInterface
        public void exec(String name, String id, String args) {
            // An unknown name gives a null builder and malformed args a JSONException; both, like
            // any exception from the action, end in the log, and the page gets no answer from
            // here.
            try {
                JSONObject json = new JSONObject(args);
                Action action = BuilderFactory.getBuilder(name).getInstance(json);
                // Set before execute so every answer the action sends carries the id the page
                // chose.
                action.setId(id);
                // Added before execute, so an action that throws while running still stays listed
                // and closeActions closes it later.
                synchronized (actions) {
                    actions.add(action);
                }
                action.execute(json);
            } catch (Exception e) {
                Log.e("Jembe", "Fail to execute " + name + " with " + args, e);
            }
        }
    }

    public LocationManager getLocationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Duplicates are allowed, so the same listener added twice can run twice per press.
     */
    public void addKeyListener(int keyCode, KeyListener listener) {
        synchronized (keyListeners) {
            if (!keyListeners.containsKey(keyCode)) {
                keyListeners.put(keyCode, new ArrayList<KeyListener>());
            }
            keyListeners.get(keyCode).add(listener);
        }
    }

    /**
     * List.remove drops only the first equal occurrence; an unknown code or listener is ignored.
     */
    public void removeKeyListener(int keyCode, KeyListener listener) {
        synchronized (keyListeners) {
            if (keyListeners.containsKey(keyCode)) {
                keyListeners.get(keyCode).remove(listener);
            }
        }
    }

    /**
     * The key's listeners run from the highest priority down, in the order they were added when
     * equal, until one consumes the key. When none does, the activity handles it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Copies under the lock and runs the listeners outside it, so a listener may add or remove
        // listeners for this key without changing the current pass.
        List<KeyListener> listeners = new ArrayList<KeyListener>();
        synchronized (keyListeners) {
            if (keyListeners.containsKey(keyCode)) {
                listeners.addAll(keyListeners.get(keyCode));
            }
        }
        // Descending priority; Collections.sort is stable, so equal priorities keep insertion
        // order. Example: low (1), high (10), high2 (10), added in that order, run as high, high2,
        // low.
        Collections.sort(listeners, new Comparator<KeyListener>() {
            @Override
            public int compare(KeyListener a, KeyListener b) {
                return Integer.compare(b.getPriority(), a.getPriority());
            }
        });
        for (KeyListener listener : listeners) {
            // True stops the pass and also keeps the key from the activity's default handling,
            // such as back finishing it.
            if (listener.exec(keyCode, event.getRepeatCount())) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Background actions survive the pause and are closed only in onDestroy.
        closeActions(true);
    }

    @Override
    protected void onDestroy() {
        // Closes every remaining action, background ones included, before the framework teardown.
        closeActions(false);
        super.onDestroy();
    }

    /**
     * Closes and drops the kept actions, only the foreground ones when foregroundOnly is true.
     */
    void closeActions(boolean foregroundOnly) {
        // Iterator.remove drops each closed action in place; removing through the list during a
        // for-each would throw ConcurrentModificationException.
        synchronized (actions) {
            for (Iterator<Action> it = actions.iterator(); it.hasNext();) {
                Action action = it.next();
                if (!foregroundOnly || action.isForeground()) {
                    action.close();
                    it.remove();
                }
            }
        }
    }
}
