package com.elralio.smarthome.ui.guard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.common.api.ApiClient;
import com.elralio.smarthome.support.api.bean.guard.FamilyGuardConfigBean;
import com.elralio.smarthome.support.view.TitleView;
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

import static com.elralio.smarthome.testing.Screens.count;
import static com.elralio.smarthome.testing.Screens.lastToast;
import static com.elralio.smarthome.testing.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Family guard against the stand-in's seed: 入户门锁 and 大门门磁 guarded, the lock rule on, pushed
 * to the app only.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyGuardScreensTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Before
    public void login() {
        cloudRule.login();
        CloudRule.waitFor("device list", () -> MainApplication.getApplication().getDeviceCache().contains("ICWL0001"));
    }

    /** One rule row for each type of guarded device; a tapped switch is saved. */
    @Test
    public void guardScreen_showsRulesOfTheGuardedTypes_andSavesASwitch() {
        Activity activity = Robolectric.buildActivity(FamilyGuardActivity.class).setup().get();
        CloudRule.waitFor("config", () -> count(activity, R.id.rv_list) == 5);   // header, 2 devices, add, footer
        assertEquals("入户门锁", text(row(activity, R.id.rv_list, 1, R.id.tv_name)));
        View footer = row(activity, R.id.rv_list, 4, 0);
        int[] rules = {R.id.item_rule1, R.id.item_rule2, R.id.item_rule3, R.id.item_rule4, R.id.item_rule5};
        int[] shown = {View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE};
        for (int i = 0; i < rules.length; i++) {
            assertEquals("rule " + (i + 1), shown[i], footer.findViewById(rules[i]).getVisibility());
        }
        assertTrue(((SwitchCompat) footer.findViewById(R.id.switch_rule1)).isChecked());
        assertEquals("1", text(footer.findViewById(R.id.tv_config_count)));

        footer.findViewById(R.id.switch_rule2).performClick();
        CloudRule.waitFor("save", () -> savedConfig().doorMagnetic == 1);
        CloudRule.waitFor("rebind", () -> ((SwitchCompat) row(activity, R.id.rv_list, 4, R.id.switch_rule2)).isChecked());
        assertEquals(1, savedConfig().doorLock);
    }

    /**
     * Cancelling the guard empties it; the add screen offers the guardable devices only, and the
     * first device of an empty guard starts the guard's days again.
     */
    @Test
    public void cancelThenAddDevice_restartsTheGuard() {
        long start = System.currentTimeMillis();
        Activity activity = Robolectric.buildActivity(FamilyGuardActivity.class).setup().get();
        CloudRule.waitFor("config", () -> count(activity, R.id.rv_list) == 5);
        row(activity, R.id.rv_list, 4, R.id.btn_cancel_guard).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dialog_active).performClick();
        CloudRule.waitFor("cancel", () -> savedConfig().getThingIds().isEmpty());
        CloudRule.waitFor("empty view", () -> activity.findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.btn_add).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        Activity add = Robolectric.buildActivity(FamilyGuardAddDeviceActivity.class, pick).setup().get();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count(add, R.id.rv_list); i++) {
            names.add(text(row(add, R.id.rv_list, i, R.id.tv_name)));
        }
        assertEquals(Arrays.asList("入户门锁", "客厅灯", "大门门磁", "卧室窗帘"), names);
        row(add, R.id.rv_list, 3, R.id.item_content).performClick();
        ((TitleView) add.findViewById(R.id.title_view)).getRightText().performClick();
        assertTrue(add.isFinishing());
        shadowOf(activity).receiveResult(pick, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        CloudRule.waitFor("save", () -> savedConfig().getThingIds().equals(Arrays.asList("ICWL0001")));
        assertTrue(savedConfig().createTime >= start);
        CloudRule.waitFor("list", () -> count(activity, R.id.rv_list) == 4);
        assertEquals(View.VISIBLE, row(activity, R.id.rv_list, 3, R.id.item_rule4).getVisibility());
        assertEquals(View.GONE, row(activity, R.id.rv_list, 3, R.id.item_rule1).getVisibility());
    }

    /** pushType bits: 1 app, 2 SMS. Each tap saves; a failed save puts the switch back. */
    @Test
    public void pushType_savesEachSwitch_andUndoesAFailedOne() {
        Intent intent = new Intent().putExtra("bean", savedConfig());
        Activity activity = Robolectric.buildActivity(FamilyGuardPushTypeActivity.class, intent).setup().get();
        SwitchCompat app = activity.findViewById(R.id.switch_app);
        SwitchCompat msg = activity.findViewById(R.id.switch_msg);
        assertTrue(app.isChecked());
        assertFalse(msg.isChecked());

        msg.performClick();
        CloudRule.waitFor("save", () -> savedConfig().pushType == 3);
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("pushType", -1));

        cloudRule.cloud().state().tokens.clear();
        app.performClick();
        CloudRule.waitFor("failure", () -> "登录已失效，请重新登录".equals(lastToast()));
        assertTrue(app.isChecked());
        assertTrue(msg.isChecked());
    }

    /** Records come in no order: shown oldest first under a title for each day, times as HH:mm. */
    @Test
    public void records_groupedByDay() {
        Activity activity = Robolectric.buildActivity(FamilyGuardRecordActivity.class).setup().get();
        CloudRule.waitFor("records", () -> count(activity, R.id.rv_list) == 6);
        String[] expected = {"2025-12-15", "入户门锁已开启守护 21:30", "大门门磁已开启守护 21:30",
                "2025-12-16", "大门门磁被打开 08:15", "入户门锁指纹开锁 18:02"};
        for (int i = 0; i < expected.length; i++) {
            View item = row(activity, R.id.rv_list, i, 0);
            TextView time = item.findViewById(R.id.tv_time);
            String shown = text(item.findViewById(R.id.tv_name)) + (time == null ? "" : " " + time.getText());
            assertEquals(expected[i], shown);
        }
    }

    private static FamilyGuardConfigBean savedConfig() {
        AtomicReference<Object> result = new AtomicReference<>();
        ApiClient.getInstance().getFamilyGuardConfig(CloudRule.<FamilyGuardConfigBean>listener(result));
        CloudRule.waitFor("guard config", () -> result.get() != null);
        return (FamilyGuardConfigBean) result.get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
