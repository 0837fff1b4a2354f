/*
 * Checks the test screen's two buttons: binding a device by id and type, and posting a local
 * notification. Binding goes through the cloud. A refusal shows as a toast, and a success shows
 * once the device appears in the app's device cache.
 */
package com.elralio.smarthome.ui.mine;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.cloud.AddEndpoints;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    private TestActivity screen;

    @Before
    public void loginAndOpen() {
        cloudRule.login();
        screen = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    /**
     * Fills in the id and type fields, then presses bind. The result arrives asynchronously, so
     * each caller polls.
     */
    private void bind(String id, String type) {
        ((EditText) screen.findViewById(R.id.et_device_id)).setText(id);
        ((EditText) screen.findViewById(R.id.et_device_type)).setText(type);
        screen.findViewById(R.id.btn_bind_device).performClick();
    }

    @Test
    public void bindById_unknownRefused_aWaitingOneJoinsTheCache() {
        // An unknown id is refused by the cloud with a toast.
        bind("NOPE0001", "GW_ZJ01");
        CloudRule.waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("设备不存在", ShadowToast.getTextOfLatestToast());

        bind("GWZJ0002", "GW_ZJ01");
        CloudRule.waitFor("in cache", () -> MainApplication.getApplication().getDeviceCache().contains("GWZJ0002"));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // A successful bind takes the device out of the cloud's factory map and puts it into the
        // app's cache.
        assertFalse(AddEndpoints.of(cloudRule.cloud()).factory.containsKey("GWZJ0002"));
    }

    @Test
    public void notification_posted() {
        screen.findViewById(R.id.btn_notification).performClick();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 2. Its text and the push channel must both exist
        // after the click.
        Notification posted = shadowOf(manager).getNotification(2);
        assertNotNull(posted);
        assertEquals("检测到门锁已被打开", shadowOf(posted).getContentText().toString());
        assertTrue(manager.getNotificationChannel("wozaismarthome_channel_push") != null);
    }
}
