/*
 * Screen for a lock with a built-in camera. It shows the lock's online state and a battery label
 * from reported properties, opens an unlock panel, and plays the camera's live video over a
 * SIP-based call. Pressing play fetches SIP credentials from the server, initializes and registers
 * a SIP account if needed, then publishes a power-on command; the call itself is placed only when
 * a CameraRegisterEvent for this device arrives. Call progress comes back as EventBus events that
 * drive videoPlayState and the shared main-thread handler, which schedules speed polling, an
 * automatic stop after two minutes and reconnect attempts. A frame captured when the screen pauses
 * during playback is saved per device and shown as the video background the next time the screen
 * opens.
 */
package com.elralio.smarthome.ui.device.lock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.LockApiUnit;
import com.elralio.smarthome.support.api.bean.lock.ICamGetSipInfoBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.IntegerValueBean;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.lock.BackLockEvent;
import com.elralio.smarthome.support.event.lock.CameraRegisterEvent;
import com.elralio.smarthome.support.event.lock.CameraStatusEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.lock.data.WLLockData;
import com.wulian.sdk.android.ipc.rtcv2.IPCController;
import com.wulian.sdk.android.ipc.rtcv2.IPCMsgController;
import com.wulian.sdk.android.ipc.rtcv2.IPCResultCallBack;
import com.wulian.sdk.android.ipc.rtcv2.message.IPCCallStateMsgEvent;
import com.wulian.sdk.android.ipc.rtcv2.message.IPCOnReceivedMsgEvent;
import com.wulian.sdk.android.ipc.rtcv2.message.IPCVideoFrameMsgEvent;
import com.wulian.sdk.android.ipc.rtcv2.message.messagestate.MsgCallState;
import com.wulian.sdk.android.ipc.rtcv2.message.messagestate.MsgReceivedType;
import com.wulian.sdk.android.ipc.rtcv2.utils.IPCGetFrameFunctionType;
import com.wulian.webrtc.ViEAndroidGLES20;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WLCameraLockDetailActivity extends BaseSupportActivity {

    /**
     * Static, so shared by every instance of this activity for the life of the process; startWork
     * and initSip read them to decide whether SIP initialization and registration can be skipped.
     */
    private static boolean hasInitSip = false;
    private static boolean hasRegisterSipAccount = false;


    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private TextView tv_battery;
    private TextView tv_speed;
    private View btn_unlock;

    /**
     * Set back to true whenever the renderer is detached with setRender("", null), so the next
     * call attaches it again.
     */
    private boolean rendererDetached = true;//the renderer is set once per attach

    /**
     * Set through updateLoadingState, except where onEvent(CameraStatusEvent) forces it back to 0;
     * onPause and the camera events check it to tell idle from an active session.
     */
    private int videoPlayState;//0 idle, 1 connecting, 2 playing
    private View layout_play;
    private View btn_play;
    private View layout_status;
    private TextView tv_status;
    private FrameLayout layout_video_container;
    private ViEAndroidGLES20 view_video;


    private Device device;
    private String deviceId;


    /**
     * Bound to the main looper, so every posted task runs on the UI thread; all pending tasks are
     * dropped together with removeCallbacksAndMessages(null) at several points below.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds whatever the last credential fetch returned; startRegister, setRender and makeCall
     * read its fields, so a successful getSipInfoAndPlay must come before any of them.
     */
    private ICamGetSipInfoBean sipInfoBean;

    private String cameraId = null;

    /**
     * Cumulative received byte count from the previous speed report; showSpeed subtracts it from
     * the new count to get the bytes received in one interval.
     */
    private long saveReceivedDataSize=0;

    /**
     * Milliseconds between speed polls; showSpeed also divides by it, converted to seconds, so the
     * rate matches the polling period.
     */
    private static final int SHOW_SPEED_INTERVAL=3000;

    /**
     * Reconnect budget for terminated calls; it is only decremented in this class, so an activity
     * instance reconnects at most three times.
     */
    private int retryCount=3;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_lc_ks;
    }

    /**
     * Views are looked up first because updateView, updateLoadingState and showSnapshot, called at
     * the end, all write to them.
     */
    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);

        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads device at click time, so it opens the screen for whatever device
                        // onEvent(DeviceEvent) last loaded from the cache.
                        Intent intent = new Intent(WLCameraLockDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        tv_battery = findViewById(R.id.tv_battery);

        tv_speed = findViewById(R.id.tv_speed);
        btn_unlock = findViewById(R.id.btn_unlock);
        // The activity itself is the listener; onClickView tells the two buttons apart by
        // identity.
        btn_unlock.setOnClickListener(this);

        layout_play = findViewById(R.id.layout_play);
        btn_play = findViewById(R.id.btn_play);
        btn_play.setOnClickListener(this);

        layout_status = findViewById(R.id.layout_status);
        tv_status = findViewById(R.id.tv_status);

        layout_video_container = findViewById(R.id.layout_video_container);

        //OpenGL video view
        view_video = new ViEAndroidGLES20(this);
        FrameLayout.LayoutParams framelayout_params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 puts the video surface first in the container, so it is drawn beneath any other
        // children.
        layout_video_container.addView(view_video, 0, framelayout_params);
        view_video.setKeepScreenOn(true);

        deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Without a cached device nothing below can run, since updateView and getDeviceData
        // dereference it.
        if (device == null) {
            finish();
            return;
        }
        updateView();
        updateLoadingState(0);
        getDeviceData();
        // Loads the last saved frame for this device as a placeholder until live video arrives.
        showSnapshot();
    }


    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Only during playback: asks the SDK for the main thumbnail frame, which comes back as an
        // IPCVideoFrameMsgEvent and is written as deviceId.jpg for showSnapshot.
        if (videoPlayState == 2) {
            IPCController.getRenderFrame("hello", IPCGetFrameFunctionType.FRAME_MAIN_THUNBNAIL);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Resets the speed label so a stale rate is not shown when the screen returns.
        tv_speed.setText("0KB/S");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pending polls, timers and retries are cancelled first so none of them reaches the views
        // or the SDK after teardown; then the camera is powered off, streams closed and the
        // renderer detached before its view is removed.
        handler.removeCallbacksAndMessages(null);
        awakeCamera(0);
        IPCController.closeAllVideoAsync(new IPCResultCallBack() {
            @Override
            public void getResult(int i) {
                WLog.i("\u5173\u95ed\u89c6\u9891\u6d41:" + i);
            }
        });
        IPCController.setRender("", null);
        layout_video_container.removeView(view_video);
        super.onDestroy();
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_play) {
            getSipInfoAndPlay();
        } else if (view == btn_unlock) {
            showLockKeyPanelDialog();
        }
    }

    private void getDeviceData() {
        // On success the fetched properties replace the device's thingData and the screen is
        // redrawn; failures are ignored, leaving the cached data on screen.
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                device.thingData = data;
                updateView();
            }

            @Override
            public void onFail(int errorCode, String msg) {

            }
        });
        getLockBattery();
    }

    private void getLockBattery() {
    }


    /**
     * Fetches the camera's sip info and starts the video
     */
    private void getSipInfoAndPlay() {
        LockApiUnit.getInstance().getCameraLockSipInfo(Preference.getPreferences().getUserID(), device.deviceId, new CommonApiListener<ICamGetSipInfoBean>() {
            @Override
            public void onSuccess(ICamGetSipInfoBean data) {
                sipInfoBean = data;
                // All five fields are needed for registration and the call; if any is null or
                // empty the screen returns to idle with a toast. sipInfoBean is assigned before
                // this check, so it holds the result even when it is rejected.
                if (data == null || TextUtils.isEmpty(data.cameraId) || TextUtils.isEmpty(data.suid) || TextUtils.isEmpty(data.spassword) || TextUtils.isEmpty(data.sipDomain) || TextUtils.isEmpty(data.deviceDomain)) {
                    updateLoadingState(0);
                    ToastUtil.show("\u6444\u50cf\u673a\u6682\u672a\u914d\u7f6eWIFI");
                } else {
                    cameraId = data.cameraId;
                    // State 1 hides the play button and shows the status area, whose text is set
                    // on the next line.
                    updateLoadingState(1);
                    tv_status.setText("\u6b63\u5728\u8fde\u63a5\u89c6\u9891\uff0c\u8bf7\u7a0d\u5019");
                    startWork();
                }
            }

            @Override
            public void onFail(int errorCode, String msg) {
                updateLoadingState(0);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Wakes the camera if the sip account is registered, otherwise initializes sip first
     */
    private void startWork() {
        // Either way the camera is powered on only once a registered account exists; the call
        // itself waits for CameraRegisterEvent.
        if (hasRegisterSipAccount) {
            awakeCamera(1);
        } else {
            initSip();
        }
    }

    private void initSip() {
        if (!hasInitSip) {
            // Registration starts 500 ms after the init callback, posted on the main handler, so a
            // later removeCallbacksAndMessages can still cancel it.
            IPCController.initRTCAsync(new IPCResultCallBack() {
                @Override
                public void getResult(int i) {
                    WLog.i("\u521d\u59cb\u5316sip:" + i);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startRegister();
                        }
                    }, 500);
                }
            });
        } else {
            startRegister();
        }
    }

    private void startRegister() {
        // Result 0 means the account registered, and the camera is then powered on; any other
        // result is only logged, leaving the screen in its current state.
        IPCController.registerAccountAsync(new IPCResultCallBack() {
            @Override
            public void getResult(int i) {
                boolean result = (i == 0 ? true : false);
                WLog.i("\u6ce8\u518cSip\u8d26\u53f7\u7ed3\u679c: " + result);
                if (result) {
                    awakeCamera(1);
                    WLog.i("\u6ce8\u518c\u6210\u529fsip\u540e\u53d1\u8d77\u547c\u53eb");
                }
            }
        }, sipInfoBean.suid, sipInfoBean.spassword, sipInfoBean.sipDomain);
    }

    /**
     * Attaches view_video as the SDK renderer once per attach and tags it with the device domain;
     * makeCall runs this before every call, so a renderer detached by a reconnect or the close
     * timer is attached again.
     */
    private void setRender() {
        if (rendererDetached) {
            rendererDetached = false;
            WLog.i("\u8bbe\u7f6e\u6e32\u67d3\u5668");
            IPCController.setRender("", view_video);
            if (!TextUtils.isEmpty(sipInfoBean.deviceDomain)) {
                IPCController.setRenderFlag(sipInfoBean.deviceDomain);
            }
        }
    }

    /**
     * Runs from makeCallTask after the camera reports registration: attaches the renderer,
     * refreshes existing streams, sends the heartbeat query for this camera, then calls cameraId
     * at the device domain. A non-zero call result starts a fresh SIP registration, which powers
     * the camera on again and leads back here through CameraRegisterEvent.
     */
    private void makeCall() {
        setRender();
        IPCController.closeAllVideoAsyncRefresh(null);
        IPCMsgController.MsgWulianBellQueryNotifyHeartBeat(cameraId, sipInfoBean.deviceDomain, 30);
        IPCController.makeCallAsync(new IPCResultCallBack() {
            @Override
            public void getResult(final int i) {
                WLog.i("\u53d1\u8d77\u89c6\u9891\u547c\u53eb: "+i);
                if (i!=0){
                    WLog.i("\u8d26\u53f7\u6ce8\u518c\u5f02\u5e38\u9700\u8981\u91cd\u65b0\u6ce8\u518c");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startRegister();
                        }
                    });
                }
            }
        }, cameraId, sipInfoBean.deviceDomain);
    }


    /**
     * Switches the camera power on (1) or off (0)
     */
    private void awakeCamera(int on) {
        // The command is built for this device and published as a request; the outcome arrives
        // later as a CameraStatusEvent.
        PublishHelper.publishRequest(WLLockCmdHelper.createCameraPowerSwitchCmd(deviceId, on));
    }

    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }

        // Reported metadata is a JSON string; when it is null the parse is skipped and the battery
        // label keeps its previous text.
        String status = device.getThingData().getProperties().getMetadata().getReported();
        if (status != null) {
            final WLLockData data = JSON.parseObject(status, WLLockData.class);
            IntegerValueBean lockState = data.LockState;
            if (data.ElectricitLevel != null) {
                // Value 0 gets one label, 1 and 2 share a second, and every other value, negatives
                // included, gets the third.
                int num = data.ElectricitLevel.value;
                if (num == 0) {
                    tv_battery.setText("\u4f4e");
                } else if (num == 1) {
                    tv_battery.setText("\u4e2d");
                } else if (num == 2) {
                    tv_battery.setText("\u4e2d");
                } else {
                    tv_battery.setText("\u9ad8");
                }
            }
            IntegerValueBean backLockState = data.BackLockState;
        }

    }

    /**
     * Shows the play button, the connecting status or neither, by play state
     */
    private void updateLoadingState(int state) {
        // The state is stored before the switch, so a value outside 0 to 2 is recorded but changes
        // no view.
        videoPlayState = state;
        switch (state) {
            case 0:
                layout_play.setVisibility(View.VISIBLE);
                layout_status.setVisibility(View.GONE);

                break;
            case 1:
                layout_play.setVisibility(View.GONE);

                layout_status.setVisibility(View.VISIBLE);

                break;
            case 2:
                layout_play.setVisibility(View.GONE);

                layout_status.setVisibility(View.GONE);
                break;
        }
    }

    private void showLockKeyPanelDialog() {
        UnlockPanelDialog dialog = new UnlockPanelDialog(this, device);
        dialog.show();
    }

    /**
     * The message is a cumulative byte count, and the rate is its growth since the last report
     * spread over the 3 s interval, in KB. Example: a saved count of 0 and message "900000" give
     * 900000 / 3 = 300000 bytes per second, then / 1000 = "300KB/S". A smaller count shows 0 but
     * still becomes the new baseline; a non-numeric message shows 0 and keeps the old baseline.
     */
    private void showSpeed(String message){
        if (!TextUtils.isEmpty(message)){
            long current=0;
            long speed=0;
            try {
                current=Long.parseLong(message);
                long difference=current-saveReceivedDataSize;
                if (difference>0){
                    speed=difference;
                }
                speed=speed/(SHOW_SPEED_INTERVAL/1000);
                saveReceivedDataSize=current;
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
            speed=speed/1000;
            if (speed<=0){
                speed=0;
            }
            tv_speed.setText(String.format(Locale.getDefault(),"%dKB/S",speed));
        }
    }



    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; only when there is none does back close the
        // activity.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Call state changes
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IPCCallStateMsgEvent event) {
        int callState = event.getCallState();
        switch (MsgCallState.getMsgCallState(callState)) {
            case STATE_ESTABLISHED:
                WLog.i("##\u5efa\u7acb\u8fde\u63a5\u4e86");

                WLog.i("remove awakeAndCall");


                break;
            case STATE_TERMINATED:
                WLog.i("##\u6302\u65ad\u4e86");
                tv_speed.setText("0KB/s");
                // Clears the speed poll, the two-minute timer and any pending call before deciding
                // whether to retry.
                handler.removeCallbacksAndMessages(null);
                // While budget remains, streams are closed and the renderer detached so setRender
                // attaches it again. After 1 s, startWork powers the camera on again and the call
                // is redone through CameraRegisterEvent. Once the budget is spent the screen
                // returns to idle.
                if (retryCount > 0) {
                    WLog.i("##\u5c1d\u8bd5\u91cd\u8fde:" + retryCount);
                    retryCount--;
                    IPCController.closeAllVideoAsync(new IPCResultCallBack() {
                        @Override
                        public void getResult(int i) {
                            WLog.i("\u5173\u95ed\u89c6\u9891\u6d41:" + i);
                        }
                    });
                    IPCController.setRender("", null);
                    rendererDetached = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startWork();
                        }
                    }, 1000);
                } else {
                    updateLoadingState(0);
                }
                break;
            case STATE_VIDEO_INCOMING:
                updateLoadingState(2);
                WLog.i("##\u89c6\u9891\u6d41\u6765\u4e86");
                view_video.setBackground(null);
                // Earlier tasks are dropped before scheduling, so a repeated video-incoming event
                // restarts both the 3 s speed poll and the 120 s stop timer instead of stacking
                // them.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(requestSpeedTask, SHOW_SPEED_INTERVAL );
                //stop playing automatically after 2 minutes
                handler.postDelayed(closeVideoTask,120*1000);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the SDK for call speed, which is answered as a HANDLE_RTC_CALL_SPEED_TYPE message for
     * showSpeed, and re-posts itself every interval until the handler is cleared.
     */
    private Runnable requestSpeedTask=new Runnable() {
        @Override
        public void run() {
            IPCController.getCallSpeedInfo();
            handler.postDelayed(this, SHOW_SPEED_INTERVAL );

        }
    };

    /**
     * Posted by onEvent(CameraRegisterEvent), so the call starts from the handler queue after
     * older tasks were removed.
     */
    private Runnable makeCallTask =new Runnable() {
        @Override
        public void run() {
            makeCall();
        }
    };

    /**
     * Runs 120 s after video arrives: closes streams, detaches the renderer so the next call
     * attaches it again, powers the camera off, returns to idle and tells the user with a notice
     * dialog.
     */
    private Runnable closeVideoTask=new Runnable() {
        @Override
        public void run() {
            IPCController.closeAllVideoAsync(new IPCResultCallBack() {
                @Override
                public void getResult(int i) {
                    WLog.i("\u5012\u8ba1\u65f6\u7ed3\u675f,\u5173\u95ed\u89c6\u9891\u6d41:" + i);
                }
            });
            IPCController.setRender("", null);
            rendererDetached = true;
            awakeCamera(0);
            updateLoadingState(0);

            DialogUtil.showNoticeDialog(WLCameraLockDetailActivity.this,null,"\u5df2\u89c2\u770b\u89c6\u98912\u5206\u949f\uff0c\u4e3a\u60a8\u81ea\u52a8\u505c\u6b62\u64ad\u653e",getString(R.string.ok));
        }
    };

    /**
     * Messages received during the call
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IPCOnReceivedMsgEvent event) {
        // Only speed and DQ messages are acted on; other types match no case and are ignored.
        switch (MsgReceivedType.getMsgReceivedTypeByID(event.getRtcType())) {
            case HANDLE_RTC_CALL_SPEED_TYPE:
                showSpeed(event.getMessage());

                break;
            case HANDLE_RTC_CALL_DQ_TYPE:
                WLog.i("##\u5904\u7406DQ\u4fe1\u606f");

                WLog.i("DQ\u4fe1\u606f-->" + event.getMessage());
                break;
        }
    }


    /**
     * Captured video frames (last frame thumbnail or snapshot)
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IPCVideoFrameMsgEvent event) {
        WLog.d("PML", "End time is:" + System.currentTimeMillis());

        IPCGetFrameFunctionType functionType = event.getType();
        switch (functionType) {
            case FRAME_MAIN_THUNBNAIL:
                Bitmap thunbnailBitmap = event.getmVideoBitmap();
                // A usable frame is written as deviceId.jpg in the last-frame directory, created
                // if absent, which showSnapshot loads the next time the screen opens.
                if (thunbnailBitmap != null && !thunbnailBitmap.isRecycled()) {
                    String lastFrameDir = FileUtil.getLastFramePath();
                    String filename = deviceId + ".jpg";
                    File file = new File(lastFrameDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    FileUtil.saveBitmapToJpeg(event.getmVideoBitmap(), lastFrameDir, filename);
                }
                break;

            case FRAME_PLAY_THUMBNAIL:
                WLog.i("#Thread-->"+Thread.currentThread().getName());
                WLog.i("\u6536\u5230\u6293\u62cd\u56fe\u7247");
                // A null snapshot ends handling here; otherwise it is saved under this device's
                // snapshot folder.
                if (event.getmVideoBitmap() == null) {
                    WLog.i("\u6293\u62cd\u56fe\u7247\u4e3a\u7a7a");
                    return;
                }
                saveBitmap(event.getmVideoBitmap());

                break;
        }

    }

    private void saveBitmap(final  Bitmap bitmap) {
        if (bitmap!=null){
            // Snapshots go into a per-device folder, created on demand, with a file name built
            // from the current time.
            String snapsPath=FileUtil.getSnapshotPath()+"/"+deviceId;
            File dir=new File(snapsPath);

            if (!dir.exists()){
                dir.mkdirs();
            }

            String filename = new SimpleDateFormat("yyyyMMddHHmmsss").format(System.currentTimeMillis()) + ".jpg";
            FileUtil.saveBitmapToJpeg(bitmap,snapsPath,filename);
        }
    }

    /**
     * Shows the last saved frame as the video background
     */
    private void showSnapshot() {
        String path = FileUtil.getLastFramePath();
        String filename = deviceId + ".jpg";
        String fp = path + "/" + filename;
        // With no saved frame for this device, a bundled background image is used instead.
        if (!TextUtils.isEmpty(fp) && new File(fp).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(fp);
            view_video.setBackground(new BitmapDrawable(getResources(), bitmap));
        } else {
            view_video.setBackgroundResource(R.mipmap.image_lc_ks_video_bg);
        }
    }


    /**
     * Device state changes
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // The device is reloaded from the cache on every event, so a device removed from the cache
        // closes the screen.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws for any device, action 1 only when the event names this device, and
        // other actions are ignored.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1 && event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
            updateView();
        }
    }

    /**
     * Camera power switch result
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CameraStatusEvent event) {
        if (TextUtils.equals(event.thingId, deviceId)) {
            // Power results are ignored while idle. On a failed power-on the status area shows the
            // failure and the play button comes back, so the user can try again.
            if (videoPlayState != 0) {
                if (event.open == 0) {
                    // State 1 is used only to reveal the status area with the failure text;
                    // videoPlayState is then forced to 0 so later power and registration events
                    // are ignored, and the play button is shown alongside.
                    updateLoadingState(1);
                    tv_status.setText("\u6253\u5f00\u6444\u50cf\u5934\u5931\u8d25");
                    videoPlayState = 0;
                    layout_play.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The camera has registered its sip account, so the call can be made
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CameraRegisterEvent event) {
        // Ignored when idle, so a registration report after a stop or failure does not start a
        // call; otherwise pending tasks are dropped and the call is placed.
        if (TextUtils.equals(event.thingId, deviceId) && videoPlayState != 0) {
            handler.removeCallbacksAndMessages(null);
            handler.post(makeCallTask);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BackLockEvent event) {
        // Redraws for every BackLockEvent, without checking which device it concerns.
        updateView();
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
