package com.tapsdk.tapad.internal.download.listener.assist;

/**
 * Holds what listeners are handed alongside a task's info.
 */
public class ListenerAssist {

    /**
     * The per-task state a listener may keep between callbacks; the listeners here keep none, so
     * it carries nothing yet.
     */
    public static class Model {
    }
}
