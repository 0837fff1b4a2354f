/*
 * Drives the scene form through its screens and checks two places: the scene list on the home tab
 * and what CloudRule's cloud has saved. Each test logs in first, and login returns only once
 * device SWZJ0001 is in the app's device cache and the user's data topic has a subscriber. Screens
 * opened through the Opened rule are destroyed after the test, newest first. The new-scene test
 * keeps the home tab open while the form runs, so the row that the save adds can be seen in the
 * same list once the form closes.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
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
import static org.junit.Assert.assertTrue;

/**
 * Adding and editing a scene (AddSceneActivity: AddSceneFragment, ImageSelectorFragment,
 * DeviceAbilityFragment) against the stand-in cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class AddSceneActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    @Rule
    public AutomationScreens.Opened screens = new AutomationScreens.Opened();

    /**
     * Saving is tried twice before anything is picked. A blank name gives the name toast, and a
     * name with no action gives the action toast. The activity must still be open after both, and
     * only then are an icon and an action added.
     */
    @Test
    public void newScene_refusedWithoutNameOrAction_thenSavedWithImageAndActionAndListed() {
        login(cloudRule);
        // The home tab's scene list is opened first and kept, so the same RecyclerView can be
        // checked for a third row after the form closes.
        RecyclerView sceneList = list(fragment(screens.open(MainActivity.class), SceneFragment.class), R.id.rv_list);
        // Waits for the two seeded scenes, so the later count of 3 shows that exactly one row was
        // added.
        names(sceneList, 2);
        AddSceneActivity activity = screens.open(AddSceneActivity.class);
        AddSceneFragment form = fragment(activity, AddSceneFragment.class);
        EditText name = form.getView().findViewById(R.id.et_name);

        // Two spaces rather than an empty string, so the toast asserted next shows that a blank
        // name counts as no name.
        name.setText("  ");
        clickTitleRight(form);
        assertEquals("名称不能为空", toast());
        name.setText("观影");
        clickTitleRight(form);
        assertEquals("请添加执行动作", toast());
        assertFalse(activity.isFinishing());

        form.getView().findViewById(R.id.layout_icon).performClick();
        ImageSelectorFragment images = fragment(activity, ImageSelectorFragment.class);
        RecyclerView imageList = list(images, R.id.rv_list);
        // The selector fills its list after it opens. Three images are expected, and row 1, the
        // second, is the one whose URL is later checked to end in /scene/leave.png.
        CloudRule.waitFor("the images", () -> imageList.getAdapter().getItemCount() == 3);
        row(imageList, 1).performClick();
        clickTitleRight(images);
        form.getView().findViewById(R.id.btn_add_action).performClick();
        DeviceAbilityFragment picker = fragment(activity, DeviceAbilityFragment.class);
        // The picker's list first shows devices, then the tapped device's abilities. clickRow
        // waits until the named row appears in it.
        clickRow(list(picker, R.id.rv_list), "客厅灯");
        clickRow(list(picker, R.id.rv_list), "开关:打开");
        assertEquals(Arrays.asList("客厅灯"), names(list(form, R.id.rv_actions), 1));
        clickTitleRight(form);

        // Saving goes through the cloud, so the activity finishing is the sign that the save was
        // accepted.
        CloudRule.waitFor("the screen to close", activity::isFinishing);
        assertEquals(Arrays.asList("回家", "离家", "观影"), names(sceneList, 3));
        // Index 2 of the cloud's type-0 list is the new scene, which comes after S0001 and S0002.
        AutomationDetailBean saved = cloudDetail(cloudIds(0).get(2));
        assertEquals("观影", saved.name);
        assertTrue(saved.icon, saved.icon.endsWith("/scene/leave.png"));
        ActionBean action = saved.getActions().get(0);
        assertEquals(Arrays.asList(ActionBean.SetProperty, "SWZJ0001", "PowerSwitch_1", "1"),
                Arrays.asList(action.uri, action.thingId, action.propertyName, action.propertyValue));
    }

    /**
     * The sceneId extra S0002 loads that scene into the form. Renaming it must overwrite it in
     * place, so the cloud's type-0 ids stay S0001 and S0002 with no third entry.
     */
    @Test
    public void editedScene_isSavedInItsPlace() {
        login(cloudRule);
        AddSceneActivity activity = screens.open(AddSceneActivity.class, new Intent().putExtra("sceneId", "S0002"));
        AddSceneFragment form = fragment(activity, AddSceneFragment.class);
        EditText name = form.getView().findViewById(R.id.et_name);
        // The name field is filled only after the cloud answers, so the test waits for the saved
        // name 离家 before editing.
        CloudRule.waitFor("the scene", () -> "离家".equals(name.getText().toString()));
        assertEquals(Arrays.asList("客厅灯"), names(list(form, R.id.rv_actions), 1));

        name.setText("出门");
        clickTitleRight(form);

        CloudRule.waitFor("the screen to close", activity::isFinishing);
        assertEquals(Arrays.asList("S0001", "S0002"), cloudIds(0));
        AutomationDetailBean saved = cloudDetail("S0002");
        // The rename keeps the action loaded from the cloud, which is on SWZJ0001.
        assertEquals(Arrays.asList("出门", "SWZJ0001"), Arrays.asList(saved.name, saved.getActions().get(0).thingId));
    }
}
