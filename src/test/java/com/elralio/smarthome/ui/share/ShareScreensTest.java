/*
 * Robolectric tests of the sharing screens against the seeded cloud data: the manage list, one
 * device's or scene's share users, the user search with its invite page, and batch sharing. Tests
 * open a screen, wait for rows or fragments to appear and click them, then read started intents,
 * toasts and dialogs. Adding a user goes through search(), which types a phone number into the add
 * dialog and returns the result fragment. Shares are then checked on the screen and, in two tests,
 * by asking ShareApiUnit for a device's share users directly.
 */
package com.elralio.smarthome.ui.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.ShareApiUnit;
import com.elralio.smarthome.support.api.bean.ShareUserBean;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.elralio.smarthome.testing.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing against the stand-in's seed: other users 小美 (13900000001) and one without a nick
 * (13900000002); 入户门锁 shared with 小美; 小美的插座 shared by 小美 with the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest {
    private static final int LIST = R.id.rv_list;

    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Before
    public void login() {
        // Logs in and waits until the device list holds SCZJ0002 before any screen opens.
        cloudRule.login();
        waitForDevices("SCZJ0002");
    }

    /** Own devices and scenes open their share users, shared ones who shared them. */
    @Test
    public void shareManage_opensUsersOfOwnDevices_andTheOwnerOfSharedOnes() {
        Activity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // Every device in the cloud appears on the manage list, own and shared alike.
        int devices = cloudRule.cloud().state().devices.size();
        CloudRule.waitFor("devices", () -> count(activity, LIST) == devices);
        List<String> names = new ArrayList<>();
        // The test doesn't fix the row order, so rows are found by name from here on.
        for (int i = 0; i < devices; i++) {
            names.add(text(row(activity, LIST, i, R.id.tv_name)));
        }
        int shared = names.indexOf("小美的插座");
        // A device shared with the account is marked as from a share and opens its owner's info;
        // an own device opens its share users, passing its id.
        assertEquals("来自分享", text(row(activity, LIST, shared, R.id.tv_info)));
        row(activity, LIST, shared, 0).performClick();
        Intent owner = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareAdminInfoActivity.class.getName(), owner.getComponent().getClassName());
        row(activity, LIST, names.indexOf("客厅灯"), 0).performClick();
        Intent users = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareUsersActivity.class.getName(), users.getComponent().getClassName());
        assertEquals("SWZJ0001", users.getStringExtra("deviceId"));

        ((ViewGroup) activity.findViewById(R.id.tabbar)).getChildAt(1).performClick();   // 场景
        RecyclerView scenes = fragment(activity, ShareSceneListFragment.class).getView().findViewById(LIST);
        // The scene list is ready once the tab shows it and it has items.
        CloudRule.waitFor("scenes", () -> scenes.isShown() && scenes.getAdapter().getItemCount() > 0);
        // findViewHolderForAdapterPosition gives null until the list has laid out its rows, so a
        // short pass comes before the click.
        pass(50);
        scenes.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("S0001", shadowOf(activity).getNextStartedActivity().getStringExtra("sceneId"));

        // The owner screen is built from the intent the list started, so it loads the owner of the
        // row clicked.
        Activity admin = Robolectric.buildActivity(ShareAdminInfoActivity.class, owner).setup().get();
        CloudRule.waitFor("owner", () -> "小美".equals(text(admin.findViewById(R.id.tv_name_admin))));
        assertEquals("13900000001", text(admin.findViewById(R.id.tv_info_admin)));
    }

    /** The owner is listed without a delete button; a user found by phone is shared with, then removed. */
    @Test
    public void deviceUsers_shareWithAUserFoundByPhone_thenCancel() {
        Activity activity = Robolectric.buildActivity(ShareUsersActivity.class,
                new Intent().putExtra("deviceId", "SWZJ0001")).setup().get();
        CloudRule.waitFor("users", () -> count(activity, LIST) == 1);
        // The single row is the owner, who has no delete button.
        assertEquals(View.GONE, row(activity, LIST, 0, R.id.btn_delete).getVisibility());

        Fragment result = search(activity, activity.findViewById(R.id.btn_add), "13900000001");
        assertEquals("小美", text(result.getView().findViewById(R.id.tv_name)));
        // Sharing adds 小美 as row 1, after the owner.
        result.getView().findViewById(R.id.btn_share).performClick();
        CloudRule.waitFor("share", () -> count(activity, LIST) == 2);
        assertEquals("小美", text(row(activity, LIST, 1, R.id.tv_name)));

        row(activity, LIST, 1, R.id.btn_delete).performClick();
        // Deleting asks for confirmation; the share is cancelled only after the dialog's confirm
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_active).performClick();
        CloudRule.waitFor("cancel", () -> count(activity, LIST) == 1);
        // The cloud is asked directly as well: one share user remains, matching the single row on
        // screen.
        AtomicReference<Object> shares = new AtomicReference<>();
        ShareApiUnit.getInstance().getDeviceShareUsers("SWZJ0001", CloudRule.<List<ShareUserBean>>listener(shares));
        CloudRule.waitFor("share users", () -> shares.get() != null);
        assertEquals(1, ((List<?>) shares.get()).size());
    }

    /** A scene is shared through the same screens; a user without a nick shows by phone. */
    @Test
    public void sceneUsers_shareWithAUserFoundByPhone() {
        Activity activity = Robolectric.buildActivity(ShareUsersActivity.class,
                new Intent().putExtra("sceneId", "S0001")).setup().get();
        CloudRule.waitFor("users", () -> count(activity, LIST) == 1);
        // 13900000002 has no nick, so the new row's name shows the phone number.
        search(activity, activity.findViewById(R.id.btn_add), "13900000002").getView().findViewById(R.id.btn_share).performClick();
        CloudRule.waitFor("share", () -> count(activity, LIST) == 2);
        assertEquals("13900000002", text(row(activity, LIST, 1, R.id.tv_name)));
    }

    /** No user with the number: the page invites to download the app, shared to WeChat. */
    @Test
    public void searchWithNoUser_invitesThroughWechat() {
        Activity activity = Robolectric.buildActivity(ShareUsersActivity.class,
                new Intent().putExtra("deviceId", "SWZJ0001")).setup().get();
        CloudRule.waitFor("users", () -> count(activity, LIST) == 1);
        // No account has 13911112222: the result page hides its success part and shows the failed
        // part with the invite button.
        View page = search(activity, activity.findViewById(R.id.btn_add), "13911112222").getView();
        assertEquals(View.GONE, page.findViewById(R.id.layout_result_success).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_result_failed).getVisibility());

        page.findViewById(R.id.btn_invite_download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_wechat).performClick();
        // Without WeChat installed, the share button only toasts. Installing a package of that
        // name into the shadow package manager makes the next try start a send intent aimed at it,
        // carrying the download text.
        assertEquals("还未安装微信", lastToast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        page.findViewById(R.id.btn_invite_download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_wechat).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("SmartHomeDownload"));
    }

    /** Own devices only; nothing chosen: a hint; chosen ones are shared at once and the screen closes. */
    @Test
    public void batchShare_ownDevicesChosen_sharedAtOnce() {
        Activity activity = Robolectric.buildActivity(ShareBatchActivity.class).setup().get();
        int own = 0;
        for (JSONObject device : cloudRule.cloud().state().devices.values()) {
            // Own devices are those whose relationFlag is "1"; only they are listed, so the shared
            // plug is absent.
            own += "1".equals(device.getString("relationFlag")) ? 1 : 0;
        }
        final int ownDevices = own;
        CloudRule.waitFor("devices", () -> count(activity, LIST) == ownDevices);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < own; i++) {
            names.add(text(row(activity, LIST, i, R.id.tv_name)));
        }
        assertTrue(!names.contains("小美的插座"));
        TitleView title = activity.findViewById(R.id.title_view);
        // Confirming with nothing chosen gives a hint toast and shares nothing.
        clickTitleRight(activity);
        assertEquals("请选择要分享的设备", lastToast());

        // Row clicks choose devices; the title's right text then opens the same phone search,
        // whose share button shares both at once and closes the screen.
        row(activity, LIST, names.indexOf("客厅灯"), 0).performClick();
        row(activity, LIST, names.indexOf("卧室窗帘"), 0).performClick();
        search(activity, title.getRightText(), "13900000002").getView().findViewById(R.id.btn_share).performClick();
        CloudRule.waitFor("share", activity::isFinishing);
        // For both ids the second entry of the share list, after the one already there, must carry
        // uId 100003; the device id serves as the assertion's message.
        for (String thingId : new String[]{"SWZJ0001", "ICWL0001"}) {
            AtomicReference<Object> shares = new AtomicReference<>();
            ShareApiUnit.getInstance().getDeviceShareUsers(thingId, CloudRule.<List<ShareUserBean>>listener(shares));
            CloudRule.waitFor("share users", () -> shares.get() != null);
            assertEquals(thingId, "100003", ((List<ShareUserBean>) shares.get()).get(1).uId);
        }
    }

    /** Clicks opener, types the phone number into the dialog it opens, waits for the result page. */
    private static Fragment search(Activity activity, View opener, String phone) {
        opener.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_content)).setText(phone);
        dialog.findViewById(R.id.btn_dialog_active).performClick();
        // The search answer is asynchronous: the result fragment is awaited, then looked up again
        // so the one returned has its view.
        CloudRule.waitFor("search result", () -> fragment(activity, ShareAddUserSearchFragment.class) != null);
        return fragment(activity, ShareAddUserSearchFragment.class);
    }

    private static Fragment fragment(Activity activity, Class<?> type) {
        // Returns the first fragment of the type whose view exists, or null; fragments without a
        // view are skipped so callers can read views at once. The activity must be a
        // FragmentActivity.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }
}
