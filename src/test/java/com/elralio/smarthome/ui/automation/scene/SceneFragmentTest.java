/*
 * Checks the scene list on MainActivity's home tab: its rows, running a scene, a run whose screen
 * is destroyed before the result comes, and reordering and deleting by drag. Results are read from
 * three places: the app's device cache, which the run updates through the devices' MQTT reports;
 * the cloud's reported state; and the scene list fetched from the cloud through AutomationScreens.
 */
package com.elralio.smarthome.ui.automation.scene;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.automation.AutomationScreens;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static com.elralio.smarthome.ui.automation.AutomationScreens.*;
import static org.junit.Assert.assertEquals;

/** The scene list of the home tab (SceneFragment in MainActivity) against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class SceneFragmentTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    @Rule
    public AutomationScreens.Opened screens = new AutomationScreens.Opened();

    @Test
    public void sceneList_showsTheScenes_andRunningOneSetsItsDevices() {
        login(cloudRule);
        RecyclerView rv = list(fragment(screens.open(MainActivity.class), SceneFragment.class), R.id.rv_list);
        assertEquals(Arrays.asList("回家", "离家"), names(rv, 2));

        // Row 0 is 回家, as the assertion above shows, and its btn_execute asks the cloud to run it.
        row(rv, 0).findViewById(R.id.btn_execute).performClick();

        // 回家 turns the light on and the socket off; the change comes back over MQTT
        CloudRule.waitFor("the devices' reports", () -> power("SWZJ0001") == 1 && power("SCZJ0001") == 0);
        // The cloud's own reported state agrees with the cache, so the change reached both sides.
        assertEquals(1, cloudRule.cloud().state().reported.get("SWZJ0001").getJSONObject("PowerSwitch_1").getIntValue("value"));
        // The success toast can come after the reports, so it is waited for rather than asserted
        // at once.
        CloudRule.waitFor("the toast", () -> "场景“回家”执行成功".equals(toast()));
    }

    @Test
    public void sceneRunAsTheHomeScreenCloses_itsResultIsStillShown() {
        login(cloudRule);
        CountDownLatch closed = new CountDownLatch(1);
        cloudRule.hold("/automation/execute", closed);
        // Built here rather than through Opened, because the test destroys this activity itself.
        // Opened's after() never sees it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView rv = list(fragment(main.get(), SceneFragment.class), R.id.rv_list);
        names(rv, 2);

        row(rv, 1).findViewById(R.id.btn_execute).performClick();
        // The activity is destroyed before closed counts down, and the toast for 离家 is still
        // expected afterwards.
        main.pause().stop().destroy();
        closed.countDown();

        CloudRule.waitFor("the toast", () -> "场景“离家”执行成功".equals(toast()));
    }

    @Test
    public void dragAndDelete_reorderAndRemoveScenesOnTheCloud() throws Exception {
        login(cloudRule);
        RecyclerView rv = list(fragment(screens.open(MainActivity.class), SceneFragment.class), R.id.rv_list);
        names(rv, 2);

        // a long-press drag of the first row below the second, as ItemTouchHelper reports it
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // ItemTouchHelper attaches itself to the list as an item decoration, taken here to be the
        // first one. Its private callback is then called in the order a real drag gives: selected
        // for drag, moved over row 1, then released with clearView.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(rv.getItemDecorationAt(0));
        RecyclerView.ViewHolder first = rv.findContainingViewHolder(row(rv, 0));
        callback.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(rv, first, rv.findContainingViewHolder(row(rv, 1)));
        callback.clearView(rv, first);
        // Polls the cloud's type-0 list until the ids have swapped, since the new order is sent to
        // the cloud after the drag ends.
        CloudRule.waitFor("the new order", () -> cloudIds(0).equals(Arrays.asList("S0002", "S0001")));
        assertEquals(Arrays.asList("离家", "回家"), names(rv, 2));

        // After the swap, row 0 is 离家 (S0002). Deleting it leaves only 回家 and S0001.
        row(rv, 0).findViewById(R.id.btn_delete).performClick();

        assertEquals(Arrays.asList("回家"), names(rv, 1));
        assertEquals(Arrays.asList("S0001"), cloudIds(0));
    }

    /**
     * Reads PowerSwitch_1's value from the reported-metadata JSON of that device in the app's
     * cache. It gives -1 when nothing is reported or the key is absent, so a wait never passes on
     * missing data.
     */
    private static int power(String thingId) {
        String reported = MainApplication.getApplication().getDeviceCache().get(thingId)
                .getThingData().getProperties().getMetadata().getReported();
        JSONObject values = reported == null ? null : JSONObject.parseObject(reported);
        return values == null || !values.containsKey("PowerSwitch_1") ? -1 : values.getJSONObject("PowerSwitch_1").getIntValue("value");
    }
}
