/*
 * Plain stand-in for the Wulian WebRTC video view (an OpenGL surface in the real SDK): a View on
 * which IPCController draws the call's video. There is no real stream here: while a call's video
 * comes in, the view shows a dark frame with the camera's id; otherwise it shows its background.
 */
package com.wulian.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ViEAndroidGLES20 extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String videoSource;

    public ViEAndroidGLES20(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
    }

    /** Called by IPCController: the camera whose video this view shows now, null when none. */
    public void setVideoSource(String cameraId) {
        videoSource = cameraId;
        invalidate();
    }

    public String getVideoSource() {
        return videoSource;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (videoSource != null) {
            canvas.drawColor(Color.rgb(32, 32, 32));
            canvas.drawText(videoSource, getWidth() / 2f, getHeight() / 2f, paint);
        }
    }
}
