package com.elralio.smarthome.ui.device.smartswitch;

import android.app.Activity;

import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.smartswitch.SwitchScreens.*;
import static org.junit.Assert.assertEquals;

/**
 * The MultiSwitch screens (switch keys on the first endpoints, scene keys on the rest), opened by
 * their manifest entry with the "deviceId" extra: a switch key toggles through the cloud, the
 * first scene key shows its seeded binding and the last one is bound to a scene.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSwitchDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    /** Screen, device, scene keys. */
    private static final Object[][] MULTI_SWITCHES = {
            {MultiSwitch1And5DetailActivity.class, "SWMS0015", 5},
            {MultiSwitch2And4DetailActivity.class, "SWMS0024", 4},
            {MultiSwitch3And3DetailActivity.class, "SWMS0033", 3},
            {MultiSwitch4And2DetailActivity.class, "SWMS0042", 2},
    };

    @Test
    @SuppressWarnings("unchecked")
    public void multiSwitches_switchKeyToggles_sceneKeyIsBound() {
        login(cloudRule);
        for (Object[] one : MULTI_SWITCHES) {
            String deviceId = (String) one[1];
            int scenes = (Integer) one[2];
            Activity screen = openById((Class<? extends Activity>) one[0], deviceId);
            waitLoaded(deviceId);
            assertEquals(deviceId, "回家", text(screen, R.id.tv_scene_status1));
            assertEquals(deviceId, R.mipmap.image_switch_button_off, image(screen, R.id.btn_switch1));

            click(screen, R.id.btn_switch1);
            CloudRule.waitFor(deviceId + " on", () -> image(screen, R.id.btn_switch1) == R.mipmap.image_switch_button);
            assertEquals(1, reported(cloudRule.cloud(), deviceId, "PowerSwitch_1"));

            click(screen, id("btn_scene_switch" + scenes));
            pickScene(screen, scenes - 1, 2);
            waitText(screen, id("tv_scene_status" + scenes), "离家");
            assertEquals(deviceId, "S0002", endpoint(cloudRule.cloud(), deviceId, "6").getString("bindId"));
            assertMoreOpens(screen, deviceId);
        }
    }
}
