/*
 * Shows one area's name and offers rename, add child and delete. initData takes the AreaBean from
 * the arguments and uses its showLevel to decide whether the add child row and its divider appear.
 * onClickView routes each tap to an edit dialog, the add page or a confirm dialog. renameArea and
 * deleteArea each open a loading dialog tagged GET_DATA and close it in both callbacks before
 * reacting to the cloud's answer.
 */
package com.elralio.smarthome.ui.area;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AreaApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;

/**
 * 区域详情 of the area in the "areaBean" argument: rename it, add a child area (areas nest three
 * levels deep, so not below showLevel 2) and delete it. After a change the area cache is refreshed
 * (its AreaEvent redraws the list), and so is the device cache, whose devices carry the area's
 * name.
 */
public class AreaDetailFragment extends BaseSupportFragment {
    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private View item_name;
    private TextView tv_name;
    private View item_add_child;
    private View line_add_child;
    private View btn_delete;

    /**
     * The area being shown; renameArea updates its name in place once the cloud accepts, so a
     * later rename dialog starts from the new name.
     */
    private AreaBean areaBean;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_area_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.area_detail)).enableBack(this);
        item_name = rootView.findViewById(R.id.item_name);
        item_name.setOnClickListener(this);
        tv_name = rootView.findViewById(R.id.tv_name);
        item_add_child = rootView.findViewById(R.id.item_add_child);
        item_add_child.setOnClickListener(this);
        line_add_child = rootView.findViewById(R.id.line_add_child);
        btn_delete = rootView.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The page needs arguments holding an "areaBean"; its name and showLevel are read here
        // with no null check.
        areaBean = (AreaBean) getArguments().getSerializable("areaBean");
        tv_name.setText(areaBean.name);
        // Example: showLevel 0 or 1 shows the add child row and its divider, while showLevel 2
        // hides both, so a third level area gets no children.
        int visibility = areaBean.showLevel < 2 ? View.VISIBLE : View.GONE;
        item_add_child.setVisibility(visibility);
        line_add_child.setVisibility(visibility);
    }

    @Override
    public void onClickView(View v) {
        if (v == item_name) {
            // The dialog starts filled with the current name; the text confirmed with OK goes to
            // renameArea, which does its own empty check.
            DialogUtil.getEditDialog(_mActivity, getString(R.string.area_rename), areaBean.name, getString(R.string.area_name_hint), new EditDialog.OkCallback() {
                @Override
                public void ok(String name) {
                    renameArea(name);
                }
            }).show();
        } else if (v == item_add_child) {
            AreaAddFragment areaAddFragment = new AreaAddFragment();
            Bundle bundle = new Bundle();
            // The child page gets this area's code as its parent and this area's name to display.
            bundle.putString("parentCode", areaBean.code);
            bundle.putString("parentName", areaBean.name);
            areaAddFragment.setArguments(bundle);
            start(areaAddFragment);
        } else if (v == btn_delete) {
            final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
            dialog.title(R.string.area_delete_confirm)
                    .content(R.string.area_delete_tip)
                    .negativeButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    })
                    .activeButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The confirm dialog is dismissed before deleteArea opens its loading
                            // dialog.
                            dialog.dismiss();
                            deleteArea();
                        }
                    }).show();
        }
    }

    private void renameArea(final String name) {
        // Null, empty and spaces-only names are rejected without a request; a name such as "  Hall
        // " is sent trimmed as "Hall".
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
            ToastUtil.show(R.string.area_name_empty);
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AreaApiUnit.getInstance().modifyArea(areaBean.code, name.trim(), new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(R.string.change_success);
                // The local bean and label change only after success, so a failed rename leaves
                // the old name on screen.
                areaBean.name = name.trim();
                tv_name.setText(areaBean.name);
                AreaApiUnit.getInstance().refreshAreaCacheNet(null);
                // Both refreshes run without listeners; their results are not awaited here.
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // On failure the loading dialog closes and the cloud's message is shown; the name
                // stays as it was.
                ToastUtil.show(msg);
            }
        });
    }

    private void deleteArea() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AreaApiUnit.getInstance().deleteArea(areaBean.code, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(R.string.area_delete_success);
                AreaApiUnit.getInstance().refreshAreaCacheNet(null);
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                // Unlike a rename, a delete closes the page, since the area it shows no longer
                // exists on the cloud.
                pop();
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }
}
