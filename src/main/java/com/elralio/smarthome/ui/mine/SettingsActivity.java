/*
 * Settings hub that opens the third-party, push and SMS configuration screens, shows the app
 * version, opens the agreement and privacy pages, and asks for confirmation before logging out.
 * initView registers this activity as the click listener for the rows and the logout button, and
 * onClickView sends each click on by comparing the clicked view with the stored fields. The two
 * agreement links use their own listeners instead.
 */
package com.elralio.smarthome.ui.mine;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.login.AgreementActivity;

public class SettingsActivity extends BaseSupportActivity {
    private static final String GET_DATA = "get_data";

    private TitleView titleView;

    private View item_third_party;
    private View item_notification;
    private View item_sms;
    private TextView tv_version;
    private TextView btn_logout;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.settings)).enableBack(this);
        item_third_party = findViewById(R.id.item_third_party);
        item_third_party.setOnClickListener(this);
        tv_version = findViewById(R.id.tv_version);
        // Formats the version as the letter V directly followed by appVersion from the
        // application's local info, with no space between them.
        tv_version.setText(String.format("V%s", MainApplication.getApplication().getLocalInfo().appVersion));
        btn_logout = findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);
        item_notification = findViewById(R.id.item_notification);
        item_notification.setOnClickListener(this);
        item_sms = findViewById(R.id.item_sms);
        item_sms.setOnClickListener(this);
        TextView tv_click1 = findViewById(R.id.tv_click1);
        // setFlags replaces the paint's whole flag set with only the underline flag rather than
        // adding that flag to the existing ones.
        tv_click1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_click1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens AgreementActivity with a title string and a relative html path. The
                // privacy link below does the same with its own title and file.
                AgreementActivity.start(v.getContext(), getString(R.string.agreement_title), "agreement/agreement_zh_cn.html");
            }
        });
        TextView tv_click2 = findViewById(R.id.tv_click2);
        tv_click2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_click2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgreementActivity.start(v.getContext(), getString(R.string.privacy_title), "agreement/privacy_agreement_zh_cn.html");
            }
        });
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        // Views are compared by identity, so each branch fires only for the exact field it names.
        if (v == item_third_party) {
            startActivity(new Intent(this, ThirdPartyConfigActivity.class));
        } else if (v == item_notification) {
            startActivity(new Intent(this, PushConfigActivity.class));
        } else if (v == item_sms) {
            startActivity(new Intent(this, SmsPushConfigActivity.class));
        } else if (v == btn_logout) {
            // The dialog reference is final so that both button listeners can dismiss the same
            // instance.
            final CommonDialog dialog = DialogUtil.getCommonDialog(this);
            dialog.content(R.string.confirm_logout)
                    .negativeButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    })
                    .activeButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed before the request is sent. The logout
                            // callbacks are empty, so this screen neither reports success nor
                            // shows an error on failure.
                            dialog.dismiss();
                            SSOApiUnit.getInstance().logout(new CommonApiListener() {
                                @Override
                                public void onSuccess(Object bean) {

                                }

                                @Override
                                public void onFail(int code, String msg) {

                                }
                            });
                        }
                    })
                    .show();
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_settings;
    }
}
