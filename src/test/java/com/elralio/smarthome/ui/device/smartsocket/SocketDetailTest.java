/*
 * Checks two socket screens, each opened through the device route after SwitchScreens.login. The
 * pole socket is switched off by a press, and the test checks both the screen and the value the
 * cloud recorded. The measuring socket's power and energy come first from the fetched properties
 * and then from a report pushed with deviceReports. Every screen change is awaited with waitText,
 * since the cloud answers asynchronously.
 */
package com.elralio.smarthome.ui.device.smartsocket;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.smartswitch.SwitchScreens.*;
import static org.junit.Assert.assertEquals;

/** The sockets against the stand-in cloud: on/off through the cloud, the measured power and energy. */
@RunWith(RobolectricTestRunner.class)
public class SocketDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void pole23Socket_turnsOff() {
        login(cloudRule);
        // open also asserts that the route leads to this screen class.
        Pole23SocketDetailActivity screen = open(Pole23SocketDetailActivity.class, "SCZJ0001");
        // Awaited: the open status only appears once the fetched properties arrive.
        waitText(screen, R.id.tv_status, screen.getString(R.string.status_open));
        assertEquals(R.mipmap.image_socket_23_on, image(screen, R.id.iv_status));

        click(screen, R.id.btn_switch);

        waitText(screen, R.id.tv_status, screen.getString(R.string.status_off));
        assertEquals(R.mipmap.image_socket_23_off, image(screen, R.id.iv_status));
        // 0 in the cloud's reported PowerSwitch_1 shows the off command reached it, not just the
        // screen.
        assertEquals(0, reported(cloudRule.cloud(), "SCZJ0001", "PowerSwitch_1"));
        assertMoreOpens(screen, "SCZJ0001");
    }

    @Test
    public void measuringSocket_showsPowerAndConsumptionFromTheReports() {
        login(cloudRule);
        MeasuringSocketDetailActivity screen = open(MeasuringSocketDetailActivity.class, "SCHM0001");
        waitText(screen, R.id.tv_active_power, "12.5W");
        assertEquals("3.2kW.h", text(screen, R.id.tv_consumption));

        // Values are strings; the screen appends "W" and "kW.h", so "20.1" becomes "20.1W".
        JSONObject report = new JSONObject();
        report.put("activePower", "20.1");
        report.put("consumption", "3.3");
        // Merges the values into the cloud state and publishes them on the user's data topic, the
        // way a device report reaches the screen.
        deviceReports(cloudRule.cloud(), "SCHM0001", report);

        waitText(screen, R.id.tv_active_power, "20.1W");
        assertEquals("3.3kW.h", text(screen, R.id.tv_consumption));
        click(screen, R.id.btn_switch);
        waitText(screen, R.id.tv_status, screen.getString(R.string.status_off));
        // Switching off leaves the last reported power on the screen.
        assertEquals("20.1W", text(screen, R.id.tv_active_power));
    }
}
