/*
 * fetch returns a deferred Observable, so nothing downloads until it is subscribed to. A download
 * failure reaches the subscriber's onError instead of the ad. An ad without a material, video info
 * or video URL passes through untouched. Downloads are written to a ".part" file and renamed only
 * when complete, so the cached name holds finished files only.
 */
package com.tapsdk.tapad.data;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Downloads an ad's video into the app's cache before the ad is handed out, so that it plays from
 * the local file.
 */
public class AdFetcher {

    /**
     * Where the video at videoUrl is cached. Android points java.io.tmpdir at the app's cache
     * directory.
     */
    public static File getCachedVideoFile(String videoUrl) {
        // The name is the hex of the URL's String hashCode. toHexString treats the value as
        // unsigned, so a hashCode of -1 gives "ffffffff.mp4" and 255 gives "ff.mp4".
        return new File(new File(System.getProperty("java.io.tmpdir"), "tapad_video"), Integer.toHexString(videoUrl.hashCode()) + ".mp4");
    }

    public Observable<AdInfo> fetch(final AdInfo adInfo) {
        // The ad is emitted only after its video, if any, is on disk.
        return Observable.fromCallable(new Callable<AdInfo>() {
            @Override
            public AdInfo call() throws Exception {
                if (adInfo.materialInfo != null && adInfo.materialInfo.videoInfo != null
                        && adInfo.materialInfo.videoInfo.videoUrl != null) {
                    download(adInfo.materialInfo.videoInfo.videoUrl);
                }
                return adInfo;
            }
        });
    }

    private void download(String videoUrl) throws IOException {
        File file = getCachedVideoFile(videoUrl);
        // Only the rename below creates this file, so its presence means a finished download and
        // the network is skipped.
        if (file.exists()) return;
        file.getParentFile().mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(videoUrl).openConnection();
        File part = new File(file.getPath() + ".part");
        try {
            int code = connection.getResponseCode();
            // A non-2xx status throws before any body is read, so no ".part" file is created.
            if (code < 200 || code >= 300) {
                throw new IOException("video download answered " + code);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The rename is the last step, so an interrupted copy never leaves a partial ".mp4"
            // behind.
            if (!part.renameTo(file)) throw new IOException("cannot cache " + file);
        } finally {
            // After a successful rename the ".part" no longer exists. After a failure, this
            // removes whatever was partly written.
            part.delete();
            connection.disconnect();
        }
    }
}
