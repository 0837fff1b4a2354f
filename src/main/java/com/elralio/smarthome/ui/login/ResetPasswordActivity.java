/*
 * Hosts the password-reset flow over the same looping background video, reusing the registration
 * layout. On first creation only, it loads ResetPasswordInputPhoneFragment as the root fragment in
 * layout_container. Unlike registration, it returns true from finishWhenLogout.
 */
package com.elralio.smarthome.ui.login;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class ResetPasswordActivity extends BaseSupportActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = findViewById(R.id.video_view);
        String path = "android.resource://" + getPackageName() + "/2131689472";
        videoView.setVideoURI(Uri.parse(path));
        // The video starts and loops only after asynchronous preparation completes.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setLooping(true);
            }
        });

        // Loading is skipped when the fragment already exists, as after recreation, so two roots
        // never stack.
        ResetPasswordInputPhoneFragment resetPasswordFragment = findFragment(ResetPasswordInputPhoneFragment.class);
        if (resetPasswordFragment == null) {
            loadRootFragment(R.id.layout_container, new ResetPasswordInputPhoneFragment());
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        // Shares activity_register with registration, so both rely on the same video_view and
        // layout_container ids.
        return R.layout.activity_register;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    protected void initView() {

    }

    @Override
    public boolean isStatusBarThemeDark() {
        return false;
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
}
