/*
 * Fetches one URL into one file on an io thread and reports each step to a DownloadListener in the
 * order it happens. execute loops over connections. Each connection asks for the bytes past
 * offset, checks the answer, records the size once, then copies the body into the file while
 * updating offset, DownloadInfo and DownloadModel. A read that throws ends that connection and,
 * while retries remain, starts the next one; any other IOException ends the task with ERROR. info
 * is volatile because listeners read it through getInfo.
 */
package com.tapsdk.tapad.internal.download;

import com.tapsdk.tapad.internal.download.listener.assist.ListenerAssist;
import com.tapsdk.tapad.internal.download.listener.base.DownloadListener;
import com.tapsdk.tapad.internal.download.state.cause.EndCause;
import com.tapsdk.tapad.internal.download.state.info.DownloadInfo;
import com.tapsdk.tapad.internal.download.state.info.RetryCause;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

/**
 * Downloads one URL into one file over HttpURLConnection. A connection that drops while the body
 * is read is opened again from the bytes already written (a Range request), at most MAX_RETRY
 * times; a server that answers the range with the whole file restarts it from the beginning.
 */
public class DownloadTask {
    /**
     * 3 retries allow up to 4 connections; a drop on the fourth ends the task with ERROR.
     */
    private static final int MAX_RETRY = 3;

    private final String url;
    private final File file;
    private volatile DownloadInfo info;

    public DownloadTask(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Null until the first connection has answered.
     */
    public DownloadInfo getInfo() {
        return info;
    }

    /**
     * Runs the download on an io thread once subscribed. Failures of the connection or the file
     * end the task through onTaskEnd with ERROR; the Completable itself fails only when something
     * else throws, such as a listener.
     */
    public Completable enqueue(final DownloadListener listener) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                execute(listener);
            }
        }).subscribeOn(Schedulers.io());
    }

    private void execute(DownloadListener listener) {
        DownloadModel model = new DownloadModel();
        listener.onTaskStart(this);
        // offset counts the bytes in the file so far and carries across connections; it is both
        // the Range start and the append flag below.
        long offset = 0;
        int retries = 0;
        try {
            file.getParentFile().mkdirs();
            while (true) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    // For example, after 1,000,000 bytes have been written the header asks for
                    // bytes=1000000-.
                    if (offset > 0) {
                        connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    }
                    listener.onConnectStart(this, 0, connection.getRequestProperties());
                    int code = connection.getResponseCode();
                    listener.onConnectEnd(this, 0, code, connection.getHeaderFields());
                    // Any other code ends the task with ERROR and is not retried, since retries
                    // cover only reads that throw.
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        throw new IOException("download answered " + code);
                    }
                    // A 200 carries the whole file even when a range was asked for, so writing
                    // starts over at 0 and the file is opened without append.
                    if (code == HttpURLConnection.HTTP_OK) {
                        offset = 0;
                    }
                    // The size comes from the first answer only; a later 206 answer, whose
                    // Content-Length covers just the rest, does not replace it.
                    if (info == null) {
                        String length = connection.getHeaderField("Content-Length");
                        // A Content-Length that is not a number throws NumberFormatException,
                        // which is not an IOException, so it fails the Completable instead of
                        // reaching onTaskEnd.
                        info = new DownloadInfo(length == null ? -1 : Long.parseLong(length), 0);
                        listener.onInfoReady(this, info, false, new ListenerAssist.Model());
                    }
                    info.setTotalOffset(offset);

                    IOException dropped = null;
                    // Speed is measured per connection, so each reconnect starts it over.
                    model.start();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file, offset > 0);
                    try {
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int count;
                            try {
                                // Only a failed read counts as a dropped connection; a failed
                                // write is caught by the outer handler and ends the task.
                                count = in.read(buffer);
                            } catch (IOException e) {
                                dropped = e;
                                break;
                            }
                            if (count == -1) {
                                break;
                            }
                            // Checked after each read and before writing, so a cancel drops that
                            // buffer; the streams and the connection still close through the
                            // finally blocks.
                            if (Thread.currentThread().isInterrupted()) {
                                listener.onTaskEnd(this, EndCause.CANCELED, null, model);
                                return;
                            }
                            out.write(buffer, 0, count);
                            offset += count;
                            info.setTotalOffset(offset);
                            model.add(count);
                            listener.onProgressBlock(this, 0, offset, model);
                            listener.onProgress(this, offset, model);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // A read of -1 with nothing dropped means the body is complete.
                    if (dropped == null) {
                        break;
                    }
                    if (retries >= MAX_RETRY) {
                        throw dropped;
                    }
                    retries++;
                    listener.onRetry(this, 0, RetryCause.CONNECTION_LOST, model);
                } finally {
                    // Runs after every connection, including a retry and the early return on
                    // cancel.
                    connection.disconnect();
                }
            }
        } catch (IOException e) {
            listener.onTaskEnd(this, EndCause.ERROR, e, model);
            return;
        }
        listener.onTaskEnd(this, EndCause.COMPLETED, null, model);
    }
}
