package com.tapsdk.tapad.internal;

/**
 * Something a view asks its DownloadPresenter to do, through DownloadPresenter.execute.
 */
public interface PresenterAction {
}
