/*
 * Stand-in for the Lechange open SDK (com.lechange.opensdk), which is not served: the two-way talk
 * with a camera. There is no camera to talk to, so a talk opens as soon as it is asked for: the
 * listener hears code "4" (talk open) on the main thread, unless the talk is stopped first.
 */
package com.lechange.opensdk.media;

import android.os.Handler;
import android.os.Looper;

import com.lechange.opensdk.listener.LCOpenSDK_TalkerListener;

public class LCOpenSDK_Talk {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static LCOpenSDK_TalkerListener listener;

    private static final Runnable talkOpened = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTalkResult("4", 0);
            }
        }
    };

    public static void setListener(LCOpenSDK_TalkerListener talkerListener) {
        listener = talkerListener;
    }

    public static int playTalk(String token, String deviceCode, String encryptKey, boolean isOpt) {
        handler.removeCallbacks(talkOpened);
        handler.post(talkOpened);
        return 0;
    }

    public static int stopTalk() {
        handler.removeCallbacks(talkOpened);
        return 0;
    }
}
