/*
 * Tests the gateway screens under Robolectric against the CloudRule's cloud. The child list has a
 * header row and one row per child. Bound children show an arrow and open their own detail screen.
 * Unbound ones show a bind button and can be deleted by swiping. Binding adds the device to the
 * app's cache and sets its relationFlag in the cloud, and a refused bind shows the cloud's message
 * and leaves the row unbound. children() is the shared wait that every test calls before touching
 * the list.
 */
package com.elralio.smarthome.ui.device.gateway;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.device.curtain.CurtainDetailActivity;
import com.elralio.smarthome.ui.device.heating.ZHHeatingDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elralio.smarthome.ui.device.ClimateScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gateways: their children, binding, opening and deleting one, the units the AC gateway registers. */
@RunWith(RobolectricTestRunner.class)
public class GatewayDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void gateway_childIsBound_opens_andAnotherIsDeletedBySwipe() {
        login(cloudRule);
        StandInCloud cloud = cloudRule.cloud();
        GatewayDetailActivity screen = open(GatewayDetailActivity.class, "GWZJ0001");
        // Three children mean five adapter items; row 0 is the header carrying the gateway id.
        RecyclerView list = children(screen, 3);
        assertEquals("网关ID:GWZJ0001", text(row(list, 0), R.id.tv_gateway_id));
        // A bound row shows its arrow.
        assertEquals(View.VISIBLE, row(list, "客厅窗帘").findViewById(R.id.iv_arrow).getVisibility());

        row(list, "阳台窗帘").findViewById(R.id.tv_bind).performClick();
        // The row counts as bound once its bind button is GONE and the device is in the app's
        // cache.
        waitFor("bound", () -> row(list, "阳台窗帘").findViewById(R.id.tv_bind).getVisibility() == View.GONE
                && cache().contains("ICDY0001"));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", cloud.state().devices.get("ICDY0001").getString("relationFlag"));
        // The newly bound row now opens the curtain detail screen like any bound child.
        row(list, "阳台窗帘").findViewById(R.id.item_content).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CurtainDetailActivity.class.getName(), intent.getComponent().getClassName());

        View unbound = row(list, "智能窗帘二代");
        // Swiping is turned off for bound rows; only the unbound row's SwipeLayout is opened,
        // without animation, to reach its delete button.
        assertFalse(((SwipeLayout) row(list, "客厅窗帘").findViewById(R.id.swipe)).isSwipeEnabled());
        ((SwipeLayout) unbound.findViewById(R.id.swipe)).open(false);
        unbound.findViewById(R.id.btn_delete).performClick();
        // The list drops to two children on screen; the cloud's unbound map is checked separately
        // because it may lag behind the screen.
        children(screen, 2);
        assertNull(row(list, "智能窗帘二代"));
        waitFor("deleted", () -> !cloud.state().unbound.containsKey("ICBT0002"));
        assertMoreOpens(screen, "GWZJ0001");
    }

    @Test
    public void acGateway_asksForItsUnits_registeredUnitJoinsTheList() {
        login(cloudRule);
        ACZHDetailActivity screen = open(ACZHDetailActivity.class, "ACZH0001");
        RecyclerView list = children(screen, 3);
        assertEquals(View.VISIBLE, row(list, "中央空调").findViewById(R.id.tv_bind).getVisibility());
        // The unbound central AC unit is registered in the cloud's unbound map by the time the
        // list shows it.
        assertTrue(cloudRule.cloud().state().unbound.containsKey("ZHAC0002"));
        // The screen keeps a loading dialog up while it asks for its units; the test waits for it
        // to close before clicking a row.
        waitFor("loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());

        row(list, "地暖").findViewById(R.id.item_content).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ZHHeatingDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertMoreOpens(screen, "ACZH0001");
    }

    @Test
    public void bindRefused_showsTheCloudsMessage_rowStaysUnbound() {
        login(cloudRule);
        GatewayDetailActivity screen = open(GatewayDetailActivity.class, "GWZJ0001");
        RecyclerView list = children(screen, 3);
        // the device left the gateway meanwhile
        synchronized (cloudRule.cloud().state()) {
            cloudRule.cloud().state().unbound.remove("ICDY0001");
        }
        row(list, "阳台窗帘").findViewById(R.id.tv_bind).performClick();
        // The bind fails because the device is gone, and the toast carries the cloud's own
        // message.
        waitFor("refusal", () -> "设备不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, row(list, "阳台窗帘").findViewById(R.id.tv_bind).getVisibility());
        assertFalse(cache().contains("ICDY0001"));
    }

    /** Waits until the screen lists that many children, the header showing their count. */
    static RecyclerView children(Activity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.rv_list);
        waitFor(count + " children", () -> list.getAdapter().getItemCount() == count + 2
                && row(list, count) != null && row(list, 0) != null && ("共" + count + "个设备").equals(text(row(list, 0), R.id.tv_count)));
        return list;
    }
}
