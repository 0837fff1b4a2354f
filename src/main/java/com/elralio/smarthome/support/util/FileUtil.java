package com.elralio.smarthome.support.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.elralio.smarthome.base.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Folders of the app's own files: snapshots, recorded videos, the last frame of each camera and a
 * temporary folder. They live in the app's external files folder when there is one, else in its
 * internal one, and are created on first use.
 */
public class FileUtil {
    private static final String SNAPSHOT = "snapshot";
    private static final String MOVIES = "movies";
    private static final String LAST_FRAME = "lastframe";
    private static final String TEMP = "temp";

    public static String getSnapshotPath() {
        return getDirectory(SNAPSHOT);
    }

    public static String getMoviesPath() {
        return getDirectory(MOVIES);
    }

    public static String getLastFramePath() {
        return getDirectory(LAST_FRAME);
    }

    public static String getTempDirectoryPath() {
        return getDirectory(TEMP);
    }

    /**
     * Writes the bitmap as JPEG (quality 100) to dir/filename, creating dir if needed. Returns
     * whether the file was written.
     */
    public static boolean saveBitmapToJpeg(Bitmap bitmap, String dir, String filename) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        File file = new File(folder, filename);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String getDirectory(String name) {
        Context context = MainApplication.getApplication();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
