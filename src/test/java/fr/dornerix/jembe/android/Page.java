/*
 * Builds a fresh JembeActivity under Robolectric for each test and exposes its WebView shadow.
 * exec plays the page by calling the Bridge object directly; run then drains the main looper,
 * where the activity's handler loads each answer, and returns the loaded urls for comparison with
 * js. close takes the activity through pause, stop and destroy so all its actions are closed.
 */
package fr.dornerix.jembe.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import fr.dornerix.jembe.android.js.action.Action;
import fr.dornerix.jembe.android.multimedia.AudioAction;
import fr.dornerix.jembe.android.multimedia.VideoAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: starts the app and drives it as its page does, through jembeBridge, and reads the
 * javascript calls that the page gets back.
 */
public class Page {
    public final ActivityController<JembeActivity> controller;
    public final JembeActivity activity;
    public final ShadowWebView webView;
    String lastUrl;
    int nextId;

    public Page() {
        // A new app: no database or player of an earlier test
        JembeData.instance = null;
        // Reflection reaches these static fields whatever their access.
        clear(AudioAction.class, "audioPlayer");
        clear(VideoAction.class, "videoPlayer");
        // setup runs create, start and resume, so the page url is loaded and jembeBridge
        // registered before any test step.
        controller = Robolectric.buildActivity(JembeActivity.class).setup();
        activity = controller.get();
        webView = shadowOf(activity.webView);
        // Starts from the page's own url, so run reports only loads made after construction.
        lastUrl = webView.getLastLoadedUrl();
    }

    static void clear(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            // Static fields take a null receiver; any reflection failure becomes an AssertionError
            // so the test fails at once.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The actions that the activity keeps, in the order of the calls. */
    public List<Action> actions() {
        // The activity's live list, not a copy.
        return activity.actions;
    }

    /** Calls jembeBridge.exec as jembe.exec does; returns the id of the call. */
    public String exec(String name, String args) {
        // Ids count 1, 2, 3 within each Page.
        String id = String.valueOf(++nextId);
        ((JembeActivity.Bridge) webView.getJavascriptInterface("jembeBridge")).exec(name, id, args);
        return id;
    }

    /** Moves the clock by millis, runs what is due on the main thread and returns the urls loaded meanwhile. */
    public List<String> run(long millis) {
        // Moves the clock first so delayed messages falling in that span are due; then tasks run
        // one at a time and each change of the last loaded url is recorded, keeping the page's
        // calls in order.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + millis);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> urls = new ArrayList<String>();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = webView.getLastLoadedUrl();
            if (url != lastUrl) {
                urls.add(url);
                lastUrl = url;
            }
        }
        return urls;
    }

    public List<String> run() {
        return run(0);
    }

    /** The call that dispatch makes for id, method, datatype and data. */
    public static String js(String dispatch, String id, String method, String datatype, String data) {
        // Same text as Action.executeJs, so expectations can match the url exactly.
        return "javascript:" + dispatch + "(" + JSONObject.quote(id) + "," + JSONObject.quote(method) + ","
                + JSONObject.quote(datatype) + "," + JSONObject.quote(data) + ")";
    }

    public void close() {
        // pause closes the foreground actions, destroy the rest.
        controller.pause().stop().destroy();
    }
}
