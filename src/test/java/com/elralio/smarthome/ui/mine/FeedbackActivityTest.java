/*
 * Checks the feedback form against the cloud's record of received feedback. Setup logs in and
 * keeps the cloud's feedback list before opening the screen. Tests type into the fields, press
 * submit, then check that list, the toast and whether the screen finishes.
 */
package com.elralio.smarthome.ui.mine;

import android.widget.EditText;

import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.MineEndpoints;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    private FeedbackActivity screen;
    /**
     * The cloud's own list, read live, so additions made while a test runs appear here without a
     * new lookup.
     */
    private List<com.alibaba.fastjson.JSONObject> sent;

    @Before
    public void loginAndOpen() {
        cloudRule.login();
        sent = MineEndpoints.of(cloudRule.cloud()).feedbacks;
        screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void feedback_sent_andTheScreenCloses() {
        type(R.id.et_content, "门锁通知太晚");
        type(R.id.et_email, "a@b.cn");
        assertTrue(screen.findViewById(R.id.btn_submit).isEnabled());
        screen.findViewById(R.id.btn_submit).performClick();
        // Finishing is the screen's signal of a sent feedback, so the test waits for it before
        // checking the cloud's copy.
        CloudRule.waitFor("sent", screen::isFinishing);

        assertEquals(1, sent.size());
        assertEquals("门锁通知太晚", sent.get(0).getString("content"));
        assertEquals("a@b.cn", sent.get(0).getString("email"));
    }

    @Test
    public void emptyFeedback_buttonOff_nothingSent() {
        // With both fields empty, the submit button starts disabled. After the click, nothing must
        // reach the cloud and the screen must stay open.
        assertFalse(screen.findViewById(R.id.btn_submit).isEnabled());
        screen.findViewById(R.id.btn_submit).performClick();
        CloudRule.waitFor("idle", () -> true);
        assertTrue(sent.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void refusedByTheCloud_keepsTheText_andShowsWhy() {
        // Whitespace alone still leads to a submit. The cloud's refusal shows as a toast, while
        // the typed text and the open screen are kept.
        type(R.id.et_content, "   ");
        screen.findViewById(R.id.btn_submit).performClick();
        CloudRule.waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("   ", ((EditText) screen.findViewById(R.id.et_content)).getText().toString());
        assertFalse(screen.isFinishing());
        assertTrue(sent.isEmpty());
    }
}
