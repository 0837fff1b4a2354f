/*
 * Robolectric test of the device-type grid: for each listed category and type it taps the cells
 * and checks which add activity starts and with which extras. For one lock type it checks that the
 * scanned QR result is validated against the type before the add flow opens. tapType turns a
 * category number and type string into the row and cell to click, using DeviceInfoMap, and returns
 * the intent the screen started. login must run before the screen is built.
 */
package com.elralio.smarthome.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.ui.device.adddevice.gatewaywl.GatewayWLAddActivity;
import com.elralio.smarthome.ui.device.adddevice.nb_iot.NBIOTAddActivity;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbee30.Zigbee30AddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddActivity;
import com.elralio.smarthome.ui.device.wozailock.add.WozailockAddActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.elralio.smarthome.ui.device.AddScreens.await;
import static com.elralio.smarthome.ui.device.AddScreens.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void grid_opensTheFlowOfEachType_andALockIsScannedFirst() throws Exception {
        login(cloudRule);
        AddDeviceActivity screen = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // Each row gives category number, type and expected activity; for example LC_DT sits under
        // category 1 yet opens the ZigbeeWL flow.
        Object[][] cases = {
                {0, "GW_WL04", GatewayWLAddActivity.class},
                {0, "GW_ZJ01", NBIOTAddActivity.class},
                {3, "SW_ZJ02", Zigbee30AddActivity.class},
                {3, "SW_WL4", ZigbeeWLAddActivity.class},
                {1, "LC_DT", ZigbeeWLAddActivity.class},
                {7, "IC_BT", ElralioWifiAddActivity.class},
                {5, "SD_KD", NBIOTAddActivity.class},
        };
        for (Object[] c : cases) {
            Intent flow = tapType(screen, (Integer) c[0], (String) c[1]);
            // The type is the message, so a failing row names itself.
            assertEquals(c[1] + "", ((Class<?>) c[2]).getName(), flow.getComponent().getClassName());
            assertEquals(c[1], flow.getStringExtra("type"));
            // None of these flows starts with a device already chosen.
            assertNull(flow.getStringExtra("deviceId"));
        }

        // a lock of the Wozai family is scanned first; a code of another type is refused
        Intent scan = tapType(screen, 1, "LC_AY");
        assertEquals("LC_AY", scan.getStringExtra("type"));
        // Content 2000001 does not fit LC_AY, so the screen shows a mismatch toast and starts
        // nothing.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("type", "LC_AY").putExtra("content", "2000001"));
        assertEquals("二维码与设备类型不符合，无法识别", Screens.lastToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A fitting code, 1000001, answered through AddScreens.scan on a fresh tap.
        AddScreens.scan(screen, tapType(screen, 1, "LC_AY"), "1000001");
        // The add flow starts asynchronously after the scan, so this peeks without consuming the
        // intent until one appears.
        await("the lock's add flow", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent flow = shadowOf(screen).getNextStartedActivity();
        assertEquals(WozailockAddActivity.class.getName(), flow.getComponent().getClassName());
        // The scanned code becomes the deviceId of the lock's add flow.
        assertEquals("1000001", flow.getStringExtra("deviceId"));
    }

    /** Picks the category, then taps the type's cell; gives the screen that opens. */
    private static Intent tapType(AddDeviceActivity screen, int category, String type) {
        // The category's position in supportedThingCategory is its row in the type list; indexOf
        // gives -1 for a category not in the array.
        int row = Arrays.asList(DeviceInfoMap.supportedThingCategory).indexOf(category);
        Screens.clickRow(screen, R.id.rv_type_list, row, 0);
        // Cells are matched by the type's default display name, so the type must have one in
        // DeviceInfoMap.
        String name = screen.getString(DeviceInfoMap.getDefaultNameByType(type));
        for (int i = 0; i < Screens.count(screen, R.id.rv_device_list); i++) {
            TextView cell = (TextView) Screens.row(screen, R.id.rv_device_list, i, R.id.tv_name);
            if (name.equals(cell.getText().toString())) {
                Screens.clickRow(screen, R.id.rv_device_list, i, 0);
                // The first cell whose name matches is tapped, and the activity it started is
                // returned.
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        // Reached when no cell in the category shows the type's name.
        throw new AssertionError(type + " is not in category " + category);
    }
}
