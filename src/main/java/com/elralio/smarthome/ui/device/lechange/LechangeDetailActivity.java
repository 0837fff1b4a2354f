/*
 * Shows one camera's live stream through the cloud SDK and lets the user control it. initView
 * builds a 16:9 play window and loads the device from the cache. Each onResume logs in, fetches
 * the channel list, finds the channel for deviceId and calls play() if the device is online, and
 * onPause stops the stream. Playback state is shared through videoPlayStatus (0 connecting, 1
 * playing, 2 failed), isPlaying, isOpenSound, isRecord and mOpenTalk, and the click handlers check
 * these before acting. SDK callbacks post UI work onto mHandler, which also runs the once-a-second
 * speed and recording-time displays.
 */
package com.elralio.smarthome.ui.device.lechange;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;
import com.lechange.opensdk.listener.LCOpenSDK_TalkerListener;
import com.lechange.opensdk.media.LCOpenSDK_PlayWindow;
import com.lechange.opensdk.media.LCOpenSDK_Talk;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.calvarex.lechange.business.Business;
import com.calvarex.lechange.business.entity.ChannelInfo;
import com.calvarex.lechange.business.entity.ChannelPTZInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LechangeDetailActivity extends BaseActivity {

    /**
     * retOK is the success code compared against the play window's audio calls; retNG is the value
     * passed to stop() at every call.
     */
    protected static final int retOK = 0;
    protected static final int retNG = -1;

    protected static final int MediaMain = 0;
    protected static final int MediaAssist = 1;
    /**
     * Talk error string that onTalkResult treats as a failure, along with msgCode 99 and the codes
     * "0", "1" and "3".
     */
    protected static final String AUDIO_TALK_ERROR = "-1000";

    /**
     * Request code sent with the microphone permission request in checkPermission.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Channel matching deviceId, set by getDeviceData after login; play, talk and pan/tilt calls
     * read its device code, key, index and UUID, so they need that lookup to have finished.
     */
    private ChannelInfo channelInfo;
    private Device device;
    /**
     * Read from the launching intent; it keys the cache lookup, the channel search, the settings
     * page and the snapshot and recording folders.
     */
    private String deviceId;

    // UI
    private TitleView titleView;
    private PTZView panTiltZoomView;
    private View layout_offline;
    private View layout_device;
    private View layout_connect_info;
    private TextView tv_speed;
    private TextView tv_status;
    private FrameLayout layout_play_content;
    private View layout_recording_video;
    private View layout_bottom_buttons;
    private View layout_bottom_control;
    private View btn_definition;
    private View btn_voice;
    private View btn_capture;
    private View btn_record_video;
    private View btn_stop_record_video;
    private View btn_speak;
    private View btn_full_screen;
    private View btn_exit_fullscreen;
    private TextView tv_definition;
    private ImageView iv_voice;
    private ImageView iv_speak;
    private TextView tv_timer;

    /**
     * The single SDK play window, bound to layout_play_content in initView and released in
     * onDestroy.
     */
    protected LCOpenSDK_PlayWindow mPlayWin = new LCOpenSDK_PlayWindow();
    /**
     * Main-looper handler that SDK callbacks post UI work to, and that runs the speed and
     * record-timer tasks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when the SDK reports the first frame and cleared by stop(); startTalk, startRecord and
     * the sound button require it.
     */
    private boolean isPlaying = false;
    private boolean isOpenSound = false;
    private boolean isRecord = false;
    /**
     * True between onResume and onPause, so a channel lookup that finishes after the page is
     * paused does not start playback.
     */
    private boolean isActive = false;
    // 码流类型，0为高清，1为标清
    private int bateMode = 0;

    /**
     * Pan/tilt commands that sendCloudOrder maps to the SDK's PTZ directions and operations.
     */
    public enum Cloud {
        up, down, left, right, leftUp, rightUp, leftDown, RightDown, zoomin, zoomout, stop,
    }

    // 对讲状态
    private enum AudioTalkStatus {
        /**
         * The state moves from close to opening in startTalk, from opening to open in
         * onTalkResult, and back to close in stopTalk.
         */
        talk_close, talk_opening, talk_open
    }

    // 当前是否开启对讲
    private AudioTalkStatus mOpenTalk = AudioTalkStatus.talk_close;
    //视频速度相关
    private long mTotalFlow = 0;
    /**
     * Start of the current speed sample; updateSpeedTask moves it forward each tick, so each rate
     * covers only the last interval.
     */
    private long videoStartTime;
    /**
     * Start of the current recording; updateTimeTask measures elapsed time from it.
     */
    private long recordStartTime;
    /**
     * Last value given to setPlayStatus; the definition, sound, talk and capture buttons act only
     * when it is 1.
     */
    private int videoPlayStatus;

    // 注册监听
    protected LCOpenSDK_EventListener listener = new LCOpenSDK_EventListener() {
        @Override
        public void onStreamCallback(int windowId, byte[] streamData, int streamLen) {
        }

        @Override
        public void onReceiveData(int windowId, int nTotalFlow) {
            // Adds under the activity lock because updateSpeedTask reads and zeroes the same
            // counter on the main looper.
            synchronized (LechangeDetailActivity.this) {
                mTotalFlow += nTotalFlow;
            }
        }

        @Override
        public void onPlayerResult(int windowId, String error, int msgCode) {
            // Every failure branch below posts stop() and status 2 to mHandler, so the stream stop
            // and the status views run on the main looper.
            WLog.d(TAG, "index : " + windowId + "  code : " + error + " type : " + msgCode);
            // 在直播回放的时候检查通道连接状态
            if (msgCode == 99) {// 网络断开
                mHandler.post(new Runnable() {
                    public void run() {
                        stop(retNG);
                        setPlayStatus(2);
                    }
                });

            } else if (msgCode == 5) {// 播放器错误
                // For this message type, codes "1000" and "0" are ignored and any other code ends
                // playback.
                if (!error.equals("1000") && !error.equals("0")) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            stop(retNG);
                            setPlayStatus(2);
                        }
                    });
                }
            } else if (msgCode == 0) {
                if (error.equals("0")    // 当前监控点离线
                        || error.equals("1") // 设备不在线
                        || error.equals("3") // 连接设备失败,其他用户正在回放
                        || error.equals("7") // 超过规定时间无码流帧，断开连接
                ) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            stop(retNG);
                            setPlayStatus(2);
                        }
                    });
                }
            }
        }

        @Override
        public void onPlayBegan(int windowId) {
            WLog.d(TAG, "index : " + windowId + "onPlayBegan --------");
            // isPlaying is set before the speed task starts; status 1 is posted so the connecting
            // overlay is hidden on the main looper.
            isPlaying = true;
            startShowSpeed();
            mHandler.post(new Runnable() {
                public void run() {
                    setPlayStatus(1);
                }
            });
        }

        @Override
        public boolean onSlipBegin(int windowId, Direction direction, float slipBeginXInWin,
                                   float slipBeginYInWin) {
            // 不允许滑动
            return true;
        }

        @Override
        public void onSlipping(int windowId, Direction direction, float perXInEachWin,
                               float perYInEachWin, float slipXInEachWin, float slipYInEachWin) {
        }

        @Override
        public void onSlipEnd(int windowId, Direction direction, float slippedDistanceXInWin,
                              float slippedDistanceYInWin) {
        }

        @Override
        public void onZooming(int windowId, float scale) {
        }

        @Override
        public void onZoomEnd(int windowId, ZoomType zoomType) {
        }

        @Override
        public void onWindowDBClick(int windowId, float pointXInWin,
                                    float pointYInWin) {
        }

        @Override
        public void onWindowLongPressBegin(int windowId, Direction direction,
                                           float pointXInWin, float pointYInWin) {
        }

        @Override
        public void onWindowLongPressEnd(int windowId) {
        }
    };

    /**
     * Handles each pan/tilt result. On success it sends the same move again while a direction is
     * still held, so the camera keeps moving in short steps until release sets mCloudDirection to
     * null; on failure it shows the message from the result.
     */
    private Handler asyncControlPtzHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Business.RetObject result = (Business.RetObject) message.obj;
            if (message.what == 0) {
                WLog.d(TAG, "-----control result: true");
                if (mCloudDirection != null) {
                    sendCloudOrder(mCloudDirection, false);
                }
            } else {
                ToastUtil.show(result.mMsg);
            }
        }
    };

    /**
     * Names snapshot and recording files by local time; the "sss" field pads seconds to three
     * digits.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmsss", Locale.getDefault());
    /**
     * Path of the current or last recording, set in startRecord and then shown and scanned in
     * stopRecord.
     */
    String path = null;

    /**
     * Direction held on the pan/tilt pad, or null once released; asyncControlPtzHandler reads it
     * to decide whether to resend.
     */
    private Cloud mCloudDirection = null;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_lechange_play;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The more button opens the settings page for this device; it reads device, which is
        // loaded later in this method.
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LechangeDetailActivity.this, LechangeMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        layout_connect_info = findViewById(R.id.layout_connect_info);
        layout_connect_info.setOnClickListener(this);
        tv_speed = findViewById(R.id.tv_speed);
        tv_status = findViewById(R.id.tv_status);
        layout_play_content = findViewById(R.id.layout_play_content);
        layout_recording_video = findViewById(R.id.layout_recording_video);
        layout_bottom_buttons = findViewById(R.id.layout_bottom_buttons);
        layout_bottom_control = findViewById(R.id.layout_bottom_control);
        btn_definition = findViewById(R.id.btn_definition);
        btn_definition.setOnClickListener(this);
        btn_voice = findViewById(R.id.btn_voice);
        btn_voice.setOnClickListener(this);
        btn_capture = findViewById(R.id.btn_capture);
        btn_capture.setOnClickListener(this);
        btn_record_video = findViewById(R.id.btn_record_video);
        btn_record_video.setOnClickListener(this);
        btn_stop_record_video = findViewById(R.id.btn_stop_record_video);
        btn_stop_record_video.setOnClickListener(this);
        btn_speak = findViewById(R.id.btn_speak);
        btn_speak.setOnClickListener(this);
        btn_full_screen = findViewById(R.id.btn_full_screen);
        btn_full_screen.setOnClickListener(this);
        btn_exit_fullscreen = findViewById(R.id.btn_exit_fullscreen);
        btn_exit_fullscreen.setOnClickListener(this);
        tv_definition = findViewById(R.id.tv_definition);
        iv_voice = findViewById(R.id.iv_voice);
        iv_speak = findViewById(R.id.iv_speak);
        tv_timer = findViewById(R.id.tv_timer);
        panTiltZoomView = findViewById(R.id.panTiltZoomView);
        // Each direction sends one move on press and clears mCloudDirection on release; continued
        // movement comes from asyncControlPtzHandler resending.
        panTiltZoomView.setListener(new PTZView.PanTiltViewListener() {
            @Override
            public void onUp(boolean press) {
                WLog.i("onUp:" + press);
                if (press) {
                    mCloudDirection = Cloud.up;
                    sendCloudOrder(mCloudDirection, false);
                } else {
                    mCloudDirection = null;
                }
            }

            @Override
            public void onDown(boolean press) {
                WLog.i("onDown:" + press);
                if (press) {
                    mCloudDirection = Cloud.down;
                    sendCloudOrder(mCloudDirection, false);
                } else {
                    mCloudDirection = null;
                }
            }

            @Override
            public void onLeft(boolean press) {
                WLog.i("onLeft:" + press);
                if (press) {
                    mCloudDirection = Cloud.left;
                    sendCloudOrder(mCloudDirection, false);
                } else {
                    mCloudDirection = null;
                }
            }

            @Override
            public void onRight(boolean press) {
                WLog.i("onRight:" + press);
                if (press) {
                    mCloudDirection = Cloud.right;
                    sendCloudOrder(mCloudDirection, false);
                } else {
                    mCloudDirection = null;
                }
            }
        });

        ViewGroup.LayoutParams params = layout_play_content.getLayoutParams();
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        params.width = outMetrics.widthPixels;
        // Keeps a 16:9 area at full screen width; for example, 1080 px wide gives 1080 * 9 / 16 =
        // 607 px high after integer division.
        params.height = outMetrics.widthPixels * 9 / 16;
        layout_play_content.setLayoutParams(params);
        // 创建播放窗口
        mPlayWin.initPlayWindow(this, layout_play_content, 0);
        // Play results, first-frame and flow callbacks from this window all go to listener.
        mPlayWin.setWindowListener(listener);

        deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // A device missing from the cache closes the page before updateView, which would read it.
        if (device == null) {
            finish();
            return;
        }

        // Microphone access is requested up front because talk sends audio from the phone.
        checkPermission();
        setPlayStatus(0);
        updateView();
    }

    /**
     * 检查并申请麦克风权限
     */
    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isActive is set before getDeviceData, so its later channel callback may start playback.
        isActive = true;
        getDeviceData();
    }

    @Override
    protected void onPause() {
        // Cleared first so a channel lookup still in flight cannot start playback after the pause.
        isActive = false;
        // 停止正在播放的视频
        stop(retNG);
        // Only an open talk is stopped here. A talk still in the opening state is stopped in
        // onDestroy.
        if (mOpenTalk == AudioTalkStatus.talk_open) {
            stopTalk();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops a talk in either the opening or the open state before the play window is released.
        if (mOpenTalk != AudioTalkStatus.talk_close) {
            stopTalk();
        }
        mPlayWin.uninitPlayWindow();
        super.onDestroy();
    }

    /**
     * Click dispatch for the views registered in initView; most playback actions return early
     * unless videoPlayStatus is 1.
     */
    public void onClickView(View v) {
        if (v == btn_definition) {
            if (videoPlayStatus != 1) {
                // 正在查询通道状态、连接视频中，不能操作
                return;
            }
            // A talk still opening is stopped before the stream restarts; an open talk is left
            // running.
            if (mOpenTalk == AudioTalkStatus.talk_opening) {
                stopTalk();
            }
            // Toggles bateMode between 0 and 1, updates the label, shows the connecting overlay
            // and restarts the stream, which play() requests with bateMode as the stream id.
            if (bateMode == 0) {
                bateMode = 1;
                tv_definition.setText("标清");
                // 切换码流
                setPlayStatus(0);
                play();
            } else if (bateMode == 1) {
                bateMode = 0;
                tv_definition.setText("高清");
                setPlayStatus(0);
                play();
            }
        } else if (v == btn_voice) {
            if (videoPlayStatus != 1) {
                // 正在查询通道状态、连接视频中，不能操作
                return;
            }
            // Sound toggles only while no talk is active and video is playing; the flag and icon
            // change only when the SDK call returns retOK.
            if (mOpenTalk == AudioTalkStatus.talk_close && isPlaying) {
                if (isOpenSound) {
                    if (closeAudio()) {
                        iv_voice.setImageResource(R.mipmap.icon_eques_play_mute);
                        isOpenSound = false;
                    }

                } else {
                    if (openAudio()) {
                        iv_voice.setImageResource(R.mipmap.icon_eques_play_voice);
                        isOpenSound = true;
                    }
                }
            } else {
                ToastUtil.show("缓冲或对讲中，无法开启声音");
            }

        } else if (v == btn_speak) {
            if (videoPlayStatus != 1) {
                // 正在查询通道状态、连接视频中，不能操作
                return;
            }
            // A second press cancels the talk whether it is still opening or already open.
            switch (mOpenTalk) {
                case talk_close:
                    startTalk();
                    break;

                case talk_opening:
                case talk_open:
                    stopTalk();
                    break;

                default:
                    break;
            }
        } else if (v == btn_full_screen) {
            performFullscreen();

        } else if (v == btn_exit_fullscreen) {
            exitFullscreen();

        } else if (v == btn_capture) {
            if (videoPlayStatus != 1) {
                // 正在查询通道状态、连接视频中，不能操作
                return;
            }
            snapshot();

        } else if (v == btn_record_video) {
            // The record button toggles. A successful start hides the bottom controls, shows the
            // recording bar and starts the timer, and stopRecord restores them.
            if (isRecord) {
                stopRecord();

            } else if (startRecord()) {
                isRecord = true;
                layout_bottom_buttons.setVisibility(View.GONE);
                layout_bottom_control.setVisibility(View.GONE);
                layout_recording_video.setVisibility(View.VISIBLE);
                startTimer();
            }
        } else if (v == btn_stop_record_video) {
            if (isRecord) {
                stopRecord();
            }
        } else if (v == layout_connect_info) {
            // 点击无效
        }
    }

    /**
     * Resolves the channel for deviceId through chained async steps: SDK init, login with the
     * current account ID to get a token, then a channel list fetch. A failure at any step sets
     * status 2. On success it sets the device's online flag from the channel state, broadcasts the
     * change, and plays only if the device is online and the page is still active.
     */
    private void getDeviceData() {
        setPlayStatus(0);

        Business.getInstance().init(Business.APP_ID, Business.APP_SECRET, Business.HOST);
        final String userName = Preference.getPreferences().getCurrentAccountID();
        Business.getInstance().userlogin(userName, new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 0) {
                    // The token is stored in Business, where play(), startTalk() and the PTZ call
                    // read it.
                    String token = (String) message.obj;
                    Business.getInstance().setToken(token);

                    Handler mAsynGetChannelListHandler = new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            if (message.what == 0) {
                                // The channel is looked up by deviceId in the fetched list; if
                                // none is found, the lookup counts as a failure.
                                channelInfo = Business.getInstance().getChannelBySn(deviceId);
                                if (channelInfo != null) {
                                    // 更新设备在线状态
                                    device.status = channelInfo.getState() == ChannelInfo.ChannelState.Online ? 1 : 0;
                                    // Action 1 carries this device, so subscribers can refresh
                                    // only for it.
                                    EventBus.getDefault().post(new DeviceEvent(1, device));
                                    // 播放视频
                                    if (device.isOnLine() && isActive) {
                                        play();
                                    }
                                } else {
                                    setPlayStatus(2);
                                }
                            } else {
                                setPlayStatus(2);
                            }
                        }
                    };

                    // Shared devices come from a different list call; both calls feed the same
                    // handler.
                    if (device.isShared()) {
                        Business.getInstance().getBeAuthDeviceList(mAsynGetChannelListHandler);
                    } else {
                        Business.getInstance().getChannelList(mAsynGetChannelListHandler);
                    }
                } else {
                    setPlayStatus(2);
                }
            }
        });
    }

    /**
     * Shows either the offline layout or the device layout, never both, based on the cached
     * device's online flag.
     */
    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
    }

    // 打开直播视频
    public void play() {
        // Stops any current stream first, which also ends recording and sound, so a definition
        // change never leaves two streams or a recording of the old one.
        stop(retNG);
        int streamid = bateMode;
        // When the channel has no encryption key, the device code is passed in its place;
        // startTalk uses the same rule.
        mPlayWin.playRtspReal(Business.getInstance().getToken(), channelInfo.getDeviceCode(),
                channelInfo.getEncryptKey() != null ? channelInfo.getEncryptKey() : channelInfo.getDeviceCode(),
                channelInfo.getIndex(), streamid, true);
    }

    // 停止直播视频
    public void stop(final int res) {
        // Turns the speed display off and zeroes the counter, saves any recording, turns sound off
        // and resets its icon, then stops the stream and clears isPlaying. Each step is guarded,
        // so with nothing playing it only resets the counter and stops the stream.
        stopShowSpeed();
        if (isRecord) {
            stopRecord();
        }
        if (isOpenSound) {
            closeAudio();
            isOpenSound = false;
            iv_voice.setImageResource(R.mipmap.icon_eques_play_mute);
        }
        mPlayWin.stopRtspReal();
        isPlaying = false;

    }

    /**
     * Maps a Cloud value to a PTZ move, or to a stop operation with no direction for Cloud.stop,
     * and sends it for the channel's UUID. Duration is Short unless longclick is true, and results
     * arrive in asyncControlPtzHandler. Values without a case, such as the diagonals, keep Move
     * with a null direction.
     */
    private void sendCloudOrder(final Cloud cloud, final boolean longclick) {
        ChannelPTZInfo.Operation operation = ChannelPTZInfo.Operation.Move;
        ChannelPTZInfo.Direction direction = null;

        switch (cloud) {
            case up:
                direction = ChannelPTZInfo.Direction.Up;
                break;

            case down:
                direction = ChannelPTZInfo.Direction.Down;
                break;

            case left:
                direction = ChannelPTZInfo.Direction.Left;
                break;

            case right:
                direction = ChannelPTZInfo.Direction.Right;
                break;

            case zoomin:
                direction = ChannelPTZInfo.Direction.ZoomIn;
                break;

            case zoomout:
                direction = ChannelPTZInfo.Direction.ZoomOut;
                break;

            case stop:
                operation = ChannelPTZInfo.Operation.Stop;
                break;

            default:
                break;
        }

        ChannelPTZInfo controlPtzInfo = new ChannelPTZInfo(operation, direction);
        controlPtzInfo.setDuration(ChannelPTZInfo.Duration.Short);
        if (longclick) {
            controlPtzInfo.setDuration(ChannelPTZInfo.Duration.Long);
        }
        Business.getInstance().AsynControlPtz(channelInfo.getUuid(), controlPtzInfo, asyncControlPtzHandler);
    }

    // 开启声音
    public boolean openAudio() {
        // Returns true only when the play window reports retOK.
        return mPlayWin.playAudio() == retOK;
    }

    // 关闭声音
    public boolean closeAudio() {
        // Same rule as openAudio; stop() calls it without checking the result.
        return mPlayWin.stopAudio() == retOK;
    }

    // 打开对讲
    public void startTalk() {
        // Talk needs the stream running. It marks the state as opening and disables the sound
        // button until stopTalk, then registers a new listener before starting the SDK talk so
        // that results reach onTalkResult.
        if (!isPlaying) {
            ToastUtil.show("对讲打开失败");
            return;
        }
        iv_speak.setImageResource(R.mipmap.icon_lechange_play_speak_on);
        mOpenTalk = AudioTalkStatus.talk_opening;

        // 对讲时禁用声音按钮
        btn_voice.setEnabled(false);

        LCOpenSDK_Talk.setListener(new AudioTalkerListener());
        LCOpenSDK_Talk.playTalk(Business.getInstance().getToken(), channelInfo.getDeviceCode(), channelInfo.getEncryptKey() != null ? channelInfo.getEncryptKey() : channelInfo.getDeviceCode(), true);
    }

    // 关闭对讲
    public void stopTalk() {
        // Resets the icon, stops the SDK talk, detaches the listener, returns the state to close
        // and re-enables the sound button; it is called from any talk state.
        iv_speak.setImageResource(R.mipmap.icon_lechange_play_speak_off);
        LCOpenSDK_Talk.stopTalk();
        LCOpenSDK_Talk.setListener(null);
        mOpenTalk = AudioTalkStatus.talk_close;
        btn_voice.setEnabled(true);
    }

    /**
     * Receives talk results from the SDK and changes the talk state through posts to mHandler.
     */
    class AudioTalkerListener extends LCOpenSDK_TalkerListener {

        @Override
        public void onTalkResult(String error, int msgCode) {
            // msgCode 99 or any of these error strings fails the talk, which shows a toast and
            // calls stopTalk on the main looper.
            if (msgCode == 99 || error.equals(AUDIO_TALK_ERROR) || error.equals("0") || error.equals("1") || error.equals("3")) {
                // 打开对讲失败
                mHandler.post(new Runnable() {
                    public void run() {
                        ToastUtil.show("对讲打开失败");
                        stopTalk();
                    }
                });
            } else if (error.equals("4")) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // Code "4" is the only result that moves the state to talk_open, and only
                        // while the talk is still opening.
                        if (mOpenTalk == AudioTalkStatus.talk_opening) {
                            mOpenTalk = AudioTalkStatus.talk_open;
                            ToastUtil.show("已开启对讲");
                        }
                    }
                });
            }
        }

        @Override
        public void onTalkPlayReady() {
        }

        @Override
        public void onAudioReceive(byte[] pData, int length, int audioFormat,
                                   int sampleRate, int sampleDepth) {
            super.onAudioReceive(pData, length, audioFormat, sampleRate, sampleDepth);
        }

        @Override
        public void onAudioRecord(byte[] pData, int length, int audioFormat,
                                  int sampleRate, int sampleDepth) {
        }

    }

    /**
     * 截图
     */
    private void snapshot() {
        // Saves a JPEG of the current frame in a per-device subfolder of the snapshot folder; the
        // folder is created on first use, and a failed mkdirs aborts with a toast.
        String parentDir = FileUtil.getSnapshotPath() + "/" + deviceId;
        File dir = new File(parentDir);
        if (!dir.exists()) {
            boolean ret = dir.mkdirs();
            if (!ret) {
                ToastUtil.show("存储空间不足，抓拍失败");
                return;
            }
        }
        String fileName = simpleDateFormat.format(System.currentTimeMillis()) + ".jpg";
        String savePath = parentDir + "/" + fileName;
        // The SDK returns 0 on success; the full path is then shown to the user.
        if (mPlayWin.snapShot(savePath) == 0) {
            ToastUtil.show("已保存到抓拍记录 " + savePath);
        } else {
            ToastUtil.show("抓拍失败");
        }
    }

    /**
     * 录像
     */
    public boolean startRecord() {
        // Returns false without changing any state if nothing is playing, the folder cannot be
        // made, or the SDK refuses; the caller sets isRecord only on true.
        if (!isPlaying) {
            return false;
        }
        String parentDir = FileUtil.getMoviesPath() + "/" + deviceId;
        File dir = new File(parentDir);
        if (!dir.exists()) {
            boolean ret = dir.mkdirs();
            if (!ret) {
                ToastUtil.show("存储空间不足，录像失败");
                return false;
            }
        }
        String fileName = simpleDateFormat.format(System.currentTimeMillis()) + ".mp4";
        // path is set before the SDK call, so on failure it still holds the attempted file name.
        path = parentDir + "/" + fileName;
        if (mPlayWin.startRecord(path, 1, Integer.MAX_VALUE) != 0) {
            ToastUtil.show("录像失败");
            return false;
        }
        return true;
    }

    /**
     * Stops the SDK recording and the timer, restores the controls hidden by the record click, and
     * asks the media scanner to index the file so media apps can list it.
     */
    public void stopRecord() {
        mPlayWin.stopRecord();
        isRecord = false;
        ToastUtil.show("已保存到录像记录 " + path);
        stopTimer();
        layout_bottom_buttons.setVisibility(View.VISIBLE);
        layout_bottom_control.setVisibility(View.VISIBLE);
        layout_recording_video.setVisibility(View.GONE);
        MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
    }

    /**
     * 设置播放状态
     */
    private void setPlayStatus(int status) {
        // Status 1 only hides the overlay; 0 and 2 show it with a connecting or a failure message,
        // and any other value is only stored.
        videoPlayStatus = status;
        if (status == 0) {
            layout_connect_info.setVisibility(View.VISIBLE);
            tv_status.setText("正在连接视频，请稍后…");

        } else if (status == 1) {
            layout_connect_info.setVisibility(View.GONE);

        } else if (status == 2) {
            layout_connect_info.setVisibility(View.VISIBLE);
            tv_status.setText("连接失败，请重试");
        }
    }

    /**
     * 开始显示视频速度
     */
    private void startShowSpeed() {
        // The first speed tick fires one second after playback begins.
        videoStartTime = System.currentTimeMillis();
        mHandler.postDelayed(updateSpeedTask, 1000);
    }

    /**
     * 停止显示视频速度
     */
    private void stopShowSpeed() {
        synchronized (LechangeDetailActivity.this) {
            // Zeroed under the same lock as onReceiveData, so the next session starts counting
            // from nothing.
            mTotalFlow = 0;
        }
        mHandler.removeCallbacks(updateSpeedTask);
    }

    private Runnable updateSpeedTask = new Runnable() {
        @Override
        public void run() {
            long videoCurrentTime = System.currentTimeMillis();
            long showTime = videoCurrentTime - videoStartTime;
            // Converts the bytes gathered since the last tick into a rate scaled by 1000/showTime
            // and divided by 8. The result is then printed in thousands with two decimals. For
            // example, mTotalFlow 80000 over showTime 1000 gives 10000, shown as "10.00KB/S".
            long totalFlow;
            synchronized (LechangeDetailActivity.this) {
                totalFlow = mTotalFlow;
                mTotalFlow = 0;
            }
            int speed = (int) ((totalFlow * 1000 / showTime) / 8);
            videoStartTime = videoCurrentTime;
            int speedWhole = speed / 1000;
            // Takes two digits of the remainder; for example, speed 12345 gives 12 and 34, shown
            // as "12.34KB/S".
            int speedHundredths = speed % 1000 / 10;
            tv_speed.setText(String.format(Locale.getDefault(), "%d.%02dKB/S", speedWhole, speedHundredths));
            // Reschedules itself every second until stopShowSpeed removes it.
            mHandler.postDelayed(this, 1000);
        }
    };

    private void startTimer() {
        recordStartTime = System.currentTimeMillis();
        // Posted at once so the timer shows 00:00:00 immediately and then ticks every second.
        mHandler.post(updateTimeTask);
    }

    private void stopTimer() {
        mHandler.removeCallbacks(updateTimeTask);
    }

    /**
     * Reused by updateTimeTask to build the time text without creating a new builder on each tick.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * 更新录像时间
     */
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Splits the elapsed seconds into hours, minutes and seconds, padding values below ten
            // with a zero; for example, 3725 s gives h 1, rest 125, m 2, s 5 and "01:02:05".
            int seconds = (int) ((System.currentTimeMillis() - recordStartTime) / 1000);
            int h = seconds / 3600;
            int rest = seconds - h * 3600;
            int m = rest / 60;
            int s = rest - m * 60;

            stringBuilder.setLength(0);
            if (h < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(h);
            stringBuilder.append(":");
            if (m < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(m);
            stringBuilder.append(":");
            if (s < 10) {
                stringBuilder.append("0");
            }

            stringBuilder.append(s);
            tv_timer.setText(stringBuilder.toString());

            mHandler.postDelayed(this, 1000);
        }
    };

    private void performFullscreen() {
        // Only requests landscape; the layout changes happen in onConfigurationChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void exitFullscreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        Configuration configuration = getResources().getConfiguration();
        // In landscape, back returns to portrait instead of leaving the page.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            exitFullscreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the title and bottom controls, shows the exit button, fills the screen
        // with the play area and keeps the screen on. Portrait reverses each of these and restores
        // the 16:9 size from the current width.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 设置全屏
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // 点亮屏幕
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            titleView.setVisibility(View.GONE);
            btn_exit_fullscreen.setVisibility(View.VISIBLE);
            layout_bottom_buttons.setVisibility(View.GONE);
            layout_bottom_control.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = layout_play_content.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layout_play_content.setLayoutParams(params);
        } else {
            // 取消全屏
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(params);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // 取消点亮屏幕
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            titleView.setVisibility(View.VISIBLE);
            btn_exit_fullscreen.setVisibility(View.GONE);
            layout_bottom_buttons.setVisibility(View.VISIBLE);
            layout_bottom_control.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = layout_play_content.getLayoutParams();
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            layoutParams.width = outMetrics.widthPixels;
            layoutParams.height = outMetrics.widthPixels * 9 / 16;
            layout_play_content.setLayoutParams(layoutParams);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Reloads the device from the cache on every event and closes the page if it is gone;
        // action 0 always refreshes, while action 1 refreshes only for an event about this device.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1
                && event.device != null
                && TextUtils.equals(device.deviceId, event.device.deviceId)) {
            updateView();
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
