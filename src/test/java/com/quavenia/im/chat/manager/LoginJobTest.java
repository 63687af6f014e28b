/*
 * Checks account creation, the three ways to log in, connection events and logout against a
 * running server. A connection listener turns each callback into a string on connectionEvents. It
 * is attached after the service starts and removed after each test, and any session still logged
 * in is logged out then. Failures are checked by their numeric error codes, taken from JXException
 * or from the login callback. Two tests change inner state: one clears the application's inited
 * flag by reflection, and the other rewrites a stored token file so that the token has expired.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.entity.JXCustomerConfig;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.example.ExampleApp;
import com.quavenia.im.example.Host;
import com.quavenia.im.example.PlainClient;
import com.quavenia.im.exception.JXException;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.MD5;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Accounts, the ways to log in, the connection's state and its return, logging out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class LoginJobTest {

    /**
     * Disconnect events carry their error code, so a kick shows up as "disconnected 1004".
     */
    private final BlockingQueue<String> connectionEvents = new LinkedBlockingQueue<String>();
    private final JXConnectionListener listener = new JXConnectionListener() {
        @Override
        public void onConnected() {
            connectionEvents.add("connected");
        }

        @Override
        public void onDisconnectioned(int errorCode) {
            connectionEvents.add("disconnected " + errorCode);
        }

        @Override
        public void onReconnecting() {
            connectionEvents.add("reconnecting");
        }
    };

    @Before
    public void startSdk() {
        Host.startRequestedService();
        JXImManager.Login.getInstance().addConnectionListener(listener);
    }

    @After
    public void stopListening() throws Exception {
        JXImManager.Login.getInstance().removeConnectionListener(listener);
        // Logs out only when needed, since some tests never log in or end unlogged.
        if (JXImManager.Login.getInstance().isLogged()) {
            Host.logout();
        }
    }

    /**
     * Tries to register the name, fails if that succeeds, and otherwise requires the exception's
     * code to match.
     */
    private static void expectCode(int code, String username) {
        try {
            JXImManager.Login.getInstance().createAccountFromServer(username, Host.PASSWORD);
            fail();
        } catch (JXException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void registerTakesTheNamesTheSdkAllowsOnly() throws Exception {
        String user = Host.newUser("reg");
        Host.register(user);
        // A name in non-Latin characters must register as well.
        Host.register(Host.newUser("注册"));
        // Registering an existing name gives 1011; a name starting with an underscore and
        // containing a space gives 1012.
        expectCode(1011, user);
        expectCode(1012, "_bad name");
    }

    @Test
    public void registerWithConfigUsesTheCustomerId() throws Exception {
        JXCustomerConfig config = new JXCustomerConfig();
        config.setCid(Host.newUser("crm"));
        JXImManager.Config.getInstance().setCustomerConfig(config);
        String username = JXImManager.Login.getInstance().registerWithConfig();
        // The username is the MD5 hex of the customer id, and a second call returns the same name
        // instead of failing.
        assertEquals(MD5.hex(config.getCid()), username);
        assertEquals(username, JXImManager.Login.getInstance().registerWithConfig());
    }

    @Test
    public void loginWithPasswordConnectsAndAWrongOneIsRefused() throws Exception {
        String user = Host.newUser("ann");
        Host.register(user);
        // The wrong password fails with a result starting with "1104", and the right one then logs
        // in.
        assertTrue(Host.login(user, "wrong").startsWith("1104"));
        Host.login(user);
        assertTrue(JXImManager.Login.getInstance().isLogged());
        assertEquals("connected", connectionEvents.poll(10, TimeUnit.SECONDS));
        assertEquals(user, JXImManager.Login.getInstance().getLoginUsername());
    }

    @Test
    public void noWayToLogInGoesOnBeforeTheSdkIsReady() throws Exception {
        String user = Host.newUser("early");
        Host.register(user);
        final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
        JXLoginCallback callback = new JXLoginCallback() {
            public void onSuccess() { results.add("success"); }
            public void onError(int code, String message) { results.add("error " + code); }
        };
        // Clearing inited makes the SDK look uninitialised; the finally block sets it back even if
        // an assertion fails.
        ReflectionHelpers.setField(JXApplication.getInstance(), "inited", false);
        try {
            JXImManager.Login.getInstance().login(user, Host.PASSWORD, callback);
            JXImManager.Login.getInstance().loginByCustomId(Host.newUser("cid"), callback);
            JXImManager.Login.getInstance().loginByToken(user, PlainClient.token(user), "device-1", callback);
            // Each of the three login routes must report error 1000 exactly once, and nothing more
            // may arrive within 5 seconds.
            for (int i = 0; i < 3; i++) {
                assertEquals("error 1000", results.poll(20, TimeUnit.SECONDS));
            }
            assertNull(results.poll(5, TimeUnit.SECONDS));
        } finally {
            ReflectionHelpers.setField(JXApplication.getInstance(), "inited", true);
        }
        // None of the refused attempts may have opened a connection.
        assertFalse(JXImManager.Login.getInstance().isConnected());
    }

    @Test
    public void loginByCustomId() throws Exception {
        String cid = Host.newUser("cid");
        Host.LoginResult result = new Host.LoginResult();
        JXImManager.Login.getInstance().loginByCustomId(cid, result);
        // A null result from await means the login succeeded.
        assertNull(result.await());
        assertTrue(JXImManager.Login.getInstance().isConnected());
    }

    @Test
    public void loginByTokenTheAppObtained() throws Exception {
        String user = Host.newUser("tok");
        // The token is obtained outside the SDK, as an app would, and handed over with a device
        // id.
        String token = PlainClient.token(user);
        Host.LoginResult result = new Host.LoginResult();
        JXImManager.Login.getInstance().loginByToken(user, token, "device-1", result);
        assertNull(result.await());
        assertTrue(JXImManager.Login.getInstance().isConnected());
    }

    @Test
    public void turningAutoLoginOffDropsTheSavedPasswordAndToken() throws Exception {
        String user = Host.newUser("auto");
        Host.register(user);
        Host.login(user);
        // Login stores a token key for the user; turning auto login off must clear it together
        // with the saved password.
        assertNotNull(JXEntityFactory.getInstance().getTokenDao().findToken(user).key);
        JXImManager.Login.getInstance().setAutoLogin(false);
        assertEquals("", AppSettings.getInstance().getLastLoginPassword());
        assertNull(JXEntityFactory.getInstance().getTokenDao().findToken(user).key);
    }

    @Test
    public void reconnectComesBackWithANewTokenAfterTheOldOneExpired() throws Exception {
        String user = Host.newUser("rec");
        Host.register(user);
        Host.login(user);
        // The stand-in's stored token of the user runs out.
        Path store = Paths.get("stubs/run/data/im%2etest/jx_tokens/acme%23chat%5f" + user + ".dat");
        String stored = new String(Files.readAllBytes(store), StandardCharsets.UTF_8);
        // The regex sets whatever digits follow the expiry key to 0, so the stored token counts as
        // expired.
        Files.write(store, stored.replaceAll("\\[\"expiry\"\\] = \\d+", "[\"expiry\"] = 0").getBytes(StandardCharsets.UTF_8));
        // Cleared so that only events after the forced shutdown are matched.
        connectionEvents.clear();
        JXChatManager.getInstance().getXmppConnection().instantShutdown();
        JXImManager.Login.getInstance().reconnect();
        assertEquals("reconnecting", Host.next(connectionEvents, "reconnecting"));
        assertEquals("connected", Host.next(connectionEvents, "connected"));
        assertTrue(JXImManager.Login.getInstance().isConnected());
        // The current token must now be in the rewritten file and absent from its earlier
        // contents, so reconnect fetched a new one.
        String token = TokenManager.getInstance().getCurrentToken().key;
        assertTrue(new String(Files.readAllBytes(store), StandardCharsets.UTF_8).contains("\"" + token + "\""));
        assertFalse(stored.contains(token));
    }

    @Test
    public void aSecondLoginElsewhereKicksThisOneOff() throws Exception {
        String cid = Host.newUser("kick");
        Host.LoginResult result = new Host.LoginResult();
        JXImManager.Login.getInstance().loginByCustomId(cid, result);
        assertNull(result.await());
        connectionEvents.clear();
        // A second connection for the same account and resource "JX-IM-A" must push this session
        // off with code 1004.
        XMPPTCPConnection other = PlainClient.connect(cid, "JX-IM-A");
        assertEquals("disconnected 1004", Host.next(connectionEvents, "disconnected 10"));
        other.disconnect();
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        String user = Host.newUser("bye");
        Host.register(user);
        Host.login(user);
        Host.logout();
        // After logout the session must be neither logged in nor connected.
        assertFalse(JXImManager.Login.getInstance().isLogged());
        assertFalse(JXImManager.Login.getInstance().isConnected());
    }
}
