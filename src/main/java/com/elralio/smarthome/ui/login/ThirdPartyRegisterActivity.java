/*
 * Hosts third-party registration. LoginActivity opens this screen when third-party login fails
 * with code 30401, passing the profile as the thirdInfo extra. It plays the looping background
 * video and, on first creation only, loads ThirdPartyRegisterInputPhoneFragment as the root
 * fragment.
 */
package com.elralio.smarthome.ui.login;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class ThirdPartyRegisterActivity extends BaseSupportActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoView = findViewById(R.id.video_view);
        String path = "android.resource://" + getPackageName() + "/2131689472";
        videoView.setVideoURI(Uri.parse(path));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setLooping(true);
            }
        });

        // The lookup prevents a second root fragment after recreation, when the existing one is
        // restored.
        ThirdPartyRegisterInputPhoneFragment registerFragment = findFragment(ThirdPartyRegisterInputPhoneFragment.class);
        if (registerFragment == null) {
            loadRootFragment(R.id.layout_container, new ThirdPartyRegisterInputPhoneFragment());
        }
    }

    @Override
    protected int getContentResId() {
        // Same layout as registration and reset, which provides video_view and layout_container.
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
