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

/**
 * The curtains against the stand-in cloud: open, pause, close and the position go out as commands
 * and the screen follows the reports; the two-way switch addresses the way its tab selects.
 */
@RunWith(RobolectricTestRunner.class)
public class CurtainDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void curtain_openPauseClose_positionFromTheSlider() {
        login(cloudRule);
        StandInCloud cloud = cloudRule.cloud();
        CurtainDetailActivity screen = open(CurtainDetailActivity.class, "ICWL0001");
        waitLoaded("ICWL0001");
        assertEquals("100%", text(screen, R.id.tv_progress));

        click(screen, R.id.btn_open);
        waitReported(cloud, "ICWL0001", "OperationMode", 1);
        click(screen, R.id.btn_pause);
        waitReported(cloud, "ICWL0001", "OperationMode", 2);
        SeekBar seekBar = screen.findViewById(R.id.seekBar);
        seekBar.setProgress(40);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitText(screen, R.id.tv_progress, "40%");
        assertEquals(40, reported(cloud, "ICWL0001", "Position"));
        click(screen, R.id.btn_close);
        waitReported(cloud, "ICWL0001", "OperationMode", 0);
        assertEquals("40%", text(screen, R.id.tv_progress));
        assertMoreOpens(screen, "ICWL0001");

        // the WL2 curtain has no position
        CurtainWL2DetailActivity wl2 = open(CurtainWL2DetailActivity.class, "ICWL2001");
        waitLoaded("ICWL2001");
        assertEquals(View.GONE, wl2.findViewById(R.id.layout_progress).getVisibility());
        assertEquals(View.GONE, wl2.findViewById(R.id.seekBar).getVisibility());
        click(wl2, R.id.btn_open);
        waitReported(cloud, "ICWL2001", "OperationMode", 1);
        assertMoreOpens(wl2, "ICWL2001");
    }

    @Test
    public void twoWaySwitch_secondTabCommandsTheSecondWay() {
        login(cloudRule);
        StandInCloud cloud = cloudRule.cloud();
        TwoWayCurtainSwitchDetailActivity screen = open(TwoWayCurtainSwitchDetailActivity.class, "ICLG0001");
        waitLoaded("ICLG0001");
        click(screen, R.id.btn_open);
        waitReported(cloud, "ICLG0001", "OperationMode", 1);

        click(screen, R.id.tab_way2);
        click(screen, R.id.btn_close);
        waitReported(cloud, "ICLG0001", "OperationMode_2", 0);
        click(screen, R.id.btn_pause);
        waitReported(cloud, "ICLG0001", "OperationMode_2", 2);
        assertEquals(1, reported(cloud, "ICLG0001", "OperationMode"));
        // the screen shows 100% whatever the way reports
        assertEquals("100%", text(screen, R.id.tv_progress));
        assertMoreOpens(screen, "ICLG0001");
    }
}
