/*
 * Runs the full send-and-receive path from end to end. Alice sends bob a text and a PNG while bob
 * is logged out, then bob logs in and receives both. Each half waits on a CountDownLatch of two,
 * and Host.await limits every wait to a minute. The callback and the listener are set on the
 * shared Message manager before the sends or login they observe, so no early callback is missed.
 */
package com.quavenia.im.example;

import static org.junit.Assert.assertEquals;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXImManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/**
 * The example: an app starts the SDK, registers two users, one sends the other a text and an
 * image, and the other, logging in later, receives both. Run it with the stand-ins up:
 * bash stubs/start; mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class Example {

    @Test
    public void sendsTextAndImageToAnotherUser() throws Exception {
        Host.startRequestedService();
        String alice = Host.newUser("alice");
        String bob = Host.newUser("bob");
        Host.register(alice);
        Host.register(bob);
        // The two new users have no relation to each other, so this flag is turned on before
        // anything is sent.
        JXImManager.Config.getInstance().setAllowSendToStrangers(true);

        Host.login(alice);
        // Counts down once for each successful send, text and image. onError only prints, so a
        // failed send shows up as the one-minute timeout in Host.await.
        final CountDownLatch sent = new CountDownLatch(2);
        JXImManager.Message.getInstance().setMessageCallback(new JXMessageCallback() {
            @Override
            public void onSuccess(JXMessage message) {
                System.out.println("sent " + message.getType() + " " + message.getMessageId());
                sent.countDown();
            }

            @Override
            public void onError(JXMessage message, int errorCode, String errorDesc) {
                System.out.println("not sent " + message.getType() + ": " + errorCode + " " + errorDesc);
            }

            @Override
            public void onTransfered(JXMessage message, long completedBytes, long totalBytes) {
            }
        });
        // Both messages go to bob as single chats, the text first and then the image.
        JXImManager.Message.getInstance().sendMessage(
                JXMessageUtil.createSendTextMessage(JXMessage.ChatType.SINGLE_CHAT, bob, "Hello, Bob"));
        JXImManager.Message.getInstance().sendMessage(
                JXMessageUtil.createSendImageMessage(JXMessage.ChatType.SINGLE_CHAT, bob, picture()));
        Host.await(sent);
        // Alice logs out before the listener below is registered, so only bob's session feeds it.
        Host.logout();

        // The list is filled from the SDK's callback thread and read on the test thread, hence the
        // copy-on-write list.
        final List<JXMessage> received = new CopyOnWriteArrayList<JXMessage>();
        final CountDownLatch arrived = new CountDownLatch(2);
        JXImManager.Message.getInstance().registerEventListener(new JXEventListner() {
            @Override
            public void onEvent(JXEventNotifier event) {
                // Only incoming messages count. Events with no message, or for messages sent, are
                // skipped so they cannot count down the latch.
                if (event.getData() != null && event.getData().isReceive()) {
                    received.add(event.getData());
                    arrived.countDown();
                }
            }
        });
        // The listener is already registered, so messages that arrive during the login are caught.
        Host.login(bob);
        Host.await(arrived);
        // Each message is printed as its text, and anything else is cast to ImageMessage and
        // printed as its remote URL. A message of another type here would throw
        // ClassCastException.
        for (JXMessage message : received) {
            System.out.println(bob + " received " + message.getType() + " from " + message.getFrom() + ": "
                    + (message instanceof TextMessage ? ((TextMessage) message).getContent()
                    : ((ImageMessage) message).getRemoteUrl()));
        }
        // Only the first message's sender is checked; the order of the two messages is not
        // asserted.
        assertEquals(alice, received.get(0).getFrom());
        Host.logout();
    }

    /** A small PNG for the image message. */
    static File picture() throws Exception {
        // A 64 by 48 RGB image in a single colour; only a valid PNG is needed, not particular
        // content.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, Color.ORANGE.getRGB());
            }
        }
        // The file name is fixed, so each run writes over the same file in the app's cache folder.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        ImageIO.write(image, "png", file);
        return file;
    }
}
