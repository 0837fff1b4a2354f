/*
 * Checks that the community screen loads the account's web page in its WebView and sends links to
 * other sites to the browser, and that an empty account shows the error layout instead. Each test
 * logs in, stores an account id, builds the screen and polls until a URL or the error appears.
 */
package com.elralio.smarthome.ui.mine;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Before
    public void login() {
        cloudRule.login();
    }

    @Test
    public void opensTheCommunityPage_ofTheAccount_otherSitesInTheBrowser() {
        // The saved account id becomes the account query parameter of the loaded page.
        Preference.getPreferences().saveCurrentAccountID(CloudRule.PHONE);
        CommunityActivity screen = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        CloudRule.waitFor("page", () -> shadowOf(web).getLastLoadedUrl() != null);

        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://"));
        // Only the scheme and the path with its query are fixed. The host and port depend on the
        // cloud from the rule.
        assertTrue(url, url.endsWith("/community/h5/index.html?account=" + CloudRule.PHONE + "&app=4"));
        assertEquals(View.VISIBLE, web.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The community URL stays inside the WebView. Any other URL is taken over and must start
        // an ACTION_VIEW intent carrying that URL.
        assertFalse(client.shouldOverrideUrlLoading(web, url));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/news"));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
    }

    @Test
    public void refusedCommunityLogin_showsTheError() {
        // An empty account id must end in the error layout, with the WebView gone and never given
        // a URL.
        Preference.getPreferences().saveCurrentAccountID("");
        CommunityActivity screen = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        View error = screen.findViewById(R.id.layout_error);
        CloudRule.waitFor("error", () -> error.getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, screen.findViewById(R.id.webview).getVisibility());
        assertNull(shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
