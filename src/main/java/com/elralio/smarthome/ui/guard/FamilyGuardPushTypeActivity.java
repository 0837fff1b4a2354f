/*
 * Shows and edits the push-type bit mask of a family guard config with two switches. The config
 * arrives through the "bean" extra, and showPushType mirrors bit 1 onto the app switch and bit 2
 * onto the msg switch. A click flips the matching bit on the bean returned by cloneData and sends
 * it through savePushType. The server reply decides what sticks: on success the new bean becomes
 * config and pushType is put in the result; on failure the switches are redrawn from the previous
 * config.
 */
package com.elralio.smarthome.ui.guard;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.common.api.ApiClient;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.api.bean.guard.FamilyGuardConfigBean;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogFactory;
import com.elralio.smarthome.R;

public class FamilyGuardPushTypeActivity extends BaseActivity {

    private Activity activity;
    private SwitchCompat appSwitch;
    private SwitchCompat msgSwitch;
    private TitleView titleView;
    /**
     * Tag that names this screen's loading dialog, so both callbacks can dismiss the same dialog.
     */
    private final String loadingDialog = "guard_push_type";

    private FamilyGuardConfigBean config;

    @Override
    public boolean isTopPaddingEnable() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_family_guard_push_type;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        activity = this;

        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.family_guard_push_type))
                .enableBack(this);
        appSwitch = findViewById(R.id.switch_app);
        appSwitch.setOnClickListener(this);
        msgSwitch = findViewById(R.id.switch_msg);
        msgSwitch.setOnClickListener(this);

        config = (FamilyGuardConfigBean) getIntent().getSerializableExtra("bean");
        if (config == null) {
            config = new FamilyGuardConfigBean();
        }
        showPushType(config);
    }

    private void savePushType(FamilyGuardConfigBean newBean) {
        DialogFactory.showLoading(activity, loadingDialog);
        ApiClient.getInstance().updateFamilyGuardConfig(newBean, new CommonApiListener<Object>() {
            @Override
            public void onFail(int code, String message) {
                // The tapped switch has already changed its own checked state, so redrawing from
                // the unchanged config returns it to the saved value.
                DialogFactory.dismissLoading(activity, loadingDialog);
                ToastUtil.show(message);
                showPushType(config);
            }

            @Override
            public void onSuccess(Object res) {
                DialogFactory.dismissLoading(activity, loadingDialog);
                showPushType(newBean);

                // Reuses the launching intent as the result data, so the caller gets its original
                // extras plus the new pushType. RESULT_OK is set after each successful save, and
                // the screen stays open.
                Intent intent = getIntent();
                intent.putExtra("pushType", newBean.pushType);
                setResult(Activity.RESULT_OK, intent);
            }
        });
    }

    /**
     * Also replaces the stored config, so the next click starts from the bean shown last. A
     * pushType of 3 checks both switches, 2 checks only the msg switch, and 0 checks neither.
     */
    private void showPushType(FamilyGuardConfigBean config) {
        this.config = config;
        if (config != null) {
            appSwitch.setChecked((config.pushType & 1) > 0);
            msgSwitch.setChecked((this.config.pushType & 2) > 0);
        }
    }

    @Override
    public void onClickView(View view) {
        if (view == appSwitch) {
            if (config == null) {
                return;
            }
            FamilyGuardConfigBean cloneBean = config.cloneData();
            // Toggles bit 1: a pushType of 3 becomes 3 & ~1 = 2, and 2 becomes 2 | 1 = 3, while
            // bit 2 is left as it is.
            if ((cloneBean.pushType & 1) > 0) {
                cloneBean.pushType = cloneBean.pushType & ~1;
            } else {
                cloneBean.pushType = cloneBean.pushType | 1;
            }
            savePushType(cloneBean);
        } else if (view == msgSwitch) {
            if (config == null) {
                return;
            }
            FamilyGuardConfigBean cloneBean = config.cloneData();
            // The same toggle on bit 2: a pushType of 1 becomes 3, and 3 becomes 1.
            if ((cloneBean.pushType & 2) > 0) {
                cloneBean.pushType = cloneBean.pushType & ~2;
            } else {
                cloneBean.pushType = cloneBean.pushType | 2;
            }
            savePushType(cloneBean);
        }
    }
}
