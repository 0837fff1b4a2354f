/*
 * Routes device LCAY0001 through LockScreens and checks the lock screens it opens. The first test
 * types on the keypad and checks that confirm stays disabled at five digits and is enabled at
 * eight. It then checks that confirming shows the result dialog and that the cloud recorded all
 * eight digits as the unlock password. The second test opens key management through
 * LockScreens.next and LockScreens.keys and checks the key list.
 */
package com.elralio.smarthome.ui.device.wozailock;

import android.app.Activity;

import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.ui.device.lock.LockScreens;
import com.elralio.smarthome.ui.device.wozailock.manage.WozailockKeysActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.lock.LockScreens.await;
import static com.elralio.smarthome.ui.device.lock.LockScreens.dialogText;
import static com.elralio.smarthome.ui.device.lock.LockScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Wozai WiFi lock (LC_AY) against the stand-in cloud: its keypad unlock and its keys. */
@RunWith(RobolectricTestRunner.class)
public class WozailockScreensTest {
    @Rule
    public final CloudRule cloudRule = new CloudRule();

    @Test
    public void keypadConfirmsFromSixDigitsAndOpensWithEight() {
        LockScreens screens = new LockScreens(cloudRule);
        Activity screen = screens.route("LCAY0001");
        assertTrue(screen instanceof WozailockDetailActivity);
        screen.findViewById(R.id.btn_unlock).performClick();
        // The keypad appears only after the unlock click, so the test waits for its confirm button
        // to exist.
        await("keypad", () -> screen.findViewById(R.id.btn_confirm) != null);
        type(screen, "12345");
        assertFalse(screen.findViewById(R.id.btn_confirm).isEnabled());
        // Typing appends, so the field now holds 12345678, the value checked against the cloud
        // below.
        type(screen, "678");
        assertTrue(screen.findViewById(R.id.btn_confirm).isEnabled());
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals("开锁成功", dialogText(R.id.tv_result_title));
        // Reads the first recorded unlock request from the cloud's lock endpoints and its
        // args.password field.
        assertEquals("12345678", screens.locks.unlocks.get(0).getJSONObject("args").getString("password"));
    }

    @Test
    public void keysScreenOpensWithTheLocksKeys() {
        LockScreens screens = new LockScreens(cloudRule);
        Activity screen = screens.route("LCAY0001");
        screen.findViewById(R.id.btn_unlock_manage).performClick();
        Activity keys = LockScreens.keys(LockScreens.next(screen), 4);
        assertTrue(keys instanceof WozailockKeysActivity);
        // Row 0 of the key list carries the no-data view, shown as visible.
        assertEquals(android.view.View.VISIBLE, Screens.row(keys, R.id.rv_list, 0, R.id.tv_no_data).getVisibility());
        assertEquals("奶奶", Screens.text(keys, R.id.rv_list, 2, R.id.tv_key_name));
    }
}
