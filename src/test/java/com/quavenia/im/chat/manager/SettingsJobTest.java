/*
 * Checks three pieces of SDK behaviour inside the ExampleApp host. Receipt flags set on the shared
 * Config singleton are kept for each logged-in user and come back on that user's next login.
 * VoiceRecorder records to an .amr path and stops with 0. The media folders sit under the app's
 * root folder and carry the user name. The SDK's service is restarted through Host before every
 * test, and each test that logs in logs out at the end so the next one starts logged out.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.quavenia.im.example.ExampleApp;
import com.quavenia.im.example.Host;
import com.quavenia.im.util.MediaDirs;
import com.quavenia.im.util.VoiceRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each user's receipt settings, recording a voice message, the media folders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class SettingsJobTest {

    /**
     * Robolectric builds a new application for each test while the SDK lives on, so the service
     * has to be started again before every test.
     */
    @Before
    public void startSdk() {
        Host.startRequestedService();
    }

    @Test
    public void receiptSettingsBelongToEachUser() throws Exception {
        // One Config instance is read across several logins, so the values it reports follow the
        // logged-in user, not the reference.
        JXImManager.Config config = JXImManager.Config.getInstance();
        String first = Host.newUser("ada");
        Host.register(first);
        Host.login(first);
        config.setDeliveryRequired(true);
        config.setDisplayRequired(true);
        config.setAllowSendDisplay(true);
        Host.logout();
        String second = Host.newUser("bea");
        Host.register(second);
        Host.login(second);
        // A freshly registered user sees all three flags false, so the first user's settings did
        // not carry over through the shared singleton.
        assertFalse(config.isDeliveryRequired() || config.isDisplayRequired() || config.isAllowSendDisplay());
        Host.logout();
        // Logging back in as the first user must bring back all three flags that were set before
        // the logout.
        Host.login(first);
        assertTrue(config.isDeliveryRequired() && config.isDisplayRequired() && config.isAllowSendDisplay());
        Host.logout();
    }

    @Test
    public void aVoiceRecordingGoesToAnAmrFile() {
        VoiceRecorder recorder = new VoiceRecorder(new Handler(Looper.getMainLooper()), 1);
        String path = recorder.startRecord(RuntimeEnvironment.getApplication());
        assertTrue(path, path.endsWith(".amr"));
        // Stopping right after starting is expected to return 0.
        assertEquals(0, recorder.stopRecord());
    }

    @Test
    public void mediaFoldersBelongToTheAppAndUser() throws Exception {
        String user = Host.newUser("med");
        Host.register(user);
        Host.login(user);
        String imageDir = MediaDirs.getInstance().getImageDir().getAbsolutePath();
        // The image folder's path contains the generated user name, so each user gets a folder of
        // their own.
        assertTrue(imageDir, imageDir.contains(user));
        assertTrue(MediaDirs.getInstance().getVoiceDir().getAbsolutePath().startsWith(
                MediaDirs.getInstance().getRootDir(RuntimeEnvironment.getApplication()).getAbsolutePath()));
        Host.logout();
    }
}
