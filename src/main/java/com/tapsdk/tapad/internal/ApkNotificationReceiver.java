package com.tapsdk.tapad.internal;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Takes DownloadNotification's intents. A tap on a finished download's notification (success 0)
 * opens the installer on its file and clears that notification; a tap on a failed one (success
 * -1) only clears it. The end-of-download broadcast, which has no success extra, needs nothing
 * here.
 */
public class ApkNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int success = intent.getIntExtra("success", 1);
        if (success > 0) {
            return;
        }
        String filePath = intent.getStringExtra("filePath");
        if (success == 0 && filePath != null) {
            DownloadPresenter.openInstaller(context, new File(filePath));
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(intent.getIntExtra("notifyId", 0));
    }
}
