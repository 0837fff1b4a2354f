/*
 * Shows an HTML page bundled in the app's assets inside a WebView, under a title bar with a back
 * button. Callers open it through start, which packs a title and a relative asset path into the
 * intent. initView reads both back, so the extra keys "title" and "url" must match in both places.
 */
package com.elralio.smarthome.ui.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.support.view.TitleView;

public class AgreementActivity extends BaseActivity {

    private TitleView titleView;
    private WebView mWebView;

    /**
     * FLAG_ACTIVITY_SINGLE_TOP means that launching while this screen is already on top reuses it
     * rather than stacking a second copy.
     */
    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, AgreementActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.agreement_title)).enableBack(this);
        mWebView = findViewById(R.id.webview);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");
        // The title from the intent replaces the default agreement title that was set just above.
        titleView.title(title);
        mWebView.loadUrl("file:///android_asset/h5/" + url);
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_agreement;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {

    }

}
