package com.tapsdk.tapad.internal.download.state.info;

/**
 * Why a DownloadTask connects again.
 */
public enum RetryCause {
    /**
     * The connection dropped while the body was being read.
     */
    CONNECTION_LOST
}
