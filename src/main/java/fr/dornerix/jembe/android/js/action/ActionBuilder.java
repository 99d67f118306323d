/*
 * Called by Bridge.exec with the parsed args, before the new action gets its id.
 */
package fr.dornerix.jembe.android.js.action;

import org.json.JSONObject;

/**
 * Makes an action for each call of the page.
 */
public interface ActionBuilder {
    public Action getInstance(JSONObject args);
}
