/*
 * Collects a name for a new area and asks the cloud to add it. initView builds the title bar,
 * whose save action calls addArea, and initData reads the optional parent from the arguments into
 * parentCode. addArea checks the name, shows a loading dialog tagged GET_DATA, and closes that
 * same dialog in either cloud callback before reacting.
 */
package com.elralio.smarthome.ui.area;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AreaApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

/**
 * 添加区域: a new area under the area in the "parentCode" argument ("parentName" is shown), or a
 * top level area without it. Once the cloud has added it the area cache is refreshed (its
 * AreaEvent redraws the list) and the page closes.
 */
public class AreaAddFragment extends BaseSupportFragment {
    /**
     * Tag shared by the loading dialog's show and dismiss calls, so each callback closes the
     * dialog this page opened.
     */
    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private View item_parent;
    private TextView tv_parent;
    private EditText et_name;

    /**
     * Null for a top level area; initData turns an empty argument into null, so addArea sends null
     * rather than an empty code.
     */
    private String parentCode;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_area_add;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.area_add))
                .right(getString(R.string.area_save), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addArea();
                    }
                })
                .enableBack(this);
        item_parent = rootView.findViewById(R.id.item_parent);
        tv_parent = rootView.findViewById(R.id.tv_parent);
        et_name = rootView.findViewById(R.id.et_name);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Arguments may be absent; the page then behaves as for a top level area.
        parentCode = bundle == null ? null : bundle.getString("parentCode");
        if (TextUtils.isEmpty(parentCode)) {
            parentCode = null;
            item_parent.setVisibility(View.GONE);
        } else {
            item_parent.setVisibility(View.VISIBLE);
            tv_parent.setText(bundle.getString("parentName"));
        }
        et_name.setText("");
    }

    private void addArea() {
        // Trimmed, so a name of only spaces counts as empty and is rejected with a toast before
        // any request is made.
        String name = et_name.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show(R.string.area_name_empty);
            return;
        }
        // The keyboard is hidden before the loading dialog covers the form.
        hideSoftKeyboard(et_name);
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AreaApiUnit.getInstance().addArea(name, parentCode, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(R.string.area_add_success);
                // A null listener means the refresh result is not awaited, and pop() runs as soon
                // as the refresh has started.
                AreaApiUnit.getInstance().refreshAreaCacheNet(null);
                pop();
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // On failure the page stays open with the typed name, so the user can press save
                // again.
                ToastUtil.show(msg);
            }
        });
    }

    @Override
    public void onClickView(View v) {

    }
}
