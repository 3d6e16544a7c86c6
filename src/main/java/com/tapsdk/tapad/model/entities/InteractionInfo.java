package com.tapsdk.tapad.model.entities;

public class InteractionInfo {
    /**
     * 1 downloads the app at uri; other types open uri.
     */
    public int interactionType;
    public String uri;
}
