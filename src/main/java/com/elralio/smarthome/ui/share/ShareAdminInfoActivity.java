/*
 * Shows who shared a device or scene with the current user, next to the current user's own
 * profile. initView fills the current user's avatar and nickname from the account JSON stored in
 * preferences, then calls getData. getData shows a loading dialog keyed by GET_DATA and picks the
 * device or scene lookup from the intent extras. Both success and failure dismiss the same dialog
 * key; success also fills the sharer's avatar, nickname and phone.
 */
package com.elralio.smarthome.ui.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.ShareApiUnit;
import com.elralio.smarthome.support.api.bean.ShareUserBean;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

/**
 * ClassName: ShareAdminInfoActivity
 * Description: 分享者信息
 */
public class ShareAdminInfoActivity extends BaseSupportActivity {

    /**
     * Tag that pairs the loading dialog shown in getData with the dismiss calls in each callback;
     * every call must use the same value.
     */
    private static final String GET_DATA = "get_data";

    private TitleView titleView;

    private ImageView iv_avatar;
    private TextView tv_info_admin;
    private ImageView iv_avatar_admin;
    private TextView tv_name;
    private TextView tv_name_admin;

    @Override protected int getContentResId() {
        return R.layout.activity_share_admin_info;
    }

    @Override protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.share_list)).enableBack(this);

        iv_avatar = findViewById(R.id.iv_avatar);
        iv_avatar_admin = findViewById(R.id.iv_avatar_admin);
        tv_name = findViewById(R.id.tv_name);
        tv_name_admin = findViewById(R.id.tv_name_admin);
        tv_info_admin = findViewById(R.id.tv_info_admin);

        // 加载当前用户信息
        try {
            // The stored account JSON is parsed into UserBean and wrapped in ShareUserBean, which
            // gives the same avatar and nickname fields used for the sharer below.
            UserBean userBean =
                JSON.parseObject(Preference.getPreferences().getCurrentAccountInfo(), UserBean.class);
            ShareUserBean shareUserBean = new ShareUserBean(userBean);
            GlideUtil.loadAvatar(ShareAdminInfoActivity.this, shareUserBean.avatar, iv_avatar);
            tv_name.setText(shareUserBean.getNickname());
        } catch (Exception e) {
            // Any exception while reading or parsing leaves the current-user views unfilled and
            // only prints the trace; getData still runs afterwards.
            e.printStackTrace();
        }

        // 获取数据
        getData();
    }

    @Override protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override public void onClickView(View view) {

    }

    private void getData() {
        // A deviceId extra takes precedence; without one, the scene lookup runs with whatever
        // sceneId holds.
        String deviceId = getIntent().getStringExtra("deviceId");
        String sceneId = getIntent().getStringExtra("sceneId");
        DialogUtil.showLoadingDialog(this, GET_DATA);
        // 这里分设备分享者和场景分享者
        if (deviceId != null) {
            ShareApiUnit.getInstance().getShareUserInfo(deviceId, new CommonApiListener<ShareUserBean>() {
                @Override public void onSuccess(ShareUserBean bean) {

                    // The sharer's phone number goes into tv_info_admin.
                    GlideUtil.loadAvatar(ShareAdminInfoActivity.this, bean.avatar, iv_avatar_admin);
                    tv_name_admin.setText(bean.getNickname());
                    tv_info_admin.setText(bean.phone);
                    DialogUtil.dismissDialog(ShareAdminInfoActivity.this, GET_DATA);
                }

                // On failure the dialog is dismissed and the server message shown, and the sharer
                // views keep their layout defaults.
                @Override public void onFail(int code, String msg) {
                    DialogUtil.dismissDialog(ShareAdminInfoActivity.this, GET_DATA);
                    ToastUtil.show(msg);
                }
            });
        } else {
            // The scene branch makes the same view updates as the device branch; only the API call
            // differs.
            ShareApiUnit.getInstance().getShareSceneUserInfo(sceneId, new CommonApiListener<ShareUserBean>() {
                @Override public void onSuccess(ShareUserBean bean) {
                    GlideUtil.loadAvatar(ShareAdminInfoActivity.this, bean.avatar, iv_avatar_admin);
                    tv_name_admin.setText(bean.getNickname());
                    tv_info_admin.setText(bean.phone);
                    DialogUtil.dismissDialog(ShareAdminInfoActivity.this, GET_DATA);
                }

                @Override public void onFail(int code, String msg) {
                    DialogUtil.dismissDialog(ShareAdminInfoActivity.this, GET_DATA);
                    ToastUtil.show(msg);
                }
            });
        }
    }

    @Override public boolean finishWhenLogout() {
        return true;
    }
}
