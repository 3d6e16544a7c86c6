/*
 * Robolectric tests of the download and open flow behind a banner's interaction button. Each test
 * serves download.json, loads a banner for a space id, shows it on the activity and keeps the
 * portrait interaction button. A click either starts a download, whose progress appears both in
 * the banner and in a notification, or launches an app that is already installed. Notifications
 * are read by inflating the first posted notification's RemoteViews. Started activities, such as
 * the installer, are read back from the shadow activity.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdNativeImpl;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.AdServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadPresenterTest {
    private AdServer server;
    private Activity activity;
    private NotificationManager notifications;
    /**
     * Set by onBannerAdLoad; show polls until it is non-null.
     */
    private TapBannerAd banner;
    /**
     * Taken from the activity after the banner is shown, since the banner's views only exist there
     * after show(activity, 0, 0).
     */
    private TextView button;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer("download.json");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * onError is left empty, so a failed load shows up as the ten-second timeout in idleUntil, not
     * as an error message.
     */
    private void show(long spaceId) throws Exception {
        AdRequest request = TestSupport.request(spaceId);
        new TapAdNativeImpl(activity, new TapAdConfig(server.getBaseUrl())).loadBannerAd(request, new TapAdNative.BannerAdListener() {
            public void onError(int code, String message) { }
            public void onBannerAdLoad(TapBannerAd ad) { banner = ad; }
        });
        TestSupport.idleUntil(() -> banner != null);
        banner.show(activity, 0, 0);
        button = activity.findViewById(R.id.portraitInteractionTextView);
    }

    /**
     * Inflates the first notification's content view into a throwaway parent so its text and
     * progress can be read. With no notification, it returns a bare TextView, on which the
     * tv_content lookup finds nothing.
     */
    private View notice() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.isEmpty() ? new TextView(activity) : all.get(0).contentView.apply(activity, new FrameLayout(activity));
    }

    /**
     * Returns "" while no notification exists, so polling status() is valid before anything has
     * been posted.
     */
    private String status() {
        TextView content = notice().findViewById(R.id.tv_content);
        return content == null ? "" : content.getText().toString();
    }

    @Test
    public void downloadShowsProgressThenOpensInstaller() throws Exception {
        show(1);
        assertEquals("Download", button.getText().toString());
        button.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.portraitDownloadFrameLayout).getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        TestSupport.idleUntil(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("Install", button.getText().toString());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.portraitDownloadProgressBar)).getProgress());
        // On completion an ACTION_VIEW installer starts, and its file must match download-app.apk
        // byte for byte.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        File apk = new File(installer.getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/files/download-app.apk").toPath()), Files.readAllBytes(apk.toPath()));

        assertEquals("Download complete, tap to install", status());
        ProgressBar bar = notice().findViewById(R.id.pb_progress);
        // The notification's bar counts bytes, so its progress must equal the file length.
        assertEquals(apk.length(), bar.getProgress());
        // Tapping the notification must clear it and start the installer again on the same file.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        TestSupport.idleUntil(() -> shadowOf(notifications).size() == 0);
        assertEquals(installer.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void detachedBannerLeavesDownloadToNotification() throws Exception {
        show(1);
        button.performClick();
        banner.dispose();
        TestSupport.idleUntil(() -> status().startsWith("Download complete"));
        assertEquals(View.GONE, button.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedDownloadOffersDownloadAgainAndItsNotificationClears() throws Exception {
        show(2);
        button.performClick();
        TestSupport.idleUntil(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("Download", button.getText().toString());
        assertEquals("Download failed", status());
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        TestSupport.idleUntil(() -> shadowOf(notifications).size() == 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installedAppOpens() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        ComponentName main = new ComponentName(info.packageName, "Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        show(1);
        assertEquals("Open", button.getText().toString());
        button.performClick();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void privacyAndPermissionsOpen() throws Exception {
        show(1);
        activity.findViewById(R.id.portraitPrivacyTextView).performClick();
        assertEquals(server.getBaseUrl() + "/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.portraitPermissionTextView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Camera", dialog.getListView().getAdapter().getItem(0));
    }
}
