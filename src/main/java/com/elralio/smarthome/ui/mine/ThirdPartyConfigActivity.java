/*
 * Shows and changes whether the logged-in phone account is bound to WeChat login, using a single
 * switch. initView disables the switch and asks the SSO API for the current bind state; the reply
 * enables the switch and sets isWechatBind. Tapping the switch does one of two things: if bound,
 * it confirms and then unbinds; if not, it runs Umeng authorization to get the WeChat profile,
 * checks the identity is not bound to another phone, and then binds. isWechatBind holds the last
 * state the server confirmed, and every cancel, error or failure sets the switch back to it,
 * because the tap has already flipped the switch. Each request shows a loading dialog keyed by
 * GET_DATA, and its callbacks dismiss it.
 */
package com.elralio.smarthome.ui.mine;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.bean.sso.BindStateBean;
import com.elralio.smarthome.support.api.bean.sso.ThirdPartyInfoBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.SystemUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.Map;

public class ThirdPartyConfigActivity extends BaseSupportActivity {

    /**
     * Key that pairs each showLoadingDialog with the dismissDialog calls that close the same
     * dialog.
     */
    private static final String GET_DATA = "get_data";
    private TitleView titleView;
    private SwitchCompat switch_wechat;
    /**
     * Bind state as last confirmed by the server; the switch is reset to this value whenever an
     * action does not complete.
     */
    private boolean isWechatBind = false;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.third_party_login))
                .enableBack(this);

        switch_wechat = findViewById(R.id.switch_wechat);
        switch_wechat.setOnClickListener(this);
        // Stays disabled until the bind state arrives, so a tap cannot act on the default false;
        // if that query fails it stays disabled for good.
        switch_wechat.setEnabled(false);

        getThirdPartyInfo();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_third_party_config;
    }

    @Override
    public void onClickView(View v) {
        // The tap has already toggled the switch, so the branch reads the stored isWechatBind, not
        // the switch's checked state.
        if (v == switch_wechat) {
            if (isWechatBind) {
                final CommonDialog dialog = DialogUtil.getCommonDialog(this);
                dialog.title("确认解绑")
                        .content("解绑后，将需要重新绑定才能用微信登录")
                        .negativeButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling the unbind puts the switch back to bound.
                                switch_wechat.setChecked(isWechatBind);
                                dialog.dismiss();
                            }
                        })
                        .activeButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                DialogUtil.showLoadingDialog(ThirdPartyConfigActivity.this, GET_DATA);
                                //调用api
                                SSOApiUnit.getInstance().unbindThirdParty("wechat", new CommonApiListener<Object>() {
                                    @Override
                                    public void onSuccess(Object bean) {
                                        // Only the flag changes here, because the tap already
                                        // moved the switch to unbound.
                                        isWechatBind = false;
                                        ToastUtil.show("解绑成功");
                                        DialogUtil.dismissDialog(ThirdPartyConfigActivity.this, GET_DATA);
                                    }

                                    @Override
                                    public void onFail(int code, String msg) {
                                        switch_wechat.setChecked(isWechatBind);
                                        DialogUtil.dismissDialog(ThirdPartyConfigActivity.this, GET_DATA);
                                        ToastUtil.show(msg);
                                    }
                                });
                            }
                        })
                        .show();
            } else {
                // Authorization needs the WeChat client installed, checked by its package name;
                // without it the switch is reset and a toast is shown.
                if (SystemUtil.isThirdPartyInstalled(this, "com.tencent.mm")) {
                    authorizeThirdParty(SHARE_MEDIA.WEIXIN);
                } else {
                    switch_wechat.setChecked(isWechatBind);
                    ToastUtil.show("微信未安装");
                }
            }

        }
    }

    private void getThirdPartyInfo() {
        DialogUtil.showLoadingDialog(this, GET_DATA);
        String phone = Preference.getPreferences().getCurrentAccountID();

        // The query uses the current account ID as the phone number and the fixed type "wechat".
        SSOApiUnit.getInstance().checkPhoneBindThirdParty(phone, "wechat", new CommonApiListener<BindStateBean>() {
            @Override
            public void onSuccess(BindStateBean bean) {
                switch_wechat.setEnabled(true);
                // Any non-zero bindState counts as bound: 0 gives false, while 1 or 2 give true.
                isWechatBind = (bean.bindState == 0) ? false : true;
                switch_wechat.setChecked(isWechatBind);
                DialogUtil.dismissDialog(ThirdPartyConfigActivity.this, GET_DATA);
            }

            @Override
            public void onFail(int code, String msg) {
                // On failure the switch stays disabled, because only onSuccess enables it.
                DialogUtil.dismissDialog(ThirdPartyConfigActivity.this, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    private void authorizeThirdParty(SHARE_MEDIA thirdPartyType) {
        // GENERIC is compared by its string form and skipped; in that case nothing is requested
        // and the switch is not reset.
        if (!thirdPartyType.toString().equals(SHARE_MEDIA.GENERIC.toString())) {
            final SnsPlatform platform = thirdPartyType.toSnsPlatform();
            UMShareConfig config = new UMShareConfig();
            // Sets the SDK to authorize while it fetches user info, so the profile comes back
            // through authInfoListener.
            config.isNeedAuthOnGetUserInfo(true);
            UMShareAPI.get(this).setShareConfig(config);
            UMShareAPI.get(this).getPlatformInfo(this, platform.mPlatform, authInfoListener);
        }
    }

    /**
     * Receives the Umeng result; only onComplete goes on to binding, while onError and onCancel
     * just reset the switch.
     */
    private UMAuthListener authInfoListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            ThirdPartyInfoBean bean = new ThirdPartyInfoBean();
            bean.thirdType = "wechat";
            bean.avatar = data.get("iconurl");
            bean.nick = data.get("screen_name");
            String gender = data.get("gender");
            // The platform reports gender as text: "男" becomes "0", "女" becomes "1", and any other
            // value, null included, passes through unchanged.
            if ("男".equals(gender)) {
                gender = "0";
            } else if ("女".equals(gender)) {
                gender = "1";
            }
            bean.gender = gender;
            bean.openId = data.get("openid");
            bean.unionId = data.get("unionid");

            bindThirdParty(bean);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            ToastUtil.show(t.getMessage());
            switch_wechat.setChecked(isWechatBind);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            switch_wechat.setChecked(isWechatBind);
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {

        }
    };

    /**
     * Binds in two chained requests, a check and then a bind; the one loading dialog stays up
     * across both and is dismissed by whichever callback ends the chain.
     */
    private void bindThirdParty(final ThirdPartyInfoBean infoBean) {
        DialogUtil.showLoadingDialog(this, GET_DATA);
        // 先检查第三方是否别其他手机号绑定
        SSOApiUnit.getInstance().checkThirdPartyBindPhone(infoBean.openId, infoBean.unionId, new CommonApiListener<BindStateBean>() {
            @Override
            public void onSuccess(BindStateBean bean) {
                // A non-zero state means this openId/unionId already belongs to another phone, so
                // the bind is aborted and a notice is shown.
                if (bean.bindState != 0) {
                    switch_wechat.setChecked(isWechatBind);
                    DialogUtil.dismissDialog(ThirdPartyConfigActivity.this, GET_DATA);
                    final CommonDialog dialog = DialogUtil.getCommonDialog(ThirdPartyConfigActivity.this);
                    dialog.content("该微信号已经绑定其他手机号")
                            .activeButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                } else {
                    //绑定
                    SSOApiUnit.getInstance().bindThirdParty("wechat",
                            infoBean.openId, infoBean.unionId, new CommonApiListener<Object>() {
                                @Override
                                public void onSuccess(Object bean) {
                                    // Sets the switch to true explicitly rather than trusting the
                                    // toggle, since the authorization round trip happened in
                                    // between.
                                    isWechatBind = true;
                                    switch_wechat.setChecked(true);
                                    DialogUtil.dismissDialog(ThirdPartyConfigActivity.this, GET_DATA);
                                    ToastUtil.show("绑定成功");

                                }

                                @Override
                                public void onFail(int code, String msg) {
                                    switch_wechat.setChecked(isWechatBind);
                                    DialogUtil.dismissDialog(ThirdPartyConfigActivity.this, GET_DATA);
                                    ToastUtil.show(msg);
                                }
                            });
                }
            }

            // A failed pre-check undoes the switch and shows the message.
            @Override
            public void onFail(int code, String msg) {
                switch_wechat.setChecked(isWechatBind);
                DialogUtil.dismissDialog(ThirdPartyConfigActivity.this, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
