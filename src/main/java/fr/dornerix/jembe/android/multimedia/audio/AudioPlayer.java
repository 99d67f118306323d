/*
 * Declares what callers can ask of a media player: loading, playing, pausing and stopping a
 * source, seeking, position recovery, and event listening and dispatch.
 */
package fr.dornerix.jembe.android.multimedia.audio;

import fr.dornerix.jembe.android.js.action.Action;

public interface AudioPlayer {
    public void tryRecover(boolean recover);
    public void load(String src);
    public void play(String src);
    public void pause(String src);
    public void stop();
    public void setCurrentTime(int newTime);
    public void dispatchEvent(String event, String datatype, String data);
    public void listen(String event, Action action);
}
