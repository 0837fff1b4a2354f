/*
 * The scene variant of AutomationEditFragment. It supplies scene type 0, the add or edit title,
 * and an icon row on top of the base form. A tap on the icon opens ImageSelectorFragment with the
 * current icon URL. The choice comes back as a SceneImageSettingEvent on the event bus, which is
 * why event bus delivery is turned on; the handler writes the URL into detail and redraws the
 * icon.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.event.automation.SceneImageSettingEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.ui.automation.AutomationEditFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The scene form: name, image (ImageSelectorFragment) and the devices' actions.
 */
public class AddSceneFragment extends AutomationEditFragment {
    private View layout_icon;
    private ImageView iv_icon;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_add_scene;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    protected int getSceneType() {
        // Scene type 0 is also what SceneTemplateFragment sets on the scenes it saves.
        return 0;
    }

    @Override
    protected int getTitleRes(boolean edit) {
        return edit ? R.string.automation_edit_scene : R.string.automation_add_scene;
    }

    @Override
    protected void initFormView() {
        layout_icon = rootView.findViewById(R.id.layout_icon);
        layout_icon.setOnClickListener(this);
        iv_icon = rootView.findViewById(R.id.iv_icon);
    }

    @Override
    protected void showForm() {
        // The placeholder is set first so that a scene without an icon shows the default shape;
        // Glide replaces it when there is a URL.
        iv_icon.setImageResource(R.drawable.shape_scene_icon_default);
        if (!TextUtils.isEmpty(detail.icon)) {
            GlideUtil.loadIcon(_mActivity, detail.icon, iv_icon);
        }
    }

    @Override
    protected boolean collectForm() {
        // The icon is already written into detail by onEvent, so this form has no extra field of
        // its own to read.
        return true;
    }

    @Override
    public void onClickView(View view) {
        if (view == layout_icon) {
            ImageSelectorFragment fragment = new ImageSelectorFragment();
            Bundle args = new Bundle();
            args.putString("url", detail.icon);
            fragment.setArguments(args);
            start(fragment);
        } else {
            // Every view other than the icon row is left to the base form.
            super.onClickView(view);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SceneImageSettingEvent event) {
        // Confirming without a choice keeps the image the scene had.
        if (event.url != null) {
            detail.icon = event.url;
            showForm();
        }
    }
}
