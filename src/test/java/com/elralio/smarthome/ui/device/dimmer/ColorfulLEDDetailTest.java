/*
 * Tests the colour LED screen under Robolectric against the CloudRule's cloud. Mode, brightness
 * slider, colour wheel and off button each send a command. The test waits for the cloud to hold
 * the value, then for the screen to show what came back. The second device has no mode row. Its
 * helpers come from SwitchScreens, with waits that need no screen going through CloudRule.waitFor.
 */
package com.elralio.smarthome.ui.device.dimmer;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.smartswitch.SwitchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The colour LED, opened by its manifest entry with the "deviceId" extra: mode, brightness, colour
 * and off go out as commands and the screen shows the state that comes back; ID_SZ02 has no modes.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorfulLEDDetailTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void colourLed_modeBrightnessColourAndOff() {
        login(cloudRule);
        final ColorfulLEDDetailActivity screen = openById(ColorfulLEDDetailActivity.class, "IDSZ0001");
        waitText(screen, R.id.tv_color, "#FF8800");
        assertEquals("40%", text(screen, R.id.tv_brightness));
        final int white = screen.getColor(R.color.white);
        // The selected mode's label is drawn white; mode 1 is selected when the screen opens.
        assertEquals(white, ((TextView) screen.findViewById(R.id.item_mode1)).getCurrentTextColor());

        click(screen, R.id.item_mode0);
        // After clicking mode 0, its label turns white once the report returns, and the cloud
        // holds ModeType 0.
        CloudRule.waitFor("mode 0", () -> ((TextView) screen.findViewById(R.id.item_mode0)).getCurrentTextColor() == white);
        assertEquals(0, reported(cloudRule.cloud(), "IDSZ0001", "ModeType"));

        SeekBar seekBar = screen.findViewById(R.id.seekbar_brightness);
        // As with other sliders, setProgress does not end a drag, so onStopTrackingTouch is called
        // by hand to send Brightness 70.
        seekBar.setProgress(70);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        CloudRule.waitFor("brightness 70", () -> Integer.valueOf(70).equals(reported(cloudRule.cloud(), "IDSZ0001", "Brightness")));

        // a touch lifted at the wheel's right edge picks hue 0, full saturation: red
        View picker = screen.findViewById(R.id.colorPicker);
        // Without an exact measure and layout the picker has zero size, and no touch could map to
        // a point on the wheel; 400 by 400 puts the centre at 200,200.
        picker.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 400, 400);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_UP is dispatched, because the colour goes out when the touch is released; x
        // 399 at y 200 lies at the right edge of a 400-wide wheel.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 399, 200, 0));
        CloudRule.waitFor("colour FF0000", () -> "FF0000".equals(reported(cloudRule.cloud(), "IDSZ0001", "rgbColor")));
        waitText(screen, R.id.tv_color, "#FF0000");

        // Off drops brightness to 0% and resets the mode to ModeType 0.
        click(screen, R.id.btn_switch);
        waitText(screen, R.id.tv_brightness, "0%");
        assertEquals(0, reported(cloudRule.cloud(), "IDSZ0001", "ModeType"));
        assertMoreOpens(screen, "IDSZ0001");
    }

    @Test
    public void singleColourLed_hidesTheModeRow() {
        login(cloudRule);
        ColorfulLEDDetailActivity screen = openById(ColorfulLEDDetailActivity.class, "IDSZ0002");
        // Waiting for the 80% brightness shows the state has loaded before visibility is checked;
        // the mode row is GONE and the mode label only INVISIBLE.
        waitText(screen, R.id.tv_brightness, "80%");
        assertEquals(View.GONE, screen.findViewById(R.id.layout_mode).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_mode).getVisibility());
    }
}
