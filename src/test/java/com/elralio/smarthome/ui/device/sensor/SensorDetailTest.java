/*
 * Checks the air and temperature-humidity sensor screens under Robolectric against the cloud held
 * by CloudRule. Screens are opened by device id through SafetyScreens, which each test builds in
 * login(). Each test first compares the readings and band texts filled from the cloud's seeded
 * properties. It then sends reports with s.report and polls with await until the changed band
 * shows, because a report reaches the screen asynchronously. check reads its varargs as view-id
 * and text pairs.
 */
package com.elralio.smarthome.ui.device.sensor;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.device.safety.SafetyScreens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.safety.SafetyScreens.assertMore;
import static com.elralio.smarthome.ui.device.safety.SafetyScreens.await;
import static com.elralio.smarthome.ui.device.safety.SafetyScreens.text;
import static org.junit.Assert.assertEquals;

/**
 * The sensor detail screens: readings from the devices' reports, fetched from the
 * stand-in cloud and then reported over MQTT.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    /**
     * Rebuilt for every test, so no opened screen or login carries over between tests.
     */
    private SafetyScreens s;

    @Before
    public void login() {
        s = new SafetyScreens(cloudRule);
    }

    @Test
    public void airSensors_showReadingsAndBands_andFollowReports() {
        // ENHD0001 fills all seven reading rows; PM2.5 keeps one decimal ("36.0μg/m³") while PM1.0
        // and PM10 are shown as integers.
        check(s.route("ENHD0001"), R.id.tv_temperature, "26℃", R.id.tv_temperature_desc, "温馨小窝",
                R.id.tv_humidity, "48%RH", R.id.tv_humidity_desc, "舒适湿度",
                R.id.tv_formaldehyde, "0.05mg/m³", R.id.tv_formaldehyde_desc, "良",
                R.id.tv_pm25, "36.0μg/m³", R.id.tv_pm25_desc, "良", R.id.tv_co2, "900ppm", R.id.tv_co2_desc, "空气良好",
                R.id.tv_pm1d0, "20μg/m³", R.id.tv_pm1d0_desc, "优", R.id.tv_pm10, "160μg/m³", R.id.tv_pm10_desc, "轻度污染");
        // ENHW0001 has no PM1.0 pair, and its PM2.5 is expected as a bare "80" with no unit; check
        // only looks at the views that are named.
        check(s.route("ENHW0001"), R.id.tv_temperature, "12℃", R.id.tv_temperature_desc, "大衣围巾",
                R.id.tv_humidity, "70%RH", R.id.tv_humidity_desc, "湿度偏高",
                R.id.tv_formaldehyde, "0.1mg/m³", R.id.tv_formaldehyde_desc, "轻度污染",
                R.id.tv_pm25, "80", R.id.tv_pm25_desc, "轻度污染", R.id.tv_co2, "1200ppm", R.id.tv_co2_desc, "建议通风",
                R.id.tv_pm10, "30μg/m³", R.id.tv_pm10_desc, "优");
        // ENWL0001 has no formaldehyde pair, so that row is not checked for this device.
        check(s.route("ENWL0001"), R.id.tv_temperature, "30℃", R.id.tv_temperature_desc, "短袖T恤",
                R.id.tv_humidity, "20%RH", R.id.tv_humidity_desc, "注意加湿",
                R.id.tv_pm25, "120.0μg/m³", R.id.tv_pm25_desc, "中度污染", R.id.tv_co2, "500ppm", R.id.tv_co2_desc, "空气清新",
                R.id.tv_pm1d0, "10μg/m³", R.id.tv_pm1d0_desc, "优", R.id.tv_pm10, "260μg/m³", R.id.tv_pm10_desc, "中度污染");

        // a report changes one reading; the others stay as they were
        Object[][] reports = {
                {"ENHD0001", "{\"PM2_5\":300.5}", R.id.tv_pm25_desc, "严重污染", R.id.tv_co2, "900ppm"},
                {"ENHW0001", "{\"CO2\":4000}", R.id.tv_co2_desc, "无法呼吸", R.id.tv_pm25, "80"},
                {"ENWL0001", "{\"CurrentTemperature\":-25.5}", R.id.tv_temperature_desc, "小心冻伤", R.id.tv_humidity, "20%RH"},
        };
        // Each row holds the device id, the report JSON, the view whose text proves the report
        // arrived and its expected text, then an untouched view and the text it must keep.
        for (Object[] report : reports) {
            Activity screen = s.route((String) report[0]);
            s.report((String) report[0], (String) report[1]);
            // Polled rather than asserted at once; reading the view right after report could still
            // see the band from before the report.
            await(report[0] + " report", () -> report[3].equals(text(screen, (Integer) report[2])));
            // A single pair: the reading the report left alone.
            check(screen, report[4], report[5]);
            assertMore(screen, (String) report[0]);
        }
        // route opens a new screen, so this reads the temperature after the reported -25.5 has
        // reached the cloud, and it shows as "-25℃".
        assertEquals("-25℃", text(s.route("ENWL0001"), R.id.tv_temperature));
    }

    @Test
    public void tempHumi_showsReportedText_andComfortBand() {
        // THHM0001's values are shown as they were reported, with no unit appended.
        Activity screen = s.route("THHM0001");
        check(screen, R.id.tv_temperature, "24.5", R.id.tv_humidity, "55", R.id.tv_content, "舒适 温湿度适宜");
        // Only the temperature changes; humidity stays at 55, and 35 moves the band to the hot
        // text.
        s.report("THHM0001", "{\"CurrentTemperature\":\"35\"}");
        await("hot", () -> "偏热 注意防暑降温".equals(text(screen, R.id.tv_content)));
        // Both values in one report: 5 with 90 % humidity gives the damp-cold band.
        s.report("THHM0001", "{\"CurrentTemperature\":\"5\",\"CurrentHumidity\":\"90\"}");
        await("cold", () -> "湿冷 注意保暖，建议除湿".equals(text(screen, R.id.tv_content)));
        assertMore(screen, "THHM0001");
    }

    @Test
    public void tempHumi_missingAndUnreadableValues_bandedWithDefaults() {
        // no humidity reported: "--", banded as 50 %
        s.cloud.state().reported.get("THHM0001").remove("CurrentHumidity");
        // Both edits go to the cloud state before route, so the screen's first fetch already lacks
        // humidity and carries 35.
        s.cloud.state().mergeReported("THHM0001", JSON.parseObject("{\"CurrentTemperature\":\"35\"}"));
        Activity screen = s.route("THHM0001");
        check(screen, R.id.tv_temperature, "35", R.id.tv_humidity, "--", R.id.tv_content, "偏热 注意防暑降温");
        // a temperature that is no number is shown as it came, banded as 20 ℃
        s.report("THHM0001", "{\"CurrentTemperature\":\"--.-\",\"CurrentHumidity\":\"90\"}");
        // Banded as 20 ℃ with humidity 90, which gives the humid band rather than a hot or cold
        // one.
        await("humid", () -> "潮湿 影响身体健康，建议除湿".equals(text(screen, R.id.tv_content)));
        check(screen, R.id.tv_temperature, "--.-", R.id.tv_humidity, "90");
    }

    /** Pairs of a view id and the text it shows. */
    private static void check(Activity screen, Object... expected) {
        // Steps by two; an odd-length array makes expected[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < expected.length; i += 2) {
            // The message names the screen class and the view's resource entry, for example the
            // activity name plus "tv_pm25", so a failure shows which reading differs.
            assertEquals(screen.getClass().getSimpleName() + " " + screen.getResources().getResourceEntryName((Integer) expected[i]),
                    expected[i + 1], text(screen, (Integer) expected[i]));
        }
    }
}
