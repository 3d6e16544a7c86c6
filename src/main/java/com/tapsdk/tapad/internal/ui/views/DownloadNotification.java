/*
 * Shows and updates a system notification for an ad's APK download by listening to the download
 * task's callbacks. setupNotification must run before any callback, because it creates the
 * manager, the builder and, for the custom layout, the RemoteViews that every later step writes
 * into. onTaskStart posts the first notification under a fresh id and loads the ad icon in the
 * background. onInfoReady and onProgress then update the progress, and onTaskEnd broadcasts the
 * result to ApkNotificationReceiver and turns the notification into a tappable final state. A
 * static map keyed by package name, shared by all instances, keeps at most one notification per
 * package.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.DownloadModel;
import com.tapsdk.tapad.internal.download.listener.base.DownloadListener;
import com.tapsdk.tapad.internal.download.listener.assist.ListenerAssist;
import com.tapsdk.tapad.internal.download.state.cause.EndCause;
import com.tapsdk.tapad.internal.download.state.info.DownloadInfo;
import com.tapsdk.tapad.internal.download.state.info.RetryCause;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.DeviceUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadNotification extends DownloadListener {

    private final Context context;
    private final AdInfo adInfo;
    /**
     * Chosen once in the constructor; every update writes either to remoteViews (true) or to the
     * builder's standard fields (false).
     */
    private final boolean customLayout;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private RemoteViews remoteViews;
    /**
     * Set by onTaskStart. onProgress and onTaskEnd call onTaskStart themselves when it has not
     * run, so an id and icon exist before they notify.
     */
    private volatile boolean started = false;
    /**
     * Divisor that keeps progress values within int range; it stays 1 unless onInfoReady sees a
     * total longer than Integer.MAX_VALUE.
     */
    private int progressScale = 1;
    /**
     * 0 means no notification has been posted yet, and showError checks for this before notifying.
     */
    private int notifyId = 0;

    public static final String CHANNEL_ID = "TapAdNotificationChannelID";
    /**
     * Maps an ad's package name to the id of its latest notification, across all instances.
     */
    private static final ConcurrentHashMap<String, Integer> taskIds = new ConcurrentHashMap<>();
    /**
     * The first id handed out is 1, because addAndGet increments before returning, so every posted
     * id is positive.
     */
    private static final AtomicInteger taskIdCounter = new AtomicInteger(0);

    public DownloadNotification(Context context, @NonNull AdInfo adInfo) {
        this.context = context.getApplicationContext();
        this.adInfo = adInfo;
        this.customLayout = shouldUseCustomLayout();
    }

    /**
     * The custom layout is used unless DeviceUtils reports a limited-notification ROM running API
     * 27 (O_MR1), or a notification-style ROM.
     */
    private boolean shouldUseCustomLayout() {
        return !((DeviceUtils.isLimitedNotificationRom() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) || DeviceUtils.isNotificationStyleRom());
    }

    public synchronized void setupNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from O onward; clearing the channel sound keeps the frequent
        // progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID, "TapAdNotification", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        // Alerting only once keeps repeated notify calls on the same id quiet.
        builder.setDefaults(Notification.DEFAULT_LIGHTS)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        // The standard layout is marked ongoing so the user cannot swipe it away mid-download.
        if (!customLayout) {
            builder.setOngoing(true);
        } else {
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.tapad_notification_content);
            builder.setCustomContentView(remoteViews);
        }
    }

    /**
     * Does nothing unless cancel is true and a notification has been posted. Otherwise it replaces
     * the progress with the error text and reposts under the same id; setProgress(0, 0, false)
     * removes the bar in the standard layout.
     */
    public void showError(boolean cancel) {
        if (!cancel || notifyId <= 0) {
            return;
        }
        if (customLayout) {
            remoteViews.setViewVisibility(R.id.pb_progress, View.GONE);
            remoteViews.setTextViewText(R.id.tv_content, context.getString(R.string.tapad_download_error));
        } else {
            builder.setContentText(context.getString(R.string.tapad_download_error));
            builder.setProgress(0, 0, false);
        }
        notificationManager.notify(notifyId, builder.build());
    }

    @Override
    public void onTaskStart(@NonNull DownloadTask task) {
        started = true;

        int smallIconId = PackageUtils.getIconResId(context);
        // Falls back to the bundled icon when the app icon id is not positive.
        if (smallIconId <= 0) {
            smallIconId = R.drawable.tapad_temp_icon;
        }

        if (!customLayout) {
            builder.setOngoing(true);
            // Shows an indeterminate bar until onInfoReady or onProgress supplies the lengths.
            builder.setProgress(0, 0, true);
        }
        builder.setSmallIcon(smallIconId);
        builder.setAutoCancel(false);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());

        //同一应用包只保留一个通知，先取消旧的通知
        Integer oldTaskId = taskIds.get(adInfo.materialInfo.packageName);
        if (oldTaskId != null) {
            TapADLogger.d("NotificationActivity find ad oldTaskId = " + oldTaskId);
            notificationManager.cancel(oldTaskId);
            taskIds.remove(adInfo.materialInfo.packageName);
        }
        // Each start gets a new id even for the same package. For example, the first start in a
        // process gets 1 and a later start for that package gets 2, after id 1 is cancelled above.
        notifyId = taskIdCounter.addAndGet(1);
        taskIds.put(adInfo.materialInfo.packageName, notifyId);
        TapADLogger.d("NotificationActivity taskStart id = " + notifyId + " apk = " + adInfo.materialInfo.packageName);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the in-progress notification through a "clear all".
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notifyId, notification);

        // Fetches the icon on the io scheduler and applies it on the main thread. A failed fetch
        // or a null bitmap emits nothing and only completes, so the notification keeps just its
        // small icon.
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                    try {
                        InputStream inputStream = new URL(adInfo.materialInfo.iconUrl).openStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        if (bitmap != null) {
                            emitter.onNext(bitmap);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        TapADLogger.d("load notification game icon fail " + ex.getMessage());
                    }
                    emitter.onComplete();
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Bitmap>() {
                @Override
                public void accept(Bitmap bitmap) {
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap);
                        // Reposts under the same id; because of setOnlyAlertOnce, this update does
                        // not alert again.
                        notificationManager.notify(notifyId, builder.build());
                    }
                }
            });
    }

    @Override
    public void onTaskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable final Exception realCause, @NonNull DownloadModel model) {
        // An end that arrives without a start still gets an id and an initial notification first.
        if (!started) {
            this.onTaskStart(task);
        }

        Intent broadcastIntent = new Intent(context, ApkNotificationReceiver.class);
        broadcastIntent.putExtra("ad", adInfo);
        // The result is 1 for COMPLETED and 0 otherwise, and the reason is empty on success or
        // when there is no exception.
        broadcastIntent.putExtra("download_result", cause == EndCause.COMPLETED ? 1 : 0);
        broadcastIntent.putExtra("reason", cause == EndCause.COMPLETED ? "" : realCause != null ? realCause.getMessage() : "");
        if (task.getFile() != null) {
            broadcastIntent.putExtra("filePath", task.getFile().getAbsolutePath());
        }
        context.sendBroadcast(broadcastIntent);

        TapADLogger.d("NotificationActivity taskEnd " + cause + " id = " + notifyId);
        // No longer ongoing, and auto-cancel removes the notification once it is tapped.
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        if (customLayout) {
            remoteViews.setTextViewText(R.id.tv_title, adInfo.materialInfo.title);
            remoteViews.setTextViewText(R.id.tv_sub_title, "");
            remoteViews.setTextViewText(R.id.tv_content, cause == EndCause.COMPLETED ? context.getString(R.string.tapad_download_complete) : context.getString(R.string.tapad_download_error));
            remoteViews.setTextViewText(R.id.tv_sub_content, "");
            remoteViews.setViewVisibility(R.id.pb_progress, View.GONE);
        } else {
            builder.setContentTitle(adInfo.materialInfo.title);
            builder.setProgress(0, 0, false);
            builder.setContentText(cause == EndCause.COMPLETED ? context.getString(R.string.tapad_download_complete) : context.getString(R.string.tapad_download_error));
        }
        Intent resultIntent = new Intent(context, ApkNotificationReceiver.class);
        resultIntent.putExtra("ad", adInfo);
        resultIntent.putExtra("notifyId", notifyId);
        if (task.getFile() != null) {
            resultIntent.putExtra("filePath", task.getFile().getAbsolutePath());
        }
        // This intent encodes success as 0 on completion and -1 otherwise, unlike download_result
        // in the broadcast above.
        resultIntent.putExtra("success", cause == EndCause.COMPLETED ? 0 : -1);
        // Using notifyId as the request code gives each notification its own PendingIntent, while
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id is reused. FLAG_IMMUTABLE is
        // added only on M and above, where it exists.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, resultIntent, flag);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // Here no-clear is added to the builder's flags with |=, while the start and progress
        // paths assign it with =.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notifyId, notification);
    }

    /**
     * Connection, block and retry events leave the notification unchanged.
     */
    @Override
    public void onConnectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
    }

    @Override
    public void onProgress(@NonNull DownloadTask task, long currentOffset, @NonNull DownloadModel model) {
        TapADLogger.d("NotificationActivity  progress " + currentOffset + " id = " + notifyId);
        if (!started) {
            this.onTaskStart(task);
        }
        // Uses 1 as the total when the task has no info yet.
        long totalLength = task.getInfo() == null ? 1L : task.getInfo().getTotalLength();
        // Remaining bytes are divided by a speed of at least 1. For example, a 10,000,000-byte
        // total at offset 4,000,000 and 500,000 B/s gives 12 seconds.
        int leftSec = (int) ((totalLength - currentOffset) / Math.max(model.getBytesPerSecond(), 1L));
        String downloading = context.getString(R.string.tapad_downloading) + " " + adInfo.materialInfo.title;
        if (customLayout) {
            remoteViews.setTextViewText(R.id.tv_title, downloading);
            // Percentage in long arithmetic; with the numbers above this is 4,000,000 * 100 /
            // 10,000,000 = 40%.
            remoteViews.setTextViewText(R.id.tv_sub_title, (currentOffset * 100 / totalLength) + "%");
            // Both values are divided by progressScale so the int casts stay in range.
            remoteViews.setProgressBar(R.id.pb_progress, (int) (totalLength / progressScale), (int) (currentOffset / progressScale), false);
            remoteViews.setTextViewText(R.id.tv_content, model.getSpeedText());
            remoteViews.setTextViewText(R.id.tv_sub_content, context.getString(R.string.tapad_download_last_duration) + " " + leftSec + context.getString(R.string.tapad_str_seconds));
        } else {
            builder.setContentTitle(downloading);
            builder.setProgress((int) (totalLength / progressScale), (int) (currentOffset / progressScale), false);
            builder.setContentInfo((currentOffset * 100 / totalLength) + "%");
            builder.setContentText(context.getString(R.string.tapad_download_last_duration) + " " + leftSec + context.getString(R.string.tapad_str_seconds));
        }
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notifyId, notification);
    }

    @Override
    public void onProgressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull DownloadModel blockInfo) {
    }

    @Override
    public void onInfoReady(@NonNull DownloadTask task,
                            @NonNull DownloadInfo info,
                            boolean fromBreakpoint,
                            @NonNull ListenerAssist.Model model) {
        TapADLogger.d("NotificationActivity infoReady " + info + " id = " + notifyId);
        //进度值超出int范围时按比例缩放
        if (info.getTotalLength() > Integer.MAX_VALUE) {
            // For example, a 5,000,000,000-byte total gives 5,000,000,000 / 2,147,483,647 = 2,
            // plus 1 = 3, so the max becomes about 1,666,666,666.
            progressScale = Math.max((int) (info.getTotalLength() / Integer.MAX_VALUE) + 1, 1);
        }
        if (!customLayout) {
            // Still indeterminate here; the next onProgress call switches the bar to determinate.
            builder.setProgress((int) (info.getTotalLength() / progressScale), (int) (info.getTotalOffset() / progressScale), true);
        } else {
            remoteViews.setProgressBar(R.id.pb_progress, (int) (info.getTotalLength() / progressScale), (int) (info.getTotalOffset() / progressScale), true);
        }
        notificationManager.notify(notifyId, builder.build());
    }

    @Override
    public void onConnectEnd(@NonNull DownloadTask task,
                             int blockIndex,
                             int responseCode,
                             @NonNull Map<String, List<String>> requestHeaderFields) {
    }

    @Override
    public void onRetry(@NonNull DownloadTask task, int blockIndex, RetryCause cause, @NonNull DownloadModel model) {
    }


}
