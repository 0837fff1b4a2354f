/*
 * Tests the Lechange camera screens and the K5 lock's camera under Robolectric against the
 * CloudRule's cloud and the LechangeEndpoints attached to it. Each test starts from the fetched
 * device list and opens or plays a screen. It then checks the live view, pan-tilt commands, talk
 * and sound, snapshots and recordings with their record screens, the more page's camera and
 * defence settings, and what the screens show when the platform refuses. Files land under
 * FileUtil.getSnapshotPath() per device id. Pan-tilt checks rely on ptzSettled to let commands
 * stop arriving.
 */
package com.elralio.smarthome.ui.device.lechange;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.LechangeEndpoints;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreCameraConfig;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreCaptureVideoRecord;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreDefenceConfig;
import com.elralio.smarthome.ui.device.lechange.record.CaptureDetailActivity;
import com.elralio.smarthome.ui.device.lechange.record.CaptureVideoRecordActivity;
import com.elralio.smarthome.ui.device.lechange.record.VideoDetailActivity;
import com.elralio.smarthome.ui.device.lechange.record.VideoListFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import static com.elralio.smarthome.ui.device.lechange.Cameras.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Lechange cameras and the K5 lock's camera, opened from devices the app fetched
 * from the stand-in cloud: live view, pan-tilt, talk, snapshots and recordings and their record
 * screens, the more page's camera and defence settings through Business and the Lechange open API
 * of the stand-in, and what the screens show when the platform refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {
    /**
     * JUnit applies the rule around each test; cloud and lc below are both read from it in login.
     */
    @Rule
    public CloudRule cloudRule = new CloudRule();
    private StandInCloud cloud;
    /**
     * The Lechange side's records: pan-tilt commands, devices, tokens and phones, read and changed
     * directly by the tests.
     */
    private LechangeEndpoints lc;

    /**
     * Named login, and so it shadows the statically imported Cameras.login, which is why that call
     * is qualified.
     */
    @Before
    public void login() {
        cloud = cloudRule.cloud();
        lc = LechangeEndpoints.of(cloud);
        Cameras.login(cloudRule);
    }

    /**
     * Compares by the resource id the drawable was made from, through Robolectric's shadow; a
     * drawable not created from a resource does not give back a matching id.
     */
    private static int image(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, int action) {
        // well above the pad's centre: "up", whether or not the pad has been drawn yet
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, view.getWidth() / 2f, -1000, 0));
    }

    /** Waits until no pan-tilt command has come for 300 ms. */
    private int ptzSettled() throws InterruptedException {
        // Starting at -1 forces at least one round; a round of fifteen 20 ms steps, each advancing
        // the screens and sleeping in real time, repeats until the command count is unchanged
        // across it.
        int count = -1;
        while (count != lc.ptz.size()) {
            count = lc.ptz.size();
            for (int i = 0; i < 15; i++) {
                Screens.pass(20);
                Thread.sleep(20);
            }
        }
        return count;
    }

    private JSONObject channel(String deviceId) {
        // The device's first channel; throws a NullPointerException if the device is not in
        // lc.devices.
        return lc.devices.get(deviceId).getJSONArray("channels").getJSONObject(0);
    }

    @Test
    public void lechangeDetailPlaysMovesAndTalks() throws InterruptedException {
        LechangeDetailActivity screen = playing(LechangeDetailActivity.class, "CMDH0001");
        assertEquals("客厅摄像机", text(screen, R.id.tv_title));
        assertTrue(shown(screen, R.id.layout_device));

        // held "up" keeps the camera moving until it is let go
        View pad = screen.findViewById(R.id.panTiltZoomView);
        touch(pad, MotionEvent.ACTION_DOWN);
        // While the pad is held it keeps sending, so at least two commands must arrive before it
        // is released.
        CloudRule.waitFor("moves", () -> lc.ptz.size() >= 2);
        touch(pad, MotionEvent.ACTION_UP);
        int moves = ptzSettled();
        // The first command moves channel 0 with h 0 and v 1.
        JSONObject move = lc.ptz.get(0);
        assertEquals("move|CMDH0001|0|0|1", move.getString("operation") + "|" + move.getString("deviceId") + "|"
                + move.getString("channelId") + "|" + move.getIntValue("h") + "|" + move.getIntValue("v"));
        // Another 500 ms with no new commands shows the release stopped the movement.
        Screens.pass(500);
        assertEquals(moves, lc.ptz.size());

        // talk: opening it turns the sound button off until it is closed again
        screen.findViewById(R.id.btn_speak).performClick();
        // The talk toast only shows after the main looper has run.
        Screens.pass(10);
        assertEquals("已开启对讲", Screens.lastToast());
        assertEquals(R.mipmap.icon_lechange_play_speak_on, image(screen, R.id.iv_speak));
        // While talk is open the sound button is disabled; closing talk enables it again.
        assertFalse(screen.findViewById(R.id.btn_voice).isEnabled());
        screen.findViewById(R.id.btn_speak).performClick();
        assertTrue(screen.findViewById(R.id.btn_voice).isEnabled());
        screen.findViewById(R.id.btn_voice).performClick();
        assertEquals(R.mipmap.icon_eques_play_voice, image(screen, R.id.iv_voice));

        // standard definition restarts the stream, muted
        screen.findViewById(R.id.btn_definition).performClick();
        assertEquals("标清", text(screen, R.id.tv_definition));
        Screens.pass(10);
        // The stream restarts without showing connection info, and the sound is muted.
        assertFalse(shown(screen, R.id.layout_connect_info));
        assertEquals(R.mipmap.icon_eques_play_mute, image(screen, R.id.iv_voice));
    }

    @Test
    public void snapshotAndRecordingAreListedInTheRecordScreens() {
        LechangeDetailActivity screen = playing(LechangeDetailActivity.class, "CMDH0001");
        screen.findViewById(R.id.btn_capture).performClick();
        // The toast carries the saved path after its prefix, and the file must already have
        // content.
        String snapshot = Screens.lastToast().replace("已保存到抓拍记录 ", "");
        assertTrue(snapshot, snapshot.endsWith(".jpg") && new File(snapshot).length() > 0);
        screen.findViewById(R.id.btn_record_video).performClick();
        assertTrue(shown(screen, R.id.layout_recording_video));
        Screens.pass(10);
        // Ten milliseconds later the timer still reads zero.
        assertEquals("00:00:00", text(screen, R.id.tv_timer));
        screen.findViewById(R.id.btn_stop_record_video).performClick();
        String video = Screens.lastToast().replace("已保存到录像记录 ", "");
        assertTrue(video, video.endsWith(".mp4") && new File(video).exists());
        assertTrue(shown(screen, R.id.layout_bottom_buttons));

        Activity more = more(screen, LechangeMoreActivity.class);
        entry(more, DeviceMoreCaptureVideoRecord.class);
        CaptureVideoRecordActivity records = started(more, CaptureVideoRecordActivity.class);
        Screens.clickRow(records, R.id.recycler_view, 0, 0);
        // Robolectric does not launch started activities, so each record screen is built from the
        // intent the previous one recorded.
        ActivityController<CaptureDetailActivity> capture = Robolectric.buildActivity(CaptureDetailActivity.class,
                shadowOf(records).getNextStartedActivity()).setup().windowFocusChanged(true);
        assertEquals(new File(snapshot).getName(), text(capture.get(), R.id.tv_name));

        // The second tab shows the recordings, with exactly one entry for the video just made.
        records.findViewById(R.id.tab_way2).performClick();
        RecyclerView videos = videoList(records).getView().findViewById(R.id.recycler_view);
        assertEquals(1, videos.getAdapter().getItemCount());
        Screens.pass(100);
        videos.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(records).getNextStartedActivity();
        // The video row passes the file's path as the "url" extra.
        assertEquals(video, intent.getStringExtra("url"));
        VideoDetailActivity player = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().windowFocusChanged(true).get();
        player.findViewById(R.id.iv_video_play).performClick();
        assertTrue(shown(player, R.id.video_view));
        assertFalse(shown(player, R.id.iv_video_play));
    }

    /**
     * Finds the recordings fragment among the record screen's fragments, failing the test if none
     * is there.
     */
    private static Fragment videoList(FragmentActivity records) {
        for (Fragment fragment : records.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoListFragment) {
                return fragment;
            }
        }
        throw new AssertionError("no video list");
    }

    @Test
    public void recordListIsNewestFirstAndDeletesOnlyTheSelection() throws IOException {
        File dir = new File(FileUtil.getSnapshotPath() + "/CMDH0001");
        // mkdirs returns false if the folder already exists, so the folder must start out absent.
        assertTrue(dir.mkdirs());
        for (String name : new String[]{"202401010800000.jpg", "202403010800000.jpg", "202402010800000.jpg", "202405010800000.mp4"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        CaptureVideoRecordActivity records = Robolectric.buildActivity(CaptureVideoRecordActivity.class,
                new Intent().putExtra("deviceId", "CMDH0001")).setup().get();
        // Only the three .jpg files are listed as snapshots; the .mp4 in the same folder is not.
        assertEquals(3, Screens.count(records, R.id.recycler_view));
        // Rows follow the file names from highest to lowest, not the order in which the files were
        // created.
        String[] order = {"202403010800000.jpg", "202402010800000.jpg", "202401010800000.jpg"};
        for (int i = 0; i < 3; i++) {
            assertEquals(order[i], ((TextView) Screens.row(records, R.id.recycler_view, i, R.id.tv_name)).getText().toString());
        }

        // back while editing leaves edit mode and keeps the selection's files
        records.findViewById(R.id.tv_right).performClick();
        assertEquals("删除", text(records, R.id.tv_right));
        assertEquals(View.INVISIBLE, records.findViewById(R.id.layout_tab).getVisibility());
        Screens.clickRow(records, R.id.recycler_view, 1, 0);
        assertEquals(View.VISIBLE, Screens.row(records, R.id.recycler_view, 1, R.id.iv_check).getVisibility());
        // Back while editing leaves edit mode and deletes nothing: all four files remain.
        records.onBackPressed();
        assertEquals("编辑", text(records, R.id.tv_right));
        assertEquals(4, dir.list().length);

        records.findViewById(R.id.tv_right).performClick();
        Screens.clickRow(records, R.id.recycler_view, 1, 0);
        // The right button, now in delete mode, removes only the selected file in row 1.
        records.findViewById(R.id.tv_right).performClick();
        assertFalse(new File(dir, "202402010800000.jpg").exists());
        assertEquals(2, Screens.count(records, R.id.recycler_view));
        assertEquals(3, dir.list().length);

        // The video tab is empty even though an .mp4 sits in the snapshot folder.
        records.findViewById(R.id.tab_way2).performClick();
        View videoTab = videoList(records).getView();
        assertEquals(View.VISIBLE, videoTab.findViewById(R.id.tv_empty).getVisibility());
        assertEquals("暂无录像记录", ((TextView) videoTab.findViewById(R.id.tv_empty)).getText().toString());
    }

    @Test
    public void morePageSetsLightReverseAndDefence() {
        Activity more = more(playing(LechangeDetailActivity.class, "CMDH0001"), LechangeMoreActivity.class);
        entry(more, DeviceMoreCameraConfig.class);
        final SwitchCompat light = more.findViewById(R.id.switch_light);
        final SwitchCompat reverse = more.findViewById(R.id.switch_reverse);
        // The switches stay disabled until the camera settings have loaded.
        CloudRule.waitFor("the camera settings", () -> light.isEnabled() && reverse.isEnabled());
        assertTrue(light.isChecked());
        assertFalse(reverse.isChecked());
        light.performClick();
        CloudRule.waitFor("the light off", () -> "off".equals(lc.devices.get("CMDH0001").getString("breathingLight")));
        reverse.performClick();
        CloudRule.waitFor("the picture reversed", () -> "reverse".equals(lc.devices.get("CMDH0001").getString("frameReverse")));
        ((LechangeMoreActivity) more).onBackPressedSupport();
        Screens.pass(100);

        entry(more, DeviceMoreDefenceConfig.class);
        final SwitchCompat defence = more.findViewById(R.id.switch_defence);
        CloudRule.waitFor("the defence", defence::isEnabled);
        assertTrue(defence.isChecked());
        defence.performClick();
        // Turning defence off sets the first channel's alarmStatus to 0.
        CloudRule.waitFor("disarmed", () -> channel("CMDH0001").getIntValue("alarmStatus") == 0);
        assertFalse(defence.isChecked());
    }

    @Test
    public void refusedSettingsAreShownAndSetBack() {
        Activity more = more(playing(LechangeDetailActivity.class, "CMDH0001"), LechangeMoreActivity.class);
        entry(more, DeviceMoreCameraConfig.class);
        final SwitchCompat light = more.findViewById(R.id.switch_light);
        CloudRule.waitFor("the light", light::isEnabled);
        // An offline channel makes the light change fail: the toast shows the refusal, the switch
        // flips back to on and the stored value stays "on".
        channel("CMDH0001").put("channelOnline", false);
        light.performClick();
        CloudRule.waitFor("the refusal", () -> "设备离线".equals(Screens.lastToast()));
        assertTrue(light.isChecked());
        assertEquals("on", lc.devices.get("CMDH0001").getString("breathingLight"));
        ((LechangeMoreActivity) more).onBackPressedSupport();
        Screens.pass(100);

        // the platform no longer knows the sign-in: nothing to arm from an unknown state
        lc.tokens.clear();
        entry(more, DeviceMoreDefenceConfig.class);
        CloudRule.waitFor("the failure", () -> "获取布防信息失败".equals(Screens.lastToast()));
        assertFalse(more.findViewById(R.id.switch_defence).isEnabled());
    }

    @Test
    public void cameraOffTheLechangeCloudShowsOfflineAndFailedSignInShowsFailure() {
        // A camera missing from the Lechange side shows the offline layout, and its cached device
        // is marked offline.
        final LechangeDetailActivity offline = open(LechangeDetailActivity.class, "CMDH70001");
        CloudRule.waitFor("offline", () -> shown(offline, R.id.layout_offline));
        assertFalse(shown(offline, R.id.layout_device));
        assertFalse(cache().get("CMDH70001").isOnLine());

        // With no phones known to the platform, sign-in fails and the screen shows the connection
        // failure.
        lc.phones.clear();
        final LechangeDetailActivity refused = open(LechangeDetailActivity.class, "CMDH0001");
        CloudRule.waitFor("the failure", () -> "连接失败，请重试".equals(text(refused, R.id.tv_status)));
        refused.findViewById(R.id.btn_capture).performClick();
        // Without a running stream, capture saves nothing and shows no toast.
        assertEquals(null, Screens.lastToast());
    }

    @Test
    public void k5LockShowsItsCameraAndItsMorePageDeletesIt() {
        K5LockDetailActivity screen = playing(K5LockDetailActivity.class, "LCDH0001");
        assertEquals("K5门锁", text(screen, R.id.tv_title));
        screen.findViewById(R.id.btn_capture).performClick();
        // The K5 lock's snapshots go to a folder named after its own device id.
        assertTrue(Screens.lastToast().startsWith("已保存到抓拍记录 " + FileUtil.getSnapshotPath() + "/LCDH0001/"));
        screen.findViewById(R.id.btn_speak).performClick();
        Screens.pass(10);
        assertEquals("已开启对讲", Screens.lastToast());

        // deleting unbinds it from the Lechange platform and from the app's cloud
        LechangeMoreActivity more = more(screen, LechangeMoreActivity.class);
        // Confirming in the dialog removes the device from the Lechange records and from the
        // cloud's devices, then both screens finish.
        more.findViewById(R.id.btn_delete_device).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_active).performClick();
        CloudRule.waitFor("the device gone", () -> !cache().contains("LCDH0001"));
        assertFalse(lc.devices.containsKey("LCDH0001"));
        assertFalse(cloud.state().devices.containsKey("LCDH0001"));
        Screens.pass(100);
        assertTrue(more.isFinishing() && screen.isFinishing());
    }
}
