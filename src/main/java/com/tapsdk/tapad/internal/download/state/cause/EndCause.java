package com.tapsdk.tapad.internal.download.state.cause;

/**
 * Why a DownloadTask ended.
 */
public enum EndCause {
    COMPLETED,
    ERROR,
    /**
     * The task's thread was interrupted before the file was complete.
     */
    CANCELED
}
