/*
 * Checks the round trip of a device command over MQTT. After login, the test waits until the
 * device is cached and the user's data topic has a subscriber, so the device's answer cannot
 * arrive before the app listens. It then publishes a "set" command turning PowerSwitch_1 on
 * through PublishHelper.publishRequest, and waits for a DeviceEvent about that device. Finally it
 * reads the reported state from the cache. The event collector is registered on the default
 * EventBus only for the wait, and unregistered in finally, because that instance outlives the
 * test.
 */
package com.elralio.smarthome.support.mqtt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.device.bean.IntegerValueBean;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.testing.CloudRule;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PublishHelperTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void switchCommand_comesBackAsDeviceEvent_withNewReportedState() {
        // The user's uId is part of the data topic the test waits on below.
        String uId = cloudRule.login().uId;
        final DeviceCache cache = MainApplication.getApplication().getDeviceCache();
        CloudRule.waitFor("device list", () -> cache.contains("SWZJ0001"));
        CloudRule.waitFor("subscription to .../data",
                () -> cloudRule.cloud().broker().hasSubscriber("biz/user/calvarex/" + uId + "/data"));

        final Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            JSONObject command = new JSONObject();
            command.put("thingId", "SWZJ0001");
            command.put("identifier", "set");
            JSONObject args = new JSONObject();
            args.put("PowerSwitch_1", 1);
            command.put("args", args);
            // The test requires publishRequest to report true for the command it was handed as a
            // JSON string.
            assertTrue(PublishHelper.publishRequest(command.toJSONString()));

            // changed() looks for an event with action 1 about this device.
            CloudRule.waitFor("DeviceEvent of the switch", () -> events.changed("SWZJ0001"));
        } finally {
            EventBus.getDefault().unregister(events);
        }
        // The reported metadata is a JSON string, so PowerSwitch_1 is read back by parsing it into
        // an IntegerValueBean; it must now be 1.
        String reported = cache.get("SWZJ0001").getThingData().getProperties().getMetadata().getReported();
        assertEquals(1, JSON.parseObject(reported).getObject("PowerSwitch_1", IntegerValueBean.class).value);
    }

    /**
     * Collects every DeviceEvent posted while registered. A CopyOnWriteArrayList is used because
     * delivery and the test's reads may happen on different threads.
     */
    public static class Events {
        final List<DeviceEvent> received = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(DeviceEvent event) {
            received.add(event);
        }

        /**
         * Returns true if any received event has action 1 and a non-null device with the given id;
         * events without a device are skipped.
         */
        boolean changed(String deviceId) {
            for (DeviceEvent event : received) {
                if (event.action == 1 && event.device != null && deviceId.equals(event.device.deviceId)) {
                    return true;
                }
            }
            return false;
        }
    }
}
