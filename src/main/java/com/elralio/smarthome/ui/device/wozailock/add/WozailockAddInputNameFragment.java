/*
 * Takes a lock name that is not blank and hands the incoming arguments, with the trimmed name
 * added, to the Wi-Fi step. ButtonSkinWrapper ties the next button's look to the name field. The
 * click handler still checks the trimmed text itself and refuses a blank name with a toast.
 */
package com.elralio.smarthome.ui.device.wozailock.add;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.TitleView;

/**
 * First step of adding a Wozai lock: the user names the lock. The arguments (type and the scanned
 * deviceId) go on to WozailockAddWifiFragment with "name" added; the name is given to the lock
 * once it is bound.
 */
public class WozailockAddInputNameFragment extends BaseSupportFragment {
    private TitleView titleView;
    private EditText et_name;
    private TextView btn_next;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_input_name;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device)).enableBack(this);
        et_name = rootView.findViewById(R.id.et_name);
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        // The button look follows the field, but onClickView does its own check.
        new ButtonSkinWrapper(btn_next).setSimpleStateWatcher(et_name);
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            hideSoftKeyboard(v);
            // Trimmed, so "  Front door " goes on as "Front door", and a name of only spaces is
            // refused.
            String name = et_name.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtil.show(R.string.addcam_lock_name_hint);
                return;
            }
            // A Wi-Fi step already in the stack is reused and its arguments are replaced.
            WozailockAddWifiFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(WozailockAddWifiFragment.class);
            if (fragment == null) {
                fragment = new WozailockAddWifiFragment();
            }
            // Copies the incoming arguments so the caller's bundle is left unchanged.
            Bundle bundle = new Bundle(getArguments());
            bundle.putString("name", name);
            fragment.setArguments(bundle);
            // SINGLETASK brings a reused instance forward instead of stacking a second one.
            start(fragment, SINGLETASK);
        }
    }
}
