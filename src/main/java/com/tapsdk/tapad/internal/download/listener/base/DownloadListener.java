package com.tapsdk.tapad.internal.download.listener.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tapsdk.tapad.internal.download.DownloadModel;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.listener.assist.ListenerAssist;
import com.tapsdk.tapad.internal.download.state.cause.EndCause;
import com.tapsdk.tapad.internal.download.state.info.DownloadInfo;
import com.tapsdk.tapad.internal.download.state.info.RetryCause;

import java.util.List;
import java.util.Map;

/**
 * What a DownloadTask reports, all on its own background thread, in this order: onTaskStart;
 * then for each connection onConnectStart and onConnectEnd; onInfoReady once the size is known;
 * onProgressBlock and onProgress as bytes arrive; onRetry before connecting again; onTaskEnd
 * last. The task has one block, index 0.
 */
public abstract class DownloadListener {

    public abstract void onTaskStart(@NonNull DownloadTask task);

    public abstract void onConnectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields);

    public abstract void onConnectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields);

    public abstract void onInfoReady(@NonNull DownloadTask task, @NonNull DownloadInfo info, boolean fromBreakpoint, @NonNull ListenerAssist.Model model);

    public abstract void onProgressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull DownloadModel blockInfo);

    public abstract void onProgress(@NonNull DownloadTask task, long currentOffset, @NonNull DownloadModel model);

    public abstract void onRetry(@NonNull DownloadTask task, int blockIndex, RetryCause cause, @NonNull DownloadModel model);

    public abstract void onTaskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull DownloadModel model);
}
