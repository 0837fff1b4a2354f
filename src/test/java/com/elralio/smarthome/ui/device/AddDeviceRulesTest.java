/*
 * Robolectric tests of the rules the add flows share: bind retries while a device is offline, the
 * already-bound check with its two outcomes, and the timeouts of the Zigbee joining page and the
 * Wi-Fi waiting page. Screens are driven through the AddScreens helpers and the cloud is read
 * through cloudRule. The Wi-Fi case reuses AddDeviceFlowsTest.toWaitingPage, whose esptouch.target
 * property tearDown clears.
 */
package com.elralio.smarthome.ui.device;

import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.AddEndpoints;
import com.elralio.smarthome.cloud.CloudState;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.ui.device.adddevice.nb_iot.NBIOTAddActivity;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.AddScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What adding rests on: the bind check, binding a device not online yet, devices that never answer. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceRulesTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @After
    public void tearDown() {
        System.clearProperty("esptouch.target");
    }

    private CloudState state() {
        return cloudRule.cloud().state();
    }

    @Test
    public void bind_isTriedEvery5sWhileTheDeviceIsNotOnline_thenGivesUp() throws Exception {
        login(cloudRule);
        NBIOTAddActivity screen = open(NBIOTAddActivity.class, "GM_KD");
        tap(screen, R.id.btn_next);
        scan(screen, "GMKD0001");
        // GMKD0001 never comes online, so every bind try is refused until the flow gives up.
        assertEquals("添加失败", resultAfterRetries(screen));
        // the first try and 8 more
        assertEquals(9, AddEndpoints.of(cloudRule.cloud()).refused.size());
        assertEquals("设备未上线，请稍后再试", Screens.lastToast());
        assertNotNull(shown(screen, R.id.btn_retry));
        // A failed add leaves nothing bound in the cloud.
        assertFalse(state().devices.containsKey("GMKD0001"));
    }

    @Test
    public void bindCheck_ownDeviceIsLeftAlone_anotherUsersIsTakenOverOnConfirm() throws Exception {
        login(cloudRule);
        NBIOTAddActivity screen = open(NBIOTAddActivity.class, "SD_KD");
        tap(screen, R.id.btn_next);
        // GW0001 is already bound to this account, so a notice appears and its button returns to
        // the tip page.
        scan(screen, "GW0001");
        await("the notice", () -> "您已绑定过该设备".equals(dialogText(R.id.tv_dialog_content)));
        tapDialog(R.id.btn_dialog_active);
        assertNotNull("back on the tip page", shown(screen, R.id.btn_next));

        tap(screen, R.id.btn_next);
        scan(screen, "SDKD0002");
        await("whose it is", () -> dialogText(R.id.tv_dialog_content) != null);
        // SDKD0002 belongs to another account; the dialog says whose and that continuing removes
        // that binding.
        assertEquals("该设备已被139****0001绑定，继续添加将解除原账号的绑定", dialogText(R.id.tv_dialog_content));
        // Continuing here takes the device over, as the result and the cloud record below show.
        tapDialog(R.id.btn_dialog_negative);
        assertEquals("添加成功", result(screen));
        Screens.waitForDevices("SDKD0002");
        assertTrue(state().devices.containsKey("SDKD0002"));
    }

    @Test
    public void devicesThatNeverAnswer_timeOut() throws Exception {
        login(cloudRule);
        // the WL gateway opens for joining, but no device near it is in pairing mode: 60 s
        ZigbeeWLAddActivity zigbee = open(ZigbeeWLAddActivity.class, "SW_WL4");
        await("the joining page", () -> shown(zigbee, R.id.btn_next) != null);
        tap(zigbee, R.id.btn_next);
        // 59 s in, no result page yet; the next second reaches the 60 s limit.
        Screens.pass(59000);
        assertEquals(null, shown(zigbee, R.id.tv_result));
        Screens.pass(1000);
        assertEquals("添加失败", result(zigbee));
        assertEquals("没有发现新设备", Screens.lastToast());

        // no Wi-Fi device hears the phone: the waiting page gives up after 120 s
        ElralioWifiAddActivity wifi = AddDeviceFlowsTest.toWaitingPage("ICBT0001", "secret88");
        // 119 s then 1 s more: the waiting page fails exactly at its 120 s limit.
        Screens.pass(119000);
        assertEquals(null, shown(wifi, R.id.tv_result));
        Screens.pass(1000);
        assertEquals("添加失败", result(wifi));
        // Nothing is bound when the device never answers.
        assertFalse(state().devices.containsKey("ICBT0001"));
    }
}
