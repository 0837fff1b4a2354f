/*
 * Hosts the list of users something has been shared with. The layout is a bare fragment container,
 * and onCreate loads ShareUsersFragment into it as the root fragment, passing the launching
 * intent's extras as its arguments. findFragment guards the creation, so after recreation the
 * restored fragment is reused instead of a second root being loaded.
 */
package com.elralio.smarthome.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

/**
 * ClassName: ShareUsersActivity
 * Description: 已分享用户
 */
public class ShareUsersActivity extends BaseSupportActivity {

    @Override protected int getContentResId() {
        // 加载 SupportActivity 可用的布局, 用于显示 Fragment
        return R.layout.activity_full_fragment_container;
    }

    @Override protected void initView() {

    }

    @Override public boolean isTopPaddingEnable() {
        return false;
    }

    @Override public boolean finishWhenLogout() {
        return true;
    }

    @Override public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 加载 ShareUsersFragment 到 Activity 中, 参数通过 getIntent 传递
        ShareUsersFragment sharedUserFragment = findFragment(ShareUsersFragment.class);
        if (sharedUserFragment == null) {
            sharedUserFragment = new ShareUsersFragment();
            Intent intent = getIntent();
            if (intent != null) {
                // 加载 Fragment 传递参数
                sharedUserFragment.setArguments(intent.getExtras());
            }

            loadRootFragment(R.id.layout_container, sharedUserFragment);
        }
    }

    @Override public void onClickView(View v) {

    }
}
