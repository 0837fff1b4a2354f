package com.elralio.smarthome.testing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.cloud.Endpoint;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.bean.sso.RegisterDeviceBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in cloud (stubs/cloud) in-process for one test, on the port of the app's cloud
 * setting, with its seeded state; closes the app's MQTT connection and the cloud afterwards.
 * <p>
 * The tests of a run share a JVM and a Robolectric sandbox, so the rule starts each test as a
 * fresh start of the app would and ends it as leaving the app does: the static caches start
 * empty, and every screen the test opened is closed at its end (paused, stopped, destroyed: it
 * leaves EventBus, whose default instance outlives a test, and stops its timers, tasks and
 * sockets).
 */
public class CloudRule extends ExternalResource {
    public static final String PHONE = "13800000000";
    public static final String PASSWORD = "123456";

    /** A frame's time (60 frames a second). */
    private static final Duration FRAME = Duration.ofMillis(16);
    /** How far frames that come by themselves may move the clock on between two looks. */
    private static final long ROUND_MILLIS = 100;

    private StandInCloud cloud;
    /** The screens of this test not yet destroyed, with whether each is started and resumed. */
    private final Map<Activity, boolean[]> screens = new LinkedHashMap<>();
    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            screens.put(activity, new boolean[2]);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            state(activity)[0] = true;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            state(activity)[1] = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            state(activity)[1] = false;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            state(activity)[0] = false;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            screens.remove(activity);
        }
    };

    private boolean[] state(Activity activity) {
        boolean[] state = screens.get(activity);
        return state != null ? state : new boolean[2];
    }

    @Override
    protected void before() throws Throwable {
        // DeviceCache and AreaCache keep their entries in static tables, which outlive one test's
        // application.
        MainApplication application = MainApplication.getApplication();
        application.getDeviceCache().clear();
        application.getAreaCache().clear();
        application.registerActivityLifecycleCallbacks(tracker);
        cloud = StandInCloud.start(StandInCloud.portFromSetting());
    }

    @Override
    protected void after() {
        closeScreens();
        MainApplication.getApplication().unregisterActivityLifecycleCallbacks(tracker);
        MainApplication.getApplication().getMqttManager().disconnect();
        cloud.stop();
    }

    /** Closes the screens still open, the last opened first, as the system does when the app goes. */
    private void closeScreens() {
        List<Activity> open = new ArrayList<>(screens.keySet());
        for (int i = open.size() - 1; i >= 0; i--) {
            Activity activity = open.get(i);
            boolean[] state = state(activity);
            if (state[1]) {
                ReflectionHelpers.callInstanceMethod(activity, "performPause");
            }
            if (state[0]) {
                ReflectionHelpers.callInstanceMethod(activity, "performStop",
                        ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test end"));
            }
            ReflectionHelpers.callInstanceMethod(activity, "performDestroy");
        }
        screens.clear();
    }

    public StandInCloud cloud() {
        return cloud;
    }

    /**
     * The cloud answers the requests to path only once release is counted down (30 s at most);
     * the latch returned counts down when the first of them arrives.
     */
    public CountDownLatch hold(String path, CountDownLatch release) {
        CountDownLatch arrived = new CountDownLatch(1);
        Endpoint endpoint = cloud.endpoint(path);
        cloud.route(path, request -> {
            arrived.countDown();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return endpoint.handle(request);
        });
        return arrived;
    }

    /** Registers the terminal and logs in by phone through SSOApiUnit, as the login screen does. */
    public RegisterPhoneBean login() {
        final AtomicReference<Object> result = new AtomicReference<>();
        SSOApiUnit.getInstance().doRegisterDevice(listener(result));
        waitFor("terminal registration", () -> result.get() != null);
        if (!(result.get() instanceof RegisterDeviceBean)) {
            fail("terminal registration failed: " + result.get());
        }
        result.set(null);
        SSOApiUnit.getInstance().doLoginByPhone(PHONE, PASSWORD, listener(result));
        waitFor("login", () -> result.get() != null);
        if (!(result.get() instanceof RegisterPhoneBean)) {
            fail("login failed: " + result.get());
        }
        return (RegisterPhoneBean) result.get();
    }

    /** A listener that stores the bean, or "onFail code msg". */
    public static <T> CommonApiListener<T> listener(final AtomicReference<Object> result) {
        return new CommonApiListener<T>() {
            @Override
            public void onSuccess(T bean) {
                result.set(bean);
            }

            @Override
            public void onFail(int code, String msg) {
                result.set("onFail " + code + " " + msg);
            }
        };
    }

    /** Runs what is due on the main looper, the clock moving on by a few frames at most: see waitFor. */
    private static void runFrame() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (ShadowChoreographer.isPaused()) {
            looper.idleFor(FRAME);
            return;
        }
        long end = SystemClock.uptimeMillis() + ROUND_MILLIS;
        while (!looper.isIdle() && SystemClock.uptimeMillis() <= end) {
            looper.runOneTask();
        }
    }

    /**
     * Runs the main looper (where the app gets its HTTP and MQTT callbacks) until the condition
     * holds; fails after 60 s. Between two looks at the condition (20 ms apart) the clock moves on
     * by a few frames at most: frames that come by themselves move it on at each frame, and a
     * screen's endless animation (a loading dialog's) would otherwise run frame after frame within
     * one idle, with minutes of the clock, and the screen's timeouts and repeated tasks, passing
     * in a moment, as on no phone; frames that wait for the clock (ShadowChoreographer paused)
     * come as the clock moves on, or a due layout would hold back every message posted after it.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            runFrame();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
