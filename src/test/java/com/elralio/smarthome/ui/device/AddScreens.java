package com.elralio.smarthome.ui.device;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.zxing.QRCodeActivity;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the add-device tests share: opening an add flow with its type, the view of the page shown
 * (the pages below it keep theirs), scanning a QR code through the camera stand-in, the result
 * page, the latest dialog and a phone on Wi-Fi.
 */
final class AddScreens {
    private AddScreens() {
    }

    /**
     * Logs in and waits for the device list and the subscription to the account's messages. Frames
     * come only as the test lets time pass (await, pass): the loading dialog's animation asks for
     * one frame after another, and frames that came by themselves would run the clock on at each
     * idle until the dialog closes (a flow's timeouts would fall due at once).
     */
    static void login(final CloudRule rule) {
        ShadowChoreographer.setPaused(true);
        final String uId = rule.login().uId;
        Screens.waitForDevices("GWZJ0001");
        await("subscription to .../data",
                () -> rule.cloud().broker().hasSubscriber("biz/user/calvarex/" + uId + "/data"));
    }

    /** Runs what is due, and the next frame. */
    static void idle() {
        Screens.pass(16);
    }

    /** Waits up to 60 s for the condition while the main looper's clock runs on a frame at a time. */
    static void await(String what, final BooleanSupplier condition) {
        CloudRule.waitFor(what, () -> {
            idle();
            return condition.getAsBoolean();
        });
    }

    static <T extends Activity> T open(Class<T> screen, String type) {
        T activity = Robolectric.buildActivity(screen, new Intent().putExtra("type", type)).setup().get();
        idle();
        return activity;
    }

    /** The view with that id on the page shown, or null. */
    static View shown(Activity screen, int id) {
        return shown(screen.getWindow().getDecorView(), id);
    }

    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void tap(Activity screen, int id) {
        View view = shown(screen, id);
        assertNotNull("no view shown with id " + screen.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    /** Waits for the result page and gives its title ("添加成功", "添加失败" ...). */
    static String result(final Activity screen) {
        await("the result page", () -> shown(screen, R.id.tv_result) != null);
        return ((TextView) shown(screen, R.id.tv_result)).getText().toString();
    }

    /** result(), letting time pass meanwhile (for flows that try again after a while). */
    static String resultAfterRetries(final Activity screen) {
        CloudRule.waitFor("the result page", () -> {
            Screens.pass(500);
            return shown(screen, R.id.tv_result) != null;
        });
        return result(screen);
    }

    /**
     * The screen opened the scanner: the camera stand-in shows it a frame with the code, and the
     * scanner's answer goes back to the screen.
     */
    static void scan(final Activity screen, String content) throws WriterException {
        await("the scanner", () -> shadowOf(screen).peekNextStartedActivity() != null);
        scan(screen, shadowOf(screen).getNextStartedActivity(), content);
    }

    static void scan(Activity screen, Intent scan, String content) throws WriterException {
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class,
                new Intent(scan).putExtra(QRCodeActivity.EXTRA_FRAME, qrFrame(content))).setup().get();
        assertTrue("the scanner read the code", scanner.isFinishing());
        shadowOf(screen).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
    }

    private static Bitmap qrFrame(String content) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                pixels[y * 240 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap frame = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        frame.setPixels(pixels, 0, 240, 0, 0, 240, 240);
        return frame;
    }

    /** The text of the latest dialog while it shows, or null. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    static void tapDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /**
     * The phone is on the 2.4 GHz network "Home" at 127.0.0.1, whose DHCP gateway is 127.0.0.1 too,
     * and may read its name.
     */
    static void onWifi() throws UnknownHostException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setFrequency(2412);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }
}
