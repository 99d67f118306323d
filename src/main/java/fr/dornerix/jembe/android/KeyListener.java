/*
 * Implemented by whoever registers with JembeActivity.addKeyListener; exec also gets the event's
 * repeat count.
 */
package fr.dornerix.jembe.android;

/**
 * Listens to a key of the activity. Listeners of a key run from the highest priority down, and the
 * first that returns true consumes the key.
 */
public interface KeyListener {
    public boolean exec(int keyCode, int repeatCount);
    public int getPriority();
}
