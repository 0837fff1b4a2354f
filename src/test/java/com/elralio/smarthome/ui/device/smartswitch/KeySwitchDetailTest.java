/*
 * Checks the key switches, a metal switch's mode change and the dimmer, each opened through the
 * device route after one login per test. A press goes out through click, and the test then polls
 * until the screen follows the report that comes back. reported and endpoint read what the cloud
 * state recorded. The key-switch test runs every row of KEY_SWITCHES in one session.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.app.Activity;
import android.app.Dialog;

import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.elralio.smarthome.ui.device.smartswitch.SwitchScreens.*;
import static org.junit.Assert.assertEquals;

/**
 * The key switches (one to four keys, the metal switches with their switch and scene modes) and
 * the dimmer switch against the stand-in cloud: a press goes out as a command and the screen
 * follows the report that comes back; a key is renamed on the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class KeySwitchDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    /** Screen, device, keys; whether the keys have name rows; whether the status shows on/off. */
    private static final Object[][] KEY_SWITCHES = {
            {SmartSwitchDetailActivity.class, "SWZJ0001", 1, false},
            {TwoKeysSwitchDetailActivity.class, "SWZJ0002", 2, true},
            {ThreeKeysSwitchDetailActivity.class, "SWZJ0003", 3, true},
            {FourKeysSwitchDetailActivity.class, "SWTH0002", 4, true},
            {WLMetalSwitch1DetailActivity.class, "SWWL0004", 1, false},
            {WLMetalSwitch2DetailActivity.class, "SWWL0005", 2, true},
            {WLMetalSwitch3DetailActivity.class, "SWWL0006", 3, true},
    };

    @Test
    @SuppressWarnings("unchecked")
    public void keySwitches_keyTogglesAndFollowsTheReport_keyIsRenamed_moreOpens() {
        // One login serves every device in the loop.
        login(cloudRule);
        for (Object[] one : KEY_SWITCHES) {
            String deviceId = (String) one[1];
            int key = (Integer) one[2];
            boolean named = (Boolean) one[3];
            Activity screen = open((Class<? extends Activity>) one[0], deviceId);
            // SmartSwitch's only key has no number in its ids
            String number = one[0] == SmartSwitchDetailActivity.class ? "" : String.valueOf(key);
            // Resource ids are looked up by name, e.g. key 3 gives "btn_switch3" and "tv_status3";
            // SmartSwitch gives "btn_switch".
            int button = id("btn_switch" + number);
            int status = id("tv_status" + number);
            // The off image is only meaningful once the fetched properties are on the cached
            // device.
            waitLoaded(deviceId);
            assertEquals(deviceId, R.mipmap.image_switch_button_off, image(screen, button));

            click(screen, button);

            // The image flips only after the report comes back, so it is polled.
            CloudRule.waitFor(deviceId + " on", () -> image(screen, button) == R.mipmap.image_switch_button);
            // The property is named after the key, e.g. PowerSwitch_2 for SWZJ0002.
            assertEquals(1, reported(cloudRule.cloud(), deviceId, "PowerSwitch_" + key));
            if (named) {
                // The name row, status view and endpoint epNum all use the same key number; the
                // new alias appears in the status view and on the cloud endpoint.
                rename(screen, id("layout_name" + key), "灯" + key);
                waitText(screen, status, "灯" + key);
                assertEquals("灯" + key, endpoint(cloudRule.cloud(), deviceId, String.valueOf(key)).getString("alias"));
            } else {
                // Screens without name rows show on/off in the status instead of a name.
                assertEquals(screen.getString(R.string.status_open), text(screen, status));
            }
            assertMoreOpens(screen, deviceId);
        }
    }

    @Test
    public void metalSwitch_sceneModeKeyIsBoundToAScene_switchModeAgain() {
        login(cloudRule);
        Activity screen = open(WLMetalSwitch2DetailActivity.class, "SWWL0005");
        // Waiting for the key name ensures the properties have loaded before the mode is read.
        waitText(screen, R.id.tv_status1, "开关1");
        assertEquals("开关模式", text(screen, R.id.tv_mode2));

        click(screen, R.id.btn_mode2);
        // The latest dialog is the mode picker the mode button just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mode_scene).performClick();

        waitText(screen, R.id.tv_mode2, "场景模式");
        // EpMode_2 set to 1 marks key 2 as a scene key on the cloud.
        assertEquals(1, reported(cloudRule.cloud(), "SWWL0005", "EpMode_2"));
        // in switch mode the screen dropped the key's binding, so it shows none until bound again
        assertEquals("未绑定场景", text(screen, R.id.tv_status2));
        // In scene mode the key opens SelectSceneActivity instead of toggling; index 1 is key 2
        // counted from zero, and row 2 is the second scene, since row 0 means no binding.
        click(screen, R.id.btn_switch2);
        pickScene(screen, 1, 2);
        waitText(screen, R.id.tv_status2, "离家");
        assertEquals("S0002", endpoint(cloudRule.cloud(), "SWWL0005", "2").getString("bindId"));
        // PowerSwitch_2 stays 0: the scene press did not switch power.
        assertEquals(0, reported(cloudRule.cloud(), "SWWL0005", "PowerSwitch_2"));

        click(screen, R.id.btn_mode2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_mode_switch).performClick();
        waitText(screen, R.id.tv_mode2, "开关模式");
        // Back in switch mode the status shows the key's name again.
        assertEquals("开关2", text(screen, R.id.tv_status2));
    }

    @Test
    public void dimmer_switchesOffAndSetsTheBrightness() {
        login(cloudRule);
        DimmerSwitchDetailActivity screen = open(DimmerSwitchDetailActivity.class, "SWLG0009");
        waitText(screen, R.id.tv_progress, "60%");
        assertEquals(screen.getString(R.string.status_open), text(screen, R.id.tv_status));

        click(screen, R.id.btn_switch);
        waitText(screen, R.id.tv_status, screen.getString(R.string.status_off));
        // Switching off keeps the brightness shown.
        assertEquals("60%", text(screen, R.id.tv_progress));

        android.widget.SeekBar seekBar = screen.findViewById(R.id.seekBar);
        seekBar.setProgress(30);
        // setProgress alone does not call the change listener, so the test calls
        // onStopTrackingTouch the way a released drag does; that is what sends the brightness.
        org.robolectric.Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitText(screen, R.id.tv_progress, "30%");
        // The cloud holds the new Brightness of 30.
        assertEquals(30, reported(cloudRule.cloud(), "SWLG0009", "Brightness"));
        assertMoreOpens(screen, "SWLG0009");
    }
}
