package com.tapsdk.tapad.internal;

/**
 * The view has left its window: the presenter stops calling that view's listener, while a running
 * download goes on with its notification.
 */
public class DetachAction implements PresenterAction {
}
