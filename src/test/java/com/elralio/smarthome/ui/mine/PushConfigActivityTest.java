/*
 * Checks the app-push and SMS-push settings screens against the cloud's stored per-type flags.
 * Both screens put one switch per type under layout_detail, tagged with its index. The open helper
 * builds a screen and waits until switch 6 is enabled before a test touches any switch. Tests flip
 * switches, poll the cloud's flag map until the change lands, then open new screens to confirm the
 * state is read back.
 */
package com.elralio.smarthome.ui.mine;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushConfigActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Before
    public void login() {
        cloudRule.login();
    }

    /**
     * findViewWithTag matches by equals, so the int index is boxed and compared with Integer tags.
     */
    private static SwitchCompat typeSwitch(android.app.Activity activity, int index) {
        return activity.findViewById(R.id.layout_detail).findViewWithTag(index);
    }

    private static <T extends android.app.Activity> T open(Class<T> screen) {
        final T activity = Robolectric.buildActivity(screen).setup().get();
        // Switch 6 being enabled is the sign that the settings have arrived from the cloud.
        CloudRule.waitFor("push settings", () -> typeSwitch(activity, 6).isEnabled());
        return activity;
    }

    @Test
    public void appPush_switchesSaved_andReadBackByANewScreen() {
        PushConfigActivity screen = open(PushConfigActivity.class);
        SwitchCompat master = screen.findViewById(R.id.switch_notification);
        CloudRule.waitFor("master switch", master::isEnabled);
        assertTrue(master.isChecked());
        assertTrue(typeSwitch(screen, 2).isChecked());

        // the lock type off, then every push off, which hides the types
        typeSwitch(screen, 2).performClick();
        // A value of 0 means the type was turned off. Polling is needed because the save is
        // asynchronous.
        CloudRule.waitFor("lock push saved", () -> cloudFlag("1/lock", 1).equals(0));
        master.performClick();
        CloudRule.waitFor("types hidden", () -> screen.findViewById(R.id.layout_detail).getVisibility() == View.GONE);

        // A new screen must read back every change: master off, details hidden, type 2 off, and
        // type 3 still on, since it was never touched.
        PushConfigActivity again = open(PushConfigActivity.class);
        SwitchCompat masterAgain = again.findViewById(R.id.switch_notification);
        CloudRule.waitFor("master switch", masterAgain::isEnabled);
        assertFalse(masterAgain.isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.layout_detail).getVisibility());
        assertFalse(typeSwitch(again, 2).isChecked());
        assertTrue(typeSwitch(again, 3).isChecked());
    }

    @Test
    public void smsPush_savedApartFromAppPush() {
        // Turning off SMS type 3 must leave app-push type 3 on, because the cloud keys the two
        // under different prefixes.
        SmsPushConfigActivity screen = open(SmsPushConfigActivity.class);
        typeSwitch(screen, 3).performClick();
        CloudRule.waitFor("security sms saved", () -> cloudFlag("2/security", 1).equals(0));

        assertFalse(typeSwitch(open(SmsPushConfigActivity.class), 3).isChecked());
        assertTrue(typeSwitch(open(PushConfigActivity.class), 3).isChecked());
    }

    /**
     * Reads the cloud flag under the key userId, slash, typeKey, returning otherwise when the
     * cloud has stored nothing for that key.
     */
    private Integer cloudFlag(String typeKey, int otherwise) {
        return com.elralio.smarthome.cloud.MineEndpoints.of(cloudRule.cloud()).typePushFlags
                .getOrDefault(cloudRule.cloud().state().userId() + "/" + typeKey, otherwise);
    }
}
