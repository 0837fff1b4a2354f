/*
 * Covers the three home settings screens: widgets, hot devices and hot scenes. Each test reorders
 * or picks rows with the operate buttons, saves through the title's right button, waits for the
 * activity to finish, and then reads the saved list back from the cloud through the matching API
 * unit. The widget test also makes one save fail by clearing the cloud's tokens and checks that
 * the screen stays open with its edits until a save after a new login succeeds.
 */
package com.elralio.smarthome.ui.home;

import android.app.Activity;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.AppApiUnit;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoBean;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoListBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.elralio.smarthome.testing.Screens.*;
import static org.junit.Assert.*;

/** Home page settings: widgets, hot devices and hot scenes, chosen on their screens and saved. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetScreensTest {
    /**
     * The list id shared by all three screens.
     */
    private static final int LIST = R.id.rv_list;

    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Before
    public void login() {
        cloudRule.login();
    }

    /** Seed: Banner, Scene, Video. The Banner is kept out of the list and saved first, once. */
    @Test
    public void widgets_removeAndAdd_saveWithBannerFirst_evenAfterAFailedSave() {
        Activity activity = Robolectric.buildActivity(HomeWidgetConfigActivity.class).setup().get();
        CloudRule.waitFor("widgets", () -> count(activity, LIST) == 5);   // 2 shown, spacer, 2 to add
        clickRow(activity, LIST, 0, R.id.btn_operate);   // 常用场景 goes to the end
        clickRow(activity, LIST, 2, R.id.btn_operate);   // 安防传感器 is added
        assertEquals("视频监控", text(activity, LIST, 0, R.id.tv_name));
        assertEquals("安防传感器", text(activity, LIST, 1, R.id.tv_name));
        assertEquals("常用场景", text(activity, LIST, 4, R.id.tv_name));

        cloudRule.cloud().state().tokens.clear();        // the save fails
        clickTitleRight(activity);
        CloudRule.waitFor("failure", () -> "登录已失效，请重新登录".equals(lastToast()));
        // A failed save leaves the screen open with the edited order, so the same list can be
        // saved again.
        assertFalse(activity.isFinishing());
        // Logging in again restores a valid token for the retry.
        cloudRule.login();
        clickTitleRight(activity);
        CloudRule.waitFor("save", activity::isFinishing);

        AtomicReference<Object> saved = new AtomicReference<>();
        // Reads the saved widgets back from the cloud, not from the screen.
        AppApiUnit.getInstance().getHomeWidgetInfo(CloudRule.<HomeWidgetInfoListBean>listener(saved));
        CloudRule.waitFor("widgets", () -> saved.get() != null);
        List<String> codes = new ArrayList<>();
        for (HomeWidgetInfoBean widget : ((HomeWidgetInfoListBean) saved.get()).getWidgets()) {
            codes.add(widget.code);
        }
        // Banner comes first, then the screen's order; the removed Scene widget is gone and
        // security_sensor is the added sensor widget.
        assertEquals(Arrays.asList("Banner", "Video", "security_sensor"), codes);
    }

    /** Seed: 客厅灯 hot. At most three hot devices; the order added is the order saved. */
    @Test
    public void hotDevices_addUpToThree_saveInOrder() {
        Activity activity = Robolectric.buildActivity(HotDevicesConfigActivity.class).setup().get();
        // The list shows every cloud device plus a title row and a spacer.
        int devices = cloudRule.cloud().state().devices.size();
        CloudRule.waitFor("devices", () -> count(activity, LIST) == devices + 2);   // title, spacer
        assertEquals("客厅灯", text(activity, LIST, 1, R.id.tv_name));
        clickRow(activity, LIST, 3, R.id.btn_operate);   // the first other device: the gateway
        clickRow(activity, LIST, 4, R.id.btn_operate);   // then the lock
        // With three hot devices, the operate button of the remaining rows is hidden.
        assertEquals(View.INVISIBLE, row(activity, LIST, 5, R.id.btn_operate).getVisibility());
        // The click still reaches the screen, which refuses a fourth device with the limit toast.
        clickRow(activity, LIST, 5, R.id.btn_operate);
        assertEquals("超过数量上限", lastToast());
        clickTitleRight(activity);
        CloudRule.waitFor("save", activity::isFinishing);

        AtomicReference<Object> hot = new AtomicReference<>();
        DeviceApiUnit.getInstance().getHotDevices(CloudRule.<DeviceListBean>listener(hot));
        CloudRule.waitFor("hot devices", () -> hot.get() != null);
        List<String> ids = new ArrayList<>();
        for (Device device : ((DeviceListBean) hot.get()).getThings()) {
            ids.add(device.deviceId);
        }
        // SWZJ0001 is the seeded 客厅灯, followed by the gateway and the lock in the order they were
        // added.
        assertEquals(Arrays.asList("SWZJ0001", "GW0001", "LCDT0001"), ids);
    }

    /** Seed: 回家 common, 离家 not. */
    @Test
    public void hotScenes_swapTheCommonScene_andSave() {
        Activity activity = Robolectric.buildActivity(HotScenesConfigActivity.class).setup().get();
        // Four rows: title, 回家, spacer and 离家.
        CloudRule.waitFor("scenes", () -> count(activity, LIST) == 4);
        clickRow(activity, LIST, 1, R.id.btn_operate);   // 回家 leaves: title, spacer, 离家, 回家
        clickRow(activity, LIST, 2, R.id.btn_operate);   // 离家 is added
        assertEquals("离家", text(activity, LIST, 1, R.id.tv_name));
        clickTitleRight(activity);
        CloudRule.waitFor("save", activity::isFinishing);

        AtomicReference<Object> common = new AtomicReference<>();
        AutomationApiUnit.getInstance().getCommonAutomationList(0, CloudRule.<AutomationListBean>listener(common));
        CloudRule.waitFor("common scenes", () -> common.get() != null);
        List<AutomationBean> scenes = ((AutomationListBean) common.get()).getScenes();
        assertEquals(1, scenes.size());
        // Only 离家, scene S0002, is common after the swap.
        assertEquals("S0002", scenes.get(0).sceneId);
    }
}
