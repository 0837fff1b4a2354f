/*
 * Drives three air-conditioner detail screens under Robolectric against the StandInCloud that
 * CloudRule supplies. Each test logs in, opens one device's screen, clicks its controls, then
 * waits for the text, image or visibility the screen shows and for the value reported() reads back
 * from the cloud. The login, load, open, openById, click, wait and assertMoreOpens helpers come
 * from ClimateScreens. press and state reach the Samsung views that are only found by tag or by
 * row name. Every click's effect is awaited before the next click, so each assertion sees the
 * state the earlier steps left behind.
 */
package com.elralio.smarthome.ui.device.airconditioner;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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

/** The air conditioners: power, temperature, mode and fan go out and the screens follow the reports. */
@RunWith(RobolectricTestRunner.class)
public class AirConditionerDetailTest {
    /**
     * JUnit applies the rule around each test, and every test reads its cloud through this one
     * field, so login(cloudRule) and cloudRule.cloud() always refer to the same rule.
     */
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void zhac_powerTemperatureModeFan_followTheReports() {
        login(cloudRule);
        StandInCloud cloud = cloudRule.cloud();
        ZHACDetailActivity screen = load(ZHACDetailActivity.class, "ACZHAC0001");
        // A visible tv_power_status marks the unit as off here: one click on btn_power hides it
        // and the cloud then holds PowerSwitch 1.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_power_status).getVisibility());
        assertEquals("当前室温：27℃", text(screen, R.id.tv_current_temperature));
        assertEquals("低风", text(screen, R.id.tv_windspeed));

        click(screen, R.id.btn_power);
        waitVisibility(screen, R.id.tv_power_status, View.GONE);
        assertEquals(1, reported(cloud, "ACZHAC0001", "PowerSwitch"));
        // waitText rather than assertEquals, because the new set temperature only appears after
        // the cloud's report comes back.
        click(screen, R.id.btn_plus);
        waitText(screen, R.id.tv_temperature, "27℃");
        // the mode shows at once, the fan once reported
        click(screen, R.id.btn_mode);
        assertEquals("制热", text(screen, R.id.tv_mode));
        waitReported(cloud, "ACZHAC0001", "WorkMode", 2);
        click(screen, R.id.btn_windspeed);
        waitText(screen, R.id.tv_windspeed, "中风");
        // The fan icon follows the speed: the middle speed shows icon_rc_ac_wind2.
        assertEquals(R.mipmap.icon_rc_ac_wind2, image(screen, R.id.btn_windspeed));
        assertMoreOpens(screen, "ACZHAC0001");
    }

    @Test
    public void ykrac_opensByItsId_fanWrapsToAuto_modeBackToCooling() {
        login(cloudRule);
        StandInCloud cloud = cloudRule.cloud();
        // Opened through openById instead of load, and waitLoaded must pass before any text is
        // read, or the readings may still be empty.
        YKRACDetailActivity screen = openById(YKRACDetailActivity.class, "YKRAC0001");
        waitLoaded("YKRAC0001");
        assertEquals("当前室温：28℃", text(screen, R.id.tv_current_temperature)); // 28.6 cut
        assertEquals("高风", text(screen, R.id.tv_windspeed));

        // From the highest speed one click wraps round to auto; the label changes at once, while
        // WindSpeed 0 reaches the cloud later.
        click(screen, R.id.btn_windspeed);
        assertEquals("自动风", text(screen, R.id.tv_windspeed));
        waitReported(cloud, "YKRAC0001", "WindSpeed", 0);
        // Two mode clicks: the first sends WorkMode 2, the second wraps back to WorkMode 1, so the
        // cycle is checked at its end.
        click(screen, R.id.btn_mode);
        waitReported(cloud, "YKRAC0001", "WorkMode", 2);
        click(screen, R.id.btn_mode);
        assertEquals("制冷", text(screen, R.id.tv_mode));
        waitReported(cloud, "YKRAC0001", "WorkMode", 1);
        click(screen, R.id.btn_minus);
        waitText(screen, R.id.tv_temperature, "23℃");
        click(screen, R.id.btn_power);
        waitVisibility(screen, R.id.tv_power_status, View.VISIBLE);
        assertMoreOpens(screen, "YKRAC0001");
    }

    @Test
    public void samsung_allUnitsOn_unitOpensAndIsControlled_listFollows() {
        login(cloudRule);
        SamsungCACDetailActivity screen = open(SamsungCACDetailActivity.class, "SSAC0001");
        final RecyclerView list = screen.findViewById(R.id.rv_list);
        // Both rows must exist and both show the off state before anything is clicked; state()
        // returns null for a missing row, so the wait keeps polling instead of failing.
        waitFor("units", () -> list.getAdapter().getItemCount() == 2
                && "已关机".equals(state(list, "客厅内机")) && "已关机".equals(state(list, "卧室内机")));

        // Open-all turns on both units, and each comes back with its own mode and temperature
        // rather than a shared one.
        click(screen, R.id.btn_open_all);
        waitFor("units on", () -> "制冷 26℃".equals(state(list, "客厅内机")) && "制热 22℃".equals(state(list, "卧室内机")));
        assertMoreOpens(screen, "SSAC0001");

        row(list, "客厅内机").performClick();
        // Robolectric records the started activity instead of launching it, so the child screen is
        // built from the intent's deviceId extra, which waitLoaded below expects to be SUAC0001.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SamsungCACChildDetailActivity.class.getName(), intent.getComponent().getClassName());
        SamsungCACChildDetailActivity unit = openById(SamsungCACChildDetailActivity.class, intent.getStringExtra("deviceId"));
        waitLoaded("SUAC0001");
        assertEquals("26", text(unit, R.id.tv_temperature));
        // The child screen's controls are found by tag inside layout_device, which is why press is
        // used rather than click.
        press(unit, "btn_increase");
        waitText(unit, R.id.tv_temperature, "27");
        press(unit, "btn_mode");
        waitImage(unit, R.id.iv_mode, R.mipmap.icon_rc_ac_heating);
        press(unit, "btn_wind_speed");
        waitImage(unit, R.id.iv_wind_speed, R.mipmap.icon_rc_ac_wind2);
        press(unit, "btn_windsweeper");
        waitImage(unit, R.id.iv_windsweeper, R.mipmap.icon_rc_ac_direction2);
        // Powering off swaps the panel for layout_power_off, and btn_power_on inside that layout
        // is the only way back.
        press(unit, "btn_power");
        waitVisibility(unit, R.id.layout_power_off, View.VISIBLE);
        assertEquals(View.GONE, unit.findViewById(R.id.layout_panel).getVisibility());
        click(unit, R.id.btn_power_on);
        waitVisibility(unit, R.id.layout_panel, View.VISIBLE);
        // The parent list keeps running and picks up the child's changes: heating, and 26 plus one
        // step gives 27.
        waitFor("list follows the unit", () -> "制热 27℃".equals(state(list, "客厅内机")));
    }

    /**
     * Looks the tag up only under layout_device; a missing tag throws a NullPointerException here
     * instead of failing an assertion.
     */
    private static void press(SamsungCACChildDetailActivity unit, String tag) {
        unit.findViewById(R.id.layout_device).findViewWithTag(tag).performClick();
    }

    /**
     * Returns the row's tv_state text, or null when no row carries that name yet.
     */
    private static String state(RecyclerView list, String name) {
        View row = row(list, name);
        return row == null ? null : text(row, R.id.tv_state);
    }
}
