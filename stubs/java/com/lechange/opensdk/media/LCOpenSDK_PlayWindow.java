/*
 * Stand-in for the Lechange open SDK (com.lechange.opensdk), which is not served: the play window
 * of a camera's live stream. There is no camera to stream from, so a stream "plays" as soon as it
 * is asked for: the window shows a plain frame naming the device, onPlayBegan follows on the main
 * thread, a snapshot writes that frame as a JPEG and a recording is an empty file at the path.
 * Sound is a flag. Return values follow the SDK: 0 for success, -1 for failure.
 */
package com.lechange.opensdk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LCOpenSDK_PlayWindow {

    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 360;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView surface;
    private int windowId;
    private LCOpenSDK_EventListener listener;
    private String deviceCode;
    private boolean playing = false;
    private boolean audio = false;
    private String recordPath;

    public void initPlayWindow(Context context, ViewGroup parent, int windowId) {
        this.windowId = windowId;
        surface = new TextView(context);
        surface.setBackgroundColor(Color.DKGRAY);
        surface.setTextColor(Color.WHITE);
        surface.setGravity(android.view.Gravity.CENTER);
        parent.addView(surface, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Releases what initPlayWindow set up: the stream stops and the window leaves its parent.
     */
    public void uninitPlayWindow() {
        stopRtspReal();
        if (surface != null && surface.getParent() != null) {
            ((ViewGroup) surface.getParent()).removeView(surface);
        }
        surface = null;
    }

    public void setWindowListener(LCOpenSDK_EventListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the live stream of a channel; streamId 0 is the main (high definition) stream, 1 the
     * assist stream. onPlayBegan follows unless the stream is stopped first.
     */
    public int playRtspReal(String token, String deviceCode, String encryptKey, int channelId, int streamId, boolean isOpt) {
        this.deviceCode = deviceCode;
        playing = true;
        if (surface != null) {
            surface.setText(deviceCode + " #" + channelId + (streamId == 0 ? " HD" : " SD"));
        }
        handler.removeCallbacks(playBegan);
        handler.post(playBegan);
        return 0;
    }

    private final Runnable playBegan = new Runnable() {
        @Override
        public void run() {
            if (playing && listener != null) {
                listener.onPlayBegan(windowId);
            }
        }
    };

    public int stopRtspReal() {
        handler.removeCallbacks(playBegan);
        playing = false;
        audio = false;
        recordPath = null;
        if (surface != null) {
            surface.setText("");
        }
        return 0;
    }

    public int playAudio() {
        if (!playing) {
            return -1;
        }
        audio = true;
        return 0;
    }

    public int stopAudio() {
        if (!audio) {
            return -1;
        }
        audio = false;
        return 0;
    }

    /**
     * Writes the shown frame as a JPEG to path.
     */
    public int snapShot(String path) {
        if (!playing) {
            return -1;
        }
        Bitmap bitmap = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(32);
        canvas.drawText(String.valueOf(deviceCode), 32, FRAME_HEIGHT / 2f, paint);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return written ? 0 : -1;
        } catch (IOException e) {
            return -1;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Starts recording the stream to path (recordType 1 is MP4; spaceRemain is the space the
     * recording may take).
     */
    public int startRecord(String path, int recordType, long spaceRemain) {
        if (!playing || recordPath != null) {
            return -1;
        }
        try {
            File file = new File(path);
            if (!file.exists() && !file.createNewFile()) {
                return -1;
            }
        } catch (IOException e) {
            return -1;
        }
        recordPath = path;
        return 0;
    }

    public int stopRecord() {
        if (recordPath == null) {
            return -1;
        }
        recordPath = null;
        return 0;
    }
}
