/*
 * Exercises the family guard screens after a login that waits for device ICWL0001 to be known.
 * Each test opens the guard, add-device, push-type or record activity with Robolectric and acts on
 * list rows through the Screens helpers. Results are read back from the cloud with savedConfig, so
 * every save is checked on the server's copy and not only on screen. The push-type test clears the
 * cloud's tokens to make a save fail, then checks the failure toast and that the switch returns to
 * its earlier state.
 */
package com.elralio.smarthome.ui.guard;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.common.api.ApiClient;
import com.elralio.smarthome.support.api.bean.guard.FamilyGuardConfigBean;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.elralio.smarthome.testing.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Family guard; seed: 入户门锁 and 大门门磁 guarded, the lock rule on, pushed to the app only. */
@RunWith(RobolectricTestRunner.class)
public class FamilyGuardScreensTest {
    /**
     * The list id shared by the guard, add-device and record screens.
     */
    private static final int LIST = R.id.rv_list;

    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Before
    public void login() {
        cloudRule.login();
        // The add-device test reads aliases from the device cache, so the cache must hold the
        // seeded devices before any screen opens.
        waitForDevices("ICWL0001");
    }

    /** One rule row for each type of guarded device; a tapped switch is saved. */
    @Test
    public void guardScreen_showsRulesOfTheGuardedTypes_andSavesASwitch() {
        Activity activity = Robolectric.buildActivity(FamilyGuardActivity.class).setup().get();
        CloudRule.waitFor("config", () -> count(activity, LIST) == 5);   // header, 2 devices, add, footer
        assertEquals("入户门锁", text(activity, LIST, 1, R.id.tv_name));
        View footer = row(activity, LIST, 4, 0);
        int[] rules = {R.id.item_rule1, R.id.item_rule2, R.id.item_rule3, R.id.item_rule4, R.id.item_rule5};
        // With the seeded lock and door sensor, only rules 1 and 2 are shown and rules 3 to 5 are
        // gone.
        int[] shown = {View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE};
        for (int i = 0; i < rules.length; i++) {
            assertEquals("rule " + (i + 1), shown[i], footer.findViewById(rules[i]).getVisibility());
        }
        assertTrue(((SwitchCompat) footer.findViewById(R.id.switch_rule1)).isChecked());
        assertEquals("1", text(footer.findViewById(R.id.tv_config_count)));

        footer.findViewById(R.id.switch_rule2).performClick();
        // Rule 2's switch maps to doorMagnetic, so the test waits for the cloud's value to become
        // 1.
        CloudRule.waitFor("save", () -> savedConfig().doorMagnetic == 1);
        // Looks the switch up again through row() rather than the footer view held earlier, so the
        // check sees the row after it is rebound.
        CloudRule.waitFor("rebind", () -> ((SwitchCompat) row(activity, LIST, 4, R.id.switch_rule2)).isChecked());
        // Saving rule 2 keeps the lock rule: doorLock is still 1.
        assertEquals(1, savedConfig().doorLock);
    }

    /**
     * Cancelling empties the guard; the add screen offers guardable devices only (locks, switches,
     * door and motion sensors, curtains); the first device of an empty guard restarts its days.
     */
    @Test
    public void cancelThenAddDevice_restartsTheGuard() {
        // This time is compared later with createTime to show the guard restarted.
        long start = System.currentTimeMillis();
        Activity activity = Robolectric.buildActivity(FamilyGuardActivity.class).setup().get();
        CloudRule.waitFor("config", () -> count(activity, LIST) == 5);
        row(activity, LIST, 4, R.id.btn_cancel_guard).performClick();
        // Confirms the cancel through the latest dialog's active button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_active).performClick();
        CloudRule.waitFor("cancel", () -> savedConfig().getThingIds().isEmpty());
        CloudRule.waitFor("empty view", () -> activity.findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.btn_add).performClick();
        // The add screen is started for a result, so it is built from the intent that was
        // recorded.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        Activity add = Robolectric.buildActivity(FamilyGuardAddDeviceActivity.class, pick).setup().get();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count(add, LIST); i++) {
            names.add(text(add, LIST, i, R.id.tv_name));
        }
        DeviceCache cache = MainApplication.getApplication().getDeviceCache();
        // These devices are expected on the add screen.
        for (String id : new String[]{"LCDT0001", "SWZJ0001", "DMWL0001", "ICWL0001"}) {
            assertTrue(id, names.contains(cache.get(id).getAlias()));
        }
        // These devices are expected to be absent from it.
        for (String id : new String[]{"GW0001", "SCZJ0001", "THHM0001", "ACZHAC0001"}) {
            assertFalse(id, names.contains(cache.get(id).getAlias()));
        }
        // Finds the curtain row by its alias.
        row(add, LIST, names.indexOf("卧室窗帘"), R.id.item_content).performClick();
        clickTitleRight(add);
        assertTrue(add.isFinishing());
        // Hands the add screen's result back to the guard screen as if it had returned normally.
        shadowOf(activity).receiveResult(pick, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        // The curtain picked above is ICWL0001, now the only guarded device.
        CloudRule.waitFor("save", () -> savedConfig().getThingIds().equals(Arrays.asList("ICWL0001")));
        // A createTime at or after the test's start shows the guard's days restarted.
        assertTrue(savedConfig().createTime >= start);
        // Four rows: header, the one device, add, and footer. The footer is now row 3, showing the
        // curtain rule 4 and not the lock rule 1.
        CloudRule.waitFor("list", () -> count(activity, LIST) == 4);
        assertEquals(View.VISIBLE, row(activity, LIST, 3, R.id.item_rule4).getVisibility());
        assertEquals(View.GONE, row(activity, LIST, 3, R.id.item_rule1).getVisibility());
    }

    /** pushType bits: 1 app, 2 SMS. Each tap saves; a failed save puts the switch back. */
    @Test
    public void pushType_savesEachSwitch_andUndoesAFailedOne() {
        // The push-type screen takes the current config as its "bean" extra.
        Intent intent = new Intent().putExtra("bean", savedConfig());
        Activity activity = Robolectric.buildActivity(FamilyGuardPushTypeActivity.class, intent).setup().get();
        SwitchCompat app = activity.findViewById(R.id.switch_app);
        SwitchCompat msg = activity.findViewById(R.id.switch_msg);
        assertTrue(app.isChecked());
        assertFalse(msg.isChecked());

        msg.performClick();
        // Turning SMS on beside app gives 1 | 2 = 3.
        CloudRule.waitFor("save", () -> savedConfig().pushType == 3);
        // The new value also goes back to the caller in the result intent.
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("pushType", -1));

        // With no tokens, the next save is refused as an expired login.
        cloudRule.cloud().state().tokens.clear();
        app.performClick();
        CloudRule.waitFor("failure", () -> "登录已失效，请重新登录".equals(lastToast()));
        // The failed tap on app is undone, so it stays checked; SMS stays checked from the earlier
        // save.
        assertTrue(app.isChecked());
        assertTrue(msg.isChecked());
    }

    /** Records come in no order: shown oldest first under a title for each day, times as HH:mm. */
    @Test
    public void records_groupedByDay() {
        Activity activity = Robolectric.buildActivity(FamilyGuardRecordActivity.class).setup().get();
        // Six rows: two day titles and four records.
        CloudRule.waitFor("records", () -> count(activity, LIST) == 6);
        String[] expected = {"2025-12-15", "入户门锁已开启守护 21:30", "大门门磁已开启守护 21:30",
                "2025-12-16", "大门门磁被打开 08:15", "入户门锁指纹开锁 18:02"};
        for (int i = 0; i < expected.length; i++) {
            View item = row(activity, LIST, i, 0);
            TextView time = item.findViewById(R.id.tv_time);
            // Day titles have no tv_time, so only their name text is compared.
            assertEquals(expected[i], text(item.findViewById(R.id.tv_name)) + (time == null ? "" : " " + time.getText()));
        }
    }

    /**
     * Fetches the guard config through ApiClient, waits until the listener fills the reference,
     * and returns it.
     */
    private static FamilyGuardConfigBean savedConfig() {
        AtomicReference<Object> result = new AtomicReference<>();
        ApiClient.getInstance().getFamilyGuardConfig(CloudRule.<FamilyGuardConfigBean>listener(result));
        CloudRule.waitFor("guard config", () -> result.get() != null);
        return (FamilyGuardConfigBean) result.get();
    }
}
