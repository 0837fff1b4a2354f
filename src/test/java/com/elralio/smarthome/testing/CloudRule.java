package com.elralio.smarthome.testing;

import android.os.Looper;

import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.SSOApiUnit;
import com.elralio.smarthome.support.api.bean.sso.RegisterDeviceBean;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;

import org.junit.rules.ExternalResource;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in cloud (stubs/cloud) in-process for one test, on the port of the app's cloud
 * setting, with its seeded state; closes the app's MQTT connection and the cloud afterwards.
 */
public class CloudRule extends ExternalResource {
    public static final String PHONE = "13800000000";
    public static final String PASSWORD = "123456";

    private StandInCloud cloud;

    @Override
    protected void before() throws Throwable {
        cloud = StandInCloud.start(StandInCloud.portFromSetting());
        // DeviceCache keeps its devices in a static table, which outlives one test's application.
        MainApplication.getApplication().getDeviceCache().clear();
    }

    @Override
    protected void after() {
        MainApplication.getApplication().getMqttManager().disconnect();
        cloud.stop();
    }

    public StandInCloud cloud() {
        return cloud;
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

    /**
     * Runs the main looper (where the app gets its HTTP and MQTT callbacks) until the condition
     * holds; fails after 60 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
