/*
 * Hosts the app's three-tab main screen. It creates one root fragment per tab or, after
 * recreation, finds the ones already restored, and a bottom bar switches between them by index, so
 * the tab order in initView must match the order of mFragments. A "tab" extra in a new intent can
 * select a tab. A back press sends the task to the background instead of finishing it, and
 * onCreate starts a version check that may offer an APK download.
 */
package com.elralio.smarthome.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AppApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.AppVersionBean;
import com.elralio.smarthome.support.download.SystemDownloadManager;
import com.elralio.smarthome.support.view.bottombar.BottomBar;
import com.elralio.smarthome.support.view.bottombar.BottomBarTab;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

/**
 * 主页面
 * 包括
 * 1.首页
 * 2.设备
 * 3.我的
 */
public class MainActivity extends BaseSupportActivity {

    private static final int REQ_MSG = 10;

    /**
     * Indexed by tab position: 0 home/automation, 1 device, 2 mine; the bottom bar listener uses
     * the same positions to pick which fragment to show.
     */
    private BaseSupportFragment[] mFragments = new BaseSupportFragment[3];
    private BottomBar mBottomBar;

    @Override
    protected int getContentResId() {
        return R.layout.activity_main;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseSupportFragment firstFragment = findFragment(SmartHomeFragment.class);//每次屏幕转动或者重建，调用getSupportFragmentManager会自动保存之前Fragment状态。  
        // A null result means a fresh start, so all three fragments are created and loaded with
        // index 0 shown first; otherwise the array is pointed at the instances the fragment
        // manager restored, so no duplicates are added on top of them.
        if (firstFragment == null) {
            mFragments[0] = new SmartHomeFragment();
            mFragments[1] = new DeviceFragment();
            mFragments[2] = new MineFragment();

            loadMultipleRootFragment(R.id.layout_container, 0, mFragments[0], mFragments[1], mFragments[2]);
        } else {
            mFragments[0] = firstFragment;
            mFragments[1] = findFragment(DeviceFragment.class);
            mFragments[2] = findFragment(MineFragment.class);
        }
        // Called from onCreate, so it also runs when the activity is recreated, for example after
        // rotation, and the update prompt can appear again.
        checkVersion();
    }

    @Override
    protected void initView() {
        mBottomBar = (BottomBar) findViewById(R.id.bottomBar);

        // Tabs are added in the same order as mFragments, because the selected position indexes
        // that array directly.
        mBottomBar.addItem(new BottomBarTab(this, R.drawable.ic_icon_main_tab_home, getString(R.string.main_tab_automation),
                R.drawable.ic_icon_main_tab_home_n))
                .addItem(new BottomBarTab(this, R.drawable.ic_icon_main_tab_device, getString(R.string.main_tab_device),
                        R.drawable.ic_icon_main_tab_device_n))
                .addItem(new BottomBarTab(this, R.drawable.ic_icon_main_tab_mine, getString(R.string.main_tab_mine),
                        R.drawable.ic_icon_main_tab_mine_n));

        mBottomBar.setOnTabSelectedListener(new BottomBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, int prePosition) {
                // Shows the fragment for the new position and hides the previous one; for example,
                // tapping the device tab while on home passes 1 and 0.
                showHideFragment(mFragments[position], mFragments[prePosition]);
            }

            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabReselected(int position) {

            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra is read here and not in onCreate; a missing or unrecognised name leaves the
        // current tab unchanged. Both "home" and "automation" map to position 0, the first tab.
        String tabName = intent.getStringExtra("tab");
        if (tabName != null) {
            if ("home".equals(tabName)) {
                mBottomBar.setCurrentItem(0);
            } else if ("device".equals(tabName)) {
                mBottomBar.setCurrentItem(1);
            } else if ("automation".equals(tabName)) {
                mBottomBar.setCurrentItem(0);
            } else if ("mine".equals(tabName)) {
                mBottomBar.setCurrentItem(2);
            }
        }
    }

    /**
     * 屏蔽系统back功能
     */
    @Override
    public void onBackPressedSupport() {
        // Moves the whole task to the background instead of finishing, so this screen is kept
        // rather than destroyed by a back press.
        moveTaskToBack(true);
    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }


    /**
     * 版本检测
     */
    private void checkVersion() {
        AppApiUnit.getInstance().getAppVersionInfo(new CommonApiListener<AppVersionBean>() {
            @Override
            public void onSuccess(final AppVersionBean bean) {
                // An update is offered only when the server's versionCode is strictly greater than
                // the installed appVersionCode; equal or lower codes do nothing, and a failed
                // request is ignored in onFail.
                if (bean.versionCode > MainApplication.getApplication().getLocalInfo().appVersionCode) {
                    final CommonDialog dialog = DialogUtil.getCommonDialog(MainActivity.this);
                    dialog.title("发现新版本")
                            .content(String.format("最新版本%s,是否升级?", bean.versionName))
                            .negativeButton(R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            })
                            .activeButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // The dialog is dismissed before the download starts; the
                                    // target name is built from versionName, for example version
                                    // 2.1 gives "/SmartHome-2.1.apk".
                                    SystemDownloadManager.downloadApk(MainActivity.this, bean.url,
                                            "/SmartHome-" + bean.versionName + ".apk");
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onFail(int code, String message) {
            }
        });
    }
}
