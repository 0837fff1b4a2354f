/*
 * Logs in, opens MainActivity and, for each of the three popup items, runs the same round. Each
 * round taps the home fragment's add button and checks that the latest popup window is a showing
 * AddAutomationPopup. It then taps the item, lets queued work run with idle(), and checks that the
 * popup has closed and that the activity started is the matching editor.
 */
package com.elralio.smarthome.ui.automation;

import android.widget.PopupWindow;

import com.elralio.smarthome.R;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.automation.scene.AddSceneActivity;
import com.elralio.smarthome.ui.automation.timing.AddTimingActivity;
import com.elralio.smarthome.ui.automation.trigger.AddTriggerActivity;
import com.elralio.smarthome.ui.main.MainActivity;
import com.elralio.smarthome.ui.main.SmartHomeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.automation.AutomationScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The add button of the home tab (SmartHomeFragment) opens AddAutomationPopup; each of its items
 * opens its editor and closes the popup.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAutomationPopupTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();
    @Rule
    public AutomationScreens.Opened screens = new AutomationScreens.Opened();

    @Test
    public void addPopup_opensTheEditorOfTheChosenKind() {
        login(cloudRule);
        MainActivity main = screens.open(MainActivity.class);
        SmartHomeFragment home = fragment(main, SmartHomeFragment.class);
        // items[i] and editors[i] go together: the button at an index must start the editor at the
        // same index.
        int[] items = {R.id.btn_add_scene, R.id.btn_add_timing, R.id.btn_add_trigger};
        Class<?>[] editors = {AddSceneActivity.class, AddTimingActivity.class, AddTriggerActivity.class};
        for (int i = 0; i < items.length; i++) {
            // The popup is opened again on every round because tapping an item closes it.
            home.getView().findViewById(R.id.btn_add).performClick();
            PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
            assertTrue(popup instanceof AddAutomationPopup && popup.isShowing());

            popup.getContentView().findViewById(items[i]).performClick();
            idle();

            assertFalse(popup.isShowing());
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // activity its own tap started.
            assertEquals(editors[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
