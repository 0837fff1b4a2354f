package com.elralio.smarthome.ui.device.lock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.LockEndpoints;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.ui.device.safety.SafetyScreens;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the lock screen tests do beside SafetyScreens (login, open a screen, wait with frames):
 * type on a lock's number pad, read the last dialog, and let a lock send an event.
 */
public class LockScreens extends SafetyScreens {
    public final LockEndpoints locks;

    public LockScreens(CloudRule cloudRule) {
        super(cloudRule);
        locks = LockEndpoints.of(cloud);
    }

    /** Taps the digits on the keypad (layout_lock_keypad) the screen shows. */
    public static void type(Activity screen, String digits) {
        type(screen.getWindow().getDecorView(), digits);
    }

    /** Taps the digits on the keypad within root. */
    public static void type(View root, String digits) {
        int[] keys = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4,
                R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};
        for (char c : digits.toCharArray()) {
            root.findViewById(keys[c - '0']).performClick();
        }
    }

    /** Waits for a shown dialog with a view of that id, then gives it. */
    public static Dialog dialog(int id) {
        await("dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogText(int id) {
        return ((TextView) dialog(id).findViewById(id)).getText().toString();
    }

    /** Types the text into the shown EditDialog and confirms it. */
    public static void edit(String text) {
        Dialog dialog = dialog(R.id.et_dialog_content);
        ((TextView) dialog.findViewById(R.id.et_dialog_content)).setText(text);
        dialog.findViewById(R.id.btn_dialog_active).performClick();
    }

    /** Opens the screen the last one started, as the system would. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a keys screen's list to hold rows rows. */
    public static Activity keys(Activity screen, int rows) {
        await("keys", () -> screen.findViewById(R.id.rv_list) != null && Screens.count(screen, R.id.rv_list) == rows);
        return screen;
    }

    /** The lock sends an event (BackLockNotification, ...) as the cloud publishes it. */
    public void event(String thingId, String identifier, String args) {
        JSONObject message = new JSONObject(true);
        message.put("thingId", thingId);
        message.put("method", "event");
        message.put("productCode", cloud.state().devices.get(thingId).getString("productCode"));
        message.put("identifier", identifier);
        message.put("args", JSONObject.parseObject(args));
        message.put("timeStamp", System.currentTimeMillis());
        cloud.broker().publish("biz/user/calvarex/" + uId + "/data", message.toJSONString());
    }
}
