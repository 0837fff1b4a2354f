/*
 * Shows live video from one cached lock device and lets the user play sound, talk back, take
 * snapshots and record. The device id comes from the launching intent, and the device itself from
 * the app's device cache. On every resume, getDeviceData logs in through Business, fetches the
 * channel list and calls play(), which streams into an LCOpenSDK_PlayWindow. SDK callbacks reach
 * the views only through mHandler, which runs on the main looper. videoPlayStatus (0 connecting, 1
 * playing, 2 failed) gates most buttons, while isPlaying, isOpenSound, isRecord and mOpenTalk
 * track the stream, sound, recording and talk state that stop() and stopTalk() unwind.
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
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;
import com.lechange.opensdk.listener.LCOpenSDK_TalkerListener;
import com.lechange.opensdk.media.LCOpenSDK_PlayWindow;
import com.lechange.opensdk.media.LCOpenSDK_Talk;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.LechangeApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.calvarex.lechange.business.Business;
import com.calvarex.lechange.business.entity.ChannelInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Each button registers this activity as its click listener, and onClickView tells them apart by
 * comparing the clicked view with the button fields.
 */
public class K5LockDetailActivity extends BaseActivity {
    /**
     * Request code passed with the RECORD_AUDIO request in checkPermission.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * 标题栏
     */
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private View layout_connect_info;
    private TextView tv_speed;
    private TextView tv_status;
    private FrameLayout layout_play_content;
    private View layout_recording_video;
    private View layout_bottom_buttons;
    private View btn_definition;
    private View btn_voice;
    private View btn_capture;
    private View btn_record_video;
    private View btn_stop_record_video;
    private View btn_speak;
    private View btn_full_screen;
    private View btn_exit_fullscreen;
    private TextView tv_definition;
    private TextView tv_timer;
    private ImageView iv_voice;
    private ImageView iv_speak;

    /**
     * Read from the "deviceId" intent extra; it keys the device cache lookup, the channel lookup
     * and the per-device snapshot and movie folders.
     */
    private String deviceId;
    /**
     * Replaced from the cache on every DeviceEvent; the activity finishes if it is ever missing.
     */
    private Device device;
    /**
     * Null until getDeviceData's lookup succeeds; play and startTalk dereference it, so they must
     * only run after that lookup.
     */
    private ChannelInfo channelInfo;
    /**
     * Bound to layout_play_content in initView and released with uninitPlayWindow in onDestroy.
     */
    protected LCOpenSDK_PlayWindow mPlayWin = new LCOpenSDK_PlayWindow();
    /**
     * Window index given to initPlayWindow.
     */
    protected static final int MediaMain = 0;
    protected static final int MediaAssist = 1;
    protected static final int retOK = 0;
    protected static final int retNG = -1;
    /**
     * onTalkResult treats this code as a talk failure.
     */
    protected static final String AUDIO_TALK_ERROR = "-1000";

    /**
     * Bound to the main looper, so SDK results, speed ticks and timer ticks posted here may touch
     * views; removeCallbacks on it cancels the repeating ticks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set true in onPlayBegan and false in stop; startTalk, startRecord and the sound toggle
     * refuse to act while it is false.
     */
    private boolean isPlaying = false;
    /**
     * Changed only when openAudio or closeAudio reports success, and cleared by stop.
     */
    private boolean isOpenSound = false;
    private boolean isRecord = false;   // 是否在录像
    /**
     * True between onResume and onPause, so a login that completes after the activity has paused
     * does not start the stream.
     */
    private boolean isActive = false;
    /**
     * Passed to playRtspReal as the stream choice and flipped between 0 and 1 by the definition
     * button.
     */
    private int bateMode = 0;   // 0 高清 1 标清
    /**
     * Moves from talk_close to talk_opening in startTalk, from talk_opening to talk_open on a "4"
     * talk result, and back to talk_close from any state in stopTalk.
     */
    private AudioTalkStatus mOpenTalk = AudioTalkStatus.talk_close; // 对讲状态
    /**
     * Sum of dataLength reported since the last speed tick; the SDK callback adds to it and
     * updateSpeedTask reads and resets it, both while holding the activity's monitor.
     */
    private long mTotalFlow = 0;//总的流量
    /**
     * Turns player results into a stop followed by status 2. A what of 99 always fails, a what of
     * 5 fails unless the code is "1000" or "0", and a what of 0 fails on codes "0", "1", "3" or
     * "7". Every other combination is ignored.
     */
    protected LCOpenSDK_EventListener listener = new LCOpenSDK_EventListener() {
        @Override
        public void onPlayerResult(int windowId, String code, int what) {
            WLog.d(TAG, "index : " + windowId + "  code : " + code + " type : " + what);
            //播放失败
            if (what == 99) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stop(retNG);
                        // 播放失败
                        setPlayStatus(2);
                    }
                });
            } else if (what == 5) {
                // For example, what 5 with code "2" stops the stream, while code "1000" leaves it
                // running.
                if (!(code.equals("1000") || code.equals("0"))) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stop(retNG);
                            // 播放失败
                            setPlayStatus(2);
                        }
                    });
                }
            } else if (what == 0) {
                // For what 0, a code outside the four listed, such as "4", leaves the stream
                // running.
                if (code.equals("0") || code.equals("1") || code.equals("3") || code.equals("7")) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stop(retNG);
                            // 播放失败
                            setPlayStatus(2);
                        }
                    });
                }
            }
        }

        @Override
        public void onPlayBegan(int windowId) {
            WLog.d(TAG, "index : " + windowId + "onPlayBegan --------");
            // The flag is set at once on the callback thread, and only the status change is
            // posted. startShowSpeed only posts to mHandler, so it can be called from here.
            isPlaying = true;
            startShowSpeed();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 播放成功
                    setPlayStatus(1);
                }
            });
        }

        @Override
        public void onStreamCallback(int windowId, byte[] pBuffer, int dataLength) {
            //do nothing
        }

        @Override
        public void onReceiveData(int windowId, int dataLength) {
            synchronized (K5LockDetailActivity.this) {
                // Locked because updateSpeedTask reads and zeroes the same counter on the main
                // thread.
                mTotalFlow += dataLength;
            }
        }

        @Override
        public boolean onSlipBegin(int windowId, LCOpenSDK_EventListener.Direction direction, float v1, float v2) {
            return true;
        }

        @Override
        public void onSlipEnd(int windowId, LCOpenSDK_EventListener.Direction direction, float v1, float v2) {
            //do nothing
        }

        @Override
        public void onSlipping(int windowId, LCOpenSDK_EventListener.Direction direction, float v1, float v2, float v3, float v4) {
            //do nothing
        }

        @Override
        public void onZooming(int windowId, float v) {
            //do nothing
        }

        @Override
        public void onZoomEnd(int windowId, LCOpenSDK_EventListener.ZoomType zoomType) {
            //do nothing
        }

        @Override
        public void onWindowDBClick(int windowId, float v1, float v2) {
            //do nothing
        }

        @Override
        public void onWindowLongPressBegin(int windowId, LCOpenSDK_EventListener.Direction direction, float v1, float v2) {
            //do nothing
        }

        @Override
        public void onWindowLongPressEnd(int windowId) {
            //do nothing
        }
    };


    /**
     * talk_opening covers the gap between calling playTalk and receiving a success result.
     * onClickView and onDestroy treat it differently from talk_open.
     */
    private enum AudioTalkStatus {
        talk_close, talk_opening, talk_open
    }

    /**
     * Names snapshot and recording files. The pattern repeats "s" three times, so seconds are
     * padded to three digits; 7 seconds prints as "007".
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmsss", Locale.getDefault());
    /**
     * Full path of the latest recording, set by startRecord and used by stopRecord for its toast
     * and the media scan.
     */
    String path = null;

    /**
     * Start of the current speed-measuring interval, set by startShowSpeed and moved forward by
     * every tick.
     */
    private long videoStartTime;
    /**
     * Recomputes the rate once a second from the data counted since the last tick. Example: 80000
     * counted over 1000 ms gives 80000*1000/1000/8 = 10000, which shows as "10.00KB/S".
     */
    private Runnable updateSpeedTask = new Runnable() {
        @Override
        public void run() {
            long time = System.currentTimeMillis();
            long during = time - videoStartTime;
            long flow;
            synchronized (K5LockDetailActivity.this) {
                // Reading and zeroing in one locked step means data arriving during the tick is
                // counted in the next interval.
                flow = mTotalFlow;
                mTotalFlow = 0;
            }
            int speed = (int) (flow * 1000 / during / 8);
            videoStartTime = time;
            int speedWhole = speed / 1000;
            int speedHundredths = speed % 1000 / 10;
            tv_speed.setText(String.format(Locale.getDefault(), "%d.%02dKB/S", speedWhole, speedHundredths));
            // Repeats every second until stopShowSpeed removes it.
            mHandler.postDelayed(this, 1000);
        }
    };


    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * Changed only through setPlayStatus; the definition, voice, speak and capture buttons do
     * nothing unless it is 1.
     */
    private int videoPlayStatus;
    /**
     * Set by startTimer; updateTimeTask measures the elapsed recording time from it.
     */
    private long recordStartTime;
    /**
     * Shows the elapsed recording time as HH:MM:SS. For example, 3725000 ms gives 3725 s, which is
     * hour 1, leaving 125 s, min 2, leaving 5 s, and prints "01:02:05". Hours above 99 simply
     * print more digits.
     */
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            long time = System.currentTimeMillis();
            long during = time - recordStartTime;
            int sec = (int) (during / 1000);
            int hour;
            int min;
            hour = sec / 3600;
            sec -= hour * 3600;
            min = sec / 60;
            sec -= min * 60;
            // The builder is shared across ticks, so it is cleared before each use.
            stringBuilder.setLength(0);
            if (hour < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(hour);
            stringBuilder.append(":");
            if (min < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(min);
            stringBuilder.append(":");
            if (sec < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(sec);
            tv_timer.setText(stringBuilder.toString());
            // Repeats every second until stopTimer removes it; startTimer's first post runs it at
            // once.
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The listener reads the device field when tapped, so it opens LechangeMoreActivity for
        // whichever device is current at that moment.
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(K5LockDetailActivity.this, LechangeMoreActivity.class);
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

        mPlayWin.initPlayWindow(this, layout_play_content, MediaMain);
        mPlayWin.setWindowListener(listener);

        deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // With no cached device nothing else can work, so the activity closes itself here.
        if (device == null) {
            finish();
            return;
        }
        checkPermission();
        setPlayStatus(0);
        updateView();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    /**
     * Asks for microphone access, which the talk feature needs; nothing happens when access is
     * already granted.
     */
    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        getDeviceData();
    }

    @Override
    protected void onPause() {
        // The stream goes first, which also ends any recording and sound, then an open talk. A
        // talk still in talk_opening is left to onDestroy.
        isActive = false;
        stop(retNG);
        if (mOpenTalk == AudioTalkStatus.talk_open) {
            stopTalk();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mOpenTalk != AudioTalkStatus.talk_close) {
            stopTalk();
        }
        mPlayWin.uninitPlayWindow();
        super.onDestroy();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_definition) {
            if (videoPlayStatus != 1) {
                return;
            }
            // Only a talk still opening is cancelled before switching stream; an open talk is
            // kept.
            if (mOpenTalk == AudioTalkStatus.talk_opening) {
                stopTalk();
            }
            // Switching sets the connecting status and calls play(), which stops the current
            // stream first. That stop also ends any recording and sound.
            if (bateMode == 0) {
                bateMode = 1;
                tv_definition.setText("标清");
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
                return;
            }
            // Sound can only be toggled when no talk is in any state and the stream is running.
            // Otherwise a toast explains why.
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
                return;
            }
            // A talk in the opening or open state is stopped by the same tap, so a tap during
            // opening cancels it.
            switch (mOpenTalk) {
                case talk_close:
                    startTalk();
                    break;
                case talk_opening:
                case talk_open:
                    stopTalk();
                    break;
            }
        } else if (v == btn_full_screen) {
            performFullscreen();
        } else if (v == btn_exit_fullscreen) {
            exitFullscreen();
        } else if (v == btn_capture) {
            if (videoPlayStatus != 1) {
                return;
            }
            snapshot();
        } else if (v == btn_record_video) {
            // The bottom bar is swapped for the recording bar, and the timer starts, only after
            // startRecord reports success.
            if (!isRecord) {
                if (startRecord()) {
                    isRecord = true;
                    layout_bottom_buttons.setVisibility(View.GONE);
                    layout_recording_video.setVisibility(View.VISIBLE);
                    startTimer();
                }
            } else {
                stopRecord();
            }
        } else if (v == btn_stop_record_video) {
            if (isRecord) {
                stopRecord();
            }
        } else if (v == layout_connect_info) {
        }
    }

    /**
     * Shows the connecting status, initialises Business and logs in with the current account. On
     * success (what 0) it stores the token and asks for the devices shared with the user or the
     * user's own channel list, depending on device.isShared(). A second success leads to
     * getChannelBySn with deviceId. Any failure along the way, including a channel that is not
     * found, ends in status 2. Both Handlers are created on the main thread, so their results run
     * there.
     */
    private void getDeviceData() {
        setPlayStatus(0);
        Business.getInstance().init(Business.APP_ID, Business.APP_SECRET, Business.HOST);
        String accountInput = Preference.getPreferences().getCurrentAccountID();
        Business.getInstance().userlogin(accountInput, new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == 0) {
                    String token = (String) msg.obj;
                    Business.getInstance().setToken(token);
                    Handler handler1 = new Handler() {
                        @Override
                        public void handleMessage(@NonNull Message msg) {
                            if (msg.what == 0) {
                                channelInfo = Business.getInstance().getChannelBySn(deviceId);
                                if (channelInfo != null) {
                                    // If the activity was paused while the request was in flight,
                                    // the channel is kept but playback waits for the next resume.
                                    if (isActive) {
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
                    if (device.isShared()) {
                        Business.getInstance().getBeAuthDeviceList(handler1);
                    } else {
                        Business.getInstance().getChannelList(handler1);
                    }
                } else {
                    setPlayStatus(2);
                }
            }
        });
    }

    private void getDevicePowerInfo() {
        LechangeApiUnit.getInstance().getDevicePowerInfo(deviceId, new CommonApiListener<String>() {
            @Override
            public void onFail(int errno, String error) {
                // do nothing
            }

            @Override
            public void onSuccess(String s) {
                //do nothing
            }
        });
    }

    /**
     * Sets the title to the device alias and shows either the offline panel or the device panel,
     * depending on isOnLine.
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

    /**
     * Stops the current stream first so a restart never overlaps two streams. The device code
     * stands in for the encrypt key when the channel has none. The outcome arrives later through
     * listener.
     */
    public void play() {
        stop(retNG);
        mPlayWin.playRtspReal(Business.getInstance().getToken(), channelInfo.getDeviceCode(), channelInfo.getEncryptKey() != null ? channelInfo.getEncryptKey() : channelInfo.getDeviceCode(), channelInfo.getIndex(), bateMode, true);
    }

    /**
     * Cancels the speed ticks and ends any recording before stopping the stream. It also turns
     * sound off and resets the voice icon. The flag argument is not read.
     */
    public void stop(final int flag) {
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
     * True only when the SDK returns 0; callers change isOpenSound and the icon only then.
     */
    public boolean openAudio() {
        return (mPlayWin.playAudio() == 0);
    }

    public boolean closeAudio() {
        return (mPlayWin.stopAudio() == 0);
    }

    /**
     * Refuses without a running stream. It marks the talk as opening and disables the voice
     * button, so sound cannot be toggled during a talk. The listener is set before playTalk so
     * that it receives the result. The encrypt key falls back to the device code as in play.
     */
    public void startTalk() {
        if (!isPlaying) {
            ToastUtil.show("对讲打开失败");
            return;
        }
        iv_speak.setImageResource(R.mipmap.icon_lechange_play_speak_on);
        mOpenTalk = AudioTalkStatus.talk_opening;
        btn_voice.setEnabled(false);
        LCOpenSDK_Talk.setListener(new K5LockDetailActivity.AudioTalkerListener());
        LCOpenSDK_Talk.playTalk(Business.getInstance().getToken(), channelInfo.getDeviceCode(), channelInfo.getEncryptKey() != null ? channelInfo.getEncryptKey() : channelInfo.getDeviceCode(), true);
    }

    /**
     * Resets from any state, then re-enables the voice button. AudioTalkerListener also calls it
     * when a talk fails.
     */
    public void stopTalk() {
        iv_speak.setImageResource(R.mipmap.icon_lechange_play_speak_off);
        LCOpenSDK_Talk.stopTalk();
        LCOpenSDK_Talk.setListener(null);
        mOpenTalk = AudioTalkStatus.talk_close;
        btn_voice.setEnabled(true);
    }

    /**
     * Saves a JPEG under the snapshot folder in a subfolder named after deviceId, creating the
     * folder if needed. A result of 0 from snapShot counts as success, and the toast shows the
     * saved path.
     */
    private void snapshot() {
        String path = FileUtil.getSnapshotPath() + "/" + deviceId;
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ToastUtil.show("存储空间不足，抓拍失败");
                return;
            }
        }
        String fileName = simpleDateFormat.format(System.currentTimeMillis()) + ".jpg";
        path = path + "/" + fileName;
        if (mPlayWin.snapShot(path) == 0) {
            ToastUtil.show("已保存到抓拍记录 " + path);
        } else {
            ToastUtil.show("抓拍失败");
        }
    }

    /**
     * Returns false, leaving isRecord untouched, when nothing is playing, the folder cannot be
     * created or the SDK returns non-zero. The full file path is stored in the path field before
     * the SDK call, for stopRecord.
     */
    public boolean startRecord() {
        if (!isPlaying) {
            return false;
        }
        String path = FileUtil.getMoviesPath() + "/" + deviceId;
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ToastUtil.show("存储空间不足，录像失败");
                return false;
            }
        }
        String fileName = simpleDateFormat.format(System.currentTimeMillis()) + ".mp4";
        path = path + "/" + fileName;
        this.path = path;
        if (0 != mPlayWin.startRecord(path, 1, Integer.MAX_VALUE)) {
            ToastUtil.show("录像失败");
            return false;
        }
        return true;
    }

    /**
     * Stops the recording, clears isRecord, restores the bottom buttons and stops the timer. It
     * then asks the media scanner to index the file so other apps can see it.
     */
    public void stopRecord() {
        mPlayWin.stopRecord();
        isRecord = false;
        ToastUtil.show("已保存到录像记录 " + path);
        stopTimer();
        layout_bottom_buttons.setVisibility(View.VISIBLE);
        layout_recording_video.setVisibility(View.GONE);
        MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
    }

    /**
     * Failure codes, checked first, show a toast and stop the talk on the main thread. Code "4"
     * marks the talk open, but only if it is still opening; a stopTalk in between has already set
     * talk_close. Other codes change nothing.
     */
    class AudioTalkerListener extends LCOpenSDK_TalkerListener {
        @Override
        public void onTalkResult(String code, int what) {
            if (what == 99 || code.equals(AUDIO_TALK_ERROR) || code.equals("0") || code.equals("1") || code.equals("3")) {
                // 对讲失败
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show("对讲打开失败");
                        stopTalk();
                    }
                });
            } else if (code.equals("4")) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 对讲成功, unless the talk was stopped meanwhile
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
        public void onAudioRecord(byte[] pData, int length, int audioFormat, int sampleRate, int sampleDepth) {
        }

        @Override
        public void onAudioReceive(byte[] pData, int length, int audioFormat, int sampleRate, int sampleDepth) {
            super.onAudioReceive(pData, length, audioFormat, sampleRate, sampleDepth);
        }
    }

    /**
     * 0 shows the connecting text, 1 hides the overlay and 2 shows the failure text. Any other
     * value is only stored.
     */
    private void setPlayStatus(int status) {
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
     * The first tick comes one second after playback begins.
     */
    private void startShowSpeed() {
        videoStartTime = System.currentTimeMillis();
        mHandler.postDelayed(updateSpeedTask, 1000);
    }

    /**
     * Zeroes the counter under the same lock as the callback, so the next interval starts from
     * zero.
     */
    private void stopShowSpeed() {
        synchronized (this) {
            mTotalFlow = 0;
        }
        mHandler.removeCallbacks(updateSpeedTask);
    }

    /**
     * Posted without delay so "00:00:00" appears as soon as recording starts.
     */
    private void startTimer() {
        recordStartTime = System.currentTimeMillis();
        mHandler.post(updateTimeTask);
    }

    private void stopTimer() {
        mHandler.removeCallbacks(updateTimeTask);
    }

    /**
     * Only requests landscape; the layout changes happen in onConfigurationChanged when the change
     * is delivered there.
     */
    private void performFullscreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void exitFullscreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            exitFullscreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 全屏
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            titleView.setVisibility(View.GONE);
            btn_exit_fullscreen.setVisibility(View.VISIBLE);
            layout_bottom_buttons.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout_play_content.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layout_play_content.setLayoutParams(params);

        } else {
            // 非全屏
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            titleView.setVisibility(View.VISIBLE);
            btn_exit_fullscreen.setVisibility(View.GONE);
            layout_bottom_buttons.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout_play_content.getLayoutParams();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            params.width = displayMetrics.widthPixels;
            params.height = displayMetrics.widthPixels * 9 / 16;
            layout_play_content.setLayoutParams(params);
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_k5_lock;
    }
}
