/*
 * Tests phone login against the cloud started by CloudRule. The first test logs in through
 * CloudRule.login and checks each effect in turn: the terminal is known to the cloud, and the
 * token and user id are saved in Preference and belong to the same user. It also waits for the
 * MQTT connection. The second test logs in with a wrong password and checks that the listener
 * receives the cloud's failure code and message, and that no token was issued.
 */
package com.elralio.smarthome.support.api;

import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.cloud.CloudState;
import com.elralio.smarthome.support.api.bean.sso.RegisterPhoneBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SSOApiUnitTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void loginByPhone_registersTerminal_savesToken_connectsMqtt() {
        RegisterPhoneBean account = cloudRule.login();

        CloudState cloud = cloudRule.cloud().state();
        Preference preference = Preference.getPreferences();
        assertTrue(cloud.terminals.containsKey(preference.getTerminalId()));
        assertEquals(account.token, preference.getAppToken());
        // The saved token must resolve, on the cloud side, to the logged-in user.
        assertEquals(cloud.userId(), cloud.userOfToken(preference.getAppToken()));
        assertEquals(cloud.userId(), preference.getUserID());
        // The MQTT connection is made asynchronously after login, so it is polled with waitFor
        // rather than asserted at once.
        CloudRule.waitFor("MQTT connection",
                () -> MainApplication.getApplication().getMqttManager().isConnected());
    }

    @Test
    public void loginByPhone_wrongPassword_failsWithCloudMessage() {
        AtomicReference<Object> result = new AtomicReference<>();
        // Calls the login directly, without the terminal registration that CloudRule.login does
        // first.
        SSOApiUnit.getInstance().doLoginByPhone(CloudRule.PHONE, "654321", CloudRule.listener(result));
        CloudRule.waitFor("login answer", () -> result.get() != null);

        assertEquals("onFail 20003 账号或密码错误", result.get());
        // The failed attempt must leave the cloud with no tokens at all.
        assertTrue(cloudRule.cloud().state().tokens.isEmpty());
    }
}
