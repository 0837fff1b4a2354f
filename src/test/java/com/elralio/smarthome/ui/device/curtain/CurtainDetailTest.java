/*
 * Tests the curtain screens and the two-way curtain switch under Robolectric against the
 * CloudRule's cloud. Open, pause and close send OperationMode 1, 2 and 0, and the slider sends
 * Position when the finger is lifted. The second-generation curtain hides its progress row. The
 * two-way switch sends its commands to OperationMode_2 once its second tab is selected, and leaves
 * the first way's value alone.
 */
package com.elralio.smarthome.ui.device.curtain;

import android.view.View;
import android.widget.SeekBar;

import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.ClimateScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Curtains: open, pause, close and position go out; the two-way switch commands its tab's way. */
@RunWith(RobolectricTestRunner.class)
public class CurtainDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void curtain_openPauseClose_positionFromTheSlider() {
        login(cloudRule);
        StandInCloud cloud = cloudRule.cloud();
        CurtainDetailActivity screen = load(CurtainDetailActivity.class, "ICWL0001");
        // Starts at the cloud's reported position of 100%.
        assertEquals("100%", text(screen, R.id.tv_progress));
        click(screen, R.id.btn_open);
        waitReported(cloud, "ICWL0001", "OperationMode", 1);
        click(screen, R.id.btn_pause);
        waitReported(cloud, "ICWL0001", "OperationMode", 2);
        SeekBar seekBar = screen.findViewById(R.id.seekBar);
        // setProgress alone does not fire onStopTrackingTouch, so the listener is called by hand
        // to stand for the finger being lifted, which is when the screen sends Position.
        seekBar.setProgress(40);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitText(screen, R.id.tv_progress, "40%");
        assertEquals(40, reported(cloud, "ICWL0001", "Position"));
        click(screen, R.id.btn_close);
        waitReported(cloud, "ICWL0001", "OperationMode", 0);
        assertMoreOpens(screen, "ICWL0001");

        // A second screen is loaded in the same test and cloud; its layout_progress is GONE, so it
        // offers no slider.
        CurtainWL2DetailActivity wl2 = load(CurtainWL2DetailActivity.class, "ICWL2001");
        assertEquals(View.GONE, wl2.findViewById(R.id.layout_progress).getVisibility());
        click(wl2, R.id.btn_open);
        waitReported(cloud, "ICWL2001", "OperationMode", 1);
        assertMoreOpens(wl2, "ICWL2001");
    }

    @Test
    public void twoWaySwitch_secondTabCommandsTheSecondWay() {
        login(cloudRule);
        StandInCloud cloud = cloudRule.cloud();
        TwoWayCurtainSwitchDetailActivity screen = load(TwoWayCurtainSwitchDetailActivity.class, "ICLG0001");
        click(screen, R.id.btn_open);
        waitReported(cloud, "ICLG0001", "OperationMode", 1);
        // Selecting the second tab changes which property the same buttons write.
        click(screen, R.id.tab_way2);
        click(screen, R.id.btn_close);
        waitReported(cloud, "ICLG0001", "OperationMode_2", 0);
        click(screen, R.id.btn_pause);
        waitReported(cloud, "ICLG0001", "OperationMode_2", 2);
        // The first way still holds the 1 from before the tab switch, so second-way commands did
        // not leak into it.
        assertEquals(1, reported(cloud, "ICLG0001", "OperationMode"));
        assertEquals("100%", text(screen, R.id.tv_progress)); // shown fixed
        assertMoreOpens(screen, "ICLG0001");
    }
}
