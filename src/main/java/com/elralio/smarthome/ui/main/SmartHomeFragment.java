/*
 * Builds the home tab: a greeting from the stored account, a banner, an alarm record view, and
 * either a no-device prompt or an automation area with scene, timing and trigger sub-tabs.
 * initView wires the child fragments and the text tab bar, and initData requests alarm records and
 * fills the greeting and the device-dependent layout. EventBus events, delivered on the main
 * thread, refresh the same views later. Alarm records are capped at three on a home refresh and
 * kept at a constant count when a single record arrives. The add button opens a popup whose
 * entries start the matching creation screens.
 */
package com.elralio.smarthome.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.event.AccountEvent;
import com.elralio.smarthome.support.event.AlarmRecordEvent;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.RecordEvent;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.view.bottombar.TextLineTab;
import com.elralio.smarthome.support.view.bottombar.TextLineTabBar;
import com.elralio.smarthome.ui.automation.AddAutomationPopup;
import com.elralio.smarthome.ui.automation.scene.AddSceneActivity;
import com.elralio.smarthome.ui.automation.scene.SceneFragment;
import com.elralio.smarthome.ui.automation.timing.AddTimingActivity;
import com.elralio.smarthome.ui.automation.timing.TimingFragment;
import com.elralio.smarthome.ui.automation.trigger.AddTriggerActivity;
import com.elralio.smarthome.ui.automation.trigger.TriggerFragment;
import com.elralio.smarthome.ui.device.AddDeviceActivity;
import com.elralio.smarthome.ui.home.AlarmInfoView;
import com.elralio.smarthome.ui.main.smart.HomeBannerView;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页的home
 */

public class SmartHomeFragment extends BaseSupportFragment {


    private TextLineTabBar textTabBar;
    /**
     * Child fragments indexed by sub-tab position: 0 scene, 1 timing, 2 trigger, matching the
     * order in which tabs are added to textTabBar.
     */
    private BaseSupportFragment[] mFragments = new BaseSupportFragment[3];
    /**
     * Created lazily on the first tap of the add button and reused afterwards.
     */
    private AddAutomationPopup addAutomationPopup;

    private View btn_add;
    private View layout_automation;
    private View layout_no_device;//没有设备时显示

    private View btn_add_device;

    private HomeBannerView homeBannerView;

    private TextView tv_user_name;

    private AlarmInfoView alarm_info_view;


    @Override
    public int getLayoutResID() {
        return R.layout.fragment_smart_home;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public boolean isStatusBarThemeDark() {
        return false;
    }

    @Override
    public void initView() {

        homeBannerView = (HomeBannerView) rootView.findViewById(R.id.banner_view);
        tv_user_name = (TextView) rootView.findViewById(R.id.tv_user_name);

        alarm_info_view = (AlarmInfoView) rootView.findViewById(R.id.alarm_info_view);

        layout_automation = rootView.findViewById(R.id.layout_automation);
        layout_no_device = rootView.findViewById(R.id.layout_no_device);
        btn_add_device = rootView.findViewById(R.id.btn_add_device);
        btn_add_device.setOnClickListener(this);


        BaseSupportFragment firstFragment = findChildFragment(SceneFragment.class);//每次屏幕转动或者重建，调用getSupportFragmentManager会自动保存之前Fragment状态。
        // Null means a fresh start, so the three children are created and loaded into the child
        // container with index 0 shown first.
        if (firstFragment == null) {
            mFragments[0] = new SceneFragment();
            mFragments[1] = new TimingFragment();
            mFragments[2] = new TriggerFragment();

            loadMultipleRootFragment(R.id.layout_child_container, 0, mFragments[0], mFragments[1], mFragments[2]);
        } else {
            // On restore, each child is found by its class, so the array refers to the instances
            // the child fragment manager already holds.
            mFragments[0] = findChildFragment(SceneFragment.class);
            mFragments[1] = findChildFragment(TimingFragment.class);
            mFragments[2] = findChildFragment(TriggerFragment.class);
        }

        textTabBar = (TextLineTabBar) rootView.findViewById(R.id.tabbar);
        textTabBar.addItem(new TextLineTab(_mActivity, getString(R.string.scene)))
                .addItem(new TextLineTab(_mActivity, getString(R.string.timing)))
                .addItem(new TextLineTab(_mActivity, getString(R.string.trigger)));
        textTabBar.setOnTabSelectedListener(new TextLineTabBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, int prePosition) {
                // Uses the same positions as mFragments; for example, switching from timing to
                // trigger passes 2 and 1.
                showHideFragment(mFragments[position], mFragments[prePosition]);
            }

            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabReselected(int position) {

            }
        });

        btn_add = rootView.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);

    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // Binding the banner is tied to visibility: it is bound here and recycled in
        // onSupportInvisible, so the two calls stay paired as the fragment is shown and hidden.
        homeBannerView.onBindViewHolder();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        homeBannerView.onViewRecycled();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        //请求报警信息
        RecordApiUnit.getInstance().getAlarmRecordsForHome();
        // No result is taken from the request call above; the alarm view is filled only by the
        // AlarmRecordEvent and RecordEvent handlers below.
        showUserInfo();
        loadDevicesFromCache();
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_add) {
            showAddPopupWindow();
        } else if (view == btn_add_device) {
            startActivity(new Intent(_mActivity, AddDeviceActivity.class));
        }
    }

    /**
     * 从缓存中加载设备信息
     */
    private void loadDevicesFromCache() {
        // The cached device count picks the layout: zero hides the automation area and shows the
        // add-device prompt, and any other count does the reverse. It is re-run on every
        // DeviceEvent.
        if (MainApplication.getApplication().getDeviceCache().getDevices().size() == 0) {//没有设备
            layout_automation.setVisibility(View.GONE);
            layout_no_device.setVisibility(View.VISIBLE);
        } else {
            //有设备
            layout_automation.setVisibility(View.VISIBLE);
            layout_no_device.setVisibility(View.GONE);
        }
    }

    private void showUserInfo() {
        // The greeting is left unchanged when logged out, or when parsing the stored account JSON
        // throws, because userBean then stays null. An empty nick still shows the greeting, with
        // an empty name.
        if (Preference.getPreferences().isLogin()) {
            UserBean userBean = null;
            try {
                userBean = JSON.parseObject(Preference.getPreferences().getCurrentAccountInfo(), UserBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (userBean != null) {
                if (TextUtils.isEmpty(userBean.nick)) {
                    tv_user_name.setText(String.format(getString(R.string.home_hello), ""));
                } else {
                    tv_user_name.setText(String.format(getString(R.string.home_hello), userBean.nick));
                }
            }
        }
    }

    private void showAddPopupWindow() {
        if (addAutomationPopup == null) {
            addAutomationPopup = new AddAutomationPopup(_mActivity, new AddAutomationPopup.AddAutomationPopupListener() {
                @Override
                public void onClick(int index) {
                    // Popup entries map by index to the scene, timing and trigger creation
                    // screens; any other index does nothing.
                    if (index == 0) {//场景
                        startActivity(new Intent(_mActivity, AddSceneActivity.class));
                    } else if (index == 1) {//定时
                        startActivity(new Intent(_mActivity, AddTimingActivity.class));
                    } else if (index == 2) {//触发
                        startActivity(new Intent(_mActivity, AddTriggerActivity.class));
                    }
                }
            });
        }
        // Anchored below the add button each time it is shown, whether the popup is new or reused.
        addAutomationPopup.showAsDropDown(btn_add);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccountEvent event) {
        // Only action 1 refreshes the greeting; other account actions are ignored here.
        if (event.action == 1) {
            showUserInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        loadDevicesFromCache();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AlarmRecordEvent event) {
        // Both the wrapper and its records must be non-null; the records are passed as given,
        // without the three-item cap that RecordEvent applies.
        if (event.deviceRecordListBean != null) {
            if (event.deviceRecordListBean.records != null) {
                alarm_info_view.setData(event.deviceRecordListBean.records);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RecordEvent event) {
        //最新的报警信息
        if (event.action == 0) {//首页刷新
            if (event.deviceRecordListBean != null) {
                if (event.deviceRecordListBean.records != null && event.deviceRecordListBean.records.size() > 0) {
                    // Takes at most three entries from the front: 5 records give subList(0, 3) and
                    // 2 records give subList(0, 2). An empty list leaves the view unchanged.
                    int maxSize = Math.min(3, event.deviceRecordListBean.records.size());
                    alarm_info_view.setData(event.deviceRecordListBean.records.subList(0, maxSize));
                }
            }
        } else if (event.action == 1) {//添加了一条新的报警信息
            // The list returned by getData is edited in place and then passed back to setData.
            List<DeviceRecordBean> list = alarm_info_view.getData();
            if (event.deviceRecordBean != null) {
                // Dropping the last entry before inserting at the front keeps the length fixed, so
                // three shown records stay three with the new one first; an empty list grows to
                // one.
                if (list.size() > 0) {//为了不越来越长，保持条数不变
                    list.remove(list.size() - 1);
                }
                list.add(0, event.deviceRecordBean);
                alarm_info_view.setData(list);
            }
        }
    }
}
