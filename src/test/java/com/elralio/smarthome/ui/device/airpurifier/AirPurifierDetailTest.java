/*
 * Tests the air purifier screen under Robolectric against the CloudRule's cloud. While the
 * purifier is off, readings are hidden and the fan button opens no dialog. After power on, the
 * readings appear, and the fan and the timer are each chosen from rows in the latest dialog's
 * layout_list. Each choice is first awaited on screen and then checked against the value the cloud
 * holds.
 */
package com.elralio.smarthome.ui.device.airpurifier;

import android.view.View;
import android.view.ViewGroup;

import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.elralio.smarthome.ui.device.ClimateScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The air purifier: power, then fan and timer picked in ListSelectDialog; the readings follow. */
@RunWith(RobolectricTestRunner.class)
public class AirPurifierDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void purifier_powerOn_fanAndTimerPickedInTheList_readingsShown() {
        login(cloudRule);
        AirPurifierDetailActivity screen = load(AirPurifierDetailActivity.class, "ENPS0001");
        // off: readings hidden, the fan opens no list
        assertEquals(R.mipmap.image_air_quality5, image(screen, R.id.iv_status));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_wind_value).getVisibility());
        click(screen, R.id.btn_wind);
        // Nothing has been shown yet, so a null latest dialog proves the fan click opened no list.
        assertNull(ShadowDialog.getLatestDialog());

        click(screen, R.id.btn_power);
        waitVisibility(screen, R.id.tv_wind_value, View.VISIBLE);
        assertEquals(R.mipmap.image_air_quality2, image(screen, R.id.iv_status));
        assertEquals("滤芯还剩80%", text(screen, R.id.tv_filter_status));
        assertEquals("低", text(screen, R.id.tv_wind_value));
        assertEquals("开", text(screen, R.id.tv_light_value));
        assertEquals("无", text(screen, R.id.tv_timer_value));

        // Row 1 is the high speed, which reaches the cloud as WindSpeed 2.
        pick(screen, R.id.btn_wind, 1);
        waitText(screen, R.id.tv_wind_value, "高");
        assertEquals(2, reported(cloudRule.cloud(), "ENPS0001", "WindSpeed"));
        // Row indexes do not equal the sent values: timer row 2 shows four hours and sends Timer
        // 3.
        pick(screen, R.id.btn_timer, 2);
        waitText(screen, R.id.tv_timer_value, "4小时");
        assertEquals(3, reported(cloudRule.cloud(), "ENPS0001", "Timer"));
        assertMoreOpens(screen, "ENPS0001");
    }

    /**
     * Relies on click showing the dialog synchronously, so that getLatestDialog returns this
     * dialog and not an earlier one.
     */
    private static void pick(AirPurifierDetailActivity screen, int control, int row) {
        click(screen, control);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_list)).getChildAt(row).performClick();
    }
}
