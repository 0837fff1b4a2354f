/*
 * Builds a trigger automation in the form. The save must be refused while it has an action but no
 * condition, then succeed with the door sensor's ability as its condition. The new automation must
 * then appear after the seeded 开门亮灯. The action and the condition are both chosen through the same
 * DeviceAbilityFragment picker, which pick() reaches from different form buttons.
 */
package com.elralio.smarthome.ui.automation.trigger;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.CompareBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.automation.AutomationScreens;
import com.elralio.smarthome.ui.automation.DeviceAbilityFragment;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.elralio.smarthome.ui.automation.AutomationScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A trigger automation made in AddTriggerActivity (AddTriggerFragment, DeviceAbilityFragment on
 * the devices' trigger abilities) and listed by TriggerFragment, against the stand-in cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class AddTriggerActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    @Rule
    public AutomationScreens.Opened screens = new AutomationScreens.Opened();

    @Test
    public void newTrigger_refusedWithoutCondition_thenSavedOnTheDoorSensorsAbilityAndListed() {
        login(cloudRule);
        // Opened first and kept, so the row added by the save can be counted in the same list.
        RecyclerView triggers = list(fragment(screens.open(MainActivity.class), TriggerFragment.class), R.id.rv_list);
        assertEquals(Arrays.asList("开门亮灯"), names(triggers, 1));
        AddTriggerActivity activity = screens.open(AddTriggerActivity.class);
        AddTriggerFragment form = fragment(activity, AddTriggerFragment.class);
        // Only an action is added here, to show that a condition is still required.
        pick(activity, form, R.id.btn_add_action, "客厅灯", "开关:打开");

        clickTitleRight(form);
        assertEquals("请添加触发条件", toast());
        assertFalse(activity.isFinishing());

        pick(activity, form, R.id.btn_add_condition, "大门门磁", "门磁:打开");
        assertEquals(Arrays.asList("大门门磁"), names(list(form, R.id.rv_conditions), 1));
        clickTitleRight(form);

        CloudRule.waitFor("the screen to close", activity::isFinishing);
        // The new automation is listed as 触发任务 without a name being typed.
        assertEquals(Arrays.asList("开门亮灯", "触发任务"), names(triggers, 2));
        assertEquals("1个触发条件，1个动作", text(row(triggers, 1), R.id.tv_desc));
        // Trigger automations are the type-2 list, and index 1 is the new one after the seeded
        // one.
        AutomationDetailBean saved = cloudDetail(cloudIds(2).get(1));
        TriggerBean trigger = saved.getTriggers().getItems().get(0);
        CompareBean compare = trigger.getCompares().get(0);
        // A property trigger on DMWL0001 whose identifier and compared property are both
        // SensorState, equal to 1. The action is on SWZJ0001.
        assertEquals(Arrays.asList(TriggerBean.Property, "DMWL0001", "SensorState", "SensorState", "==", "1", "SWZJ0001"),
                Arrays.asList(trigger.uri, trigger.thingId, trigger.identifier, compare.propertyName,
                        compare.compareType, compare.compareValue, saved.getActions().get(0).thingId));
    }

    /**
     * Opens the picker from the given form button, taps a device, then taps one of its abilities
     * in the same list. clickRow waits for each row to appear.
     */
    private static void pick(AddTriggerActivity activity, AddTriggerFragment form, int button, String device, String ability) {
        form.getView().findViewById(button).performClick();
        DeviceAbilityFragment picker = fragment(activity, DeviceAbilityFragment.class);
        clickRow(list(picker, R.id.rv_list), device);
        clickRow(list(picker, R.id.rv_list), ability);
    }
}
