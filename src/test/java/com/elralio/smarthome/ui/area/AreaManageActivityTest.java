/*
 * Tests AreaManageActivity against the cloud from CloudRule. The @Before step logs in and waits
 * until the app's DeviceCache holds as many devices as the cloud state. Each test then opens the
 * screen with open(rows), which waits for the list to reach that row count, and works the list and
 * the detail and add pages. The helpers fragment, save and rename reach those pages and their
 * dialogs. Some tests change cloud.state() directly, either to add areas or to make a later call
 * fail, and afterwards check the cloud state and the shared cache together.
 */
package com.elralio.smarthome.ui.area;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Area management against the stand-in cloud's areas: the list, adding an area and a
 * child, renaming and deleting, the cache of areas and devices kept in step.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaManageActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    private StandInCloud cloud;
    /**
     * The application's shared cache; after a rename or delete, its devices' area names and codes
     * are polled to see they follow the cloud.
     */
    private final DeviceCache cache = MainApplication.getApplication().getDeviceCache();
    private AreaManageActivity screen;

    @Before
    public void login() {
        cloud = cloudRule.cloud();
        cloudRule.login();
        // Matching the cloud's device count means the rename and delete tests start with every
        // device, including SWZJ0001 and SCZJ0001, in the cache.
        CloudRule.waitFor("device list", () -> cache.getDevices().size() == cloud.state().devices.size());
    }

    @Test
    public void add_topLevelArea_andChild() {
        // The list opens with three rows; later steps rely on row 0 being 客厅 (code A01) and row 1
        // being A02.
        open(3);
        ((TitleView) screen.findViewById(R.id.title_view)).getRightText().performClick();
        save(AreaAddFragment.class, "书房");
        // A new top-level area becomes the fourth row, at position 3.
        CloudRule.waitFor("added", () -> Screens.count(screen, R.id.rv_list) == 4);
        assertEquals("书房", name(3));

        Screens.clickRow(screen, R.id.rv_list, 0, R.id.item_content);
        // The add-child button on row 0's detail page prefills the parent with that area's name,
        // which the next assertion checks.
        fragment(AreaDetailFragment.class).findViewById(R.id.item_add_child).performClick();
        Screens.pass(50);
        assertEquals("客厅", ((TextView) fragment(AreaAddFragment.class).findViewById(R.id.tv_parent)).getText().toString());
        save(AreaAddFragment.class, "沙发区");
        // A child adds no row while its parent is collapsed; instead the parent's arrow turns
        // visible, so the wait is on row 0's iv_arrow.
        CloudRule.waitFor("child", () -> Screens.row(screen, R.id.rv_list, 0, R.id.iv_arrow).getVisibility() == View.VISIBLE);
        // The test takes the last entry of state().areas as the child just saved; its parentCode
        // must be A01, the code of row 0.
        JSONObject child = cloud.state().areas.get(cloud.state().areas.size() - 1);
        assertEquals("A01", child.getString("parentCode"));
        // Tapping the arrow expands row 0, so the child shows at position 1 directly under its
        // parent.
        Screens.clickRow(screen, R.id.rv_list, 0, R.id.iv_arrow);
        assertEquals("沙发区", name(1));
    }

    @Test
    public void rename_updatesListAndDevicesAreaName() {
        open(3);
        Screens.clickRow(screen, R.id.rv_list, 0, R.id.item_content);
        rename("起居室");
        // The rename goes to the cloud and back, so the row's name is polled instead of read at
        // once.
        CloudRule.waitFor("renamed", () -> "起居室".equals(name(0)));
        assertEquals("起居室", cloud.state().findArea("A01").getString("name"));
        // SWZJ0001 belongs to the renamed area, so its cached areaName must take the new name too.
        CloudRule.waitFor("devices", () -> "起居室".equals(cache.get("SWZJ0001").areaName));
    }

    @Test
    public void delete_removesArea_devicesBecomeAreaLess() {
        open(3);
        Screens.clickRow(screen, R.id.rv_list, 1, R.id.item_content);
        fragment(AreaDetailFragment.class).findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_active).performClick();
        // Deleting row 1 (A02) leaves two of the three rows.
        CloudRule.waitFor("deleted", () -> Screens.count(screen, R.id.rv_list) == 2);
        assertNull(cloud.state().findArea("A02"));
        // SCZJ0001 was in A02; with its areaCode gone, getAreaName falls back to "未分配区域".
        CloudRule.waitFor("devices", () -> cache.get("SCZJ0001").areaCode == null);
        assertEquals("未分配区域", cache.get("SCZJ0001").getAreaName());
    }

    @Test
    public void thirdLevelHasNoChildAdd_emptyNamesRefused_failedCallShown() {
        // Areas put into the cloud state before open build a chain A01 > B1 > B2 at levels 2 and
        // 3.
        cloud.state().areas.add(area("B1", "沙发区", "A01", 2));
        cloud.state().areas.add(area("B2", "茶几", "B1", 3));
        open(3);
        // Expanding row 0 shows B1 at position 1, and expanding that brings B2 to position 2.
        Screens.clickRow(screen, R.id.rv_list, 0, R.id.iv_arrow);
        Screens.clickRow(screen, R.id.rv_list, 1, R.id.iv_arrow);
        assertEquals("茶几", name(2));
        // At the third level the arrow is INVISIBLE and the detail hides add-child (GONE), so no
        // deeper level can be made.
        assertEquals(View.INVISIBLE, Screens.row(screen, R.id.rv_list, 2, R.id.iv_arrow).getVisibility());
        Screens.clickRow(screen, R.id.rv_list, 2, R.id.item_content);
        assertEquals(View.GONE, fragment(AreaDetailFragment.class).findViewById(R.id.item_add_child).getVisibility());

        rename("  ");
        assertEquals("区域名称不能为空", Screens.lastToast());
        // the area went from the cloud meanwhile: the cloud's refusal is shown, the page stays
        cloud.state().areas.remove(cloud.state().findArea("B2"));
        fragment(AreaDetailFragment.class).findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_active).performClick();
        CloudRule.waitFor("refused", () -> ShadowToast.showedToast("区域不存在"));
        // fragment throws when the detail page is not shown, so this call proves the page stayed
        // after the cloud's refusal.
        fragment(AreaDetailFragment.class);

        // Back leaves the detail page for the list, whose title button opens the add page.
        screen.onBackPressed();
        ((TitleView) screen.findViewById(R.id.title_view)).getRightText().performClick();
        // The area count before saving a blank name; being unchanged after shows the name never
        // reached the cloud.
        int areas = cloud.state().areas.size();
        save(AreaAddFragment.class, " ");
        assertEquals("区域名称不能为空", Screens.lastToast());
        assertEquals(areas, cloud.state().areas.size());
    }

    private void open(int rows) {
        screen = Robolectric.buildActivity(AreaManageActivity.class).setup().get();
        CloudRule.waitFor("areas", () -> Screens.count(screen, R.id.rv_list) == rows);
    }

    /**
     * Runs the clock 50 ms first so a just-opened fragment has its view; throws AssertionError if
     * the fragment or its view is missing.
     */
    private View fragment(Class<? extends BaseSupportFragment> kind) {
        Screens.pass(50);
        BaseSupportFragment fragment = screen.findFragment(kind);
        if (fragment == null || fragment.getView() == null) {
            throw new AssertionError("not shown: " + kind.getSimpleName());
        }
        return fragment.getView();
    }

    private void save(Class<? extends BaseSupportFragment> kind, String name) {
        View page = fragment(kind);
        ((EditText) page.findViewById(R.id.et_name)).setText(name);
        ((TitleView) page.findViewById(R.id.title_view)).getRightText().performClick();
    }

    /**
     * Opens the name dialog from the detail page, enters name and confirms; callers wait for the
     * result themselves.
     */
    private void rename(String name) {
        fragment(AreaDetailFragment.class).findViewById(R.id.item_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_content)).setText(name);
        dialog.findViewById(R.id.btn_dialog_active).performClick();
    }

    private String name(int position) {
        return ((TextView) Screens.row(screen, R.id.rv_list, position, R.id.tv_name)).getText().toString();
    }

    /**
     * An area in the shape the cloud state's list holds: code, name, parentCode and level.
     */
    private static JSONObject area(String code, String name, String parentCode, int level) {
        JSONObject area = new JSONObject();
        area.put("code", code);
        area.put("name", name);
        area.put("parentCode", parentCode);
        area.put("level", level);
        return area;
    }
}
