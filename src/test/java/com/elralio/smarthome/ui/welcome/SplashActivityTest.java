package com.elralio.smarthome.ui.welcome;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.FlagsTool;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.testing.Screens;
import com.elralio.smarthome.testing.StartScreens;
import com.elralio.smarthome.ui.login.AgreementActivity;
import com.elralio.smarthome.ui.login.LoginActivity;
import com.elralio.smarthome.ui.main.PrivacyAgreementDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the privacy dialog of the first start, its refusal and consent, the
 * agreement pages it links, the terminal registration, the login screen without a token and
 * with one the cloud no longer knows.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void firstStart_refusalOnlyWarns_consentIsSaved_thenTerminalAndLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyAgreementDialog && dialog.isShowing());

        dialog.findViewById(R.id.btn_dialog_negative).performClick();
        assertEquals(splash.getString(R.string.privacy_agreement_dialog_toast), Screens.lastToast());
        // Time is let pass after the refusal, so the checks below also show that waiting neither
        // closes the dialog nor starts a screen.
        Screens.pass(2000);
        assertTrue(dialog.isShowing());
        assertFalse(FlagsTool.getFlag(4));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Before consent no terminal is registered; after consent, the line below the next step
        // finds one under the terminal id kept in Preference.
        assertTrue(cloudRule.cloud().state().terminals.isEmpty());

        dialog.findViewById(R.id.btn_dialog_active).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(FlagsTool.getFlag(4));
        StartScreens.next(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());
        assertTrue(cloudRule.cloud().state().terminals.containsKey(Preference.getPreferences().getTerminalId()));

        // consent is kept: the next start asks no more
        ShadowDialog.reset();
        // The reset comes first, so that getLatestDialog below sees only what the second start
        // shows: null means no privacy dialog came up.
        StartScreens.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void privacyDialog_linksTheAgreementPages() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView content = ((CommonDialog) ShadowDialog.getLatestDialog()).getContentTextView();
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        String[][] pages = {{"用户协议", "agreement/agreement_zh_cn.html"}, {"隐私政策", "agreement/privacy_agreement_zh_cn.html"}};
        // The spans are taken in text order, so the first must open the user agreement and the
        // second the privacy policy, as pages lists them.
        assertEquals(2, links.length);
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(content);
            Intent intent = shadowOf(splash).getNextStartedActivity();
            AgreementActivity page = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
            assertTrue(StartScreens.texts(page.findViewById(R.id.title_view)).contains(pages[i][0]));
            WebView web = page.findViewById(R.id.webview);
            assertEquals("file:///android_asset/h5/" + pages[i][1], shadowOf(web).getLastLoadedUrl());
            // Opening the asset throws if the page the WebView was given is not in the app's
            // assets, which is why the test declares throws Exception.
            page.getAssets().open("h5/" + pages[i][1]).close();
        }
    }

    @Test
    public void tokenTheCloudNoLongerKnows_logsOutToLoginWithNotice() {
        FlagsTool.setFlag(4, true);
        Preference.getPreferences().saveAppToken("expired");
        // With consent already given and a token the cloud rejects, this start leads to a new
        // SplashActivity started from the application context, which the next line picks up.
        Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity again = StartScreens.next(MainApplication.getApplication(), SplashActivity.class);
        LoginActivity login = StartScreens.next(again, LoginActivity.class);
        // The login screen is told why it opened: reason code 2 here, with the token-expired
        // notice shown in a CommonDialog.
        assertEquals(2, login.getIntent().getIntExtra("reasonCode", 0));
        assertEquals(login.getString(R.string.token_expire_tip),
                ((CommonDialog) ShadowDialog.getLatestDialog()).getContentTextView().getText().toString());
        // Logging out leaves the saved token empty, not the rejected value.
        assertEquals("", Preference.getPreferences().getAppToken());
    }
}
