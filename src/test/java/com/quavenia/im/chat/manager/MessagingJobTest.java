/*
 * Exercises one-to-one messaging between a logged-in SDK user and a peer played by a raw XMPP
 * connection. @Before logs the user in and allows sending to strangers. It installs a message
 * callback and an event listener that turn send results, transfer progress and SDK events into
 * entries on blocking queues. The peer's connection collects every message with a body into
 * peerInbox. Tests send from one side and wait, with timeouts, for the matching entry on the
 * other, using the message id to tie each check to its cause.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.example.ExampleApp;
import com.quavenia.im.example.Host;
import com.quavenia.im.example.PlainClient;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Sending, receiving, resending, downloading and following one-to-one messages, with their receipts and events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class MessagingJobTest {

    /**
     * One entry per finished send, either "sent <messageId>" or "error <code>", shared by every
     * send in the test.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    /**
     * Upload progress, written as "completed/total" bytes.
     */
    private final BlockingQueue<String> transfers = new LinkedBlockingQueue<String>();
    /**
     * Each SDK event as a pair: the event kind at index 0 and its message at index 1.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    private final BlockingQueue<Message> peerInbox = new LinkedBlockingQueue<Message>();
    private final JXEventListner eventListener = event -> events.add(new Object[] { event.getEvent(), event.getData() });
    private String user;
    private String peer;
    private XMPPTCPConnection peerConnection;

    @Before
    public void loginWithAPeer() throws Exception {
        Host.startRequestedService();
        user = Host.newUser("mia");
        Host.register(user);
        Host.login(user);
        // The peer is never added as a contact here, so sending to it relies on this switch. The
        // first test turns it off to see the refusal.
        JXImManager.Config.getInstance().setAllowSendToStrangers(true);
        // Every send in the test reports through this callback, which writes into results and
        // transfers.
        JXImManager.Message.getInstance().setMessageCallback(new JXMessageCallback() {
            @Override
            public void onSuccess(JXMessage message) {
                results.add("sent " + message.getMessageId());
            }

            @Override
            public void onError(JXMessage message, int errorCode, String errorDesc) {
                results.add("error " + errorCode);
            }

            @Override
            public void onTransfered(JXMessage message, long completedBytes, long totalBytes) {
                transfers.add(completedBytes + "/" + totalBytes);
            }
        });
        JXImManager.Message.getInstance().registerEventListener(eventListener);
        peer = Host.newUser("pat");
        // Only stanzas with a body are kept, so bodiless stanzas such as notifications don't reach
        // peerInbox.
        peerConnection = PlainClient.collect(PlainClient.connect(peer), MessageWithBodiesFilter.INSTANCE, peerInbox);
    }

    @After
    public void logout() throws Exception {
        // Taken off the shared manager so later tests don't feed this test's queue.
        JXImManager.Message.getInstance().removeEventListener(eventListener);
        peerConnection.disconnect();
        Host.logout();
    }

    private JXMessage nextEvent(JXEventNotifier.Event kind) throws InterruptedException {
        // Matches the event kind at index 0 with ==, which works because the kinds are enum
        // constants, and returns the message at index 1.
        return (JXMessage) Host.next(events, event -> event[0] == kind)[1];
    }

    private void send(JXMessage message) throws InterruptedException {
        JXImManager.Message.getInstance().sendMessage(message);
        // Waits up to 30 s for the callback. Because results is shared, a leftover entry from an
        // earlier send would fail this comparison.
        assertEquals("sent " + message.getMessageId(), results.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void aTextToAStrangerFailsUntilAllowedThenIsResent() throws Exception {
        JXImManager.Config.getInstance().setAllowSendToStrangers(false);
        TextMessage text = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.SINGLE_CHAT, peer, "hello");
        JXImManager.Message.getInstance().sendMessage(text);
        // With strangers refused, the send ends in the callback's onError with code 1319.
        assertEquals("error 1319", results.poll(30, TimeUnit.SECONDS));
        JXImManager.Config.getInstance().setAllowSendToStrangers(true);
        // The same message object is resent, so the success entry carries its original id.
        JXImManager.Message.getInstance().resendMessage(text);
        assertEquals("sent " + text.getMessageId(), results.poll(30, TimeUnit.SECONDS));
        // The peer sees the SDK's JSON body, with the text nested under body.msg.
        JSONObject body = new JSONObject(peerInbox.poll(20, TimeUnit.SECONDS).getBody());
        assertEquals("hello", body.getJSONObject("body").getString("msg"));
    }

    @Test
    public void aServerErrorReachesTheCallback() throws Exception {
        JXImManager.Message.getInstance().sendMessage(
                JXMessageUtil.createSendTextMessage(JXMessage.ChatType.SINGLE_CHAT, "nobody" + System.nanoTime(), "hello?"));
        String result = results.poll(30, TimeUnit.SECONDS);
        assertTrue(result, result.startsWith("error"));
    }

    @Test
    public void aReceivedTextIsStoredAndAnnounced() throws Exception {
        // A plain text from the peer must come back as MESSAGE_NEW, with the peer as sender. It
        // must also be stored as the only message in that conversation.
        peerConnection.sendStanza(PlainClient.text(peer, user, "hi Mia"));
        JXMessage message = nextEvent(JXEventNotifier.Event.MESSAGE_NEW);
        assertEquals("hi Mia", ((TextMessage) message).getContent());
        assertEquals(peer, message.getFrom());
        assertEquals(1, JXImManager.Conversation.getInstance()
                .getConversation(peer, JXMessage.ChatType.SINGLE_CHAT).getMessageList().size());
    }

    @Test
    public void onlyTheChosenEventsAreHeard() throws Exception {
        // The catch-all listener is removed, so only listeners limited to MESSAGE_PUSH remain.
        JXImManager.Message.getInstance().removeEventListener(eventListener);
        JXEventNotifier.Event[] pushes = new JXEventNotifier.Event[] { JXEventNotifier.Event.MESSAGE_PUSH };
        // A listener that leaves while it is told does not keep the push from the next one.
        JXImManager.Message.getInstance().registerEventListener(new JXEventListner() {
            public void onEvent(JXEventNotifier event) {
                JXImManager.Message.getInstance().removeEventListener(this);
            }
        }, pushes);
        // Registered after the self-removing listener, so this is the one that must still hear the
        // push.
        JXImManager.Message.getInstance().registerEventListener(eventListener, pushes);
        // This ordinary text is sent first and must not be heard, so the first queued event has to
        // be the push.
        peerConnection.sendStanza(PlainClient.text(peer, user, "not heard"));
        Message push = new Message(PlainClient.jid(user), Message.Type.normal);
        // The Content holds XML special characters, which must come back unchanged in the pushed
        // message's text.
        push.addExtension(new com.quavenia.im.chat.common.message.LeaveMessageExtension(
                "{\"Content\":\"we called <back> & left\",\"WorkgroupJID\":\"acme#chat_sales@workgroup.im.test\"}"));
        peerConnection.sendStanza(push);
        Object[] event = events.poll(20, TimeUnit.SECONDS);
        assertEquals(JXEventNotifier.Event.MESSAGE_PUSH, event[0]);
        assertEquals("we called <back> & left", ((TextMessage) event[1]).getContent());
    }

    @Test
    public void theContactsDeliveryReceiptIsAnnounced() throws Exception {
        // With delivery required, the sent text can be answered by a receipt from the peer.
        JXImManager.Config.getInstance().setDeliveryRequired(true);
        TextMessage text = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.SINGLE_CHAT, peer, "got it?");
        send(text);
        assertNotNull(peerInbox.poll(20, TimeUnit.SECONDS));
        // The peer sends a delivered notification naming the sent message's id, and the SDK must
        // announce that same id.
        MessageEventManager.getInstanceFor(peerConnection).sendDeliveredNotification(PlainClient.jid(user), text.getMessageId());
        assertEquals(text.getMessageId(), nextEvent(JXEventNotifier.Event.MESSAGE_DELIVERIED).getMessageId());
    }

    @Test
    public void aFileIsUploadedSentAndDownloadedOnDemand() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "menu.txt");
        try (FileWriter writer = new FileWriter(file)) {
            // The char array starts as all NUL and every one is replaced by 's', giving a
            // 5000-byte file.
            writer.write(new String(new char[5000]).replace('\0', 's'));
        }
        send(JXMessageUtil.createSendFileMessage(JXMessage.ChatType.SINGLE_CHAT, peer, file));
        // The first progress report is 2048 of the 5000 bytes.
        assertEquals("2048/5000", transfers.poll(20, TimeUnit.SECONDS));
        Message echo = new Message(PlainClient.jid(user), Message.Type.chat);
        // The peer echoes the file message back by reusing the JSON body it got, with from and to
        // set to peer and user. The SDK then receives a file message from the peer.
        JSONObject json = new JSONObject(peerInbox.poll(20, TimeUnit.SECONDS).getBody());
        echo.setBody(json.put("from", peer).put("to", user).toString());
        peerConnection.sendStanza(echo);
        FileMessage received = (FileMessage) nextEvent(JXEventNotifier.Event.MESSAGE_NEW);
        // The download is started by message id. The loop below waits at most 100 × 100 ms = 10 s
        // for getLocalUrl to name an existing file.
        JXImManager.Message.getInstance().download(received.getMessageId());
        for (int i = 0; i < 100 && (received.getLocalUrl() == null || !new File(received.getLocalUrl()).isFile()); i++) {
            Thread.sleep(100);
        }
        // The downloaded copy must have all 5000 bytes.
        assertEquals(5000, new File(received.getLocalUrl()).length());
    }

    @Test
    public void aBurnAfterReadingMessageBurns() throws Exception {
        Message burning = new Message(PlainClient.jid(user), Message.Type.chat);
        // The body is built by hand in the SDK's JSON layout, with a barcycle field, and the SDK
        // must mark the message as burn-after-read.
        burning.setBody(new JSONObject().put("from", peer).put("to", user).put("body",
                new JSONObject().put("type", 1).put("msg", "secret").put("barcycle", 5)).toString());
        peerConnection.sendStanza(burning);
        JXMessage message = nextEvent(JXEventNotifier.Event.MESSAGE_NEW);
        assertTrue(message.isBurnAfterRead());
        // Burning must announce MESSAGE_BURNED with the same id and drop the message from the
        // conversation's list.
        message.burn();
        assertEquals(message.getMessageId(), nextEvent(JXEventNotifier.Event.MESSAGE_BURNED).getMessageId());
        assertFalse(JXImManager.Conversation.getInstance()
                .getConversation(peer, JXMessage.ChatType.SINGLE_CHAT).getMessageList().contains(message));
    }
}
