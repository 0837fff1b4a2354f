/*
 * Tests the EZVIZ camera against the CloudRule's cloud and the EzvizEndpoints attached to it. The
 * detail screen shows the device, goes landscape for full screen, switches to its offline layout
 * when a DeviceEvent arrives on the default EventBus, and its more page deletes the device from
 * the app's cache and from the cloud. EzvizApiUnit's getters and setters are called through call()
 * and listener(), which turn each asynchronous answer into one comparable value. A refused call
 * yields its code and message.
 */
package com.elralio.smarthome.ui.device.ezviz;

import android.app.Dialog;
import android.content.pm.ActivityInfo;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.EzvizEndpoints;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.EzvizApiUnit;
import com.elralio.smarthome.support.api.bean.ezviz.EzvizDeviceCommonStatusBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static com.elralio.smarthome.ui.device.lechange.Cameras.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The EZVIZ camera, from the device the app fetched from the stand-in cloud: its detail
 * screen and more page, and its settings through EzvizApiUnit against the stand-in's EZVIZ API.
 */
@RunWith(RobolectricTestRunner.class)
public class EzvizScreensTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    /**
     * The EZVIZ side's device records, read directly to check what the setters changed.
     */
    private EzvizEndpoints ezviz;

    @Before
    public void signIn() {
        // The endpoints are taken from the cloud before login so they are in place for whatever
        // login triggers.
        ezviz = EzvizEndpoints.of(cloudRule.cloud());
        login(cloudRule);
    }

    /** What the call gave its listener: the switch's enable, the bean, or "onFail code msg". */
    private static Object call(Consumer<AtomicReference<Object>> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(result);
        CloudRule.waitFor("the answer", () -> result.get() != null);
        return result.get() instanceof EzvizDeviceCommonStatusBean ? ((EzvizDeviceCommonStatusBean) result.get()).enable : result.get();
    }

    /**
     * Maps every outcome to a non-null value, because call() waits for exactly that.
     */
    private static <T> CommonApiListener<T> listener(final AtomicReference<Object> result) {
        return new CommonApiListener<T>() {
            @Override
            public void onSuccess(T bean) {
                // A success with no bean becomes "ok"; otherwise a null would leave call() waiting
                // until its timeout.
                result.set(bean == null ? "ok" : bean);
            }

            @Override
            public void onFail(int code, String msg) {
                // A failure becomes a string, e.g. code 20002 with its message becomes "onFail
                // 20002 " followed by that message.
                result.set("onFail " + code + " " + msg);
            }
        };
    }

    @Test
    public void detailShowsTheDeviceAndItsMorePageDeletesIt() {
        EzvizDetailActivity screen = open(EzvizDetailActivity.class, "CMHK0001");
        assertEquals("门口摄像头", text(screen, R.id.tv_title));
        assertTrue(shown(screen, R.id.layout_device));
        screen.findViewById(R.id.btn_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());

        // the device going offline, as the device list tells it
        Device device = cache().get("CMHK0001");
        // Status 0 on the cached device, posted as a DeviceEvent of type 1, is what moves the
        // screen to its offline layout, with no call to the cloud.
        device.status = 0;
        EventBus.getDefault().post(new DeviceEvent(1, device));
        assertTrue(shown(screen, R.id.layout_offline));
        assertFalse(shown(screen, R.id.layout_device));

        EzvizMoreActivity more = more(screen, EzvizMoreActivity.class);
        assertEquals("门口摄像头", text(more, R.id.tv_device_name));
        more.findViewById(R.id.btn_delete_device).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_dialog_active).performClick();
        // Waits on the app's cache first; the cloud check after it shows the removal reached the
        // server side too.
        CloudRule.waitFor("the device gone", () -> !cache().contains("CMHK0001"));
        assertFalse(cloudRule.cloud().state().devices.containsKey("CMHK0001"));
        // Gives the finish calls time to run before both screens are expected to be finishing.
        Screens.pass(100);
        assertTrue(more.isFinishing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsThroughEzvizApiUnit() {
        EzvizApiUnit api = EzvizApiUnit.getInstance();
        // The light starts on (1); setting 0 returns no bean, so "ok", and a second read confirms
        // the change.
        assertEquals(1, call(r -> api.getLightStatus("CMHK0001", listener(r))));
        assertEquals("ok", call(r -> api.setLightStatus("CMHK0001", 0, listener(r))));
        assertEquals(0, call(r -> api.getLightStatus("CMHK0001", listener(r))));
        call(r -> api.setDefenceStatus("CMHK0001", 1, listener(r)));
        call(r -> api.setReverseStatus("CMHK0001", 1, 2, listener(r)));
        JSONObject device = ezviz.devices.get("CMHK0001");
        // The three stored values are joined to check them in one assertion: light 0, defence 1
        // and mirror 2 from setReverseStatus.
        assertEquals("0|1|2", device.getIntValue("light") + "|" + device.getIntValue("defence") + "|" + device.getIntValue("mirror"));

        // refused by EZVIZ: its code and message; no EZVIZ token once the app's sign-in is gone
        assertEquals("onFail 20002 设备不存在", call(r -> api.getCoverCameraStatus("CMHK9999", listener(r))));
        // Clearing the cloud's sign-in tokens makes the next EZVIZ call fail with 20005.
        cloudRule.cloud().state().tokens.clear();
        assertEquals("onFail 20005 登录已失效，请重新登录", call(r -> api.setVoiceGuideStatus("CMHK0001", 0, listener(r))));
        // The refused voice change left the stored value at 1.
        assertEquals(1, device.getIntValue("voice"));
    }
}
