/*
 * Checks SDK start-up and the services around it on Robolectric: init state, values from the
 * config server, network watching, shutdown and the heartbeat alarm. Each test starts the service
 * through Host first. Broadcasts are delivered by idling the main looper, and the tests that log
 * in end with Host.logout.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.network.NetworkState;
import com.quavenia.im.example.ExampleApp;
import com.quavenia.im.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Starting the SDK and what runs around it: the config server, the network, shutdown and the heartbeat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class SdkStartJobTest {

    @Before
    public void startSdk() {
        // Runs before every test, so each one begins with the SDK already initialized.
        Host.startRequestedService();
    }

    @Test
    public void initStartsOnceAndRefusesABadKey() {
        assertTrue(JXApplication.getInstance().isSDKInitialized());
        try {
            // A second init with a bad key must throw. The empty catch is the passing path, and
            // fail runs only if init returns.
            JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), "nokey");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void topologyComesFromTheConfigServer() {
        // The config fetch must report success. The domains, version address and per-type file
        // size limits asserted below come from its answer.
        assertTrue(JXApplication.getInstance().getServerConfig());
        assertEquals("im.test", JXConfigManager.domain);
        assertEquals("groupchat.im.test", JXConfigManager.groupChatDomain);
        assertEquals("http://127.0.0.1:5280/rest/acme/chat/sdk/version", JXImManager.getInstance().getCheckVersionUrl());
        assertEquals(10240, JXImManager.Config.getInstance().getFileMsgMaxSize(JXMessage.Type.IMAGE));
        assertEquals(20480, JXImManager.Config.getInstance().getFileMsgMaxSize(JXMessage.Type.FILE));
        assertEquals(2048, JXImManager.Config.getInstance().getFileMsgMaxSize(JXMessage.Type.VOICE));
    }

    @Test
    public void coreServiceWatchesTheNetwork() {
        assertNotNull(JXCoreService.getNetworkService());
        // The manager is first told the network dropped, so the broadcast that follows has a
        // change to report.
        JXChatManager.getInstance().onNetworkDisconnected();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are queued on the main looper, and idling it is what runs the receivers
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's clock stands still, so the condition is read rather than waited on.
        assertTrue((Boolean) ReflectionHelpers.getField(JXChatManager.getInstance().getNetworkCondition(), "mCondition"));
        // A network that is still connecting is not yet connected.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // latestNetwork is not exposed, so it is read by reflection.
        NetworkState latest = ReflectionHelpers.getField(JXCoreService.getNetworkService(), "latestNetwork");
        assertEquals(NetworkState.ConnectionState.DISCONNECTED, latest.getState());
    }

    @Test
    public void shutdownClosesTheConnection() throws Exception {
        String user = Host.newUser("sam");
        Host.register(user);
        Host.login(user);
        // The shutdown broadcast reaches the receivers once the looper is idled. The disconnect
        // may finish later, so the loop below waits up to 50 × 100 ms = 5 s.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50 && JXImManager.Login.getInstance().isConnected(); i++) {
            Thread.sleep(100);
        }
        assertFalse(JXImManager.Login.getInstance().isConnected());
        Host.logout();
    }

    @Test
    public void heartbeatIsScheduledAfterLogin() throws Exception {
        String user = Host.newUser("hal");
        Host.register(user);
        Host.login(user);
        // The heartbeat appears as an alarm in the AlarmManager of the SDK's context, and any
        // scheduled alarm counts.
        AlarmManager alarms = (AlarmManager) JXApplication.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        Host.logout();
    }
}
