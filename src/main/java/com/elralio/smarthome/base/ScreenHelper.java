package com.elralio.smarthome.base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * What the base screens share: the window drawn under a transparent status bar, the top padding
 * that keeps a screen's title clear of it, and EventBus registration.
 */
final class ScreenHelper {

    private ScreenHelper() {
    }

    /**
     * Full screen hides the status bar. Otherwise the content is laid out under a transparent
     * status bar whose icons are dark on a light screen (darkTheme) and light on a dark one.
     */
    static void applyWindow(Activity activity, boolean fullScreen, boolean darkTheme) {
        Window window = activity.getWindow();
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        setStatusBarTheme(activity, darkTheme);
    }

    static void setStatusBarTheme(Activity activity, boolean darkTheme) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (darkTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Moves the view's content below the status bar; a view of fixed height grows by as much.
     */
    static void padTop(View view, boolean enable) {
        if (view == null || !enable) {
            return;
        }
        int statusBarHeight = getStatusBarHeight(view);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + statusBarHeight,
                view.getPaddingRight(), view.getPaddingBottom());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.height > 0) {
            params.height += statusBarHeight;
            view.setLayoutParams(params);
        }
    }

    private static int getStatusBarHeight(View view) {
        int resId = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? view.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Registers the screen when it has @Subscribe methods; EventBus refuses a class without any.
     */
    static void registerEventBus(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(subscriber)) {
            return;
        }
        try {
            eventBus.register(subscriber);
        } catch (EventBusException e) {
            // no @Subscribe method: nothing to deliver
        }
    }

    static void unregisterEventBus(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }
}
