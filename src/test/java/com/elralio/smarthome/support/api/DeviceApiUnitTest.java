/*
 * Checks that refreshDeviceCacheNet fills the app's DeviceCache with exactly the devices the cloud
 * holds. The test logs in through CloudRule, waits until the login's own refresh has filled the
 * cache, and empties it, so that only the call under test can refill it. It then calls the
 * refresh, waits for either listener callback, compares the cached ids with the cloud's device
 * keys, and checks the fields of one seeded device.
 */
package com.elralio.smarthome.support.api;

import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceApiUnitTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void refreshDeviceCacheNet_fillsDeviceCacheFromDeviceList() {
        cloudRule.login();
        final DeviceCache cache = MainApplication.getApplication().getDeviceCache();
        // the login refreshes the cache on its own; start again from an empty one
        CloudRule.waitFor("the login's device list", () -> !cache.getDevices().isEmpty());
        cache.clear();

        // The test waits for any answer, success or failure; the assertion below tells them apart
        // and prints the failure text when the result is not a bean.
        AtomicReference<Object> result = new AtomicReference<>();
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(CloudRule.<DeviceListBean>listener(result));
        CloudRule.waitFor("device list", () -> result.get() != null);

        assertTrue(String.valueOf(result.get()), result.get() instanceof DeviceListBean);
        Set<String> ids = new HashSet<>();
        for (Device device : cache.getDevices()) {
            ids.add(device.deviceId);
        }
        // The set of ids must match the cloud's devices exactly: a missing or an extra device both
        // fail.
        assertEquals(cloudRule.cloud().state().devices.keySet(), ids);
        // One known device is checked field by field: type, alias, area name and online flag.
        Device light = cache.get("SWZJ0001");
        assertEquals("SW_ZJ01", light.type);
        assertEquals("客厅灯", light.getAlias());
        assertEquals("客厅", light.getAreaName());
        assertTrue(light.isOnLine());
    }
}
