/*
 * Launch screen that gates startup on the privacy agreement, registers the device, checks for a
 * saved app token and opens either the main or the login screen. Control runs onCreate, then the
 * agreement dialog if needed, then checkPermission, startApp, checkTerminalId, autoLogin and
 * getMQTTInfo, chained through asynchronous API callbacks. saveStartTime, set in startApp, is
 * shared by the later steps to pad navigation out to DELAY_TIME after start. Navigation is posted
 * on one handler whose pending tasks are dropped on destroy or on permission denial.
 */
package com.elralio.smarthome.ui.welcome;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.lifecycle.AppLifecycleManager;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.UserApiUnit;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterDeviceBean;
import com.elralio.smarthome.support.api.bean.sso.TokenToMqttBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.FlagsTool;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.ui.login.LoginActivity;
import com.elralio.smarthome.ui.main.MainActivity;
import com.elralio.smarthome.ui.main.PrivacyAgreementDialog;

public class SplashActivity extends BaseActivity {

    /**
     * Target splash duration in milliseconds, counted from startApp; only the part not yet used up
     * by the network calls is waited out.
     */
    private static final long DELAY_TIME = 1000;
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private long saveStartTime;
    /**
     * The no-argument Handler binds to the looper of the creating thread, so posted navigation
     * runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable startHomeTask = new Runnable() {
        @Override
        public void run() {
            // Finishing right after starting MainActivity removes the splash from the back stack.
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    };

    private SSOApiUnit ssoApiUnit;
    /**
     * One refusal only shows a toast, and a second refusal calls System.exit(0).
     */
    private boolean isFirstDisagree = true;

    @Override
    public boolean enableAnalyseSDK() {
        return false;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // flag 4: privacy agreement accepted
        if (!FlagsTool.getFlag(4)){
            showPrivacyAgreementDialog();
        } else {
            checkPermission();
        }
    }

    private void showPrivacyAgreementDialog(){
        PrivacyAgreementDialog dialog = new PrivacyAgreementDialog(this);
        dialog.negativeButton("不同意", v -> {
            if (isFirstDisagree) {
                isFirstDisagree = false;
                ToastUtil.show(R.string.privacy_agreement_dialog_toast);
            } else {
                System.exit(0);
            }
        }).activeButton("同意", v -> {
            // Privacy-dependent SDKs start only after consent, and flag 4 is saved so later
            // launches skip the dialog.
            MainApplication.getApplication().initPrivacySDK();
            FlagsTool.setFlag(4, true);
            dialog.dismiss();
            checkPermission();
        }).activeColor().show();
    }

    private void checkPermission() {
        startApp();
    }

    private void startApp() {
        // Taken before any network call, so registration and token checks count against
        // DELAY_TIME.
        saveStartTime = System.currentTimeMillis();
        AppLifecycleManager.onAppStart(MainApplication.getApplication());
        ssoApiUnit = SSOApiUnit.getInstance();
        checkTerminalId();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE){
            // Every result must be PERMISSION_GRANTED; an empty grantResults array leaves granted
            // true.
            boolean granted = true;
            for (int grantResult : grantResults) {
                granted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (granted){
                startApp();
            } else {
                ToastUtil.show(R.string.Toast_Permission_Denied);
                // Pending navigation is dropped so that no screen opens after the splash finishes
                // on denial.
                handler.removeCallbacksAndMessages(null);
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClickView(View v) {
    }

    //获取APP注册码
    private void checkTerminalId() {
        // Success and failure both continue to autoLogin, so a failed registration does not block
        // startup.
        ssoApiUnit.doRegisterDevice(new CommonApiListener<RegisterDeviceBean>() {
            @Override
            public void onSuccess(RegisterDeviceBean registerDeviceBean) {
                autoLogin();
            }

            @Override
            public void onFail(int code, String msg) {
                autoLogin();
            }
        });
    }

    //检测本地token是否失效
    private void autoLogin() {
        long curTime = System.currentTimeMillis();
        // Remaining wait time: with 300 ms elapsed since startApp the login screen is posted after
        // 700 ms, and past 1000 ms the value is clamped to 0.
        long endInterval = DELAY_TIME- (curTime-saveStartTime);
        if (endInterval<0){
            endInterval = 0;
        }
        // With a stored token this delay goes unused, because getMQTTInfo recomputes it after its
        // own request returns.
        if (!TextUtils.isEmpty(Preference.getPreferences().getAppToken())) {
            getMQTTInfo();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class)
                            .putExtra("reasonCode", getIntent().getIntExtra("reasonCode", 0)));
                    finish();
                }
            }, endInterval);
        }
    }

    //通过token获取MQTT
    private void getMQTTInfo() {
        ssoApiUnit.doTokenToMqtt(new CommonApiListener<TokenToMqttBean>() {
            @Override
            public void onSuccess(TokenToMqttBean bean) {
                // Only a non-null bean with state 0 counts as a valid session; anything else, like
                // onFail, logs out.
                if (bean != null && bean.state == 0) {//已登录成功
                    ssoApiUnit.onLoginSuccess(bean.mqttInfo);
                    // The user-info request is fired without waiting, so opening the main screen
                    // does not depend on it.
                    getUserInfo();
                    long curTime = System.currentTimeMillis();
                    long endInterval = DELAY_TIME- (curTime-saveStartTime);
                    if (endInterval<0){
                        endInterval = 0;
                    }
                    //启动主页
                    handler.postDelayed(startHomeTask, endInterval);
                } else {
                    MainApplication.getApplication().logout(true,2);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                MainApplication.getApplication().logout(true,2);
            }
        });
    }

    private void getUserInfo() {
        // Both callbacks are empty, so the result of this request is not used here.
        UserApiUnit.getInstance().getUserInfo(new CommonApiListener<UserBean>() {
            @Override
            public void onSuccess(UserBean result) {

            }

            @Override
            public void onFail(int code, String result) {

            }
        });
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes startHomeTask and the login Runnable alike, so no screen is launched once the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
