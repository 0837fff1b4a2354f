/*
 * Hosts a single template screen and chooses which fragment to show from the TemplateBean passed
 * in the "templateBean" extra. Either choice receives all the intent's extras as arguments and
 * becomes the root fragment of layout_container. Each branch first looks for an existing instance,
 * so a recreated activity keeps its restored fragment instead of adding a second one.
 */
package com.elralio.smarthome.ui.automation.template;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.bean.automation.TemplateBean;

public class TemplateActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // The extra must be present and hold a TemplateBean, since its type is read right
            // away.
            TemplateBean bean = (TemplateBean) intent.getSerializableExtra("templateBean");
            // type 0 is a scene template, anything else a trigger template
            if (bean.type == 0) {
                // After recreation the fragment manager restores the fragment, so a new one is
                // loaded only when none is found.
                SceneTemplateFragment fragment = findFragment(SceneTemplateFragment.class);
                if (fragment == null) {
                    fragment = new SceneTemplateFragment();
                    // All extras are forwarded, including templateBean itself, so the fragment can
                    // read the same bean.
                    fragment.setArguments(intent.getExtras());
                    loadRootFragment(R.id.layout_container, fragment);
                }
            } else {
                TriggerTemplateFragment fragment = findFragment(TriggerTemplateFragment.class);
                if (fragment == null) {
                    fragment = new TriggerTemplateFragment();
                    fragment.setArguments(intent.getExtras());
                    loadRootFragment(R.id.layout_container, fragment);
                }
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    protected int getContentResId() {
        // This layout supplies the layout_container that both branches load into.
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {}

    @Override
    public void onClickView(View view) {}
}
