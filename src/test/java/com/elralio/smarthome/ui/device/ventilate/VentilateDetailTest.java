/*
 * Drives two ventilation detail screens through the static helpers of ClimateScreens, using the
 * cloud held by CloudRule. Each test logs in, loads a screen for one device id, clicks its buttons
 * and then waits for the images or enabled states that the device reports bring back. The first
 * test checks three things: level highlighting, that the child lock disables the level buttons,
 * and that the reported WindSpeed ignores a click made while locked. The second test checks level
 * highlighting by text colour and that power off disables the level buttons and hollows them.
 */
package com.elralio.smarthome.ui.device.ventilate;

import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.ClimateScreens.*;
import static org.junit.Assert.assertEquals;

/** Ventilation: fan levels, child lock and power go out and the screens follow the reports. */
@RunWith(RobolectricTestRunner.class)
public class VentilateDetailTest {
    /**
     * The rule supplies the cloud that login, load and reported work against.
     */
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void elsonic_levelThree_lockStopsTheLevels() {
        login(cloudRule);
        ElsonicVentilateDetailActivity screen = load(ElsonicVentilateDetailActivity.class, "FAEL0001");
        assertEquals("室外温度：31℃", text(screen, R.id.tv_temperature_out));
        click(screen, R.id.btn_level_3);
        // The highlight changes only after the cloud reports the new level, so the test polls for
        // the image rather than checking at once.
        waitImage(screen, R.id.btn_level_3, R.mipmap.icon_ac_fa_wind_level_bg_s);
        assertEquals(R.mipmap.icon_ac_fa_wind_level_bg_n, image(screen, R.id.btn_level_2));
        click(screen, R.id.btn_lock);
        // The level buttons go disabled only once the lock report arrives, so this click on level
        // 1 lands on a disabled button.
        waitFor("locked", () -> !screen.findViewById(R.id.btn_level_1).isEnabled());
        click(screen, R.id.btn_level_1);
        click(screen, R.id.btn_lock);
        waitImage(screen, R.id.btn_lock, R.mipmap.icon_lock_device_n);
        // This stays 3 from the level 3 click because the level 1 click came while the buttons
        // were locked.
        assertEquals(3, reported(cloudRule.cloud(), "FAEL0001", "WindSpeed"));
        assertMoreOpens(screen, "FAEL0001");
    }

    @Test
    public void zh_levelTwo_powerOffDisablesTheLevels() {
        login(cloudRule);
        ZHVentilateDetailActivity screen = load(ZHVentilateDetailActivity.class, "ZHFA0001");
        click(screen, R.id.btn_level_2);
        waitImage(screen, R.id.btn_level_2, R.drawable.bg_round_rect_btn_solid);
        // The selected level's text is opaque white, 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.tv_level_2)).getCurrentTextColor());
        // An unselected level's text is the same white at alpha 0x80, which is 128 of 255, about
        // half transparent.
        assertEquals(0x80FFFFFF, ((TextView) screen.findViewById(R.id.tv_level_1)).getCurrentTextColor());
        click(screen, R.id.btn_power);
        waitFor("off", () -> !screen.findViewById(R.id.btn_level_2).isEnabled());
        assertEquals(R.drawable.bg_round_rect_btn_hollow, image(screen, R.id.btn_level_2));
        assertMoreOpens(screen, "ZHFA0001");
    }
}
