/*
 * Hosts the share-management screen: a title bar whose right action opens ShareBatchActivity, and
 * a two-tab bar that switches between a device list fragment and a scene list fragment. onCreate
 * fills mFragments once. On a first launch it creates both fragments and loads them into
 * layout_container with the device tab shown; when the fragment manager already holds them, it
 * reuses those instances. The tab listener then shows the selected fragment and hides the previous
 * one by indexing mFragments, so tab order must match array order.
 */
package com.elralio.smarthome.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.bottombar.TextTab;
import com.elralio.smarthome.support.view.bottombar.TextTabBar;

import me.yokeyword.fragmentation.ISupportFragment;

/**
 * ClassName: ShareActivity
 * Description: 分享管理
 */
public class ShareActivity extends BaseSupportActivity {

    private TitleView titleView;
    private TextTabBar textTabBar;

    /**
     * Index 0 is the device list and index 1 the scene list, the same order in which tabs are
     * added below; filled in onCreate.
     */
    private BaseSupportFragment[] mFragments = new BaseSupportFragment[2];

    @Override protected int getContentResId() {
        return R.layout.activity_share;
    }

    @Override protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.share_manage))
            .right(getString(R.string.batch_share), new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // 点击批量分享
                    startActivity(new Intent(ShareActivity.this, ShareBatchActivity.class));
                }
            })
            .enableBack(this);

        textTabBar = (TextTabBar) findViewById(R.id.tabbar);
        // Tab indices follow insertion order: device is 0 and scene is 1, matching the positions
        // in mFragments.
        textTabBar.addItem(new TextTab(this, getString(R.string.device)))
            .addItem(new TextTab(this, getString(R.string.scene)));
        textTabBar.setOnTabSelectedListener(new TextTabBar.OnTabSelectedListener() {
            @Override public void onTabSelected(int index, int preIndex) {
                // For example, moving from tab 0 to tab 1 calls showHideFragment(mFragments[1],
                // mFragments[0]), so the scene list becomes visible and the device list is hidden
                // but kept alive.
                showHideFragment(mFragments[index], mFragments[preIndex]);
            }

            @Override public void onTabUnselected(int index) {

            }

            @Override public void onTabReselected(int index) {

            }
        });

    }

    @Override protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ShareDeviceListFragment shareDeviceFragment =
            findFragment(ShareDeviceListFragment.class);
        // findFragment returns null only when no device fragment is attached yet; otherwise the
        // existing instances are looked up so no duplicate root fragments are added.
        if (shareDeviceFragment == null) {
            mFragments[0] = new ShareDeviceListFragment();
            mFragments[1] = new ShareSceneListFragment();
            // 批量加载 Fragment,
            // 参数1 containerId,
            // 参数2 showPosition 默认show的fragment位置,
            // 后面的参数 Fragments
            loadMultipleRootFragment(R.id.layout_container, 0, mFragments[0], mFragments[1]);
        } else {
            // fragment 已在栈中, 直接取出
            mFragments[0] = shareDeviceFragment;
            mFragments[1] = findFragment(ShareSceneListFragment.class);
        }
    }

    @Override public void onClickView(View view) {

    }

    @Override public boolean finishWhenLogout() {
        return true;
    }
}
