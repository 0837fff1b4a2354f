/*
 * Robolectric tests of the gesture password screen, which shows one fragment at a time: a lock
 * fragment when a pattern is already saved, and a setup fragment where patterns are drawn. Tests
 * draw patterns by sending touch events at computed cell centres of the top fragment's pattern
 * view. They then read the tip text, the top fragment and the saved pattern string. top() idles
 * the main looper first, so posted fragment changes and tip updates are applied before they are
 * read.
 */
package com.elralio.smarthome.ui.mine.security;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.view.GesturePasswordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupGesturePasswordActivityTest {
    private SetupGesturePasswordActivity open() {
        return Robolectric.buildActivity(SetupGesturePasswordActivity.class).setup().get();
    }

    /**
     * Formats a string resource with args as the screen shows it, for example gesture_tip_draw
     * with 4.
     */
    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The screen's top fragment: its tip and its pattern. */
    private static Fragment top(SetupGesturePasswordActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return (Fragment) screen.getTopFragment();
    }

    private static String tip(SetupGesturePasswordActivity screen) {
        return ((TextView) top(screen).getView().findViewById(R.id.tv_tip)).getText().toString();
    }

    /** Draws the cells (row * 3 + column) with one finger, as a user does on the screen's pattern. */
    private static void draw(SetupGesturePasswordActivity screen, int... cells) {
        GesturePasswordView view = top(screen).getView().findViewById(R.id.gesture_view);
        // the pattern places its cells when drawn
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Cell c sits at column c % 3 and row c / 3, each centre at radius + step * index,
        // measured on the view's shorter side; for example, cell 5 is column 2, row 1.
        float size = Math.min(view.getWidth(), view.getHeight());
        float radius = size * 0.7377f / 3.0f / 2.0f;
        // step = 2r + (size - 6r) / 2, so three cells of diameter 2r share the side with two equal
        // gaps; the last centre is r + 2 * step = size - r.
        float step = radius * 2 + (size - radius * 6) / 2;
        for (int i = 0; i < cells.length; i++) {
            // The first cell is the finger going down and every later one a move, so all cells
            // form one stroke.
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    radius + step * (cells[i] % 3), radius + step * (cells[i] / 3));
        }
        // Lifting the finger ends the stroke; idling then lets the screen act on the finished
        // pattern.
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(GesturePasswordView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void drawnTwice_saved() {
        SetupGesturePasswordActivity screen = open();
        // The first tip asks for at least 4 cells; after a first drawing the screen asks again,
        // and saves only when the second drawing matches.
        assertEquals(text(R.string.gesture_tip_draw, 4), tip(screen));
        draw(screen, 0, 1, 2, 5, 8);
        assertEquals(text(R.string.gesture_tip_draw_again), tip(screen));
        draw(screen, 0, 1, 2, 5, 8);

        // The saved string is the cell indices in drawing order: 0, 1, 2, 5, 8.
        assertEquals("01258", Preference.getPreferences().getGesturePassword());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tooShort_orASecondDrawingThatDiffers_notSaved_startsOver() {
        SetupGesturePasswordActivity screen = open();
        // Three cells get the too-short tip, with the same minimum of 4.
        draw(screen, 0, 4, 8);
        assertEquals(text(R.string.gesture_tip_too_short, 4), tip(screen));

        // A 4-cell drawing is accepted as the first; the 5-cell second differs, so nothing is
        // saved.
        draw(screen, 0, 3, 6, 7);
        draw(screen, 0, 3, 6, 7, 8);
        assertEquals(text(R.string.gesture_tip_mismatch), tip(screen));
        // starts over: the next drawing is a first one again
        draw(screen, 2, 4, 6, 7);
        assertEquals(text(R.string.gesture_tip_draw_again), tip(screen));
        assertEquals("", Preference.getPreferences().getGesturePassword());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void lock_wrongRefused_rightOpensTheChange() {
        // With a pattern saved before opening, the screen starts on the lock fragment.
        Preference.getPreferences().saveGesturePassword("0367");
        SetupGesturePasswordActivity screen = open();
        assertTrue(top(screen) instanceof GestureLockFragment);

        // 0-3-6-8 differs from the saved 0-3-6-7 only in its last cell and is refused; the screen
        // stays locked.
        draw(screen, 0, 3, 6, 8);
        assertEquals(text(R.string.gesture_tip_wrong), tip(screen));
        assertTrue(top(screen) instanceof GestureLockFragment);

        draw(screen, 0, 3, 6, 7);
        assertTrue(top(screen) instanceof GestureSetupFragment);
        assertEquals(text(R.string.gesture_password_change),
                ((TextView) top(screen).getView().findViewById(R.id.tv_title)).getText().toString());
        // The change then runs as a new setup: two matching drawings replace the saved pattern.
        draw(screen, 1, 4, 7, 8);
        draw(screen, 1, 4, 7, 8);
        assertEquals("1478", Preference.getPreferences().getGesturePassword());
    }
}
