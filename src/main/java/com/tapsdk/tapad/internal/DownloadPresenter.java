/*
 * Dispatches a view's actions to a download or an install and turns the download's background
 * callbacks into main-thread view calls. execute routes each action by type. download builds a
 * notification and a DownloadTask for the ad, sets STARTED and subscribes. TaskListener runs on
 * the task's io thread: it hands every callback to the notification first, then posts the
 * view-facing part to mainHandler, where downloadState and progress are written. install looks for
 * the file and starts the installer intent. Every view call checks listener for null, because
 * detaching clears it while downloads may still be running.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tapsdk.tapad.internal.download.DownloadModel;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.listener.assist.ListenerAssist;
import com.tapsdk.tapad.internal.download.state.cause.EndCause;
import com.tapsdk.tapad.internal.download.state.info.DownloadInfo;
import com.tapsdk.tapad.internal.download.state.info.RetryCause;
import com.tapsdk.tapad.internal.ui.views.DownloadNotification;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * Downloads an ad's APK and opens the installer on it for a view. Actions are executed on the
 * main thread, and every DownloadListener call is made there. Each download shows in its own
 * DownloadNotification.
 */
public class DownloadPresenter {

    /**
     * DEFAULT holds before any download and again after a canceled one. STARTED is set as soon as
     * download is called, before the task reports anything. ERROR follows a failed task or a
     * failed subscription.
     */
    public enum DownloadState {
        DEFAULT,
        STARTED,
        ERROR,
        /**
         * The APK is on disk, ready to install.
         */
        COMPLETE
    }

    /**
     * What a view hears of its downloads; it overrides the calls it needs.
     */
    public abstract static class DownloadListener {
        public void onDownloadStart() {
        }

        /**
         * @param progress percent of the file on disk, 0 to 100
         */
        public void onDownloadProgress(int progress) {
        }

        public void onDownloadComplete() {
        }

        public void onDownloadError() {
        }

        /**
         * getDownloadState has changed.
         */
        public void onStateChanged() {
        }

        /**
         * The system's installer has opened on the APK.
         */
        public void onInstallSuccess() {
        }

        public void onInstallFail() {
        }

        /**
         * The connection dropped and the download waits to connect again.
         */
        public void onDownloadPaused() {
        }

        public void onDownloadResumed() {
        }

        public void onDownloadCancel() {
        }
    }

    /**
     * Downloads the APK at the ad's btnInteractionInfo URI to ApkFiles.getApkFile.
     */
    public static class DownloadAction implements PresenterAction {
        final AdInfo adInfo;

        public DownloadAction(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    /**
     * Downloads the APK again from the start, as DownloadAction does.
     */
    public static class RetryAction extends DownloadAction {
        public RetryAction(AdInfo adInfo) {
            super(adInfo);
        }
    }

    /**
     * Opens the system's package installer on the downloaded APK.
     */
    public static class InstallAction implements PresenterAction {
        final AdInfo adInfo;

        public InstallAction(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null once the view has detached.
     */
    private DownloadListener listener;
    /**
     * Written only on the main thread, by download and by the Runnables that TaskListener posts,
     * so the view can read it there without locking.
     */
    private DownloadState downloadState = DownloadState.DEFAULT;
    private int progress = 0;

    public DownloadPresenter(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    /**
     * Percent of the current or last download on disk, 0 to 100.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * RetryAction extends DownloadAction, so it takes the download branch. An action of any other
     * type does nothing.
     */
    public void execute(PresenterAction action) {
        if (action instanceof DetachAction) {
            // Running downloads keep going after a detach: their callbacks still update the
            // notification, the state and the progress, but each view call is skipped.
            listener = null;
        } else if (action instanceof InstallAction) {
            install(((InstallAction) action).adInfo);
        } else if (action instanceof DownloadAction) {
            download(((DownloadAction) action).adInfo);
        }
    }

    private void download(AdInfo adInfo) {
        // Each call builds its own notification, task and TaskListener, while state and progress
        // are presenter fields shared by every download it has started.
        final DownloadNotification notification = new DownloadNotification(context, adInfo);
        notification.setupNotification();
        DownloadTask task = new DownloadTask(adInfo.btnInteractionInfo.uri, ApkFiles.getApkFile(context, adInfo));
        // Reset before STARTED is announced, so a view that reads getProgress in onStateChanged
        // sees 0 rather than the last download's percent.
        progress = 0;
        setState(DownloadState.STARTED);
        // enqueue runs the task on an io thread; observeOn brings the completion and error
        // callbacks back to the main thread, where setState and the listener may be touched.
        task.enqueue(new TaskListener(notification))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action() {
                // Completion needs no work here, because the task has already reported its end,
                // COMPLETED included, through TaskListener.onTaskEnd.
                @Override
                public void run() {
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    // Something other than the connection or the file failed, so the task could
                    // not report its end.
                    TapADLogger.d("download fail " + throwable);
                    notification.showError(true);
                    setState(DownloadState.ERROR);
                    if (listener != null) {
                        listener.onDownloadError();
                    }
                }
            });
    }

    private void install(AdInfo adInfo) {
        // install does not consult downloadState; the file check in openInstaller is its only
        // guard. Opening the installer leaves downloadState unchanged.
        boolean opened = openInstaller(context, ApkFiles.getApkFile(context, adInfo));
        if (listener != null) {
            if (opened) {
                listener.onInstallSuccess();
            } else {
                listener.onInstallFail();
            }
        }
    }

    /**
     * Opens the system's package installer on file; false when the file is missing or no
     * installer can be started.
     */
    static boolean openInstaller(Context context, File file) {
        // A missing file is reported as a failure without starting anything, for example when
        // install is tapped before any download has written the APK.
        if (!file.exists()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The APK MIME type is what routes this intent to the package installer.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK is needed because context need not be an Activity, and starting an activity
        // from any other context without it throws. The read grant lets the installer open the
        // file.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Success means only that an activity started; whether the user finishes the install
            // is not known here.
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            // No installer, or a system that refuses file URIs between apps.
            TapADLogger.d("open installer fail " + e.getMessage());
            return false;
        }
    }

    /**
     * The view is notified on every call, even when state equals the current one.
     */
    private void setState(DownloadState state) {
        downloadState = state;
        if (listener != null) {
            listener.onStateChanged();
        }
    }

    /**
     * Hands each of the task's callbacks to the download's notification, then tells the view on
     * the main thread. Runs on the task's thread.
     */
    private class TaskListener extends com.tapsdk.tapad.internal.download.listener.base.DownloadListener {
        private final DownloadNotification notification;
        /**
         * Starts at -1, so the very first onProgress, even at 0 percent, differs from it and
         * reaches the view.
         */
        private int lastPercent = -1;
        /**
         * Both fields are touched only on the task's thread and need no locking; progress and
         * state, by contrast, are written inside posted Runnables.
         */
        private boolean retrying = false;

        TaskListener(DownloadNotification notification) {
            this.notification = notification;
        }

        @Override
        public void onTaskStart(@NonNull DownloadTask task) {
            // The notification gets every callback directly on the task's thread; only the
            // view-facing calls are posted to the main thread.
            notification.onTaskStart(task);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDownloadStart();
                    }
                }
            });
        }

        @Override
        public void onConnectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
            notification.onConnectStart(task, blockIndex, requestHeaderFields);
        }

        @Override
        public void onConnectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
            notification.onConnectEnd(task, blockIndex, responseCode, responseHeaderFields);
        }

        @Override
        public void onInfoReady(@NonNull DownloadTask task, @NonNull DownloadInfo info, boolean fromBreakpoint, @NonNull ListenerAssist.Model model) {
            notification.onInfoReady(task, info, fromBreakpoint, model);
        }

        @Override
        public void onProgressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull DownloadModel blockInfo) {
            notification.onProgressBlock(task, blockIndex, currentBlockOffset, blockInfo);
        }

        @Override
        public void onProgress(@NonNull DownloadTask task, long currentOffset, @NonNull DownloadModel model) {
            notification.onProgress(task, currentOffset, model);
            // Set by onRetry and cleared by the first bytes on the new connection.
            // onDownloadResumed is therefore posted once per reconnection, and not at all if the
            // reconnect fails before reading.
            if (retrying) {
                retrying = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDownloadResumed();
                        }
                    }
                });
            }
            // getInfo is already set here, because the task creates it after the first answer and
            // before reading any body.
            long totalLength = task.getInfo().getTotalLength();
            // Only whole-percent changes reach the view.
            final int percent = totalLength > 0 ? (int) (currentOffset * 100 / totalLength) : 0;
            // With 8192-byte reads, a 10,485,760-byte file gives about 1280 onProgress calls but
            // at most 101 posts.
            if (percent != lastPercent) {
                lastPercent = percent;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // percent is captured as final, so each Runnable writes its own call's
                        // value even if later calls have already run.
                        progress = percent;
                        if (listener != null) {
                            listener.onDownloadProgress(percent);
                        }
                    }
                });
            }
        }

        @Override
        public void onRetry(@NonNull DownloadTask task, int blockIndex, RetryCause cause, @NonNull DownloadModel model) {
            notification.onRetry(task, blockIndex, cause, model);
            // Set before posting, so the next onProgress on this same thread sees it.
            retrying = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDownloadPaused();
                    }
                }
            });
        }

        @Override
        public void onTaskEnd(@NonNull DownloadTask task, @NonNull final EndCause cause, @Nullable Exception realCause, @NonNull DownloadModel model) {
            notification.onTaskEnd(task, cause, realCause, model);
            TapADLogger.d("download end " + cause + " " + realCause);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // COMPLETED forces progress to 100 even when the percent never moved, as with
                    // an unknown length.
                    if (cause == EndCause.COMPLETED) {
                        progress = 100;
                        setState(DownloadState.COMPLETE);
                        if (listener != null) {
                            listener.onDownloadComplete();
                        }
                    } else if (cause == EndCause.ERROR) {
                        setState(DownloadState.ERROR);
                        if (listener != null) {
                            listener.onDownloadError();
                        }
                    } else {
                        // CANCELED returns to DEFAULT, the same state as before any download.
                        setState(DownloadState.DEFAULT);
                        if (listener != null) {
                            listener.onDownloadCancel();
                        }
                    }
                }
            });
        }
    }
}
