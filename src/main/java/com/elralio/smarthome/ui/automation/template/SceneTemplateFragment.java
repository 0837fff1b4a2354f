package com.elralio.smarthome.ui.automation.template;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.TemplateBean;
import com.elralio.smarthome.support.api.bean.automation.TemplateDetailBean;
import com.elralio.smarthome.support.api.bean.automation.TemplateDetailTaskBean;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.automation.AutomationEditFragment;
import com.elralio.smarthome.ui.automation.AutomationRowAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A scene template ("templateBean" argument): what it does with which of the home's devices, as the
 * cloud fills it in, and a button that saves it as a new scene.
 */
public class SceneTemplateFragment extends BaseSupportFragment {
    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private View btn_create;
    private AutomationRowAdapter adapter;
    private TemplateBean templateBean;
    private TemplateDetailBean detailBean;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_template;
    }

    @Override
    public void initView() {
        templateBean = (TemplateBean) getArguments().getSerializable("templateBean");
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(templateBean.name).enableBack(_mActivity);
        ((TextView) rootView.findViewById(R.id.tv_name)).setText(templateBean.name);
        ImageView iv_icon = rootView.findViewById(R.id.iv_icon);
        iv_icon.setImageResource(R.drawable.shape_scene_icon_default);
        if (!TextUtils.isEmpty(templateBean.icon)) {
            GlideUtil.loadIcon(_mActivity, templateBean.icon, iv_icon);
        }
        btn_create = rootView.findViewById(R.id.btn_create);
        btn_create.setOnClickListener(this);
        RecyclerView rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new AutomationRowAdapter(false, null);
        rv_list.setAdapter(adapter);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AutomationApiUnit.getInstance().getSceneTemplateDetail(templateBean.id, new CommonApiListener<TemplateDetailBean>() {
            @Override
            public void onSuccess(TemplateDetailBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                detailBean = bean;
                List<AutomationRowAdapter.Row> rows = new ArrayList<>();
                for (TemplateDetailTaskBean task : bean.getTemplateTypes()) {
                    rows.add(new AutomationRowAdapter.Row(task.name, getString(R.string.template_task_desc, task.des, task.total), task));
                }
                for (ActionBean action : bean.getActions()) {
                    rows.add(new AutomationRowAdapter.Row(AutomationRowAdapter.deviceName(action.thingId, null), action.des, action));
                }
                adapter.setRows(rows);
            }

            @Override
            public void onFail(int code, String message) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(message);
            }
        });
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_create) {
            create();
        }
    }

    private void create() {
        if (detailBean == null || detailBean.getActions().isEmpty()) {
            ToastUtil.show(R.string.template_no_device);
            return;
        }
        AutomationDetailBean scene = new AutomationDetailBean();
        scene.name = templateBean.name;
        scene.icon = templateBean.icon;
        scene.sceneType = 0;
        scene.actions = detailBean.getActions();
        AutomationEditFragment.save(_mActivity, scene);
    }
}
