/*
 * Checks rules shared by the screens of this area. Every device in SCREENS is marked offline in
 * the cloud state before login, then each screen is opened by openById. Each must show the offline
 * layout instead of the device layout, and an unknown id must finish the screen. A key rename to
 * an empty name must be refused on the screen and leave the cloud unchanged.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.app.Activity;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.device.dimmer.ColorfulLEDDetailActivity;
import com.elralio.smarthome.ui.device.smartsocket.MeasuringSocketDetailActivity;
import com.elralio.smarthome.ui.device.smartsocket.Pole23SocketDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.elralio.smarthome.ui.device.smartswitch.SwitchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules every screen of the area rests on: offline devices, devices gone from the cache, names. */
@RunWith(RobolectricTestRunner.class)
public class SwitchRulesTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    /**
     * One row of screen class and device id for each of the 24 screen types, including the
     * sockets, the dimmer, the MultiSwitch screens and the LED screen.
     */
    private static final Object[][] SCREENS = {
            {SmartSwitchDetailActivity.class, "SWZJ0001"}, {TwoKeysSwitchDetailActivity.class, "SWZJ0002"},
            {ThreeKeysSwitchDetailActivity.class, "SWZJ0003"}, {FourKeysSwitchDetailActivity.class, "SWTH0002"},
            {WLMetalSwitch1DetailActivity.class, "SWWL0004"}, {WLMetalSwitch2DetailActivity.class, "SWWL0005"},
            {WLMetalSwitch3DetailActivity.class, "SWWL0006"}, {SceneSw1DetailActivity.class, "SWLG0006"},
            {SceneSw2DetailActivity.class, "SWLG0007"}, {SceneSw3DetailActivity.class, "SWLG0008"},
            {WLSceneSw4DetailActivity.class, "SWWL0011"}, {WLSceneSwitchDetailActivity.class, "SWWL0007"},
            {ZTSceneSwitchDetailActivity.class, "SWZT0002"}, {LegrandSceneSw1DetailActivity.class, "SWLG0001"},
            {LegrandSceneSw5DetailActivity.class, "SWLG0005"}, {LegrandRemoteControlDetailActivity.class, "RCLG0001"},
            {DimmerSwitchDetailActivity.class, "SWLG0009"}, {Pole23SocketDetailActivity.class, "SCZJ0001"},
            {MeasuringSocketDetailActivity.class, "SCHM0001"}, {MultiSwitch1And5DetailActivity.class, "SWMS0015"},
            {MultiSwitch2And4DetailActivity.class, "SWMS0024"}, {MultiSwitch3And3DetailActivity.class, "SWMS0033"},
            {MultiSwitch4And2DetailActivity.class, "SWMS0042"}, {ColorfulLEDDetailActivity.class, "IDSZ0001"},
    };

    @Test
    @SuppressWarnings("unchecked")
    public void offlineDevice_showsTheOfflineView_unknownDevice_closesTheScreen() {
        // Marked before login, so the device list fetched at login already carries status 0.
        for (Object[] one : SCREENS) {
            cloudRule.cloud().state().devices.get((String) one[1]).put("status", 0);
        }
        login(cloudRule);
        for (Object[] one : SCREENS) {
            Class<? extends Activity> type = (Class<? extends Activity>) one[0];
            // Opened by the "deviceId" extra, even for screens that have a route.
            Activity screen = openById(type, (String) one[1]);
            // Visibility is only decided once the properties are fetched.
            waitLoaded((String) one[1]);
            assertEquals(type.getSimpleName(), View.VISIBLE, screen.findViewById(R.id.layout_offline).getVisibility());
            assertEquals(type.getSimpleName(), View.GONE, screen.findViewById(R.id.layout_device).getVisibility());

            // An id missing from the cache makes the screen finish itself.
            assertTrue(type.getSimpleName(), openById(type, "NOSUCHDEVICE").isFinishing());
        }
    }

    @Test
    public void emptyKeyName_isRefused() {
        login(cloudRule);
        Activity screen = openById(MultiSwitch2And4DetailActivity.class, "SWMS0024");
        waitLoaded("SWMS0024");

        // The name is cleared before confirming the rename dialog.
        rename(screen, R.id.layout_name1, "");

        // The refusal shows as a toast; the key keeps its default name and the cloud gets no
        // alias.
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("开关1", text(screen, R.id.tv_status1));
        assertNull(endpoint(cloudRule.cloud(), "SWMS0024", "1").getString("alias"));
    }
}
