package com.elralio.smarthome.testing;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests do with lists, toasts and time: a row's view (laid out first), the last
 * toast, and letting the main looper's clock run on (moves, tap locks, delayed posts).
 */
public class Screens {

    /** Lets time pass on the main looper, running what falls due (layout passes too). */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The view of the row at position, brought on screen and laid out; its child id when id != 0. */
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
        RecyclerView list = activity.findViewById(listId);
        return list.getAdapter().getItemCount();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
