package com.elralio.smarthome.ui.home;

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
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.elralio.smarthome.testing.Screens.clickRow;
import static com.elralio.smarthome.testing.Screens.count;
import static com.elralio.smarthome.testing.Screens.lastToast;
import static com.elralio.smarthome.testing.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Home page settings: widgets, hot devices and hot scenes, chosen on their screens and saved. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetScreensTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    /** Seed: Banner, Scene, Video. The Banner is kept out of the list and saved first. */
    @Test
    public void widgetConfig_removesAndAdds_savesWithBannerFirst_evenAfterAFailedSave() {
        cloudRule.login();
        Activity activity = Robolectric.buildActivity(HomeWidgetConfigActivity.class).setup().get();
        CloudRule.waitFor("widgets", () -> count(activity, R.id.rv_list) == 5);
        assertEquals("常用场景", name(activity, 0));
        assertEquals("安防传感器", name(activity, 3));

        clickRow(activity, R.id.rv_list, 0, R.id.btn_operate);   // 常用场景 goes to the end
        clickRow(activity, R.id.rv_list, 2, R.id.btn_operate);   // 安防传感器 is added
        assertEquals("视频监控", name(activity, 0));
        assertEquals("安防传感器", name(activity, 1));
        assertEquals("常用场景", name(activity, 4));

        cloudRule.cloud().state().tokens.clear();               // the save fails
        ok(activity);
        CloudRule.waitFor("failure", () -> "登录已失效，请重新登录".equals(lastToast()));
        assertFalse(activity.isFinishing());

        cloudRule.login();
        ok(activity);
        CloudRule.waitFor("save", activity::isFinishing);
        assertEquals(Arrays.asList("Banner", "Video", "security_sensor"), savedWidgets());
    }

    /** Seed: 客厅灯 hot. At most three hot devices; the order added is the order saved. */
    @Test
    public void hotDevices_addUpToThree_saveInOrder() {
        cloudRule.login();
        Activity activity = Robolectric.buildActivity(HotDevicesConfigActivity.class).setup().get();
        int devices = cloudRule.cloud().state().devices.size();
        CloudRule.waitFor("devices", () -> count(activity, R.id.rv_list) == devices + 2);
        assertEquals("客厅灯", name(activity, 1));

        clickRow(activity, R.id.rv_list, 3, R.id.btn_operate);   // the first other device: the gateway
        clickRow(activity, R.id.rv_list, 4, R.id.btn_operate);   // then the lock
        View fourth = row(activity, R.id.rv_list, 5, R.id.btn_operate);
        assertEquals(View.INVISIBLE, fourth.getVisibility());
        clickRow(activity, R.id.rv_list, 5, R.id.btn_operate);
        assertEquals("超过数量上限", lastToast());

        ok(activity);
        CloudRule.waitFor("save", activity::isFinishing);
        AtomicReference<Object> hot = new AtomicReference<>();
        DeviceApiUnit.getInstance().getHotDevices(CloudRule.<DeviceListBean>listener(hot));
        CloudRule.waitFor("hot devices", () -> hot.get() != null);
        List<String> ids = new ArrayList<>();
        for (Device device : ((DeviceListBean) hot.get()).getThings()) {
            ids.add(device.deviceId);
        }
        assertEquals(Arrays.asList("SWZJ0001", "GW0001", "LCDT0001"), ids);
    }

    /** Seed: 回家 common, 离家 not. */
    @Test
    public void hotScenes_swapTheCommonScene_andSave() {
        cloudRule.login();
        Activity activity = Robolectric.buildActivity(HotScenesConfigActivity.class).setup().get();
        CloudRule.waitFor("scenes", () -> count(activity, R.id.rv_list) == 4);
        assertEquals("回家", name(activity, 1));

        clickRow(activity, R.id.rv_list, 1, R.id.btn_operate);   // 回家 leaves: title, spacer, 离家, 回家
        clickRow(activity, R.id.rv_list, 2, R.id.btn_operate);   // 离家 is added
        assertEquals("离家", name(activity, 1));

        ok(activity);
        CloudRule.waitFor("save", activity::isFinishing);
        AtomicReference<Object> common = new AtomicReference<>();
        AutomationApiUnit.getInstance().getCommonAutomationList(0, CloudRule.<AutomationListBean>listener(common));
        CloudRule.waitFor("common scenes", () -> common.get() != null);
        List<String> ids = new ArrayList<>();
        for (AutomationBean scene : ((AutomationListBean) common.get()).getScenes()) {
            ids.add(scene.sceneId);
        }
        assertEquals(Arrays.asList("S0002"), ids);
    }

    private static String name(Activity activity, int position) {
        return ((TextView) row(activity, R.id.rv_list, position, R.id.tv_name)).getText().toString();
    }

    private static void ok(Activity activity) {
        ((TitleView) activity.findViewById(R.id.title_view)).getRightText().performClick();
    }

    private static List<String> savedWidgets() {
        AtomicReference<Object> result = new AtomicReference<>();
        AppApiUnit.getInstance().getHomeWidgetInfo(CloudRule.<HomeWidgetInfoListBean>listener(result));
        CloudRule.waitFor("widgets", () -> result.get() != null);
        List<String> codes = new ArrayList<>();
        for (HomeWidgetInfoBean widget : ((HomeWidgetInfoListBean) result.get()).getWidgets()) {
            codes.add(widget.code);
        }
        return codes;
    }
}
