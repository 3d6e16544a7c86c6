package com.tapsdk.tapad.internal.record;

import com.tapsdk.tapad.internal.record.exception.RecordException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends tracking hits to the URLs the ad server gave.
 */
public class AdRecordStore {

    /**
     * Sends the hit as an HTTP GET. IOException when it cannot be sent, RecordException when the
     * server answers with a status that is not 2xx.
     */
    public void submit(String url) throws IOException, RecordException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new RecordException("hit refused with " + code + ": " + url);
            }
        } finally {
            connection.disconnect();
        }
    }
}
