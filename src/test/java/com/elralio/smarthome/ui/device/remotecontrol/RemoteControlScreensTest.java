/*
 * Drives the remote-control screens (air conditioner, TV, the cube that hosts remotes, and a music
 * player going online) after a login in @Before, using RemoteScreens helpers to open screens, tap
 * tagged buttons and read views. Property writes are checked through reported values, key presses
 * and code matches through RemoteEndpoints lists, and every asynchronous result is polled with
 * CloudRule.waitFor. The cube tests walk the add-remote flow: brand list, instruction dialog, code
 * libraries tried page by page, and the confirm that creates a child remote. The helpers at the
 * end lay out list rows and find dialog buttons.
 */
package com.elralio.smarthome.ui.device.remotecontrol;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.RemoteEndpoints;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.device.music.XWMusicDetailActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elralio.smarthome.ui.device.remotecontrol.RemoteScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlScreensTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    private StandInCloud cloud;

    /**
     * Runs before each test, so every test starts logged in and holds the cloud for its reported
     * checks.
     */
    @Before
    public void login() {
        RemoteScreens.login(cloudRule);
        cloud = cloudRule.cloud();
    }

    /**
     * equals compares against the object reported returns, so the expected value must be the same
     * boxed type, e.g. Integer 0 for an integer property.
     */
    private void waitReported(final String thingId, final String name, final Object value) {
        CloudRule.waitFor(thingId + " " + name + "=" + value, () -> value.equals(reported(cloud, thingId, name)));
    }

    @Test
    public void acRemote_keysSetTheAirConditioner_andItsReportShows() {
        RCACDetailActivity screen = open(RCACDetailActivity.class, "RCAC0001");
        // The starting state comes from the cloud's reported properties, so the test waits for the
        // cooling icon before reading temperature and wind.
        waitCooling(screen);
        assertEquals("26", text(screen, R.id.tv_temperature));
        assertEquals(R.mipmap.icon_rc_ac_wind2, image(screen, R.id.iv_wind_speed));
        assertTrue(shown(screen, R.id.layout_status));

        // Each key changes the screen and writes the property: 26 rises to 27, cooling steps to
        // heating, and power off hides the status layout as INVISIBLE and sets PowerSwitch 0.
        click(tagged(screen, "btn_increase"));
        waitText(screen, R.id.tv_temperature, "27");
        assertEquals(27, reported(cloud, "RCAC0001", "TargetTemperature"));
        click(tagged(screen, "btn_mode"));
        CloudRule.waitFor("heating", () -> image(screen, R.id.iv_mode) == R.mipmap.icon_rc_ac_heating);
        click(tagged(screen, "btn_power"));
        CloudRule.waitFor("status hidden", () -> screen.findViewById(R.id.layout_status).getVisibility() == View.INVISIBLE);
        assertEquals(0, reported(cloud, "RCAC0001", "PowerSwitch"));
        assertMoreOpens(screen, "RCAC0001");
    }

    @Test
    public void acRemote_fractionalReport_andModeWindSweepWrapAround() {
        RCACDetailActivity screen = open(RCACDetailActivity.class, "RCAC0001");
        waitCooling(screen);
        // A report of 25.5 shows as 25, the fraction dropped; WorkMode 4, WindSpeed 3 and
        // VerticalSwitch 1 pick the dehumidification, wind3 and direction2 icons.
        report(cloud, "RCAC0001", JSONObject.parseObject(
                "{\"TargetTemperature\":25.5,\"WorkMode\":4,\"WindSpeed\":3,\"VerticalSwitch\":1}"));
        waitText(screen, R.id.tv_temperature, "25");
        assertEquals(R.mipmap.icon_rc_ac_dehumidification, image(screen, R.id.iv_mode));
        assertEquals(R.mipmap.icon_rc_ac_wind3, image(screen, R.id.iv_wind_speed));
        assertEquals(R.mipmap.icon_rc_ac_direction2, image(screen, R.id.iv_windsweeper));

        // From those values each key wraps to its first: WorkMode 4 to 0 (auto), WindSpeed 3 to 0
        // (wind0), VerticalSwitch 1 to 0 (direction1). The test waits on VerticalSwitch, the last
        // key sent, before reading the icons and the other two properties.
        click(tagged(screen, "btn_mode"));
        click(tagged(screen, "btn_wind_speed"));
        click(tagged(screen, "btn_windsweeper"));
        waitReported("RCAC0001", "VerticalSwitch", 0);
        CloudRule.waitFor("auto, wind0, direction1", () -> image(screen, R.id.iv_mode) == R.mipmap.icon_rc_ac_auto
                && image(screen, R.id.iv_wind_speed) == R.mipmap.icon_rc_ac_wind0
                && image(screen, R.id.iv_windsweeper) == R.mipmap.icon_rc_ac_direction1);
        assertEquals(0, reported(cloud, "RCAC0001", "WorkMode"));
        assertEquals(0, reported(cloud, "RCAC0001", "WindSpeed"));
    }

    @Test
    public void tvRemote_keysAndNumberPanel_reachTheTv() {
        RCTVDetailActivity screen = open(RCTVDetailActivity.class, "RCTV0001");
        assertEquals("客厅电视", text(screen, R.id.tv_title));
        RemoteEndpoints remote = RemoteEndpoints.of(cloud);
        // Power and mute land as reported properties, while volume up lands in tvKeys together
        // with the two number keys, giving three entries in tap order.
        click(tagged(screen, "btn_volume_up"));
        click(tagged(screen, "btn_power"));
        click(tagged(screen, "btn_mute"));
        waitReported("RCTV0001", "Mute", 1);
        assertEquals(1, reported(cloud, "RCTV0001", "PowerSwitch"));

        click(screen.findViewById(R.id.btn_number_show));
        View panel = screen.findViewById(R.id.layout_container);
        click(panel.findViewWithTag("btn_num_5"));
        click(panel.findViewWithTag("btn_num_0"));
        CloudRule.waitFor("keys at the TV", () -> remote.tvKeys.size() == 3);
        assertEquals("[RCTV0001/volume_up, RCTV0001/num_5, RCTV0001/num_0]", remote.tvKeys.toString());

        // back closes the panel first, then the screen
        screen.onBackPressedSupport();
        // idle lets the panel's removal run before checking that its number key is gone and the
        // screen is still open.
        idle();
        assertNull(panel.findViewWithTag("btn_num_5"));
        assertFalse(screen.isFinishing());
        assertMoreOpens(screen, "RCTV0001");
    }

    @Test
    public void cube_countsAndListsItsRemotes_whichOpenTheirScreens() {
        OrviboCubeDetailActivity screen = open(OrviboCubeDetailActivity.class, "RCOR0001");
        waitText(screen, R.id.tv_rc_count, "2");
        assertEquals(R.mipmap.image_orvibo_cube_detail, image(screen, R.id.iv_device_image));

        click(screen.findViewById(R.id.btn_rc));
        RecyclerView list = screen.findViewById(R.id.rv_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // The two remotes may come in either order, so the TV row is found first and the air
        // conditioner must be the other one.
        int tv = "客厅电视".equals(rowText(list, 0)) ? 0 : 1;
        assertEquals("客厅空调", rowText(list, 1 - tv));
        // Tapping the TV row starts RCTVDetailActivity, checked from the intent the cube screen
        // sent.
        row(list, tv).performClick();
        assertEquals(RCTVDetailActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertMoreOpens(screen, "RCOR0001");
    }

    @Test
    public void cube_addsAnAcRemote_byMatchingABrandsCodeLibrary() {
        OrviboCubeDetailActivity screen = open(OrviboCubeDetailActivity.class, "RCOR0001");
        click(screen.findViewById(R.id.btn_add));
        RecyclerView brands = screen.findViewById(R.id.rv_list);
        // Seven rows are four brands plus three initial headers; row 2 is therefore the second G
        // brand.
        CloudRule.waitFor("brands", () -> brands.getAdapter().getItemCount() == 7);
        // grouped by initial, sorted by pinyin: G 格兰仕 格力, H 海尔, M 美的
        assertEquals("G", rowText(brands, 0));
        assertEquals("格兰仕", rowText(brands, 1));
        row(brands, 2).performClick();
        idle();
        dialogButton(R.id.btn_dialog_active); // the instruction shows on the first visit
        CloudRule.waitFor("libraries", () -> "1/3".equals(text(screen, R.id.tv_page)));

        // no answer to the first library's power key: on to the next
        click(tagged(screen, "btn_power"));
        // The negative answer moves the screen to library 2/3 and toasts the switch.
        dialogButton(R.id.btn_dialog_negative);
        assertEquals("2/3", text(screen, R.id.tv_page));
        assertEquals("已切换到下一个码库", ShadowToast.getTextOfLatestToast());
        // On library 2 each of the three keys is sent and answered yes; btn_confirm stays hidden
        // before each one, and the mode key then shows its matched icon.
        for (String key : new String[]{"btn_power", "btn_increase", "btn_mode"}) {
            assertFalse(shown(screen, R.id.btn_confirm));
            click(tagged(screen, key));
            dialogButton(R.id.btn_dialog_active);
        }
        assertEquals(R.mipmap.icon_rc_ac_mode_match, image(tagged(screen, "btn_mode")));
        // Four code matches reach the cloud: the power key on library 1, then power, temperature
        // up and mode on library 2.
        CloudRule.waitFor("keys at the cube", () -> RemoteEndpoints.of(cloud).codeMatches.size() == 4);
        // power went 1 -> 0 on the first library and back to 1 here; the mode key sends 0 -> 1
        assertEquals("{\"name\":\"WorkMode\",\"productCode\":\"RC_ORAC\",\"rid\":\"1022\",\"thingId\":\"RCOR0001\",\"value\":\"1\"}",
                JSONObject.toJSONString(new java.util.TreeMap<>(RemoteEndpoints.of(cloud).codeMatches.get(3))));

        // Confirm creates the remote: it appears in the device cache as a child of the cube, the
        // cloud stores it with the matched rid, and the screen finishes.
        click(screen.findViewById(R.id.btn_confirm));
        CloudRule.waitFor("the new remote in the cache", () -> cache().contains("RCORAC0001"));
        assertTrue(screen.isFinishing());
        assertEquals("RCOR0001", cache().get("RCORAC0001").parentThing);
        assertEquals("1022", cloud.state().devices.get("RCORAC0001").getString("rid"));
    }

    @Test
    public void matching_aBrandWithoutLibraries_orAFailedBrandList_sendsNothing() {
        OrviboCubeDetailActivity screen = open(OrviboCubeDetailActivity.class, "RCOR0001");
        click(screen.findViewById(R.id.btn_add));
        RecyclerView brands = screen.findViewById(R.id.rv_list);
        CloudRule.waitFor("brands", () -> brands.getAdapter().getItemCount() == 7);
        row(brands, 4).performClick(); // 海尔: no library
        idle();
        dialogButton(R.id.btn_dialog_active);
        // With no library the page reads 1/0, and the power key then opens no dialog and sends no
        // code match.
        CloudRule.waitFor("no library", () -> "1/0".equals(text(screen, R.id.tv_page)));
        click(tagged(screen, "btn_power"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertTrue(RemoteEndpoints.of(cloud).codeMatches.isEmpty());

        // the cloud refuses a token it never gave out: the brand list is empty and says why
        cloud.state().tokens.clear();
        // A fresh screen is opened and btn_add tapped again; with the tokens cleared the brand
        // fetch fails, the toast gives the message and the empty layout shows.
        OrviboCubeDetailActivity again = open(OrviboCubeDetailActivity.class, "RCOR0001");
        click(again.findViewById(R.id.btn_add));
        CloudRule.waitFor("failure shown", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(again, R.id.layout_no_data));
    }

    @Test
    public void offlineCube_andPlayer_showTheOfflineView_untilOnline() {
        // RCOC0001 is offline: the cube screen shows its own device image and the offline layout
        // at once.
        OrviboCubeDetailActivity cube = open(OrviboCubeDetailActivity.class, "RCOC0001");
        assertEquals(R.mipmap.image_orvibo_rc_oc_detail, image(cube, R.id.iv_device_image));
        assertTrue(shown(cube, R.id.layout_offline));
        assertFalse(shown(cube, R.id.layout_device));

        final XWMusicDetailActivity player = open(XWMusicDetailActivity.class, "BMS70001");
        assertTrue(shown(player, R.id.layout_offline));
        assertFalse(shown(player, R.id.layout_device));
        // Setting status 1 at the cloud brings the player online; its reported volume 50 appears,
        // and with no song the placeholder text shows.
        status(cloud, "BMS70001", 1);
        CloudRule.waitFor("online view", () -> !shown(player, R.id.layout_offline) && shown(player, R.id.layout_device));
        waitText(player, R.id.tv_volume, "50");
        assertEquals("暂无播放", text(player, R.id.tv_song_name));
    }

    /** The AC's reported state (from device/properties) is on the screen. */
    private static void waitCooling(final RCACDetailActivity screen) {
        CloudRule.waitFor("the reported mode", () -> image(screen, R.id.iv_mode) == R.mipmap.icon_rc_ac_cooling);
    }

    /** Clicks the button of the last dialog shown that has it (a loading dialog may be over it). */
    private static void dialogButton(int id) {
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the last shown dialog backward and takes the first one still showing with
        // that view; dismissed dialogs stay in the shown list, hence the isShowing check.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                click(dialogs.get(i).findViewById(id));
                return;
            }
        }
        throw new AssertionError("no dialog shows button " + id);
    }

    /**
     * A RecyclerView creates no view holders until measured and laid out, so the list gets a fixed
     * 1080 by 1920 size and a layout pass before the holder is read.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads tv_name, which both the brand list's header and brand rows and the cube's remote rows
     * carry.
     */
    private static String rowText(RecyclerView list, int position) {
        return ((android.widget.TextView) row(list, position).findViewById(R.id.tv_name)).getText().toString();
    }
}
