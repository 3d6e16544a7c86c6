/*
 * Checked exception that carries only a message; AdRecordStore throws it.
 */
package com.tapsdk.tapad.internal.record.exception;

public class RecordException extends Exception {
    public RecordException(String message) {
        super(message);
    }
}
