package com.elralio.smarthome.ui.automation.scene;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import static com.elralio.smarthome.ui.automation.AutomationScreens.cloudList;
import static com.elralio.smarthome.ui.automation.AutomationScreens.fragment;
import static com.elralio.smarthome.ui.automation.AutomationScreens.idle;
import static com.elralio.smarthome.ui.automation.AutomationScreens.ids;
import static com.elralio.smarthome.ui.automation.AutomationScreens.list;
import static com.elralio.smarthome.ui.automation.AutomationScreens.login;
import static com.elralio.smarthome.ui.automation.AutomationScreens.names;
import static com.elralio.smarthome.ui.automation.AutomationScreens.row;
import static com.elralio.smarthome.ui.automation.AutomationScreens.toast;
import static org.junit.Assert.assertEquals;

/**
 * The scene list of the home tab (SceneFragment in MainActivity's SmartHomeFragment) against the
 * stand-in cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneFragmentTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void sceneList_showsTheScenes_andRunningOneSetsItsDevices() {
        login(cloudRule);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = list(fragment(activity, SceneFragment.class), R.id.rv_list);
        assertEquals(Arrays.asList("回家", "离家"), names(rv, 2));

        row(rv, 0).findViewById(R.id.btn_execute).performClick();

        // 回家 turns the light on and the socket off; the change comes back over MQTT
        CloudRule.waitFor("the light's report", () -> powerOf("SWZJ0001") == 1 && powerOf("SCZJ0001") == 0);
        assertEquals(1, cloudRule.cloud().state().reported.get("SWZJ0001").getJSONObject("PowerSwitch_1").getIntValue("value"));
        CloudRule.waitFor("the toast", () -> "场景“回家”执行成功".equals(toast()));
    }

    @Test
    public void dragAndDelete_reorderAndRemoveScenesOnTheCloud() throws Exception {
        login(cloudRule);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SceneFragment sceneFragment = fragment(activity, SceneFragment.class);
        RecyclerView rv = list(sceneFragment, R.id.rv_list);
        names(rv, 2);

        // a long-press drag of the first row below the second, as ItemTouchHelper reports it
        ItemTouchHelper.Callback callback = touchCallback(rv);
        RecyclerView.ViewHolder first = rv.findContainingViewHolder(row(rv, 0));
        callback.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(rv, first, rv.findContainingViewHolder(row(rv, 1)));
        callback.clearView(rv, first);
        CloudRule.waitFor("the new order", () -> ids(cloudList(0)).equals(Arrays.asList("S0002", "S0001")));
        assertEquals(Arrays.asList("离家", "回家"), names(rv, 2));

        row(rv, 0).findViewById(R.id.btn_delete).performClick();

        assertEquals(Arrays.asList("回家"), names(rv, 1));
        assertEquals(Arrays.asList("S0001"), ids(cloudList(0)));
    }

    private static int powerOf(String thingId) {
        Device device = MainApplication.getApplication().getDeviceCache().get(thingId);
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        JSONObject values = reported == null ? null : JSONObject.parseObject(reported);
        return values == null || !values.containsKey("PowerSwitch_1") ? -1 : values.getJSONObject("PowerSwitch_1").getIntValue("value");
    }

    private static ItemTouchHelper.Callback touchCallback(RecyclerView rv) throws Exception {
        ItemTouchHelper helper = null;
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) rv.getItemDecorationAt(i);
            }
        }
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(helper);
    }
}
