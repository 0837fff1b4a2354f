/*
 * Plain stand-in for the Wulian IPC SDK (rtcv2), a camera maker's SDK that is not served: only
 * what the camera lock screen calls. It keeps the SDK's steps and their order (initialise, register
 * the SIP account, call the camera, render, close) without any network: a call to a camera succeeds
 * once an account is registered, its video "arrives" at once at a nominal rate, and frames are
 * captured from the render view. Results and events come on the main thread, the events on the
 * default EventBus as the real SDK posts them.
 */
package com.wulian.sdk.android.ipc.rtcv2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.wulian.sdk.android.ipc.rtcv2.message.IPCCallStateMsgEvent;
import com.wulian.sdk.android.ipc.rtcv2.message.IPCOnReceivedMsgEvent;
import com.wulian.sdk.android.ipc.rtcv2.message.IPCVideoFrameMsgEvent;
import com.wulian.sdk.android.ipc.rtcv2.message.messagestate.MsgCallState;
import com.wulian.sdk.android.ipc.rtcv2.message.messagestate.MsgReceivedType;
import com.wulian.sdk.android.ipc.rtcv2.utils.IPCGetFrameFunctionType;
import com.wulian.webrtc.ViEAndroidGLES20;

import org.greenrobot.eventbus.EventBus;

public class IPCController {
    /** Bytes per second that a stand-in call "receives". */
    private static final long NOMINAL_RATE = 200 * 1000;
    private static final int FAILED = -1;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static boolean initialized;
    private static String account;
    private static ViEAndroidGLES20 renderView;
    private static String renderFlag;
    private static String callCameraId;
    private static long callStart;

    /** Starts the RTC engine. */
    public static void initRTCAsync(IPCResultCallBack callBack) {
        initialized = true;
        result(callBack, 0);
    }

    /** Registers the SIP account suid with its password at sipDomain; fails before initRTCAsync. */
    public static void registerAccountAsync(IPCResultCallBack callBack, String suid, String password, String sipDomain) {
        if (!initialized || TextUtils.isEmpty(suid) || TextUtils.isEmpty(password) || TextUtils.isEmpty(sipDomain)) {
            result(callBack, FAILED);
            return;
        }
        account = suid + "@" + sipDomain;
        result(callBack, 0);
    }

    /** The view that shows the video, null to detach it. */
    public static void setRender(String tag, ViEAndroidGLES20 view) {
        if (renderView != null && renderView != view) {
            renderView.setVideoSource(null);
        }
        renderView = view;
        if (renderView != null && callCameraId != null) {
            renderView.setVideoSource(callCameraId);
        }
    }

    /** Which device's stream the render view shows. */
    public static void setRenderFlag(String flag) {
        renderFlag = flag;
    }

    public static String getRenderFlag() {
        return renderFlag;
    }

    /**
     * Calls camera cameraId at deviceDomain: fails without a registered account; otherwise the call
     * is established and its video comes in (IPCCallStateMsgEvent STATE_ESTABLISHED, then
     * STATE_VIDEO_INCOMING).
     */
    public static void makeCallAsync(IPCResultCallBack callBack, final String cameraId, String deviceDomain) {
        if (account == null || TextUtils.isEmpty(cameraId) || TextUtils.isEmpty(deviceDomain)) {
            result(callBack, FAILED);
            return;
        }
        callCameraId = cameraId;
        callStart = SystemClock.elapsedRealtime();
        result(callBack, 0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.equals(cameraId, callCameraId)) {
                    return;
                }
                EventBus.getDefault().post(new IPCCallStateMsgEvent(MsgCallState.STATE_ESTABLISHED.getId()));
                if (renderView != null) {
                    renderView.setVideoSource(cameraId);
                }
                EventBus.getDefault().post(new IPCCallStateMsgEvent(MsgCallState.STATE_VIDEO_INCOMING.getId()));
            }
        });
    }

    /** Ends every call; the call ends on this side, so no state event follows. */
    public static void closeAllVideoAsync(IPCResultCallBack callBack) {
        closeCall();
        result(callBack, 0);
    }

    /** Ends every call before a new one; callBack may be null. */
    public static void closeAllVideoAsyncRefresh(IPCResultCallBack callBack) {
        closeCall();
        result(callBack, 0);
    }

    /**
     * Asks for the call's received-byte count, which comes as an IPCOnReceivedMsgEvent of
     * HANDLE_RTC_CALL_SPEED_TYPE; nothing comes without a call.
     */
    public static void getCallSpeedInfo() {
        if (callCameraId == null) {
            return;
        }
        long received = (SystemClock.elapsedRealtime() - callStart) * NOMINAL_RATE / 1000;
        post(new IPCOnReceivedMsgEvent(MsgReceivedType.HANDLE_RTC_CALL_SPEED_TYPE.getId(), String.valueOf(received)));
    }

    /**
     * Captures the frame the render view shows, for type; it comes as an IPCVideoFrameMsgEvent
     * (with a null bitmap when no view is attached).
     */
    public static void getRenderFrame(String tag, IPCGetFrameFunctionType type) {
        Bitmap bitmap = null;
        if (renderView != null) {
            int width = renderView.getWidth() > 0 ? renderView.getWidth() : 320;
            int height = renderView.getHeight() > 0 ? renderView.getHeight() : 180;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            renderView.draw(canvas);
        }
        post(new IPCVideoFrameMsgEvent(type, bitmap));
    }

    private static void closeCall() {
        callCameraId = null;
        if (renderView != null) {
            renderView.setVideoSource(null);
        }
    }

    private static void result(final IPCResultCallBack callBack, final int result) {
        if (callBack == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.getResult(result);
            }
        });
    }

    private static void post(final Object event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }
}
