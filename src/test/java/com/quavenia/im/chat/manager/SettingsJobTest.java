package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.message.JXMessage;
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

/** Jobs 76, 79 and 80: app-wide settings, recording a voice message, the media folders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class SettingsJobTest {

    @Before
    public void startSdk() {
        Host.startRequestedService();
    }

    @Test
    public void settingsAreKeptAndLimitsComeFromTheServer() {
        JXImManager.Config config = JXImManager.Config.getInstance();
        config.setLoadMessageSize(15);
        assertEquals(15, config.getLoadMessageSize());
        config.setAddFriendAuto(true);
        assertTrue(config.isAddFriendAuto());
        config.setAllowSendToStrangers(true);
        assertTrue(config.allowSendMessageToStrangers());
        assertTrue(JXApplication.getInstance().getServerConfig());
        assertEquals(20480, config.getFileMsgMaxSize(JXMessage.Type.FILE));
        assertEquals(2048, config.getFileMsgMaxSize(JXMessage.Type.VOICE));
        assertEquals(60, config.getVideoMsgDuration());
    }

    @Test
    public void aVoiceRecordingGoesToAnAmrFile() {
        VoiceRecorder recorder = new VoiceRecorder(new Handler(Looper.getMainLooper()), 1);
        String path = recorder.startRecord(RuntimeEnvironment.getApplication());
        assertTrue(path, path.endsWith(".amr"));
        assertEquals(0, recorder.stopRecord());
    }

    @Test
    public void mediaFoldersBelongToTheAppAndUser() throws Exception {
        String user = Host.newUser("med");
        Host.register(user);
        Host.login(user);
        String imageDir = MediaDirs.getInstance().getImageDir().getAbsolutePath();
        assertTrue(imageDir, imageDir.contains(user));
        assertTrue(MediaDirs.getInstance().getVoiceDir().getAbsolutePath().startsWith(
                MediaDirs.getInstance().getRootDir(RuntimeEnvironment.getApplication()).getAbsolutePath()));
        Host.logout();
    }
}
