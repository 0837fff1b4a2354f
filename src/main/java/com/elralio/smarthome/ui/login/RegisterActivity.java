/*
 * Hosts the registration flow. It plays the looping background video and, on first creation, loads
 * RegisterInputPhoneFragment as the root fragment in layout_container. The findFragment check
 * stops a recreated activity from stacking a second root on top of the one the fragment manager
 * restores.
 */
package com.elralio.smarthome.ui.login;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class RegisterActivity extends BaseSupportActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = findViewById(R.id.video_view);
        // Same app-resource video as the login screen; playback starts and loops once the player
        // is prepared.
        String path = "android.resource://" + getPackageName() + "/2131689472";
        videoView.setVideoURI(Uri.parse(path));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setLooping(true);
            }
        });

        RegisterInputPhoneFragment registerFragment = findFragment(RegisterInputPhoneFragment.class);
        if (registerFragment == null) {
            loadRootFragment(R.id.layout_container, new RegisterInputPhoneFragment());
        }
    }

    @Override
    protected int getContentResId() {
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

    /**
     * Only calls the base handler, so back behaviour is the support base's.
     */
    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
}
