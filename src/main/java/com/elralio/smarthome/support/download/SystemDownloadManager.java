package com.elralio.smarthome.support.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Hands a download to the system's DownloadManager, which fetches it in the background, shows
 * its progress in the notifications and keeps it in the public Downloads folder.
 */
public class SystemDownloadManager {

    private static final String MIME_TYPE_APK = "application/vnd.android.package-archive";

    /**
     * Downloads the installation package at url into Downloads under fileName (e.g.
     * "/SmartHome-1.2.0.apk"); the finished download stays in the notifications so that a tap
     * installs it.
     */
    public static void downloadApk(Context context, String url, String fileName) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(MIME_TYPE_APK);
        request.setTitle(fileName.replace("/", ""));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        downloadManager.enqueue(request);
    }
}
