/*
 * Opens TemplateActivity with a TemplateBean built here. In these tests type 0 brings
 * SceneTemplateFragment and type 1 brings TriggerTemplateFragment. After creating, the result is
 * read back from the cloud: scenes from the type-0 list and trigger automations from the type-2
 * list, where the newest entry is last. The scene template is created without any input. In the
 * trigger template, each row needs a device picked through the dialog the row opens, which
 * choose() does.
 */
package com.elralio.smarthome.ui.automation.template;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.TemplateBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.automation.AutomationScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.elralio.smarthome.ui.automation.AutomationScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An automation made from a template (TemplateActivity with SceneTemplateFragment or
 * TriggerTemplateFragment); the stand-in cloud fills the templates with the home's devices.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    @Rule
    public AutomationScreens.Opened screens = new AutomationScreens.Opened();

    @Test
    public void sceneTemplate_savesASceneWithTheHomesDevices() {
        login(cloudRule);
        // The id and name are sent in the intent, and the saved scene is checked to carry this
        // name.
        TemplateActivity activity = open("ST01", "离家模式", 0);
        RecyclerView rv = list(fragment(activity, SceneTemplateFragment.class), R.id.rv_list);
        // The template's rows come in after the screen opens. More than two rows means device rows
        // have followed the first two.
        CloudRule.waitFor("the template", () -> rv.getAdapter().getItemCount() > 2);
        // All rows are read, whatever their count, since the count depends on the home's devices.
        List<String> rows = names(rv, rv.getAdapter().getItemCount());
        assertEquals(Arrays.asList("灯光", "插座"), rows.subList(0, 2));
        assertTrue(rows.toString(), rows.contains("客厅灯"));

        activity.findViewById(R.id.btn_create).performClick();

        CloudRule.waitFor("the screen to close", activity::isFinishing);
        List<AutomationBean> scenes = cloudList(0);
        // The newest scene is taken as the last one in the cloud's type-0 list.
        AutomationBean scene = scenes.get(scenes.size() - 1);
        assertEquals("离家模式", scene.name);
        // Actions are keyed by thingId so the check does not depend on their order. Both SWZJ0001
        // and SCZJ0001 must get PowerSwitch_1=0.
        Map<String, String> values = new HashMap<>();
        for (ActionBean action : cloudDetail(scene.sceneId).getActions()) {
            values.put(action.thingId, action.propertyName + "=" + action.propertyValue);
        }
        assertEquals(Arrays.asList("PowerSwitch_1=0", "PowerSwitch_1=0"), Arrays.asList(values.get("SWZJ0001"), values.get("SCZJ0001")));
    }

    @Test
    public void triggerTemplate_wantsADeviceForItsTrigger_thenSavesTheChosenDevices() {
        login(cloudRule);
        TemplateActivity activity = open("TT01", "开门开灯", 1);
        RecyclerView rv = list(fragment(activity, TriggerTemplateFragment.class), R.id.rv_list);
        // Two rows, the condition and the action, both without a device yet.
        assertEquals(Arrays.asList("如果：门磁打开", "就：打开灯光"), names(rv, 2));

        // Creating before any device is picked must be refused with this toast, and the screen
        // stays open.
        activity.findViewById(R.id.btn_create).performClick();
        assertEquals("请为触发条件选择设备", toast());

        choose(rv, 0, "大门门磁");
        choose(rv, 1, "客厅灯");
        activity.findViewById(R.id.btn_create).performClick();

        CloudRule.waitFor("the screen to close", activity::isFinishing);
        List<String> ids = cloudIds(2);
        AutomationDetailBean saved = cloudDetail(ids.get(ids.size() - 1));
        TriggerBean trigger = saved.getTriggers().getItems().get(0);
        ActionBean action = saved.getActions().get(0);
        // The trigger compares SensorState of DMWL0001, the 大门门磁 chosen above, with == 1. The
        // action sets SWZJ0001's switch to 1.
        assertEquals(Arrays.asList("开门开灯", "DMWL0001", "SensorState", "==", "1"),
                Arrays.asList(saved.name, trigger.thingId, trigger.propertyName, trigger.compareType, trigger.compareValue));
        assertEquals(Arrays.asList(ActionBean.SetProperty, "SWZJ0001", "PowerSwitch_1", "1"),
                Arrays.asList(action.uri, action.thingId, action.propertyName, action.propertyValue));
    }

    /**
     * Builds the bean the activity reads from the templateBean extra; only id, name and type are
     * set.
     */
    private TemplateActivity open(String id, String name, int type) {
        TemplateBean bean = new TemplateBean();
        bean.id = id;
        bean.name = name;
        bean.type = type;
        return screens.open(TemplateActivity.class, new Intent().putExtra("templateBean", bean));
    }

    /** Taps a template row and picks the device of that name in the dialog it opens. */
    private static void choose(RecyclerView rv, int position, String device) {
        row(rv, position).performClick();
        // The row click is taken to have opened the latest dialog shown, an AlertDialog whose list
        // holds device names.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their string form, and every match is clicked. With two devices
            // of the same name, both would be clicked.
            if (device.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
            }
        }
        // The row's tv_desc then shows the chosen device, confirming that the pick reached the
        // template row.
        assertEquals(device, text(row(rv, position), R.id.tv_desc));
    }
}
