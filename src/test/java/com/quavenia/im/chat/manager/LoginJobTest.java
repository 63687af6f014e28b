package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.example.ExampleApp;
import com.quavenia.im.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class LoginJobTest {

    @Before
    public void startSdk() {
        Host.startRequestedService();
    }

    @Test
    public void registersLogsInAndOut() throws Exception {
        String user = Host.newUser("ann");
        Host.register(user);
        Host.login(user);
        assertTrue(JXImManager.Login.getInstance().isLogged());
        assertTrue(JXImManager.Login.getInstance().isConnected());
        Host.logout();
        assertFalse(JXImManager.Login.getInstance().isLogged());
    }
}
