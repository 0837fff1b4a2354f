/*
 * Narrows the shared key list to the password and card groups, retitles the page and adds a
 * title-bar button. The button opens a name dialog; a valid name goes to addTemporaryUser, which
 * creates the timed password key and reloads the list through the base getData on success.
 */
package com.elralio.smarthome.ui.device.lock.manage;

import android.text.TextUtils;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.LockApiUnit;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;

/**
 * 临时用户 of the password lock (LC_MM): its passwords and cards, and "添加" in the title adds a
 * temporary user, a password key valid for TEMPORARY_VALIDITY from now (addLockKeyDetails).
 */
public class MMLockKeysFragment extends LockKeysFragment {
    /** keyRole of a user whose key is valid only between its start and end time. */
    private static final int KEY_ROLE_TEMPORARY = 2;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. A user added at time t is valid
     * until t + 86,400,000.
     */
    private static final long TEMPORARY_VALIDITY = 24 * 60 * 60 * 1000L;

    @Override
    protected int[] getKeyTypes() {
        // The array's order is the on-screen order: the password group comes first, then cards.
        return new int[]{LockKeyBean.KEY_TYPE_PASSWORD, LockKeyBean.KEY_TYPE_CARD};
    }

    @Override
    public void initView() {
        // The base initView creates the title view, so getTitleView returns null until super has
        // run.
        super.initView();
        // This replaces the title the base set and adds the right-side button to the same
        // TitleView.
        getTitleView().title(getString(R.string.lock_temp_user))
                .right(getString(R.string.lock_add), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddDialog();
                    }
                });
    }

    private void showAddDialog() {
        // A null initial text opens the dialog empty, unlike rename, which starts from the key's
        // name.
        DialogUtil.getEditDialog(_mActivity, getString(R.string.lock_temp_user_add), null,
                getString(R.string.lock_key_name_hint), new EditDialog.OkCallback() {
                    @Override
                    public void ok(String name) {
                        if (TextUtils.isEmpty(name.trim())) {
                            ToastUtil.show(R.string.lock_key_name_empty);
                            return;
                        }
                        addTemporaryUser(name.trim());
                    }
                })
                .lengthLimit(12)
                .show();
    }

    private void addTemporaryUser(String name) {
        // The validity window starts at the phone's clock time when the name is confirmed.
        long startDate = System.currentTimeMillis();
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        LockApiUnit.getInstance().addLockKeyDetails(deviceId, name, null, LockKeyBean.KEY_TYPE_PASSWORD, KEY_ROLE_TEMPORARY,
                null, startDate, startDate + TEMPORARY_VALIDITY, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        // The reload's callbacks dismiss the loading dialog opened above.
                        getData(true);
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(errorMsg);
                    }
                });
    }
}
