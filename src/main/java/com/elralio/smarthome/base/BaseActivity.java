package com.elralio.smarthome.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.lifecycle.AppLifecycleManager;
import com.elralio.smarthome.support.event.AccountEvent;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * Base of every screen. onCreate lays the window out under the status bar, sets the layout of
 * getContentResId, runs initView, pads getFullscreenPaddingLayout below the status bar and
 * registers the screen with EventBus when it has @Subscribe methods. Clicks on views that the
 * screen listens to arrive in onClickView. Fragments can be loaded into any of its containers.
 */
public abstract class BaseActivity extends SupportActivity implements View.OnClickListener, AppLifecycleManager.LogoutScreen {

    /** The screen's name, for logs and dialog tags. */
    protected final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenHelper.applyWindow(this, isFullScreen(), isStatusBarThemeDark());
        setContentView(getContentResId());
        initView();
        ScreenHelper.padTop(getFullscreenPaddingLayout(), isTopPaddingEnable());
        if (isEventBusEnable()) {
            ScreenHelper.registerEventBus(this);
        }
    }

    @Override
    protected void onDestroy() {
        ScreenHelper.unregisterEventBus(this);
        super.onDestroy();
    }

    /**
     * The layout of the screen.
     */
    protected abstract int getContentResId();

    /**
     * Finds and sets up the views, right after the layout is set.
     */
    protected abstract void initView();

    /**
     * The clicks of the views that have this screen as their listener.
     */
    public abstract void onClickView(View v);

    @Override
    public void onClick(View v) {
        onClickView(v);
    }

    /**
     * The view (usually the title bar) that gets the status bar's height as top padding.
     */
    protected View getFullscreenPaddingLayout() {
        return null;
    }

    /**
     * False when the screen keeps its content under the status bar itself.
     */
    public boolean isTopPaddingEnable() {
        return true;
    }

    /**
     * Dark status bar icons, for light screens.
     */
    public boolean isStatusBarThemeDark() {
        return true;
    }

    /**
     * Hides the status bar.
     */
    public boolean isFullScreen() {
        return false;
    }

    /**
     * Whether the screen may report to an analytics SDK; none is served in this build, so the
     * value only marks the screens that must not (before the privacy consent).
     */
    public boolean enableAnalyseSDK() {
        return true;
    }

    /**
     * False keeps the screen off EventBus even when it has @Subscribe methods.
     */
    public boolean isEventBusEnable() {
        return true;
    }

    /**
     * The account's information changed. A screen that shows it overrides this with
     * {@code @Subscribe(threadMode = ThreadMode.MAIN)}.
     */
    public void onEvent(AccountEvent event) {
    }

    /**
     * True finishes the screen when the user logs out.
     */
    @Override
    public boolean finishWhenLogout() {
        return false;
    }
}
