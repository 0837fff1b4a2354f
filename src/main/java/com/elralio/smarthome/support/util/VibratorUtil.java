/*
 * Gives a short vibration as key-press feedback when the device can vibrate.
 */
package com.elralio.smarthome.support.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.elralio.smarthome.base.MainApplication;

public class VibratorUtil {
    private static final long BUTTON_VIBRATION_MS = 30;

    /**
     * A short buzz as feedback for a key press. Needs the VIBRATE permission.
     */
    public static void buttonVibration() {
        Vibrator vibrator = (Vibrator) MainApplication.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // A device with no vibrator, or a missing service, gets no vibration.
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // From Android 8.0 (API 26) this uses a one-shot effect at the default strength; before
        // that, the older duration-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(BUTTON_VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(BUTTON_VIBRATION_MS);
        }
    }
}
