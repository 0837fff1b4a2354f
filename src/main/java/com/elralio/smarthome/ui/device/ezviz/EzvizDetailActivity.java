/*
 * Shows one camera from the app's device cache, chosen by the "deviceId" extra, and closes at once
 * when that id is not cached. initView sizes the play area to the screen width at 16:9, puts up
 * the connecting prompt and sets the online or offline layout from the device. Full screen is
 * driven only by the requested orientation: the buttons and the back key request landscape or
 * portrait, and onConfigurationChanged applies the window flags, hides or shows the title and
 * bottom bars and resizes the play area. DeviceEvents, delivered on the main thread, reload the
 * device from the cache and redraw it, and a main-looper Handler ticks an elapsed-time label once
 * a second between startTimer and stopTimer.
 */
package com.elralio.smarthome.ui.device.ezviz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.lechange.PTZView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EzvizDetailActivity extends BaseActivity {
    private static final int PERMISSION_REQUEST_CODE = 1;
    protected static final int retOK = 0;
    private View layout_bottom_buttons;
    private View layout_bottom_control;
    private View btn_capture;
    private View btn_record_video;
    private TitleView titleView;
    private View layout_device;
    private TextView tv_definition;

    /**
     * Snapshot from the device cache; onEvent replaces it with a fresh lookup each time, and it is
     * null only on the way to finish().
     */
    private Device device;
    private View layout_recording_video;
    private View btn_stop_record_video;
    private View layout_offline;
    private String verifyCode;
    private FrameLayout layout_play_content;
    private SurfaceView mRealPlaySv;
    private SurfaceHolder mRealPlaySh = null;
    private View btn_full_screen;
    private View btn_exit_fullscreen;
    private PTZView ptzView;
    private TextView tv_timer;
    private TextView tv_speed;
    private String deviceId;
    private View layout_connect_info;
    private TextView tv_status;
    /**
     * Main-looper handler for updateTimeTask, so each tick can write tv_timer directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Handler playerHandler;
    private boolean isPlaying = false;
    private boolean isOpenSound = false;
    private boolean isRecord = false;
    private int cameraNo = 1;
    private int videoLevel = 2;
    /**
     * Last value passed to setPlayStatus: 0 connecting, 1 overlay hidden, 2 failed.
     */
    private int videoPlayStatus;
    private long videoStartTime;
    private long lastTotalFlow;
    private AudioTalkStatus mOpenTalk = AudioTalkStatus.talk_close;
    private ImageView iv_voice;
    private View btn_voice;
    private View btn_speak;
    private ImageView iv_speak;
    String path = null;

    private enum AudioTalkStatus {
        talk_close, talk_opening, talk_open
    }

    private View btn_definition;


    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_ezviz_play;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The title holds a placeholder until updateView sets the alias. The more button reads
        // device at click time, so it passes the id of the latest cached copy to
        // EzvizMoreActivity.
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EzvizDetailActivity.this, EzvizMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        layout_connect_info = findViewById(R.id.layout_connect_info);
        // This view and the two full-screen buttons take the activity as their listener;
        // onClickView tells them apart by identity.
        layout_connect_info.setOnClickListener(this);
        tv_speed = findViewById(R.id.tv_speed);
        tv_status = findViewById(R.id.tv_status);
        layout_play_content = findViewById(R.id.layout_play_content);
        layout_recording_video = findViewById(R.id.layout_recording_video);
        layout_bottom_buttons = findViewById(R.id.layout_bottom_buttons);
        layout_bottom_control = findViewById(R.id.layout_bottom_control);
        btn_definition = findViewById(R.id.btn_definition);
        btn_voice = findViewById(R.id.btn_voice);
        btn_capture = findViewById(R.id.btn_capture);
        btn_record_video = findViewById(R.id.btn_record_video);
        btn_stop_record_video = findViewById(R.id.btn_stop_record_video);
        btn_speak = findViewById(R.id.btn_speak);
        btn_full_screen = findViewById(R.id.btn_full_screen);
        btn_full_screen.setOnClickListener(this);
        btn_exit_fullscreen = findViewById(R.id.btn_exit_fullscreen);
        btn_exit_fullscreen.setOnClickListener(this);
        tv_definition = findViewById(R.id.tv_definition);
        iv_voice = findViewById(R.id.iv_voice);
        iv_speak = findViewById(R.id.iv_speak);
        tv_timer = findViewById(R.id.tv_timer);
        ptzView = findViewById(R.id.panTiltZoomView);

        // The player takes the screen width at 16:9, as in onConfigurationChanged.
        ViewGroup.LayoutParams params = layout_play_content.getLayoutParams();
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        params.width = outMetrics.widthPixels;
        params.height = outMetrics.widthPixels * 9 / 16;
        layout_play_content.setLayoutParams(params);

        // The id comes only from the launching intent; without a cached device the screen finishes
        // and returns before the permission request, so updateView never sees a null device.
        deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        checkPermission();
        // State 0 shows the connecting prompt until something sets another status.
        setPlayStatus(0);
        updateView();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        // The buttons only request an orientation; the visible layout change happens in
        // onConfigurationChanged.
        if (v == btn_full_screen) {
            performFullscreen();
        } else if (v == btn_exit_fullscreen) {
            exitFullscreen();
        } else if (v == layout_connect_info) {
            // 点击无效
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    /**
     * Asks for RECORD_AUDIO with request code 1 only when it is not yet granted; nothing is
     * requested otherwise.
     */
    private void checkPermission() {
        // 判断RECORD_AUDIO权限是否允许
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the status and drives the connect overlay: 0 shows it with the connecting text, 1
     * hides it, 2 shows it with the retry text. Any other value is stored but leaves the overlay
     * as it was.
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
     * Called on start and from onEvent. An online device shows the device layout and hides the
     * offline one; an offline device swaps them, so exactly one of the two is visible.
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

    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmsss", Locale.getDefault());

    /**
     * Posting with no delay shows 00:00:00 at once instead of after the first second. Each tick
     * reschedules itself, and removeCallbacks in stopTimer drops every pending post of the task,
     * so one stopTimer ends the chain even if startTimer ran twice.
     */
    private void startTimer() {
        recordStartTime = System.currentTimeMillis();
        mHandler.post(updateTimeTask);
    }

    private void stopTimer() {
        mHandler.removeCallbacks(updateTimeTask);
    }

    /**
     * Start of the elapsed-time display in wall-clock milliseconds; reset by each startTimer.
     */
    private long recordStartTime;
    private StringBuilder stringBuilder = new StringBuilder();
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Each tick recomputes from recordStartTime, so late ticks do not add up to drift.
            // Example: 3725000 ms gives 3725 s, hour 1, remainder 125, minute 2, seconds 5, shown
            // as 01:02:05; past 99 hours the hour field grows to three digits.
            int seconds = (int) ((System.currentTimeMillis() - recordStartTime) / 1000);
            int hour = seconds / 3600;
            seconds = seconds - hour * 3600;
            int minute = seconds / 60;
            seconds = seconds - minute * 60;
            // The builder is shared across ticks, so it is emptied first.
            stringBuilder.setLength(0);
            if (hour < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(hour);
            stringBuilder.append(":");
            if (minute < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(minute);
            stringBuilder.append(":");
            if (seconds < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(seconds);
            tv_timer.setText(stringBuilder.toString());
            mHandler.postDelayed(this, 1000);
        }
    };

    private void performFullscreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void exitFullscreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only returns to portrait; the activity closes on the next back press.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            exitFullscreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Landscape hides the status bar, lets the window lay out beyond the screen limits and
            // keeps the screen on while watching.
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // 保持亮屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            titleView.setVisibility(View.GONE);
            btn_exit_fullscreen.setVisibility(View.VISIBLE);
            layout_bottom_buttons.setVisibility(View.GONE);
            layout_bottom_control.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = layout_play_content.getLayoutParams();
            // The cast requires layout_play_content to sit in a FrameLayout; any other parent type
            // throws ClassCastException here.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Setting the same params object again triggers a new layout so the size change
            // applies.
            layout_play_content.setLayoutParams(params);
        } else {
            // Portrait undoes each landscape change: the three window flags are cleared and the
            // title, bottom bars and exit button are switched back.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // 取消保持亮屏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            titleView.setVisibility(View.VISIBLE);
            btn_exit_fullscreen.setVisibility(View.GONE);
            layout_bottom_buttons.setVisibility(View.VISIBLE);
            layout_bottom_control.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = layout_play_content.getLayoutParams();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Width is read after the rotation, so it is the portrait width. Example: 1080 px wide
            // gives 9 * 1080 / 16 = 607 px tall, the fraction dropped by integer division,
            // matching the size initView set.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            layoutParams.width = displayMetrics.widthPixels;
            layoutParams.height = 9 * displayMetrics.widthPixels / 16;
            layout_play_content.setLayoutParams(params);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Reloads the device from the cache on every event, keyed by the old device's id; events
        // are ignored once device is null. If the device is gone from the cache, the screen
        // closes.
        if (device == null) {
            return;
        }
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws for any device; action 1 redraws only when the event names this device;
        // other actions only refresh the cached reference.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }
}
