/*
 * Checks the scene switch and remote control screens and SelectSceneActivity against the cloud.
 * Each screen shows its first key's seeded binding; its last key is bound through pickScene, and
 * row 0 clears a binding. Two tests start SelectSceneActivity directly and replace the cloud's
 * scene-list route. One makes that route fail; the other shortens its answer after a row is
 * chosen, to check what Done returns.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.CloudException;
import com.elralio.smarthome.cloud.Endpoint;
import com.elralio.smarthome.support.event.automation.NotifySceneListRefreshEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.testing.CloudRule;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.elralio.smarthome.ui.device.smartswitch.SwitchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scene switches and the remote control against the stand-in cloud: each shows the scene its
 * first key is bound to, a key is bound through SelectSceneActivity, "不绑定" clears a binding.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneSwitchDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    /** Screen, device, keys; the first key's seeded binding. */
    private static final Object[][] SCENE_SWITCHES = {
            {SceneSw1DetailActivity.class, "SWLG0006", 1, "未绑定场景"},
            {SceneSw2DetailActivity.class, "SWLG0007", 2, "回家"},
            {SceneSw3DetailActivity.class, "SWLG0008", 3, "回家"},
            {WLSceneSw4DetailActivity.class, "SWWL0011", 4, "回家"},
            {WLSceneSwitchDetailActivity.class, "SWWL0007", 6, "回家"},
            {ZTSceneSwitchDetailActivity.class, "SWZT0002", 4, "回家"},
            {LegrandSceneSw1DetailActivity.class, "SWLG0001", 2, "回家"},
            {LegrandSceneSw5DetailActivity.class, "SWLG0005", 2, "回家"},
            {LegrandRemoteControlDetailActivity.class, "RCLG0001", 5, "回家"},
    };

    @Test
    @SuppressWarnings("unchecked")
    public void sceneSwitches_showTheBinding_lastKeyIsBoundToAScene() {
        // One login for all nine devices in the loop.
        login(cloudRule);
        for (Object[] one : SCENE_SWITCHES) {
            String deviceId = (String) one[1];
            int key = (Integer) one[2];
            Activity screen = open((Class<? extends Activity>) one[0], deviceId);
            waitLoaded(deviceId);
            // SWLG0006 has no seeded binding, so its first key shows the unbound text.
            assertEquals(deviceId, one[3], text(screen, R.id.tv_status1));

            click(screen, id("btn_switch" + key));
            // key - 1 is the last key counted from zero; row 2 is the second scene after the
            // no-binding row.
            pickScene(screen, key - 1, 2);

            waitText(screen, id("tv_status" + key), "离家");
            // The binding is stored on the endpoint whose epNum matches the key number.
            assertEquals(deviceId, "S0002", endpoint(cloudRule.cloud(), deviceId, String.valueOf(key)).getString("bindId"));
            // A bound key no longer shows the blank scene icon.
            assertNotEquals(R.mipmap.icon_scene_blank, image(screen, id("btn_switch" + key)));
        }
    }

    @Test
    public void noBindingRow_clearsTheKey() {
        login(cloudRule);
        Activity screen = open(SceneSw2DetailActivity.class, "SWLG0007");
        waitText(screen, R.id.tv_status1, "回家");

        click(screen, R.id.btn_switch1);
        // Row 0 is the no-binding row.
        pickScene(screen, 0, 0);

        waitText(screen, R.id.tv_status1, "未绑定场景");
        assertEquals(R.mipmap.icon_scene_blank, image(screen, R.id.btn_switch1));
        // Clearing removes bindId from the endpoint rather than storing an empty id.
        assertNull(endpoint(cloudRule.cloud(), "SWLG0007", "1").getString("bindId"));
    }

    @Test
    public void refusedSceneList_showsTheError_andOffersNoDone() {
        login(cloudRule);
        // Every later scene-list request fails with this CloudException.
        cloudRule.cloud().route("/automation/list", request -> {
            throw new CloudException("50001", "场景列表获取失败");
        });
        SelectSceneActivity select = Robolectric.buildActivity(SelectSceneActivity.class,
                new Intent().putExtra("index", 0)).setup().get();

        // The toast carries the message from the refused request.
        CloudRule.waitFor("the error toast", () -> "场景列表获取失败".equals(ShadowToast.getTextOfLatestToast()));
        // With no list, Done is hidden, so the screen cannot return a result.
        assertEquals(View.GONE, ((TitleView) select.findViewById(R.id.title_view)).getRightText().getVisibility());
    }

    @Test
    public void listRefreshedShorter_doneReturnsTheNoBindingRow() {
        login(cloudRule);
        SelectSceneActivity select = Robolectric.buildActivity(SelectSceneActivity.class,
                new Intent().putExtra("index", 0)).setup().get();
        RecyclerView list = select.findViewById(R.id.rv_list);
        // More than two rows means the no-binding row plus at least two scenes, so row 2 exists.
        CloudRule.waitFor("the scene list", () -> list.getAdapter().getItemCount() > 2);
        row(list, 2).findViewById(R.id.item_content).performClick();

        // the other scenes were deleted meanwhile: the refreshed list holds one
        Endpoint scenes = cloudRule.cloud().endpoint("/automation/list");
        cloudRule.cloud().route("/automation/list", request -> {
            JSONObject answer = (JSONObject) scenes.handle(request);
            JSONArray left = new JSONArray();
            left.add(answer.getJSONArray("scenes").get(0));
            answer.put("scenes", left);
            return answer;
        });
        // The refresh event makes the open screen fetch the list again.
        EventBus.getDefault().post(new NotifySceneListRefreshEvent());
        // Two rows: the no-binding row and one scene, so the chosen position 2 is gone.
        CloudRule.waitFor("the shorter list", () -> list.getAdapter().getItemCount() == 2);
        ((TitleView) select.findViewById(R.id.title_view)).getRightText().performClick();

        // Done after the selection vanished returns no scene id and the no-binding name.
        assertNull(shadowOf(select).getResultIntent().getStringExtra("sceneId"));
        assertEquals("不绑定", shadowOf(select).getResultIntent().getStringExtra("name"));
    }
}
