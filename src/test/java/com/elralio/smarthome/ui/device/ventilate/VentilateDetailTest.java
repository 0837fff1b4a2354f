package com.elralio.smarthome.ui.device.ventilate;

import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.ClimateScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The ventilation screens against the stand-in cloud: the fan levels, the child lock and power go
 * out as commands and the screens follow the reports.
 */
@RunWith(RobolectricTestRunner.class)
public class VentilateDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void elsonic_levelThree_lockStopsTheLevels() {
        login(cloudRule);
        StandInCloud cloud = cloudRule.cloud();
        ElsonicVentilateDetailActivity screen = open(ElsonicVentilateDetailActivity.class, "FAEL0001");
        waitLoaded("FAEL0001");
        assertEquals(R.mipmap.icon_ac_fa_wind_level_bg_s, image(screen.findViewById(R.id.btn_level_2)));
        assertEquals("当前室温：26℃", text(screen, R.id.tv_temperature));
        assertEquals("室外温度：31℃", text(screen, R.id.tv_temperature_out));

        click(screen, R.id.btn_level_3);
        waitImage(screen, R.id.btn_level_3, R.mipmap.icon_ac_fa_wind_level_bg_s);
        assertEquals(R.mipmap.icon_ac_fa_wind_level_bg_n, image(screen.findViewById(R.id.btn_level_2)));
        click(screen, R.id.btn_lock);
        waitFor("levels locked", () -> !screen.findViewById(R.id.btn_level_1).isEnabled());
        click(screen, R.id.btn_level_1);
        assertEquals(3, reported(cloud, "FAEL0001", "WindSpeed"));
        assertEquals(1, reported(cloud, "FAEL0001", "ThingLock"));
        assertMoreOpens(screen, "FAEL0001");
    }

    @Test
    public void zh_levelTwo_powerOffDisablesTheLevels() {
        login(cloudRule);
        ZHVentilateDetailActivity screen = open(ZHVentilateDetailActivity.class, "ZHFA0001");
        waitLoaded("ZHFA0001");
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.tv_level_1)).getCurrentTextColor());

        click(screen, R.id.btn_level_2);
        waitImage(screen, R.id.btn_level_2, R.drawable.bg_round_rect_btn_solid);
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.tv_level_2)).getCurrentTextColor());
        assertEquals(0x80FFFFFF, ((TextView) screen.findViewById(R.id.tv_level_1)).getCurrentTextColor());
        click(screen, R.id.btn_power);
        waitFor("ZH ventilation off", () -> !screen.findViewById(R.id.btn_level_2).isEnabled());
        assertEquals(R.drawable.bg_round_rect_btn_hollow, image(screen.findViewById(R.id.btn_level_2)));
        assertEquals(0, reported(cloudRule.cloud(), "ZHFA0001", "PowerSwitch"));
        assertMoreOpens(screen, "ZHFA0001");
    }
}
