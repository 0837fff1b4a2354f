/*
 * Shows and controls one music player. initView reads the device from the cache and finishes if it
 * is missing; otherwise it draws from the cached state, then fetches fresh properties. updateView
 * parses the reported JSON into MusicData and copies play state and volume into fields, so a
 * report missing a property keeps the last known value. The controls only publish MQTT commands;
 * the screen changes when a DeviceEvent arrives and the device is re-read from the cache, or when
 * the property fetch returns.
 */
package com.elralio.smarthome.ui.device.music;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.util.VibratorUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.music.data.MusicData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Locale;

/**
 * 背景音乐详情（BM_S7、BM_XW）
 * <p>
 * The player named by the "deviceId" extra: the song it plays, play and pause, and its volume.
 * The state shown is the player's reported state (MusicData); the controls send commands and the
 * view changes when the player reports back.
 */
public class XWMusicDetailActivity extends BaseSupportActivity {
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private TextView tv_song_name;
    private ImageView btn_play;
    private SeekBar sb_volume;
    private TextView tv_volume;

    private Device device;

    /**
     * 0 means paused (MusicData). It stays 0 until a report includes PlayState, so the first tap
     * asks to play.
     */
    private int playState = 0;
    /**
     * Shown on the seek bar and label; stays 0 until a report includes Volume.
     */
    private int volume = 0;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_music;
    }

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
                        Intent intent = new Intent(XWMusicDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        tv_song_name = findViewById(R.id.tv_song_name);
        btn_play = findViewById(R.id.btn_play);
        btn_play.setOnClickListener(this);
        tv_volume = findViewById(R.id.tv_volume);
        sb_volume = findViewById(R.id.sb_volume);
        // Matches the volume range of 0 to 100 that createVolume sends.
        sb_volume.setMax(100);
        sb_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateView's setProgress also triggers this callback, with fromUser false; the
                // check leaves the label to updateView in that case.
                if (fromUser) {
                    tv_volume.setText(String.format(Locale.getDefault(), "%d", progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume goes out when the finger lifts; the bar returns to the reported volume
                // if the command could not be sent.
                if (PublishHelper.publishRequest(MusicCmdHelper.createVolume(device.deviceId, seekBar.getProgress()))) {
                    // The seek bar keeps the dragged value until the player reports its new
                    // volume.
                    VibratorUtil.buttonVibration();
                } else {
                    ToastUtil.show("发送失败");
                    updateView();
                }
            }
        });

        // The lookup comes after the listeners are wired; when it fails, finish and return skip
        // both updateView and the fetch, so a null device is never drawn.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        updateView();
        // A failed fetch is ignored, and the page keeps showing the cached state.
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_play) {
            // Asks for the opposite of the reported state; the icon changes when the player reports.
            if (PublishHelper.publishRequest(MusicCmdHelper.createPlayState(device.deviceId, playState == 0 ? 1 : 0))) {
                VibratorUtil.buttonVibration();
            } else {
                ToastUtil.show("发送失败");
            }
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData bean) {
                // The fetched ThingData replaces the device's data, and updateView then reads its
                // reported JSON.
                device.thingData = bean;
                updateView();
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    private void updateView() {
        // The alias is re-read on every redraw, so a rename made on the "more" page shows up after
        // the next event.
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }

        // A property missing from the report keeps its last value.
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        // With no reported JSON, the song label is left as it was and the controls are drawn from
        // the stored fields.
        if (reported != null) {
            MusicData musicData = JSON.parseObject(reported, MusicData.class);
            if (musicData.PlayState != null) {
                playState = musicData.PlayState.value;
            }
            if (musicData.Volume != null) {
                volume = musicData.Volume.value;
            }
            // A missing or empty song name shows the no-song text.
            if (musicData.SongName != null && !TextUtils.isEmpty(musicData.SongName.value)) {
                tv_song_name.setText(musicData.SongName.value);
            } else {
                tv_song_name.setText(R.string.music_no_song);
            }
        }

        // The icon shows the action a tap will take: paused (0) shows play, and any other value
        // shows pause.
        btn_play.setImageResource(playState == 0 ? R.mipmap.icon_music_play : R.mipmap.icon_music_pause);
        // setProgress reaches the listener with fromUser false, so redrawing never sends a volume
        // command.
        sb_volume.setProgress(volume);
        // The label is set here because the seek bar listener ignores non-user changes.
        tv_volume.setText(String.format(Locale.getDefault(), "%d", volume));
    }

    @Override
    public boolean finishWhenLogout() {
        // Closes this page when the user logs out.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Ignores events that arrive before initView has set the device.
        if (device == null) {
            return;
        }
        // Every event re-reads the device from the cache. If the device is no longer cached, the
        // page closes.
        Device cached = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (cached == null) {
            finish();
            return;
        }
        device = cached;
        // Action 0 redraws for any event, while action 1 redraws only when the event names this
        // device.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1 && event.device != null
                && TextUtils.equals(device.deviceId, event.device.deviceId)) {
            updateView();
        }
    }
}
