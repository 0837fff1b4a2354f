/*
 * Hosts community web pages in a WebView below a title bar. When launched with a URL it loads that
 * URL directly. With none, it logs into the community service, fetches the navigation list, picks
 * the entry named "首页", appends the account and app parameters and loads it, showing an error
 * layout if either call fails. A WebViewClient shows a loading dialog for each page and hands tel:
 * and other-site links to outside apps, while the WebChromeClient opens a camera-or-gallery
 * chooser whose result onActivityResult passes back to the page. Page script reaches a bridge
 * object that opens further instances through start, dials numbers, finishes the page or reports
 * the OS version; several bridge methods only log.
 */
package com.elralio.smarthome.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.ApiConstant;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.CommunityApiUnit;
import com.elralio.smarthome.support.api.bean.tc.Navigation;
import com.elralio.smarthome.support.api.bean.tc.NavigationBean;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.support.util.ImageFilePath;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.io.File;

public class CommunityActivity extends BaseActivity {

    /**
     * Holds the file: URI of the temp capture file; it is set when the chooser opens and read in
     * onActivityResult when the result carries no data.
     */
    private String mCameraPhotoPath;
    public static final int INPUT_FILE_REQUEST_CODE = 1;

    /**
     * Shared tag, so that the dialog shown at each page start is the one dismissed when that page
     * finishes.
     */
    private static final String LOAD_URL = "load_url";
    private View layout_error;
    private WebView mWebView;

    /**
     * Request code for the single-Uri callback branch in onActivityResult.
     */
    private static final int FILECHOOSER_RESULTCODE = 2;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Set in initView; the bridge passes it to start as the launching Context.
     */
    private Activity _mActivity;
    private TitleView titleView;

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // Answering a still-pending callback with null ends that earlier request before the
            // new one replaces it.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            // The camera is offered only when some app can handle capture. The photo goes to one
            // fixed temp file, so each capture overwrites the last.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(CommunityActivity.this.getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = new File(FileUtil.getTempDirectoryPath() + "/cameraTemp.tmp");
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (Exception ex) {
                    WLog.e("WebViewSetting", "Unable to create Image File", ex);
                }

                if (photoFile != null) {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    // If the temp file could not be prepared, the camera option is dropped and
                    // only the picker remains.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // The chooser shows the image picker as its main target and the camera as an extra
            // initial option.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            CommunityActivity.this.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            // Returning true tells WebView that the app will deliver the result through
            // mFilePathCallback.
            return true;

        }

    };

    @Override
    protected int getContentResId() {
        return R.layout.activity_community;
    }

    @Override
    protected void initView() {
        _mActivity = this;
        titleView = findViewById(R.id.title_view);
        titleView.title("智慧社区").left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mWebView = (WebView) findViewById(R.id.webview);
        layout_error = findViewById(R.id.layout_error);
        initWebSettings();
        // This static setting turns off remote debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);

        initData();
    }


    protected void initWebSettings() {
        // Emptying the cache, disk files included, makes each opening fetch pages anew.
        mWebView.clearCache(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setDomStorageEnabled(true); // 开启 DOM storage API 功能
        mWebView.getSettings().setJavaScriptEnabled(true);

        JavaScriptInterface javaScriptInterface = new JavaScriptInterface(this, mWebView);
        // Page script calls the annotated methods of JavaScriptInterface as ulife.methodName(...).
        mWebView.addJavascriptInterface(javaScriptInterface, "ulife");

        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setUseWideViewPort(true); //将图片调整到适合webview的大小
        mWebView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets https pages load http subresources on API 21 and up.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                DialogUtil.showLoadingDialog(CommunityActivity.this, LOAD_URL);
                super.onPageStarted(view, url, favicon);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links go to an outside app; returning true keeps WebView from trying to
                // load them itself.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("http") && !url.startsWith(ApiConstant.baseUrl)) {
                    // Pages from other sites open in the browser, away from the "ulife" bridge.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    // Same-site http pages and non-tel schemes other than http load inside this
                    // WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DialogUtil.dismissDialog(CommunityActivity.this, LOAD_URL);
            }
        });
        mWebView.setWebChromeClient(mWebChromeClient);
    }


    private void initData() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");
        titleView.title(title);
        // A non-empty url extra skips the login path entirely.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        } else {
            // Logs in with the current account ID; navigation is fetched only from the success
            // callback, so the two requests run strictly in sequence.
            CommunityApiUnit.getInstance().login(Preference.getPreferences().getCurrentAccountID(), "",
                    "9", "",
                    "", "", new CommonApiListener<String>() {
                        @Override
                        public void onSuccess(String bean) {
                            CommunityApiUnit.getInstance().getMainIndex(Preference.getPreferences().getCurrentAccountID(), new CommonApiListener<NavigationBean>() {
                                @Override
                                public void onSuccess(NavigationBean bean) {
                                    // The first entry named "首页" wins and the loop returns. If
                                    // none matches, or its URL is empty, nothing loads and the
                                    // error layout stays hidden.
                                    if (bean.getNavBars() != null && bean.getNavBars().size() > 0) {
                                        for (Navigation navigation : bean.getNavBars()) {
                                            if ("首页".equals(navigation.getName())) {
                                                String baseUrl = navigation.getUrl();
                                                String account = Preference.getPreferences().getCurrentAccountID();
                                                if (TextUtils.isEmpty(baseUrl)) {
                                                    return;
                                                } else {
                                                    // Parameters are joined with & when the URL already
                                                    // has a query, else with ?. For account 42,
                                                    // index.html becomes index.html?account=42&app=4,
                                                    // and index.html?a=1 becomes
                                                    // index.html?a=1&account=42&app=4.
                                                    if (baseUrl.contains("?")) {
                                                        baseUrl = baseUrl + "&account=" + account + "&app=4";
                                                    } else {
                                                        baseUrl = baseUrl + "?account=" + account + "&app=4";
                                                    }
                                                    mWebView.loadUrl(baseUrl);
                                                }
                                                return;
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFail(int code, String msg) {
                                    showErrorInfo();
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            showErrorInfo();
                        }
                    });

        }
    }

    /**
     * Nothing here brings the WebView back, so the page stays on the error layout until the
     * activity is closed.
     */
    private void showErrorInfo() {
        mWebView.setVisibility(View.GONE);
        layout_error.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when no history
        // remains.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == this.mUploadMessage) {
                return;
            }
            Uri result = null;

            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }

            if (result != null) {
                String path = ImageFilePath.getPath(this, result);
                if (!TextUtils.isEmpty(path)) {
                    result = Uri.parse("file:///" + path);
                }
            }

            mUploadMessage.onReceiveValue(result);
            // Clearing the callback lets the next chooser request start fresh.
            mUploadMessage = null;
        } else if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                // An OK result without a data Uri is treated as the camera capture and answered
                // with mCameraPhotoPath.
                if (intent == null || intent.getData() == null) {
                    if (mCameraPhotoPath != null) {
                        WLog.d("camera_photo_path", mCameraPhotoPath);
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }

                } else {
                    String dataString = intent.getDataString();
                    WLog.d("camera_dataString", dataString);
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // A cancelled chooser reaches here with results still null, which tells the page that
            // nothing was chosen.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {
            // Other request codes, or this one with no pending callback, go to BaseActivity.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public class JavaScriptInterface {
        private static final String TAG = "JavaScript";

        private Activity mActivity;
        private WebView mWebView;

        public JavaScriptInterface(Activity act, WebView wWebView) {
            mActivity = act;
            mWebView = wWebView;
        }

        @JavascriptInterface
        public void callMapNavigation(String sjd, String sjzb1, String sjzb2) {
            WLog.d("callMapNavigation: " + "type: " + sjd + ", lng: " + sjzb1 + ", lat: " + sjzb2);
        }

        @JavascriptInterface
        public void callLocationMethod(String content, String type) {
            WLog.d("callLocationMethod: " + "url: " + content + ", type: " + type);
            // Only content that contains "http" anywhere opens a new CommunityActivity with it as
            // the URL; anything else is just logged.
            if (content.contains("http")) {
                start(_mActivity, null, content);
            }
        }

        @JavascriptInterface
        public void callOpendoorMethod() {
            WLog.d("callOpendoorMethod: ");
        }

        /**
         * 转H5
         */
        @JavascriptInterface
        public void callGoH5Method(final String url) {
            WLog.d("callGoH5Method: url: " + url);
            // 第一个参数代表页面的链接地址的拼接，例如  main-hosp.html?hosp_no=00001   那么此方法的参数应该为  main-hosp.html?hosp_no=00001
            final String url2 = ApiConstant.COMMUNITY_H5BASE_URL + url;

            // Each call opens another CommunityActivity on top; this one stays unless the page
            // finishes it.
            start(_mActivity, null, url2);
        }

        /**
         * 转H5，newTask 为 true 时结束当前页面
         *
         * @param url2    第一个参数代表页面的链接地址
         * @param newTask 是否结束当前页面
         */
        @JavascriptInterface
        public void callGoH5Activity(final String url2, boolean newTask) {
            WLog.d("callGoH5Activity: url2: " + url2);
            start(_mActivity, null, url2);
            // mActivity is the activity passed at construction, so with newTask set, the page that
            // made the call closes after the new one is started.
            if (newTask) {
                mActivity.finish();
            }
        }

        /**
         * 获取手机系统安卓版本--android 版本号
         */
        @JavascriptInterface
        public String getAndroidVersionName() {
            // The version string comes from the application's stored device info, not from Build
            // here.
            String androidVersion = MainApplication.getApplication().getLocalInfo().osVersion;
            return androidVersion;
        }

        @JavascriptInterface
        public void callGoodsMethod(String string, String comdityPlid, String comdityXz) {
            WLog.d("callGoodsMethod: ");
        }

        /**
         * 跳转到拨打电话
         */
        @JavascriptInterface
        public void callCallTelMethod(String content) {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + content));
            mActivity.startActivity(intent);
        }

        @JavascriptInterface
        public void callGoodsClassMethod(String string, String flmc) {
            WLog.d("callGoodsClassMethod: ");
        }

        @JavascriptInterface
        public void callAllIconMethod(String content) {
            WLog.d("callAllIconMethod: ");
            // Here content is a path relative to COMMUNITY_H5BASE_URL, whereas callH5Method takes
            // a full URL.
            content = ApiConstant.COMMUNITY_H5BASE_URL + content;
            start(_mActivity, null, content);
        }

        @JavascriptInterface
        public void callH5Method(String content1) {
            WLog.d("callH5Method: ");
            start(_mActivity, null, content1);
        }

        @JavascriptInterface
        public void callGoPayMethod(String type, String orderId, String totalPrice) {
            WLog.d("callGoPayMethod: ");
        }

        @JavascriptInterface
        public void callGoPay2Method(String type1, String orderId, String price, String name) {
            WLog.d("callGoPay2Method: ");
        }

        @JavascriptInterface
        public void callGoPayAgainUpMethod(String orderId, String orderId2, String name, String detail2, String responseHealthy, String failurl) {
            // The logged order id is pulled from the responseHealthy URL, not taken from the
            // orderId argument.
            WLog.d("callGoPayAgainUpMethod: " + " orderbh: " + orderId + ", orderId: " + getOrderIdFormUrl(responseHealthy)
                    + ", price: " + name + ", url: " + responseHealthy + ", failurl: " + failurl);
        }

        @JavascriptInterface
        public void callServerPayUpMethod(String orderId, String name, String detail2, String responseHealthy, String failurl) {
            WLog.d("callServerPayUpMethod: " + " orderbh: " + orderId + ", orderId: " + getOrderIdFormUrl(responseHealthy)
                    + ", price: " + name + ", url: " + responseHealthy + ", failurl: " + failurl);
        }

        @JavascriptInterface
        public void callServerPayUpMethod(String orderId, String name, String detail2, String type, String responseHealthy, String failurl) {
            WLog.d("callServerPayUpMethod:" + "orderbh: " + orderId + ", orderId: " + getOrderIdFormUrl(responseHealthy)
                    + ", price: " + name + ", type: " + type + ", url: " + responseHealthy + ", failurl: " + failurl);
        }

        /**
         * Example: pay.html?orderId=88&x=1 splits on "orderId=" into pay.html? and 88&x=1, then on
         * & to give 88. With no marker, or nothing after it, the result is an empty string. With
         * several markers, the text after the first one is used.
         */
        private String getOrderIdFormUrl(String url) {
            if (!TextUtils.isEmpty(url) && url.contains("orderId=")) {
                String[] arrays = url.split("orderId=");
                if (arrays.length > 1 && !TextUtils.isEmpty(arrays[1])) {
                    String s1 = arrays[1];
                    String[] arrys = s1.split("&");
                    return arrys[0];
                }
            }
            return "";
        }

        @JavascriptInterface
        public void goBacktorefreshhomeview() {
            WLog.d("goBacktorefreshhomeview: ");
        }

        @JavascriptInterface
        public void goBackRecharge() {
            WLog.d("goBackRecharge: ");
            //上一页，结束当前的web页面
            mActivity.finish();
        }

        @JavascriptInterface
        public void callBackMethod() {
            //上一页，结束当前的web页面
            WLog.d("callBackMethod: ");
            // goBackRecharge and this method both finish the activity hosting the page.
            mActivity.finish();
        }

        @JavascriptInterface
        public void cleancache() {

        }

        @JavascriptInterface
        public void callLoginMethod() {

        }

        @JavascriptInterface
        public void callLogoutMethod() {

        }

        @JavascriptInterface
        public void callRefreshMineFragment() {
            WLog.d("callRefreshMineFragment: ");
        }

        @JavascriptInterface
        public void callSharePTMethod(String content1) {
            WLog.d("callSharePTMethod: " + content1);
        }

        @JavascriptInterface
        public void callFinishAllExceptMain() {

        }

        private void showToast(String json) {
            ToastUtil.show(json);
        }
    }

    /**
     * initData reads these extras back; a null url sends the new instance down the login path.
     */
    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, CommunityActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
