package com.tapsdk.tapad.internal;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Takes DownloadNotification's intents. A tap on a finished download's notification (success 0)
 * opens the installer on its file and clears that notification; the end-of-download broadcast,
 * which has no success extra, needs nothing here.
 */
public class ApkNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("success", -1) != 0) {
            return;
        }
        String filePath = intent.getStringExtra("filePath");
        if (filePath != null) {
            DownloadPresenter.openInstaller(context, new File(filePath));
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(intent.getIntExtra("notifyId", 0));
    }
}
