package com.elralio.smarthome.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app through start, login and logout. From onAppStart on it keeps the open screens,
 * so that a logout can finish the ones that need a login (LogoutScreen.finishWhenLogout) and
 * start the app over from its launcher screen.
 */
public class AppLifecycleManager {

    /**
     * A screen that says whether a logout closes it.
     */
    public interface LogoutScreen {
        boolean finishWhenLogout();
    }

    private static final List<Activity> activities = new ArrayList<>();
    private static Application followedApplication;
    private static boolean loggedIn;

    private AppLifecycleManager() {
    }

    /**
     * Starts following the screens of the application; later calls for the same application
     * change nothing.
     */
    public static synchronized void onAppStart(Application application) {
        if (followedApplication == application) {
            return;
        }
        followedApplication = application;
        activities.clear();
        loggedIn = false;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /**
     * The user is logged in (after a login or a valid saved token).
     */
    public static void onLoginSuccess() {
        loggedIn = true;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * The login is gone. With gotoLogin the screens that need a login are finished and the app
     * starts over from its launcher screen, which finds no login and asks for one; reasonCode
     * (1 logged in on another phone, 2 token expired, 0 none) goes along as the "reasonCode"
     * extra.
     */
    public static void onLogout(Context context, boolean gotoLogin, int reasonCode) {
        loggedIn = false;
        if (!gotoLogin) {
            return;
        }
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity instanceof LogoutScreen && ((LogoutScreen) activity).finishWhenLogout()) {
                activity.finish();
            }
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("reasonCode", reasonCode);
            context.startActivity(intent);
        }
    }
}
