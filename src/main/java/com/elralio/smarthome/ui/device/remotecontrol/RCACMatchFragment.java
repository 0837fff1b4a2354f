/*
 * Lets the user find which code library (rid) drives their air conditioner. It loads the rids for
 * the given brand and device type, shows them one page at a time, and lets the user press panel
 * buttons that publish a code-match command for the current rid. Each button the user says got a
 * response is marked as matched. Once three are matched, the confirm button appears. Confirming
 * requests a remote-control device id for that rid, binds it under the parent device, refreshes
 * the caches and closes the activity. Panel state is kept locally and moves forward only after a
 * publish succeeds.
 */
package com.elralio.smarthome.ui.device.remotecontrol;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.api.RemoteControlApiUnit;
import com.elralio.smarthome.support.api.bean.remotecontrol.RCDeviceBean;
import com.elralio.smarthome.support.api.bean.remotecontrol.RidListBean;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.FlagsTool;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.util.VibratorUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.remotecontrol.data.RCDataMapAc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * @FileName: com.elralio.smarthome.ui.device.remotecontrol.RCACMatchFragment.java
 * @Description: 空调遥控器码库匹配
 */

public class RCACMatchFragment extends BaseSupportFragment {
    private TitleView titleView;
    private View layout_status;
    private TextView tv_temperature;
    private ImageView iv_windsweeper;
    private ImageView iv_mode;
    private ImageView iv_wind_speed;
    private View btn_confirm;
    private View btn_last;
    private View btn_next;
    private TextView tv_page;

    /**
     * Read from the activity's "deviceId" extra. It is sent with every code-match command and
     * passed as the parent when binding.
     */
    private String parentDeviceId;
    /**
     * Stays -1 when the arguments lack "brandid". It is passed unchanged to both server requests.
     */
    private int brandId = -1;
    private String deviceType;

    /**
     * Index into dataList for the rid on screen. Hiding the previous and next buttons at the ends
     * keeps it within 0..size-1 whenever the list is non-empty.
     */
    private int pageIndex = 0;
    /**
     * Actions the user confirmed for the current rid. They drive the matched icons and the confirm
     * button. Presses on an action already in the set are ignored, and the set is emptied on every
     * page change.
     */
    private HashSet<String> activeActionSet = new HashSet<>();

    /**
     * Rids returned by the server, one per page. It stays empty if the request fails or returns no
     * list.
     */
    private ArrayList<Integer> dataList = new ArrayList<>();
    /**
     * One tag is shared by both loading dialogs, so each dismiss call closes whichever dialog is
     * showing.
     */
    private static final String GET_DATA = "get_data";

    /**
     * Local mirror of the last values sent. workMode cycles 0–4, windSpeed 0–3 and verticalSwitch
     * 0–1, while temperature is clamped to 16–30. When powerSwitch is 0, the status panel is
     * hidden.
     */
    private int powerSwitch = 1;
    private int workMode = 0;
    private int windSpeed = 0;
    private int verticalSwitch = 0;
    private int temperature = DEFAULT_TEMPERATURE;

    private static final int DEFAULT_TEMPERATURE = 22;
    /**
     * Number of matched actions needed before the confirm button becomes visible.
     */
    private static final int CONFIRM_TO_USE_COUNT = 3;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_orvibo_cube_rc_match_ac;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.match_remote_control))
                .right(getString(R.string.direction_for_use), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInstructionDialog();
                    }
                })
                .enableBack(this);

        layout_status = rootView.findViewById(R.id.layout_status);
        tv_temperature = rootView.findViewById(R.id.tv_temperature);

        iv_windsweeper = rootView.findViewById(R.id.iv_windsweeper);
        iv_mode = rootView.findViewById(R.id.iv_mode);
        iv_wind_speed = rootView.findViewById(R.id.iv_wind_speed);


        btn_confirm = rootView.findViewById(R.id.btn_confirm);
        btn_last = rootView.findViewById(R.id.btn_last);
        btn_next = rootView.findViewById(R.id.btn_next);

        // Previous and next are handled in onClick, while confirm is handled in onClickView.
        btn_confirm.setOnClickListener(this);
        btn_last.setOnClickListener(this);
        btn_next.setOnClickListener(this);

        tv_page = rootView.findViewById(R.id.tv_page);

        // Each key of the AC data map names an action. The view tagged "btn_" plus that key gets
        // the shared listener, and keys with no tagged view are skipped.
        Iterator<String> iter = RCDataMapAc.dataMap.keySet().iterator();
        String key;
        ImageView btn;

        while (iter.hasNext()) {
            key = iter.next();
            btn = findButtonByAction(key);

            if (btn != null) {
                btn.setOnClickListener(rcButtonListener);
            }
        }

        // The instructions open automatically only while flag 2 is unset, and the flag is set
        // right after.
        if (!FlagsTool.getFlag(2)) {
            showInstructionDialog();
            FlagsTool.setFlag(2, true);
        }
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The parent id comes from the hosting activity's intent, while type and brand come from
        // the fragment arguments.
        parentDeviceId = _mActivity.getIntent().getStringExtra("deviceId");

        Bundle args = getArguments();

        if (args != null) {
            deviceType = args.getString("type");
            brandId = args.getInt("brandid", -1);
        }

        getDataNet();
    }

    /**
     * Searches the fragment's views by tag and returns null if none matches. clearActiveAction and
     * updateView use the result without a null check. That works because actions enter
     * activeActionSet only from the tags of existing buttons.
     */
    private ImageView findButtonByAction(String action) {
        String tag = "btn_" + action;
        return rootView.findViewWithTag(tag);
    }

    private void showInstructionDialog() {
        final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
        dialog.getContentTextView().setGravity(Gravity.CENTER_VERTICAL);
        dialog.title(R.string.direction_for_use)
                .content(R.string.rc_add_direction_ac)
                .activeButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }
                ).show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Moving between pages drops the matched actions and resets the temperature to 22. Power,
        // mode, wind speed and sweep keep their last values.
        if (v == btn_last) {
            clearActiveAction();
            pageIndex--;
            temperature = DEFAULT_TEMPERATURE;
            updateView();
        } else if (v == btn_next) {
            clearActiveAction();
            pageIndex++;
            temperature = DEFAULT_TEMPERATURE;
            updateView();
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_confirm) {
            getDeviceIdAndBind();
        }
    }

    /**
     * Ignores presses until rids are loaded and for actions already matched. After a successful
     * publish, it vibrates and asks whether the AC responded. "Have response" marks the action as
     * matched. "No response" moves to the next rid.
     */
    private View.OnClickListener rcButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View button) {
            if (dataList.size() == 0) {
                return;
            }

            String tag = (String) button.getTag();
            // strip the "btn_" prefix
            final String action = tag.substring(4);

            if (activeActionSet.contains(action)) {
                return;
            }

            boolean result = sendActionMessage(action);

            if (result) {
                VibratorUtil.buttonVibration();

                final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);

                dialog.content(R.string.rc_add_response_tip_ac)
                        .activeButton(R.string.have_response,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activeActionSet.add(action);
                                        updateView();
                                        dialog.dismiss();
                                    }
                                })
                        .activeColor()
                        .negativeButton(R.string.no_response,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();

                                        // On the last rid, "no response" only closes the dialog
                                        // and the page stays put.
                                        if (pageIndex < dataList.size() - 1) {
                                            clearActiveAction();
                                            pageIndex++;
                                            temperature = DEFAULT_TEMPERATURE;
                                            updateView();
                                            ToastUtil.show("已切换到下一个码库");
                                        }
                                    }
                                })
                        .show();
            } else {
                ToastUtil.show("发送失败");
            }
        }
    };

    /**
     * Computes the next value for the action and publishes a code-match command with the current
     * rid, device type, property name and value. Local state changes only when publishRequest
     * returns true. Every action except power also forces powerSwitch to 1. An unknown action
     * returns false, so the listener shows the send-failed toast.
     */
    private boolean sendActionMessage(String action) {
        // Sends the opposite of the current power state. For example, powerSwitch 1 sends "0" and,
        // on success, becomes 0, which hides the status panel.
        if (TextUtils.equals("power", action)) {
            boolean result = PublishHelper.publishRequest(RemoteControlCmdHelper.createCodeMatch(
                    parentDeviceId,
                    String.valueOf(dataList.get(pageIndex)),
                    deviceType,
                    "PowerSwitch",
                    String.valueOf(powerSwitch == 0 ? 1 : 0)));

            if (result) {
                powerSwitch = powerSwitch == 0 ? 1 : 0;
                updatePanel();
            }
            return result;
        } else if (TextUtils.equals("increase", action)) {
            int count = temperature + 1;
            // Capped at 30. At 30, pressing increase still sends "30" and the temperature stays
            // 30.
            count = count > 30 ? 30 : count;

            boolean result = PublishHelper.publishRequest(RemoteControlCmdHelper.createCodeMatch(
                    parentDeviceId,
                    String.valueOf(dataList.get(pageIndex)),
                    deviceType,
                    "TargetTemperature",
                    String.valueOf(count)));

            if (result) {
                powerSwitch = 1;
                temperature = count;
                updatePanel();
            }

            return result;
        } else if (TextUtils.equals("decrease", action)) {
            int count = temperature - 1;
            // Floored at 16. At 16, decrease still sends "16".
            count = count < 16 ? 16 : count;

            boolean result = PublishHelper.publishRequest(RemoteControlCmdHelper.createCodeMatch(
                    parentDeviceId,
                    String.valueOf(dataList.get(pageIndex)),
                    deviceType,
                    "TargetTemperature",
                    String.valueOf(count)));

            if (result) {
                powerSwitch = 1;
                temperature = count;
                updatePanel();
            }
            return result;
        } else if (TextUtils.equals("mode", action)) {
            // Wraps 4 back to 0. In updatePanel, 0 shows the auto icon.
            int count = (workMode + 1) % 5;

            boolean result = PublishHelper.publishRequest(RemoteControlCmdHelper.createCodeMatch(
                    parentDeviceId,
                    String.valueOf(dataList.get(pageIndex)),
                    deviceType,
                    "WorkMode",
                    String.valueOf(count)));

            if (result) {
                powerSwitch = 1;
                workMode = count;
                updatePanel();
            }
            return result;
        } else if (TextUtils.equals("wind_speed", action)) {
            // Cycles 0,1,2,3 and then back to 0.
            int count = (windSpeed + 1) % 4;

            boolean result = PublishHelper.publishRequest(RemoteControlCmdHelper.createCodeMatch(
                    parentDeviceId,
                    String.valueOf(dataList.get(pageIndex)),
                    deviceType,
                    "WindSpeed",
                    String.valueOf(count)));

            if (result) {
                powerSwitch = 1;
                windSpeed = count;
                updatePanel();
            }
            return result;
        } else if (TextUtils.equals("windsweeper", action)) {
            // Toggles between 0 and 1.
            int count = (verticalSwitch + 1) % 2;

            boolean result = PublishHelper.publishRequest(RemoteControlCmdHelper.createCodeMatch(
                    parentDeviceId,
                    String.valueOf(dataList.get(pageIndex)),
                    deviceType,
                    "VerticalSwitch",
                    String.valueOf(count)));

            if (result) {
                powerSwitch = 1;
                verticalSwitch = count;
                updatePanel();
            }
            return result;
        }
        return false;
    }

    /**
     * Replaces dataList with the returned rids and refreshes the page controls. On failure it only
     * closes the loading dialog, leaving the list empty, so button presses do nothing.
     */
    private void getDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        RemoteControlApiUnit.getInstance().getRids(brandId, deviceType,
                new CommonApiListener<RidListBean>() {
                    @Override
                    public void onSuccess(RidListBean bean) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        dataList.clear();

                        if (bean.rids != null) {
                            dataList.addAll(bean.rids);
                        }

                        updateView();
                    }

                    @Override
                    public void onFail(int resultCode, String errorMessage) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    }
                });
    }

    /**
     * Two chained requests: it gets a device id for the current rid, then binds that id under the
     * parent device. The loading dialog stays up across both calls and is closed on every outcome.
     * A failure at either step shows the server's message.
     */
    private void getDeviceIdAndBind() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        RemoteControlApiUnit.getInstance().getRemoteControlDeviceId(brandId, deviceType,
                parentDeviceId, dataList.get(pageIndex),
                new CommonApiListener<RCDeviceBean>() {
                    @Override
                    public void onSuccess(RCDeviceBean bean) {
                        DeviceApiUnit.getInstance().bindDevice(
                                bean.deviceId,
                                deviceType,
                                null,
                                parentDeviceId,
                                new CommonApiListener() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                                        // After a successful bind, the device cache and alarm
                                        // records are refreshed before the activity closes.
                                        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                                        RecordApiUnit.getInstance().getAlarmRecordsForHome();
                                        RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
                                        _mActivity.finish();
                                    }

                                    @Override
                                    public void onFail(int resultCode, String errorMessage) {
                                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                                        ToastUtil.show(errorMessage);
                                    }
                                });
                    }

                    @Override
                    public void onFail(int resultCode, String errorMessage) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(errorMessage);
                    }
                });
    }

    /**
     * Restores the normal icon of each matched button before emptying the set. Clearing first
     * would leave matched icons showing on the new page.
     */
    private void clearActiveAction() {
        ImageView button;

        for (String action : activeActionSet) {
            button = findButtonByAction(action);
            button.setImageResource(RCDataMapAc.getIcon(action));
        }

        activeActionSet.clear();
    }

    /**
     * Shows the page as position/total, e.g. pageIndex 0 with 5 rids gives "1/5". It marks matched
     * buttons, shows confirm at three or more matches and hides previous or next at the ends. With
     * no rids it shows "1/0" and hides both.
     */
    private void updateView() {
        tv_page.setText(String.format(Locale.getDefault(),
                "%d/%d", pageIndex + 1, dataList.size()));

        ImageView button;

        for (String action : activeActionSet) {
            button = findButtonByAction(action);
            button.setImageResource(RCDataMapAc.getMatchIcon(action));
        }

        if (activeActionSet.size() >= CONFIRM_TO_USE_COUNT) {
            btn_confirm.setVisibility(View.VISIBLE);
        } else {
            btn_confirm.setVisibility(View.INVISIBLE);
        }

        if (pageIndex == 0) {
            btn_last.setVisibility(View.INVISIBLE);
        } else {
            btn_last.setVisibility(View.VISIBLE);
        }

        if (pageIndex >= dataList.size() - 1) {
            btn_next.setVisibility(View.INVISIBLE);
        } else {
            btn_next.setVisibility(View.VISIBLE);
        }

        updatePanel();
    }

    /**
     * Maps the local state to icons. A workMode or windSpeed outside 1–4 or 1–3 falls back to the
     * auto or wind0 icon.
     */
    private void updatePanel() {
        layout_status.setVisibility(powerSwitch == 0 ? View.INVISIBLE : View.VISIBLE);
        tv_temperature.setText(String.valueOf(temperature));

        if (workMode == 1) {
            iv_mode.setImageResource(R.mipmap.icon_rc_ac_cooling);
        } else if (workMode == 2) {
            iv_mode.setImageResource(R.mipmap.icon_rc_ac_heating);
        } else if (workMode == 3) {
            iv_mode.setImageResource(R.mipmap.icon_rc_ac_ventilate);
        } else if (workMode == 4) {
            iv_mode.setImageResource(R.mipmap.icon_rc_ac_dehumidification);
        } else {
            iv_mode.setImageResource(R.mipmap.icon_rc_ac_auto);
        }

        if (windSpeed == 1) {
            iv_wind_speed.setImageResource(R.mipmap.icon_rc_ac_wind1);
        } else if (windSpeed == 2) {
            iv_wind_speed.setImageResource(R.mipmap.icon_rc_ac_wind2);
        } else if (windSpeed == 3) {
            iv_wind_speed.setImageResource(R.mipmap.icon_rc_ac_wind3);
        } else {
            iv_wind_speed.setImageResource(R.mipmap.icon_rc_ac_wind0);
        }

        if (verticalSwitch == 0) {
            iv_windsweeper.setImageResource(R.mipmap.icon_rc_ac_direction1);
        } else {
            iv_windsweeper.setImageResource(R.mipmap.icon_rc_ac_direction2);
        }
    }
}
