/*
 * Shared screen for one template. initView reads the TemplateBean argument, fills the title, name
 * and icon, and sets up a list whose adapter never shows delete buttons and uses the subclass's
 * row listener. The create button calls the subclass's create. Subclasses put the rows into
 * adapter once their own data is loaded.
 */
package com.elralio.smarthome.ui.automation.template;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.bean.automation.TemplateBean;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.ui.automation.AutomationRowAdapter;

/**
 * The screen of one template ("templateBean" argument): its name and icon, the rows of what it
 * does, and the button that makes an automation of it (create).
 */
abstract class TemplateFragment extends BaseSupportFragment {
    protected static final String GET_DATA = "get_data";

    protected TitleView titleView;
    protected AutomationRowAdapter adapter;
    protected TemplateBean templateBean;
    private View btn_create;

    /**
     * A tap on one of the rows; null when the rows are only shown.
     */
    protected abstract AutomationRowAdapter.OnRowClickListener getRowClickListener();

    protected abstract void create();

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_template;
    }

    @Override
    public void initView() {
        // The arguments must hold a serializable TemplateBean under "templateBean"; the title,
        // name and icon below all read it.
        templateBean = (TemplateBean) getArguments().getSerializable("templateBean");
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(templateBean.name).enableBack(_mActivity);
        ((TextView) rootView.findViewById(R.id.tv_name)).setText(templateBean.name);
        ImageView iv_icon = rootView.findViewById(R.id.iv_icon);
        // The placeholder stays when the template has no icon; Glide replaces it otherwise.
        iv_icon.setImageResource(R.drawable.shape_scene_icon_default);
        if (!TextUtils.isEmpty(templateBean.icon)) {
            GlideUtil.loadIcon(_mActivity, templateBean.icon, iv_icon);
        }
        btn_create = rootView.findViewById(R.id.btn_create);
        btn_create.setOnClickListener(this);
        RecyclerView rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        // The listener is taken once here, while the view is built, and the adapter keeps it for
        // its whole life.
        adapter = new AutomationRowAdapter(false, getRowClickListener());
        rv_list.setAdapter(adapter);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View view) {
        // Other clicks are ignored; only the create button acts.
        if (view == btn_create) {
            create();
        }
    }
}
