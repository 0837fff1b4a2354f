/*
 * Stand-in for the Lechange open SDK (com.lechange.opensdk), which is not served: the listener of a
 * play window. The stand-in play window (LCOpenSDK_PlayWindow) reports the start of a stream to
 * onPlayBegan and a failure to onPlayerResult; the touch events (slip, zoom, click, long press)
 * come from the real SDK's video surface, which the stand-in does not have.
 */
package com.lechange.opensdk.listener;

public abstract class LCOpenSDK_EventListener {

    /**
     * Direction of a slip or a long press on the video.
     */
    public enum Direction {
        Left, Right, Up, Down
    }

    /**
     * Whether a pinch zoomed in or out.
     */
    public enum ZoomType {
        ZOOM_IN, ZOOM_OUT
    }

    /**
     * A result of the player: type (msgCode) 0 is the stream connection, 5 the player, 99 the
     * network; code is the result within that type.
     */
    public void onPlayerResult(int windowId, String code, int msgCode) {
    }

    /**
     * The first frame of the stream is shown.
     */
    public void onPlayBegan(int windowId) {
    }

    public void onStreamCallback(int windowId, byte[] streamData, int streamLen) {
    }

    /**
     * Bytes of stream received since the last call.
     */
    public void onReceiveData(int windowId, int length) {
    }

    public boolean onSlipBegin(int windowId, Direction direction, float x, float y) {
        return false;
    }

    public void onSlipping(int windowId, Direction direction, float prevX, float prevY, float x, float y) {
    }

    public void onSlipEnd(int windowId, Direction direction, float x, float y) {
    }

    public void onZooming(int windowId, float scale) {
    }

    public void onZoomEnd(int windowId, ZoomType zoomType) {
    }

    public void onWindowDBClick(int windowId, float x, float y) {
    }

    public void onWindowLongPressBegin(int windowId, Direction direction, float x, float y) {
    }

    public void onWindowLongPressEnd(int windowId) {
    }
}
