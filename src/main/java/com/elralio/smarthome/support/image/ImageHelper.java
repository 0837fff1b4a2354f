package com.elralio.smarthome.support.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elralio.smarthome.support.util.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image files prepared for upload.
 */
public class ImageHelper {
    /**
     * Avatars are scaled down until their longer side is at most this many pixels.
     */
    private static final int AVATAR_MAX_SIDE = 480;
    private static final int AVATAR_QUALITY = 80;

    /**
     * Writes the image at path as a JPEG no larger than AVATAR_MAX_SIDE on its longer side and
     * returns the new file's path; the original path when the image can't be read or written.
     */
    public static String compressAvatar(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        if (longer <= 0) {
            return path;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= AVATAR_MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        float scale = (float) AVATAR_MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        String compressPath = FileUtil.getTempDirectoryPath() + "/avatarCompress.jpg";
        try (FileOutputStream out = new FileOutputStream(compressPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, AVATAR_QUALITY, out);
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
        return compressPath;
    }
}
