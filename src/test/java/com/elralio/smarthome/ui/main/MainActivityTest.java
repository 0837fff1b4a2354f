/*
 * Drives the main screen against the cloud from CloudRule, one test per area, each starting from a
 * logged-in user. Setup logs in, waits for the user info and for device LCDT0001, and only then
 * builds MainActivity, so every test starts with a cache that already holds devices. Tests change
 * tabs either by clicking the BottomBar or by sending a new intent. They check the screens the
 * activity would open through the next started intent rather than by running those screens.
 * Cloud-side changes, such as clearing devices or publishing an MQTT status, are followed by
 * polling until the UI reflects them.
 */
package com.elralio.smarthome.ui.main;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.UserApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.util.FlagsTool;
import com.elralio.smarthome.support.view.bottombar.BottomBar;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.testing.StartScreens;
import com.elralio.smarthome.ui.area.AreaManageActivity;
import com.elralio.smarthome.ui.automation.scene.SceneFragment;
import com.elralio.smarthome.ui.automation.timing.AddTimingActivity;
import com.elralio.smarthome.ui.automation.timing.TimingFragment;
import com.elralio.smarthome.ui.device.AddDeviceActivity;
import com.elralio.smarthome.ui.device.lock.DTLockDetailActivity;
import com.elralio.smarthome.ui.guard.FamilyGuardActivity;
import com.elralio.smarthome.ui.home.AlarmInfoView;
import com.elralio.smarthome.ui.home.HomeWidgetConfigActivity;
import com.elralio.smarthome.ui.home.HotDevicesConfigActivity;
import com.elralio.smarthome.ui.home.HotScenesConfigActivity;
import com.elralio.smarthome.ui.login.LoginActivity;
import com.elralio.smarthome.ui.main.smart.HomeBannerView;
import com.elralio.smarthome.ui.mine.CommunityActivity;
import com.elralio.smarthome.ui.mine.FeedbackActivity;
import com.elralio.smarthome.ui.mine.SettingsActivity;
import com.elralio.smarthome.ui.mine.UserInfoActivity;
import com.elralio.smarthome.ui.mine.security.SetupGesturePasswordActivity;
import com.elralio.smarthome.ui.share.ShareActivity;
import com.elralio.smarthome.ui.welcome.SplashActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: its three tabs and the "tab" extra, the version check, the home
 * tab, the device tab, the mine tab, and logging out to the login screen, after which a start
 * with the saved token goes straight to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tab order as the BottomBar and assertShown index them: 0 is home, 1 is devices, 2 is mine.
     */
    private static final List<Class<? extends BaseSupportFragment>> TABS =
            Arrays.asList(SmartHomeFragment.class, DeviceFragment.class, MineFragment.class);

    @Rule
    public CloudRule cloudRule = new CloudRule();
    /**
     * Taken from the rule in setup so tests can edit cloud state and reach its broker and HTTP
     * port.
     */
    private StandInCloud cloud;
    /**
     * Kept next to the activity because the tab-extra test needs it to deliver new intents to the
     * running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Waiting for user info and LCDT0001 before setup() means the first screen draw already has a
     * name and devices; building the activity earlier could show an empty home.
     */
    @Before
    public void login() {
        cloud = cloudRule.cloud();
        cloudRule.login();
        AtomicReference<Object> user = new AtomicReference<>();
        UserApiUnit.getInstance().getUserInfo(CloudRule.listener(user));
        CloudRule.waitFor("user info", () -> user.get() != null);
        Screens.waitForDevices("LCDT0001");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Only the tab at index shows. */
    private void assertShown(int index) {
        Screens.pass(100);
        for (int i = 0; i < TABS.size(); i++) {
            assertEquals(TABS.get(i).getSimpleName(), i == index, main.findFragment(TABS.get(i)).getView().isShown());
        }
    }

    @Test
    public void threeTabs_andTheTabExtra() {
        BottomBar bar = main.findViewById(R.id.bottomBar);
        assertShown(0);
        bar.getChildAt(1).performClick();
        assertShown(1);
        bar.getChildAt(2).performClick();
        assertShown(2);
        // Parallel arrays pairing each "tab" extra with the index it must show: "device" gives 1,
        // "mine" gives 2, while "automation" and "home" both give 0, since the automation lists
        // live inside the home fragment.
        String[] extras = {"device", "automation", "mine", "home"};
        int[] shown = {1, 0, 2, 0};
        for (int i = 0; i < extras.length; i++) {
            // ActivityController.newIntent hands the intent to the already running activity, so
            // this checks re-selection by extra rather than a fresh start.
            controller.newIntent(new Intent(main, MainActivity.class).putExtra("tab", extras[i]));
            assertShown(shown[i]);
        }
    }

    @Test
    public void versionCheck_offersTheDownload_toTheSystemDownloadManager() {
        // The dialog comes from the version check made at start, so the test waits until a
        // CommonDialog is the latest dialog before reading it.
        StartScreens.until("version dialog", () -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("最新版本1.1.0,是否升级?", dialog.getContentTextView().getText().toString());
        // Confirming must queue exactly one request with the system DownloadManager, whose URI is
        // built from the cloud's loopback HTTP port and the versioned file name.
        dialog.findViewById(R.id.btn_dialog_active).performClick();
        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("http://127.0.0.1:" + cloud.httpPort() + "/app/SmartHome-1.1.0.apk",
                shadowOf(request).getUri().toString());
        assertEquals("SmartHome-1.1.0.apk", shadowOf(request).getTitle().toString());
    }

    @Test
    public void homeTab_nameBannerAlarms_automationTabs_addPopup_andAddDeviceWithoutDevices() throws Exception {
        // The greeting joins a fixed prefix with the nickname the cloud returned during setup.
        assertEquals("你好，测试用户", Screens.text(main.findViewById(R.id.tv_user_name)));
        AlarmInfoView alarms = main.findViewById(R.id.alarm_info_view);
        StartScreens.until("alarms", alarms::isShown);
        // Index 2 is checked by message, so the order of alarms from the cloud matters here.
        assertEquals(3, alarms.getData().size());
        assertEquals("大门门磁被打开", alarms.getData().get(2).alarmMessage);
        HomeBannerView banner = main.findViewById(R.id.banner_view);
        // Opening and closing the asset fails with an exception if the banner image is not
        // packaged, before the banner itself is checked.
        main.getAssets().open("banner/image_banner1.png").close();
        assertEquals(1f, banner.getChildAt(0).getAlpha(), 0f);
        // After this much time has passed, the second banner child must be fully opaque, where
        // before only the first one was.
        Screens.pass(5000 + 1600);
        assertEquals(1f, banner.getChildAt(1).getAlpha(), 0f);

        SmartHomeFragment home = main.findFragment(SmartHomeFragment.class);
        ViewGroup tabBar = main.findViewById(R.id.tabbar);
        // Selecting the second entry of the home tab bar must show TimingFragment and leave
        // SceneFragment hidden rather than removed.
        tabBar.getChildAt(1).performClick();
        Screens.pass(100);
        assertTrue(home.findChildFragment(TimingFragment.class).getView().isShown());
        assertTrue(home.findChildFragment(SceneFragment.class).isHidden());

        main.findViewById(R.id.btn_add).performClick();
        // The add button shows a PopupWindow, found through the application shadow. Its timing
        // entry must start AddTimingActivity.
        PopupWindow popup = shadowOf(MainApplication.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_add_timing).performClick();
        assertEquals(AddTimingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Emptying the cloud's device list alone does not change the screen. The device cache is
        // refreshed from the network so the home fragment switches to its no-device layout.
        cloud.state().devices.clear();
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
        View noDevice = home.getView().findViewById(R.id.layout_no_device);
        StartScreens.until("no devices", noDevice::isShown);
        noDevice.findViewById(R.id.btn_add_device).performClick();
        assertEquals(AddDeviceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceTab_devicesByArea_keptCurrent_openedThroughDeviceRoute() {
        ((BottomBar) main.findViewById(R.id.bottomBar)).setCurrentItem(1);
        // Category names must be unique, and the first one must be the "all" entry.
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < Screens.count(main, R.id.rv_category); i++) {
            String category = Screens.text(main, R.id.rv_category, i, R.id.tv_name);
            assertTrue(category, !categories.contains(category));
            categories.add(category);
        }
        assertEquals("全部", categories.get(0));
        // Rows holds one entry per adapter position: the area name for a header row, which has no
        // tv_name, or the device id for a device row. This lets indexOf give adapter positions
        // later.
        List<String> rows = new ArrayList<>();
        int count = Screens.count(main, R.id.rv_device);
        String area = null;
        for (int i = 0; i < count; i++) {
            View name = Screens.row(main, R.id.rv_device, i, R.id.tv_name);
            if (name == null) {
                area = Screens.text(main, R.id.rv_device, i, R.id.tv_area_name);
                assertTrue(area, !rows.contains(area));
                rows.add(area);
                continue;
            }
            Device device = deviceNamed(Screens.text(name));
            // Each device must belong to the most recent header above it. A device row before any
            // header compares its area with null.
            assertEquals(device.getAlias(), area, device.getAreaName());
            rows.add(device.deviceId);
        }
        assertEquals("客厅", rows.get(0));
        // Device rows must match the cache size. With 2 headers and 5 devices, count is 7,
        // areaCount is 2, and 5 device rows remain.
        assertEquals(MainApplication.getApplication().getDeviceCache().getDevices().size(), count - areaCount(rows));

        int switchRow = rows.indexOf("SWZJ0002");
        assertEquals("在线", Screens.text(main, R.id.rv_device, switchRow, R.id.tv_state));
        // Publishing before the app subscribes would miss the app, so the test waits for the
        // subscription first. Status 0 for SWZJ0002 must turn its row from online to offline.
        CloudRule.waitFor("MQTT", () -> cloud.broker().hasSubscriber("biz/user/calvarex/100001/status"));
        cloud.broker().publish("biz/user/calvarex/100001/status", "{\"thingId\":\"SWZJ0002\",\"status\":0}");
        CloudRule.waitFor("offline", () -> "离线".equals(Screens.text(main, R.id.rv_device, switchRow, R.id.tv_state)));

        // Opening the lock row must route through its detail screen with the device id as an
        // extra.
        Screens.clickRow(main, R.id.rv_device, rows.indexOf("LCDT0001"), 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DTLockDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("LCDT0001", detail.getStringExtra("deviceId"));
        main.findViewById(R.id.btn_area).performClick();
        assertEquals(AreaManageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The add button is looked up inside DeviceFragment's own view, since the home fragment
        // also has a view with btn_add.
        main.findFragment(DeviceFragment.class).getView().findViewById(R.id.btn_add).performClick();
        assertEquals(AddDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Finds a cached device by alias, a linear search that returns the first match. A missing
     * alias throws AssertionError, so the test fails and names the alias.
     */
    private static Device deviceNamed(String alias) {
        for (Device device : MainApplication.getApplication().getDeviceCache().getDevices()) {
            if (device.getAlias().equals(alias)) {
                return device;
            }
        }
        throw new AssertionError("no device " + alias);
    }

    /**
     * Counts the entries of rows that are not device ids in the cache, which are the area headers.
     * An area name equal to a device id would be counted as a device.
     */
    private static int areaCount(List<String> rows) {
        int areas = 0;
        for (String row : rows) {
            areas += MainApplication.getApplication().getDeviceCache().contains(row) ? 0 : 1;
        }
        return areas;
    }

    @Test
    public void mineTab_accountAndEntries() {
        ((BottomBar) main.findViewById(R.id.bottomBar)).setCurrentItem(2);
        assertEquals("测试用户", Screens.text(main.findViewById(R.id.tv_nickname)));
        assertEquals(CloudRule.PHONE, Screens.text(main.findViewById(R.id.tv_phone)));
        // Parallel to screens: clicking items[i] must start screens[i].
        int[] items = {R.id.layout_user, R.id.item_family_guard, R.id.item_share, R.id.item_home_widget,
                R.id.item_hot_devices, R.id.item_hot_scenes, R.id.item_community, R.id.item_gesture_password,
                R.id.item_feedback, R.id.item_settings};
        Class<?>[] screens = {UserInfoActivity.class, FamilyGuardActivity.class, ShareActivity.class,
                HomeWidgetConfigActivity.class, HotDevicesConfigActivity.class, HotScenesConfigActivity.class,
                CommunityActivity.class, SetupGesturePasswordActivity.class, FeedbackActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logout_returnsToLogin_thenAStartWithTheSavedTokenGoesToTheMainScreen() {
        FlagsTool.setFlag(4, true);
        ((BottomBar) main.findViewById(R.id.bottomBar)).setCurrentItem(2);
        main.findViewById(R.id.item_settings).performClick();
        SettingsActivity settings = StartScreens.next(main, SettingsActivity.class);
        settings.findViewById(R.id.btn_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_active).performClick();
        // After the confirm, the splash is started from the application context while the main
        // activity finishes.
        SplashActivity splash = StartScreens.next(MainApplication.getApplication(), SplashActivity.class);
        assertTrue(main.isFinishing());
        LoginActivity login = StartScreens.next(splash, LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_number)).setText(CloudRule.PHONE);
        ((EditText) login.findViewById(R.id.et_login_psw)).setText(CloudRule.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        StartScreens.started(login, MainActivity.class);

        // Waiting until the broker has lost the data subscriber makes the final wait prove that
        // the second start made a new subscription.
        MainApplication.getApplication().getMqttManager().disconnect();
        CloudRule.waitFor("disconnected", () -> !cloud.broker().hasSubscriber("biz/user/calvarex/100001/data"));
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StartScreens.started(second, MainActivity.class);
        CloudRule.waitFor("MQTT", () -> cloud.broker().hasSubscriber("biz/user/calvarex/100001/data"));
    }
}
