package com.elralio.smarthome.testing;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.DeviceCache;
import com.elralio.smarthome.support.view.TitleView;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests do with lists, titles, toasts and time: a row's view (laid out first),
 * the title's right button, the last toast, and letting the main looper's clock run on (moves,
 * tap locks, delayed posts, layout passes).
 */
public class Screens {

    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The view of the row at position, brought on screen; its child id when id != 0. */
    public static View row(Activity activity, int listId, int position, int id) {
        RecyclerView list = activity.findViewById(listId);
        list.scrollToPosition(position);
        pass(50);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return id == 0 ? holder.itemView : holder.itemView.findViewById(id);
    }

    /** Clicks a view of a row after the tap lock (500 ms) of the app's lists has passed. */
    public static void clickRow(Activity activity, int listId, int position, int id) {
        pass(600);
        row(activity, listId, position, id).performClick();
        pass(50);
    }

    public static int count(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static String text(Activity activity, int listId, int position, int id) {
        return text(row(activity, listId, position, id));
    }

    public static void clickTitleRight(Activity activity) {
        ((TitleView) activity.findViewById(R.id.title_view)).getRightText().performClick();
    }

    /**
     * What the system does to a screen when another one comes over it: pauses and stops it (a
     * screen stops its stream, animations and timers then; left running under the next screen, it
     * would go on in a way it never does on a phone).
     */
    public static void background(Activity activity) {
        if (ReflectionHelpers.<Boolean>getField(activity, "mResumed")) {
            ReflectionHelpers.callInstanceMethod(activity, "performPause");
            ReflectionHelpers.callInstanceMethod(activity, "performStop",
                    ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "background"));
        }
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Waits, up to 60 s, for the device list that the login fetches to fill the DeviceCache: the
     * first one of a test run takes longer than CloudRule.waitFor's 10 s on a busy machine.
     */
    public static void waitForDevices(String deviceId) {
        long end = System.currentTimeMillis() + 60000;
        DeviceCache cache = MainApplication.getApplication().getDeviceCache();
        while (!cache.contains(deviceId)) {
            assertTrue("timed out waiting for the device list", System.currentTimeMillis() < end);
            pass(20);
        }
    }
}
