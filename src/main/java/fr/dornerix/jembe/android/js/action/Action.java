/*
 * Bridge.exec builds a subclass through its ActionBuilder, sets its id and calls execute; the
 * subclass answers with executeJs, which reaches the WebView through the handler, and
 * JembeActivity calls close at a pause when isForeground is true, otherwise at destroy.
 */
package fr.dornerix.jembe.android.js.action;

import android.os.Handler;

import fr.dornerix.jembe.android.js.JsUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A native action called by the page. It answers under the id the page gave.
 */
public abstract class Action {

    protected Handler handler;

    protected String id;

    public Action(Handler handler) {
        this.handler = handler;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return true when the action is closed as soon as the activity pauses
     */
    public abstract boolean isForeground();

    public abstract void close();

    public abstract void execute(JSONObject args) throws JSONException;

    /**
     * @return the javascript function that gets the answers
     */
    protected String getDispatchMethod() {
        // Non-final, so a subclass can answer to another page function with the same argument
        // layout.
        return "jembe.action.dispatch";
    }

    /**
     * Calls the dispatch method of the page with the id of this action, each argument as a string.
     */
    public void executeJs(String method, String datatype, String data) {
        // quote turns each value into a JS string literal, so quotes or newlines in data stay
        // inside the string. Example: id 3, onSuccess, json, {"a":1} gives
        // javascript:jembe.action.dispatch("3","onSuccess","json","{\"a\":1}").
        JsUtil.sendMessage(handler, "javascript:" + getDispatchMethod() + "(" + JSONObject.quote(id) + ","
                + JSONObject.quote(method) + "," + JSONObject.quote(datatype) + "," + JSONObject.quote(data) + ")");
    }
}
