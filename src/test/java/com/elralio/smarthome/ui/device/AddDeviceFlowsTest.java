/*
 * Robolectric tests that run the non-camera add flows from their first page to a bound device:
 * QR-scanned gateways, a gateway configured over its hotspot, a Zigbee device joining through its
 * gateway, a Wi-Fi device configured by ESPTouch, an NB-IoT device and a pad authorised by a code.
 * Each uses the AddScreens helpers to open, tap and scan, then waitBound to check both the app's
 * device list and the cloud. Local device objects (ZTGatewayDevice, EspTouchDevice) receive what
 * the app sends and mark devices online through AddEndpoints. tearDown clears the property
 * toWaitingPage sets.
 */
package com.elralio.smarthome.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.AddEndpoints;
import com.elralio.smarthome.cloud.CloudState;
import com.elralio.smarthome.support.api.ApiConstant;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.EspTouchDevice;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.testing.ZTGatewayDevice;
import com.elralio.smarthome.ui.device.adddevice.nb_iot.NBIOTAddActivity;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbee30.Zigbee30AddActivity;
import com.elralio.smarthome.ui.device.gateway.add.YQGatewayAddActivity;
import com.elralio.smarthome.ui.device.gateway.add.ZTGatewayAddActivity;
import com.elralio.smarthome.ui.device.wozaipad.add.WozaipadAuthActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.elralio.smarthome.ui.device.AddScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each add flow from its first page to the device bound to the account. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceFlowsTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @After
    public void tearDown() {
        // toWaitingPage sets this system property, and system properties outlive the test.
        System.clearProperty("esptouch.target");
    }

    private CloudState state() {
        return cloudRule.cloud().state();
    }

    /**
     * Waits for the app's device list to show the id, then checks the cloud recorded it.
     */
    private void waitBound(String thingId) {
        Screens.waitForDevices(thingId);
        assertTrue(state().devices.containsKey(thingId));
    }

    @Test
    public void qrScannedGateways_areBound() throws Exception {
        login(cloudRule);
        // the Zigbee 3.0 gateway of the grid goes through the scan-and-bind flow
        NBIOTAddActivity screen = open(NBIOTAddActivity.class, "GW_ZJ01");
        tap(screen, R.id.btn_next);
        scan(screen, "GWZJ0002");
        assertEquals("网关添加成功", result(screen));
        assertEquals("网关ID：GWZJ0002", ((TextView) shown(screen, R.id.tv_result_tip)).getText().toString());
        waitBound("GWZJ0002");

        // a YQ gateway's code holds its id without the "BC34" that the cloud knows it by
        YQGatewayAddActivity yq = open(YQGatewayAddActivity.class, "GW_YQ");
        tap(yq, R.id.btn_next);
        scan(yq, "0001");
        assertEquals("添加成功", result(yq));
        waitBound("BC340001");
    }

    @Test
    public void ztGateway_isToldItsCloudAndNetworkOverItsHotspot_andBound() throws Exception {
        login(cloudRule);
        final AddEndpoints add = AddEndpoints.of(cloudRule.cloud());
        // The phone has to be on Wi-Fi before the flow starts.
        onWifi();
        // Its callback marks GWZT0002 online through the add endpoints once the gateway has been
        // configured; try-with-resources closes it before waitBound.
        try (ZTGatewayDevice gateway = new ZTGatewayDevice("GWZT0002", false, () -> add.online("GWZT0002"))) {
            ZTGatewayAddActivity screen = open(ZTGatewayAddActivity.class, "GW_ZT");
            // btn_wifi picks the Wi-Fi mode before the hotspot step.
            tap(screen, R.id.btn_wifi);
            tap(screen, R.id.btn_next);
            // The network page opens asynchronously after the hotspot step.
            await("the network page", () -> shown(screen, R.id.et_ssid) != null);
            ((EditText) shown(screen, R.id.et_ssid)).setText("Home");
            ((EditText) shown(screen, R.id.et_password)).setText("homepass");
            tap(screen, R.id.btn_next);
            assertEquals("添加成功", result(screen));
            // The gateway was told ApiConstant.CLOUD_HOST as its cloud and the typed network and
            // password.
            assertEquals(ApiConstant.CLOUD_HOST, gateway.cloud);
            assertEquals("Home/homepass", gateway.ssid + "/" + gateway.password);
        }
        waitBound("GWZT0002");
    }

    @Test
    public void zigbeeDevice_joinsThroughTheGateway_andItsKeysAreBound() {
        login(cloudRule);
        // one Zigbee 3.0 gateway (GWZJ0001): its joining page opens at once
        Zigbee30AddActivity screen = open(Zigbee30AddActivity.class, "SW_ZJ02");
        await("the joining page", () -> shown(screen, R.id.btn_next) != null);
        tap(screen, R.id.btn_next);
        assertEquals("添加成功", result(screen));
        waitBound("SWZJ0009");
        // Bound with parentThing set to the gateway it joined through.
        assertEquals("GWZJ0001", state().devices.get("SWZJ0009").getString("parentThing"));
        // the gateway binds each key of the two-key switch
        await("both keys bound", () -> state().endpoints.get("SWZJ0009").size() == 2);
        // Order is checked too: key 1, then key 2.
        assertEquals(Arrays.asList("SWZJ0009/1", "SWZJ0009/2"), AddEndpoints.of(cloudRule.cloud()).boundKeys);
    }

    @Test
    public void wifiDevice_isConfiguredByEspTouch_andBound() throws Exception {
        login(cloudRule);
        final AddEndpoints add = AddEndpoints.of(cloudRule.cloud());
        // Listens on "Home" and calls add.online once configured; try-with-resources stops it
        // before waitBound.
        try (EspTouchDevice device = new EspTouchDevice("Home", () -> add.online("ICBT0001"))) {
            ElralioWifiAddActivity screen = toWaitingPage("ICBT0001", "secret88");
            assertEquals("添加成功", result(screen));
            // The device received the password typed on the Wi-Fi page.
            assertEquals("secret88", device.password);
        }
        waitBound("ICBT0001");
    }

    /** The Wi-Fi flow of the curtain motor up to its waiting page: scan, network, password. */
    static ElralioWifiAddActivity toWaitingPage(String id, String password) throws Exception {
        // Set before the screen opens so ESPTouch packets go to the local device; each caller's
        // tearDown clears it.
        System.setProperty("esptouch.target", "127.0.0.1");
        onWifi();
        ElralioWifiAddActivity screen = open(ElralioWifiAddActivity.class, "IC_BT");
        tap(screen, R.id.btn_next);
        scan(screen, id);
        await("the Wi-Fi page", () -> shown(screen, R.id.tv_wifi_ssid) != null);
        // The Wi-Fi page shows the SSID that onWifi joined.
        assertEquals("Home", ((TextView) shown(screen, R.id.tv_wifi_ssid)).getText().toString());
        ((EditText) shown(screen, R.id.et_password)).setText(password);
        tap(screen, R.id.btn_next);
        // Returns on the waiting page with the online wait started; AddDeviceRulesTest reuses it
        // to test the timeout.
        return screen;
    }

    @Test
    public void nbIotDevice_isBound_onceItReachesTheCloud() throws Exception {
        login(cloudRule);
        final AddEndpoints add = AddEndpoints.of(cloudRule.cloud());
        NBIOTAddActivity screen = open(NBIOTAddActivity.class, "SD_KD");
        tap(screen, R.id.btn_next);
        scan(screen, "SDKD0001");
        // The first bind is refused because the device is not online yet; it goes online only
        // afterwards, so a later retry succeeds.
        await("bind refused: not online", () -> add.refused.size() == 1);
        add.online("SDKD0001");
        // resultAfterRetries lets the retry interval pass until the result page appears.
        assertEquals("添加成功", resultAfterRetries(screen));
        waitBound("SDKD0001");
    }

    @Test
    public void pad_isAuthorisedByItsCode_once() {
        login(cloudRule);
        // The pad's code is handed in through the qrCode extra.
        Activity screen = Robolectric.buildActivity(WozaipadAuthActivity.class,
                new Intent().putExtra("qrCode", "PADKEY0001")).setup().get();
        tap(screen, R.id.btn_next);
        await("authorised", screen::isFinishing);
        assertEquals("授权成功", Screens.lastToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // type 1 in the result tells the caller the pad was authorised; 2 below tells it to scan
        // again.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("type", 0));
        waitBound("PDWZ0002");

        // the code is used up: the failure page offers to scan again
        Activity again = Robolectric.buildActivity(WozaipadAuthActivity.class,
                new Intent().putExtra("qrCode", "PADKEY0001")).setup().get();
        tap(again, R.id.btn_next);
        await("the failure page", () -> shown(again, R.id.btn_retry) != null);
        tap(again, R.id.btn_retry);
        assertTrue(again.isFinishing());
        assertEquals(2, shadowOf(again).getResultIntent().getIntExtra("type", 0));
    }
}
