package com.elralio.smarthome.ui.device;

import android.app.Activity;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.CloudMessages;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.device.airconditioner.SamsungCACDetailActivity;
import com.elralio.smarthome.ui.device.airconditioner.ZHACDetailActivity;
import com.elralio.smarthome.ui.device.airpurifier.AirPurifierDetailActivity;
import com.elralio.smarthome.ui.device.gateway.GatewayDetailActivity;
import com.elralio.smarthome.ui.device.ventilate.ZHVentilateDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.ClimateScreens.*;
import static org.junit.Assert.assertEquals;

/**
 * What the climate, curtain and gateway screens rest on: an offline device (and one coming back
 * online), and reports that carry only some properties or values outside what a screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ClimateRulesTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void offlineDevices_showTheOfflineView_untilOnlineAgain() {
        StandInCloud cloud = cloudRule.cloud();
        Object[][] offline = {{ZHVentilateDetailActivity.class, "ZHFA0001"}, {SamsungCACDetailActivity.class, "SSAC0001"},
                {GatewayDetailActivity.class, "GWZJ0001"}};
        for (Object[] one : offline) {
            // Status 0 is set before login, so the device list the app fetches already carries
            // these devices as offline.
            cloud.state().devices.get((String) one[1]).put("status", 0);
        }
        // The returned uId builds the topics that later messages are published on.
        String uId = login(cloudRule);
        Activity screen = null;
        for (Object[] one : offline) {
            // The rows are Object arrays, so the class needs an unchecked cast.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) one[0];
            // Each round replaces screen, so after the loop it holds the gateway screen, the only
            // one the online message below targets.
            screen = open(type, (String) one[1]);
            assertEquals(type.getSimpleName(), View.VISIBLE, screen.findViewById(R.id.layout_offline).getVisibility());
            assertEquals(type.getSimpleName(), View.GONE, screen.findViewById(R.id.layout_device).getVisibility());
        }
        assertEquals("网关ID:GWZJ0001", text(screen, R.id.tv_gateway_id_offline));

        JSONObject online = new JSONObject();
        online.put("thingId", "GWZJ0001");
        online.put("status", 1);
        // The status topic carries the thingId and the new status; 1 brings the gateway screen
        // back to its device layout.
        cloud.broker().publish("biz/user/calvarex/" + uId + "/status", online.toJSONString());
        waitVisibility(screen, R.id.layout_device, View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.layout_offline).getVisibility());
    }

    @Test
    public void partialReports_keepTheRest_valuesOffTheListShowAutoOrKeepTheLabel() {
        String uId = login(cloudRule);
        ZHACDetailActivity ac = load(ZHACDetailActivity.class, "ACZHAC0001");
        deviceReports(uId, "ACZHAC0001", "WindSpeed", 0);
        // WindSpeed 0 shows as automatic wind.
        waitText(ac, R.id.tv_windspeed, "自动风");
        // WorkMode 7 is off the screen's list, so the mode label must stay "制冷" (checked below).
        deviceReports(uId, "ACZHAC0001", "WorkMode", 7);
        deviceReports(uId, "ACZHAC0001", "CurrentTemperature", 25.7);
        // 25.7 shows as 25℃, so the fraction is dropped rather than rounded.
        waitText(ac, R.id.tv_current_temperature, "当前室温：25℃");
        assertEquals("制冷", text(ac, R.id.tv_mode));
        // No report carried the target temperature, so it keeps the value from the fetched state.
        assertEquals("26℃", text(ac, R.id.tv_temperature));

        AirPurifierDetailActivity purifier = load(AirPurifierDetailActivity.class, "ENPS0001");
        deviceReports(uId, "ENPS0001", "PowerSwitch", 1);
        waitText(purifier, R.id.tv_wind_value, "低");
        // WindSpeed 5 is off the purifier's list, and the check below shows the label stays "低".
        deviceReports(uId, "ENPS0001", "WindSpeed", 5);
        deviceReports(uId, "ENPS0001", "FilterRate", 35);
        waitText(purifier, R.id.tv_filter_status, "滤芯还剩35%");
        assertEquals("低", text(purifier, R.id.tv_wind_value));
    }

    /** The device reports a property of its own. */
    private void deviceReports(String uId, String thingId, String name, Object value) {
        // The report is merged into the cloud first, so the published message matches what a later
        // fetch would return.
        StandInCloud cloud = cloudRule.cloud();
        JSONObject args = new JSONObject();
        args.put(name, value);
        // mergeReported returns only the properties this call changed, and propertiesChanged puts
        // just those into the message.
        JSONObject changed = cloud.state().mergeReported(thingId, args);
        cloud.broker().publish("biz/user/calvarex/" + uId + "/data",
                CloudMessages.propertiesChanged(cloud.state().devices.get(thingId), changed));
    }
}
