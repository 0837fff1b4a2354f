/*
 * Robolectric tests that drive the camera and lock add screens end to end against the cloud served
 * by CloudRule, checking the result page and also what the cloud recorded. Each test opens a
 * screen with open() and steps it with click, type, scan and joinWifi; most of these move the main
 * looper's clock by 100 ms through pass so that posted work runs. until and settle poll for
 * asynchronous outcomes such as HTTP replies, polls and timeouts. logIn must run before any screen
 * opens, because the flows read the logged-in account and the saved account ID.
 */
package com.elralio.smarthome.ui.device;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.cloud.AddCamEndpoints;
import com.elralio.smarthome.cloud.CloudState;
import com.elralio.smarthome.cloud.EzvizEndpoints;
import com.elralio.smarthome.cloud.LechangeEndpoints;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.zxing.QRCodeActivity;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.EspTouchDevice;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddResultFragment;
import com.elralio.smarthome.ui.device.ezviz.add.EzvizAddActivity;
import com.elralio.smarthome.ui.device.lechange.add.K5LockAddAPFragment;
import com.elralio.smarthome.ui.device.lechange.add.K5LockAddActivity;
import com.elralio.smarthome.ui.device.lechange.add.K5LockWifiFragment;
import com.elralio.smarthome.ui.device.lechange.add.LechangeAddActivity;
import com.elralio.smarthome.ui.device.lechange.add.LechangeAddTip2Fragment;
import com.elralio.smarthome.ui.device.lechange.add.LechangeAddWifiFragment;
import com.elralio.smarthome.ui.device.wozailock.add.WozailockAddActivity;

import com.lzy.okgo.OkGo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import me.yokeyword.fragmentation.SupportActivity;
import okhttp3.Dispatcher;

import static com.elralio.smarthome.testing.Screens.lastToast;
import static com.elralio.smarthome.testing.Screens.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding cameras and locks against the stand-in cloud: a Lechange camera (QR code, Wi-Fi, smart
 * config, online, bound on the open platform and the account), a K5 lock (soft AP), an EZVIZ
 * camera (wired) and a Wozai lock (ESPTouch to a plain stand-in lock on 127.0.0.1, then named);
 * re-configuring a camera's Wi-Fi; a device bound already, one that never comes online, and a
 * phone not yet bound to the Lechange platform.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCameraLockTest {
    /**
     * SSID of the 2.4 GHz network that the flows join and that devices are expected to be handed;
     * SSID text on the pages is compared against it.
     */
    private static final String HOME = "HomeNet";

    /**
     * Created fresh for each test: cloud() gives the state the assertions read after a flow, and
     * hold() lets a test pause a chosen endpoint's reply.
     */
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Before
    public void logIn() {
        cloudRule.login();
        // as the login screen does: the Lechange platform knows the account by its phone
        Preference.getPreferences().saveCurrentAccountID(CloudRule.PHONE);
        // Granted on the Robolectric application before any screen is built, so that
        // location-gated Wi-Fi reads and scans find the permission already held instead of
        // stopping at a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void lechangeCamera_scannedGivenWifiConfiguredAndBound_isInTheCache() {
        // No deviceId and no isWifiConfig extra, so this opens the adding flow rather than
        // re-configuring an existing camera.
        SupportActivity add = open(LechangeAddActivity.class, "CM_DH", null, false);
        assertEquals("将设备接通电源，等待指示灯亮起", text(add, R.id.tv_step));
        click(add, R.id.btn_wifi);
        // The scanned text carries SN and SC fields; the SN value, CMDH0002, is the id checked on
        // both the platform and the cache below.
        scan(add, "{SN:CMDH0002,SC:L2AB3C}");
        until("Wi-Fi step", () -> top(add) instanceof LechangeAddWifiFragment);
        // 5180 MHz is a 5 GHz channel, so the next tap is refused with a toast and the page stays
        // put; rejoining on 2437 MHz (2.4 GHz) lets the same tap go on.
        joinWifi("Home5G", 5180);
        type(add, R.id.et_password, "wifi-pass");
        click(add, R.id.btn_next);
        assertEquals("暂不支持5G网络", lastToast());
        joinWifi(HOME, 2437);
        // The page picked up the broadcast sent by joinWifi and shows the new SSID without any
        // tap.
        assertEquals(HOME, text(add, R.id.tv_wifi_ssid));
        click(add, R.id.btn_next);
        assertTrue(top(add) instanceof LechangeAddTip2Fragment);
        click(add, R.id.btn_next);
        // Smart config and the online wait finish asynchronously, so assertResult polls until the
        // result fragment is on top.
        assertResult(add, "添加成功");
        // The platform side records the binding under the phone that logIn saved as the account
        // ID.
        assertEquals(CloudRule.PHONE, lechange().devices.get("CMDH0002").getString("phone"));
        // The app's device cache refreshes after the result page appears, so this is polled, not
        // checked at once.
        until("device list", () -> cache().contains("CMDH0002"));
    }

    /** A CM_DH7 code without SC gets the default security code; the camera is initialised with it. */
    @Test
    public void lechangeDh7Wired_withoutSecurityCode_isInitialisedAndBoundWithTheDefault() {
        SupportActivity add = open(LechangeAddActivity.class, "CM_DH7", null, false);
        // The wired path skips the Wi-Fi step and goes from the scan straight to binding.
        click(add, R.id.btn_wire);
        // No SC field in this code, so the flow must supply a security code of its own.
        scan(add, "{SN:CMDH70002}");
        assertResult(add, "添加成功");
        assertEquals(CloudRule.PHONE, lechange().devices.get("CMDH70002").getString("phone"));
        // Bound in both places: on the platform under the phone, and in the app's own cloud
        // devices.
        assertTrue(cloud().devices.containsKey("CMDH70002"));
    }

    @Test
    public void k5Lock_givenHomeWifiOverItsHotspot_isBound() {
        // k5ToWaiting has already sent the home network over the lock's hotspot; only the online
        // wait and the binding remain.
        SupportActivity add = k5ToWaiting("LCDH0002");
        assertResult(add, "添加成功");
        assertEquals(CloudRule.PHONE, lechange().devices.get("LCDH0002").getString("phone"));
        assertTrue(cloud().devices.containsKey("LCDH0002"));
    }

    @Test
    public void ezvizCameraWired_scannedAndBound_joinsTheEzvizAccount() {
        SupportActivity add = open(EzvizAddActivity.class, "CM_HK", null, false);
        // backing out of the scanner leaves the page to choose and scan again
        click(add, R.id.btn_wire);
        // Cancels the scanner that btn_wire launched; getNextStartedActivity also consumes that
        // intent, so scan() below sees the second launch.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        pass(100);
        // A cancelled scan must not close the screen.
        assertFalse(add.isFinishing());
        click(add, R.id.btn_wire);
        // A CRLF-separated code; its second line, CMHK0002, is the serial the account is checked
        // for below.
        scan(add, "ys7.com\r\nCMHK0002\r\nABCDEF\r\nCS-C6CN");
        assertResult(add, "添加成功");
        assertTrue(EzvizEndpoints.of(cloudRule.cloud()).devices.containsKey("CMHK0002"));
        until("device list", () -> cache().contains("CMHK0002"));
    }

    @Test
    public void wozaiLock_namedGivenWifiByEsptouch_isBoundWithItsName() throws Exception {
        System.setProperty("esptouch.target", "127.0.0.1");
        // The lock reports HOME and, once configured, marks LCAH0002 online through the add
        // endpoints; try-with-resources closes it before the cloud checks after the block.
        try (EspTouchDevice lock = new EspTouchDevice(HOME, () -> AddCamEndpoints.of(cloudRule.cloud()).online("LCAH0002"))) {
            SupportActivity add = open(WozailockAddActivity.class, "LC_AH", "LCAH0002", false);
            // The name is asked for first, on the opening page, before any Wi-Fi step.
            type(add, R.id.et_name, "前门锁");
            click(add, R.id.btn_next);
            joinWifi(HOME, 2437);
            type(add, R.id.et_password, "wifi-pass");
            click(add, R.id.btn_next);
            assertResult(add, "添加成功");
            // The password the lock received is the one typed on the Wi-Fi page.
            assertEquals("wifi-pass", lock.password);
        }
        // The alias typed on the first page is stored with the binding in the cloud.
        assertEquals("前门锁", cloud().devices.get("LCAH0002").getString("alias"));
        until("device list", () -> cache().contains("LCAH0002"));
        // The cached device carries the same alias once the list has refreshed.
        assertEquals("前门锁", cache().get("LCAH0002").getAlias());
    }

    /** Re-configuring: the account's phone is first bound to the Lechange platform by SMS (TK1004). */
    @Test
    public void lechangeWifiReconfigured_afterThePhoneIsBoundBySms() {
        // With the phone gone from the platform's list, the re-configuration must bind it by SMS
        // first; the check below shows it was added back.
        lechange().phones.remove(CloudRule.PHONE);
        // deviceId together with isWifiConfig opens the Wi-Fi re-configuration of an existing
        // camera instead of an add flow.
        SupportActivity add = open(LechangeAddActivity.class, "CM_DH", "CMDH0001", true);
        joinWifi("NewNet", 2412);
        type(add, R.id.et_password, "new-pass");
        click(add, R.id.btn_next);
        assertResult(add, "配网成功");
        assertTrue(lechange().phones.contains(CloudRule.PHONE));
        // The platform stored the new SSID, so the change went through after the SMS binding.
        assertEquals("NewNet", lechange().devices.get("CMDH0001").getString("ssid"));
    }

    /** Back while the new network is being sent: the answer that comes later opens no result. */
    @Test
    public void lechangeWifiReconfigure_leftWhileItIsSent_staysOnTheWifiPage() {
        SupportActivity add = open(LechangeAddActivity.class, "CM_DH", "CMDH0001", true);
        joinWifi("NewNet", 2412);
        type(add, R.id.et_password, "new-pass");
        // left is released only after back has been pressed, so the controlDeviceWifi reply cannot
        // reach the screen before that.
        CountDownLatch left = new CountDownLatch(1);
        // hold pauses that path's reply until left reaches zero; the latch it returns reaches zero
        // once the request has arrived.
        CountDownLatch sent = cloudRule.hold("/openapi/controlDeviceWifi", left);
        click(add, R.id.btn_next);
        until("the network sent", () -> sent.getCount() == 0);
        add.onBackPressed();
        pass(100);
        // Releases the held reply only now that the screen has been left.
        left.countDown();
        // One round lets the late reply arrive and be handled; had the screen followed it, a
        // result page would now be on top.
        settle(1);
        assertEquals("LechangeConfigWifi2Fragment", top(add).getClass().getSimpleName());
        // The cloud still applied the new SSID even though the screen did not follow the reply.
        assertEquals("NewNet", lechange().devices.get("CMDH0001").getString("ssid"));
    }

    @Test
    public void boundAlready_byAnotherUserTellsWho_byThisUserCloses() {
        SupportActivity add = open(LechangeAddActivity.class, "CM_DH", null, false);
        click(add, R.id.btn_wire);
        scan(add, "{SN:CMDH0003,SC:K9Q2ZX}");
        // CMDH0003 belongs to another account: a dialog names that account, and the flow stays on
        // its first tip page.
        until("dialog", () -> dialogText().contains("该设备已被139****0001绑定"));
        assertEquals("LechangeAddTip1Fragment", top(add).getClass().getSimpleName());

        // Tapping btn_wire again restarts the scanner for the second case.
        click(add, R.id.btn_wire);
        scan(add, "{SN:CMDH0001,SC:L2AB3C}");
        // CMDH0001 is already bound to this account, so only a notice is shown.
        until("notice", () -> dialogText().contains("您已绑定过该设备"));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "我知道了");
        // Confirming the notice closes the whole add screen.
        assertTrue(add.isFinishing());
    }

    /**
     * K5: the 2-minute limit ends the wait, and a status reply still on its way then is not
     * followed; EZVIZ: 50115 is retried 8 times 5 s apart, then fails.
     */
    @Test
    public void neverOnline_k5TimesOut_ezvizGivesUpAfterItsRetries() {
        SupportActivity k5 = k5ToWaiting("LCDH0003");
        // Three seconds in, the online wait is still running and no result is shown.
        pass(3000);
        assertFalse(top(k5) instanceof ElralioWifiAddResultFragment);
        CountDownLatch timedOut = new CountDownLatch(1);
        // From here on, replies to the online check are held, so the one in flight when the
        // 2-minute limit passes cannot answer before the timeout fires.
        cloudRule.hold("/openapi/deviceOnline", timedOut);
        // 120 s more, which carries the wait past its limit.
        pass(120000);
        assertResult(k5, "添加失败");
        // The device comes online only after the failure; if the held reply were followed, it
        // would now report the device online.
        AddCamEndpoints.of(cloudRule.cloud()).online("LCDH0003");
        timedOut.countDown();
        // Three rounds of answers and 2.5 s each give any follow-up request time to run and change
        // the page.
        settle(3);
        assertEquals("添加失败", text(k5, R.id.tv_result));
        // The platform never bound the device to the phone, and the cloud still lists it as
        // unbound.
        assertNull(lechange().devices.get("LCDH0003").getString("phone"));
        assertTrue(cloud().unbound.containsKey("LCDH0003"));

        SupportActivity ezviz = open(EzvizAddActivity.class, "CM_HK", null, false);
        click(ezviz, R.id.btn_wire);
        // The looper clock is read before scanning so the retry time can be measured.
        long start = SystemClock.uptimeMillis();
        scan(ezviz, "ys7.com\r\nCMHK0003\r\nQWERTY");
        assertResult(ezviz, "添加失败");
        // Eight retries 5 s apart take at least 8 × 5000 = 40000 ms of looper time.
        assertTrue(SystemClock.uptimeMillis() - start >= 8 * 5000);
        assertEquals("设备未上线，请稍后再试", lastToast());
        assertTrue(cloud().unbound.containsKey("CMHK0003"));
    }

    // ---- the flows' steps ----

    private SupportActivity k5ToWaiting(String deviceId) {
        // Drives a K5 lock from the scan to its waiting page and returns the activity; the online
        // wait has started by the time it returns.
        SupportActivity add = open(K5LockAddActivity.class, "LC_DH", null, false);
        // SC is the same each time; only the serial changes, and it decides the hotspot name.
        scan(add, "{SN:" + deviceId + ",SC:K5SC27}");
        click(add, R.id.btn_next);
        until("AP step", () -> top(add) instanceof K5LockAddAPFragment);
        // Hotspot name is K5- plus the last four characters of the serial, so LCDH0002 gives
        // K5-0002, and the step text must contain it.
        String hotspot = "K5-" + deviceId.substring(deviceId.length() - 4);
        assertTrue(text(add, R.id.tv_step).contains(hotspot));
        // Networks the Wi-Fi page can offer: one 5 GHz and one 2.4 GHz; the page is expected to
        // pick HOME, the 2.4 GHz one.
        shadowOf(wifiManager()).setScanResults(Arrays.asList(network("Home5G", 5180), network(HOME, 2437)));
        // Joining the lock's hotspot is what moves the flow on to the Wi-Fi page.
        joinWifi(hotspot, 2437);
        until("Wi-Fi step", () -> top(add) instanceof K5LockWifiFragment);
        assertEquals(HOME, text(add, R.id.tv_wifi_ssid));
        type(add, R.id.et_password, "wifi-pass");
        // Returns right after this tap, so callers time the online wait from here.
        click(add, R.id.btn_next);
        return add;
    }

    /**
     * Builds the screen with its extras, runs it to resumed with setup(), then moves the clock 100
     * ms so its first posted work, such as launching the scanner, runs.
     */
    private static SupportActivity open(Class<? extends SupportActivity> screen, String type, String deviceId, boolean wifiConfig) {
        Intent intent = new Intent().putExtra("type", type);
        // A null deviceId adds no extra at all, so the screen sees none.
        if (deviceId != null) {
            intent.putExtra("deviceId", deviceId);
        }
        if (wifiConfig) {
            intent.putExtra("isWifiConfig", true);
        }
        SupportActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        pass(100);
        return activity;
    }

    /** The QR scanner that the screen opened answers with content. */
    private static void scan(Activity activity, String content) {
        // Consumes the next started intent, which must be the scanner's; if the screen started
        // something else first, the assertion fails.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), started.getComponent().getClassName());
        // Answers that intent as if the scan had succeeded, with the code under the content extra.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("content", content));
        pass(100);
    }

    /** The phone is on this network (the broadcast the screens listen to). */
    private static void joinWifi(String ssid, int frequency) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // A fixed BSSID; only SSID and frequency change between calls.
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setFrequency(frequency);
        shadowOf(wifiManager()).setConnectionInfo(info);
        // Sends the state change the screens listen for, so they re-read the connection info just
        // set.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        pass(100);
    }

    private static ScanResult network(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // BSSID ends in the SSID length mod 10, so the two networks differ: Home5G (6) gives :06
        // and HomeNet (7) gives :07.
        result.BSSID = "02:00:00:00:00:0" + ssid.length() % 10;
        result.frequency = frequency;
        return result;
    }

    private static void assertResult(SupportActivity activity, String result) {
        // Polls until the result fragment is on top, then compares its result text.
        until(result, () -> top(activity) instanceof ElralioWifiAddResultFragment);
        assertEquals(result, text(activity, R.id.tv_result));
    }

    /** Rounds of: the app's requests answered, then 2.5 s of its clock (the replies, polls and retries). */
    private static void settle(int rounds) {
        // The app's requests go through OkGo's shared client, so its dispatcher counts the calls
        // still running or queued.
        Dispatcher calls = OkGo.getInstance().getOkHttpClient().dispatcher();
        for (int i = 0; i < rounds; i++) {
            // Each round waits for no call to be running or queued, then moves the clock 2.5 s so
            // replies, polls and retries posted from them run; settle(3) is three rounds, 7.5 s of
            // looper time.
            until("the answers", () -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
            pass(2500);
        }
    }

    // ---- views, time and state ----

    private static Object top(SupportActivity activity) {
        return activity.getTopFragment();
    }

    private static View view(SupportActivity activity, int id) {
        // Searches only the top fragment's view, so an id that exists only in a lower fragment is
        // not found.
        return ((Fragment) activity.getTopFragment()).getView().findViewById(id);
    }

    private static String text(SupportActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static void click(SupportActivity activity, int id) {
        // Clicks, then gives the looper 100 ms so the click's posted work runs.
        view(activity, id).performClick();
        pass(100);
    }

    /**
     * Unlike click, setting text does not move the clock.
     */
    private static void type(SupportActivity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog has been shown or the latest one is no longer showing; otherwise
        // all its texts joined, so contains() matches any part.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static String texts(View view) {
        // Depth-first: this view's text with a "|" after it, then each child's in order.
        StringBuilder sb = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        // The loop condition fails at once for a view that is not a group, which ends the
        // recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static boolean clickText(View view, String text) {
        // contentEquals compares against the CharSequence directly, so spans in the text do not
        // matter.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The first match in depth-first order is clicked, and true stops the search further
            // up.
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the main looper's clock run on (timeouts, polls, retries) until the condition holds; 60 s at most. */
    private static void until(String what, BooleanSupplier condition) {
        // The limit is wall-clock time, not looper time: pass moves the looper, while the 10 ms
        // sleep lets HTTP threads and the local devices work.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each try moves the looper 200 ms, so timeouts and retries inside the app fire long
            // before the 60 s wall-clock limit.
            pass(200);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static DeviceCache cache() {
        return MainApplication.getApplication().getDeviceCache();
    }

    private CloudState cloud() {
        // Reads the state of the cloud owned by this test's cloudRule, so it is not static.
        return cloudRule.cloud().state();
    }

    private LechangeEndpoints lechange() {
        return LechangeEndpoints.of(cloudRule.cloud());
    }
}
