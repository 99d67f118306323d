/*
 * One static name-to-builder map for the whole process; register fills it and Bridge.exec reads it
 * on each page call.
 */
package fr.dornerix.jembe.android.js;

import fr.dornerix.jembe.android.js.action.ActionBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * The action builders, by the name the page calls them with.
 */
public class BuilderFactory {

    static Map<String, ActionBuilder> builders = new HashMap<String, ActionBuilder>();

    public static void register(String name, ActionBuilder builder) {
        // Registering a name again replaces its builder; getBuilder returns null for a name never
        // registered.
        builders.put(name, builder);
    }

    public static ActionBuilder getBuilder(String name) {
        return builders.get(name);
    }
}
