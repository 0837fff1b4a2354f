/*
 * Opens the pad's detail screen directly with a deviceId extra. It checks the signal and battery
 * text and icons before and after the cloud reports new WiFI_RSSI and Electricit values, then
 * drives the keypad held in layout_container. A wrong password brings the failure dialog and
 * leaves the keypad up. The right password brings the success dialog, removes the keypad and
 * leaves the screen open. The private helpers type a password by mapping each char to its key
 * button and read the title of whichever result dialog is showing.
 */
package com.elralio.smarthome.ui.device.wozaipad;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.device.remotecontrol.RemoteScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.elralio.smarthome.ui.device.remotecontrol.RemoteScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WozaipadDetailActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void pad_showsSignalAndBattery_andItsKeypadOpensTheDoor() {
        RemoteScreens.login(cloudRule);
        // no route names the pad: its screen opens by its manifest entry and the "deviceId" extra
        final WozaipadDetailActivity screen = Robolectric.buildActivity(WozaipadDetailActivity.class,
                new Intent().putExtra("deviceId", "PDWZ0001")).setup().get();
        // Starts from the seeded values: 85 gives 85% with the high battery icon.
        waitText(screen, R.id.tv_battery, "85%");
        assertEquals("信号中", text(screen, R.id.tv_signal));
        assertEquals(R.mipmap.icon_battery_high, image(screen, R.id.iv_battery));

        // the pad reports a weak signal and a low battery
        report(cloudRule.cloud(), "PDWZ0001", JSONObject.parseObject("{\"WiFI_RSSI\":-75,\"Electricit\":15}"));
        // The screen updates asynchronously after the report, so the test waits for the new text.
        // A value of -75 maps to the weak-signal text and low icon, and 15 maps to the empty
        // battery icon.
        waitText(screen, R.id.tv_battery, "15%");
        assertEquals("信号弱", text(screen, R.id.tv_signal));
        assertEquals(R.mipmap.icon_wifi_signal_low, image(screen, R.id.iv_signal));
        assertEquals(R.mipmap.icon_battery_empty, image(screen, R.id.iv_battery));

        // The unlock button puts the keypad into layout_container.
        click(screen.findViewById(R.id.btn_unlock));
        View keypad = screen.findViewById(R.id.layout_container);
        type(keypad, "654321");
        CloudRule.waitFor("wrong password answered", () -> "开锁失败".equals(resultTitle()));
        // After a failure the same keypad stays shown, so the second attempt is typed into it.
        assertTrue(keypad.findViewById(R.id.btn_confirm).isShown());
        type(keypad, "123456");
        CloudRule.waitFor("door opened", () -> "开锁成功".equals(resultTitle()));
        // After success the keypad is taken out of the layout, so its confirm button is no longer
        // found.
        assertEquals(null, keypad.findViewById(R.id.btn_confirm));
        assertFalse(screen.isFinishing());
        assertMoreOpens(screen, "PDWZ0001");
    }

    /**
     * Each call clicks every digit in order and then confirm, so one call submits one attempt.
     */
    private static void type(View keypad, String password) {
        for (char digit : password.toCharArray()) {
            click(keypad.findViewById(keyId(digit)));
        }
        click(keypad.findViewById(R.id.btn_confirm));
    }

    private static int keyId(char digit) {
        int[] keys = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4,
                R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};
        // Subtracting '0' turns '0'..'9' into 0..9; for example '6' gives index 6 and btn_key_6.
        // Any other char falls outside the array and throws.
        return keys[digit - '0'];
    }

    private static String resultTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The result is null while no dialog exists, while the latest dialog is hidden, or when it
        // has no title view, so the waitFor checks above stay false until a result dialog shows.
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_result_title);
        return title == null ? null : title.getText().toString();
    }
}
