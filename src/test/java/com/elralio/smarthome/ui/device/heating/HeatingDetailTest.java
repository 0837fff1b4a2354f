/*
 * Tests two heating screens under Robolectric against the CloudRule's cloud. While the child lock
 * is on, power is disabled and plus sends nothing. While off, the lock is disabled, and on the ZH
 * screen the temperature buttons change nothing. Each test checks the cloud's TargetTemperature
 * after the lock or power state is restored, to prove that no blocked press got through.
 */
package com.elralio.smarthome.ui.device.heating;

import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.ClimateScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Heating: set temperature, child lock and power; locked or off, no temperature goes out. */
@RunWith(RobolectricTestRunner.class)
public class HeatingDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void elsonic_temperatureUp_lockStopsTheTemperature_powerOff() {
        login(cloudRule);
        StandInCloud cloud = cloudRule.cloud();
        ElsonicHeatingDetailActivity screen = load(ElsonicHeatingDetailActivity.class, "HCEL0001");
        // One step up shows 46.
        click(screen, R.id.btn_plus);
        waitText(screen, R.id.tv_temperature, "46");
        click(screen, R.id.btn_lock);
        waitImage(screen, R.id.btn_lock, R.mipmap.icon_lock_device_s);
        // The lock disables power as well as the temperature buttons.
        assertFalse(screen.findViewById(R.id.btn_power).isEnabled());
        // This press while locked must send nothing: after unlocking, the cloud still holds 46.
        click(screen, R.id.btn_plus);
        click(screen, R.id.btn_lock);
        waitImage(screen, R.id.btn_lock, R.mipmap.icon_lock_device_n);
        assertEquals(46, reported(cloud, "HCEL0001", "TargetTemperature"));

        // Off shows the dimmed power icon and the disabled background, and the lock cannot be
        // used.
        click(screen, R.id.btn_power);
        waitImage(screen, R.id.btn_power, R.mipmap.icon_rc_power_n);
        assertEquals(R.mipmap.image_heating_bg_disable, image(screen, R.id.iv_status));
        assertFalse(screen.findViewById(R.id.btn_lock).isEnabled());
        assertMoreOpens(screen, "HCEL0001");
    }

    @Test
    public void zh_offSendsNoTemperature_powerOn_temperatureDown() {
        login(cloudRule);
        ZHHeatingDetailActivity screen = load(ZHHeatingDetailActivity.class, "ZHFH0001");
        assertEquals("当前室温：19℃", text(screen, R.id.tv_current_temperature)); // 19.5 cut
        // Pressed while off, so it must be ignored; the cloud still holds 22 after power comes on.
        click(screen, R.id.btn_minus);

        click(screen, R.id.btn_power);
        // An enabled minus button is the sign that the power-on report has arrived.
        waitFor("on", () -> screen.findViewById(R.id.btn_minus).isEnabled());
        assertEquals(22, reported(cloudRule.cloud(), "ZHFH0001", "TargetTemperature"));
        click(screen, R.id.btn_minus);
        waitText(screen, R.id.tv_temperature, "21℃");
        assertMoreOpens(screen, "ZHFH0001");
    }
}
