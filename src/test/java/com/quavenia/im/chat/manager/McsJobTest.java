/*
 * Drives the SDK as a visitor to customer service against a test host, with the agent side played
 * by a raw XMPP connection made through PlainClient. Each test starts the service and logs in a
 * visitor. Two listeners turn SDK events into strings and messages on blocking queues, and the
 * tests wait on those queues with timeouts. A session follows a fixed order: list the org's
 * workgroups, request one, see status 2, have the agent join the offered room, then see status 4.
 * @After removes the listeners and closes any agent connection, because the SDK managers outlive
 * each test.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.LeaveMessageExtension;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.example.ExampleApp;
import com.quavenia.im.example.Host;
import com.quavenia.im.example.PlainClient;
import com.quavenia.im.exception.JXException;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Customer service, with the agent on a plain client: workgroups, queues, sessions, the robot, the message box and the server's settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class McsJobTest {

    /**
     * Filled by queueListener in call order. A status callback adds two entries, so "status N" is
     * always followed by "detail ...".
     */
    private final BlockingQueue<String> queueEvents = new LinkedBlockingQueue<String>();
    /**
     * Every message stanza the agent's connection gets, in arrival order. Both the offer and
     * agentGets read from here.
     */
    private final BlockingQueue<Message> agentInbox = new LinkedBlockingQueue<Message>();
    /**
     * Only messages the visitor received. Messages the visitor sent are kept out by the isReceive
     * check in eventListener.
     */
    private final BlockingQueue<JXMessage> received = new LinkedBlockingQueue<JXMessage>();
    /**
     * The skills argument is dropped, so events from every workgroup share one queue and are told
     * apart only by their prefix and number.
     */
    private final JXUserSelfQueueListener queueListener = new JXUserSelfQueueListener() {
        public void onUserSelfQueueUpdate(String skills, int count) { queueEvents.add("position " + count); }
        public void onUserSelfStatus(String skills, int status, String detail) {
            queueEvents.add("status " + status);
            queueEvents.add("detail " + detail);
        }
        public void onEnded(String skills, int code) { queueEvents.add("ended " + code); }
    };
    /**
     * Events with no message attached are skipped, and so are the visitor's own outgoing messages.
     */
    private final JXEventListner eventListener = event -> {
        if (event.getData() != null && event.getData().isReceive()) {
            received.add(event.getData());
        }
    };
    private XMPPTCPConnection agent;

    @Before
    public void loginAsVisitor() throws Exception {
        Host.startRequestedService();
        // The listeners are added before the login, so queue and message events raised from the
        // login onward reach the queues.
        JXImManager.McsUser.getInstance().addUserSelfQueueListeners(queueListener);
        JXImManager.Message.getInstance().registerEventListener(eventListener);
        String visitor = Host.newUser("vic");
        Host.register(visitor);
        Host.login(visitor);
    }

    @After
    public void logout() throws Exception {
        // The managers come from getInstance and outlive the test. If the listeners were left on,
        // the next test's events would also land in these queues.
        JXImManager.McsUser.getInstance().removeUserSelfQueueListeners(queueListener);
        JXImManager.Message.getInstance().removeEventListener(eventListener);
        if (agent != null) {
            agent.disconnect();
        }
        Host.logout();
    }

    /**
     * Hands the queue and a prefix to Host.next. Callers compare the result with the full text,
     * for example prefix "detail" against "detail agent".
     */
    private String nextEvent(String prefix) throws InterruptedException {
        return Host.next(queueEvents, prefix);
    }

    /** The agent comes online and takes the visitor into the session room. */
    private MultiUserChat agentTakesTheVisitor() throws Exception {
        // The agent connects before the request, so it is online when the request is routed.
        // collect feeds its message stanzas into agentInbox.
        agent = PlainClient.collect(PlainClient.connect("acme#mcs", "agent", "desk"), StanzaTypeFilter.MESSAGE, agentInbox);
        // The workgroups are listed before asking for one, as in every test that requests the
        // sales workgroup. The returned list is not used here.
        JXImManager.McsUser.getInstance().getCustomerServices("shop");
        assertTrue(JXImManager.McsUser.getInstance().requestCustomerService("sales"));
        Message offer = agentInbox.poll(20, TimeUnit.SECONDS);
        // The first stanza the agent gets is the offer, and the session room is built from that
        // stanza's From address.
        MultiUserChat room = MultiUserChatManager.getInstanceFor(agent).getMultiUserChat(offer.getFrom());
        // Status 2 is expected before the agent joins, and status 4 only after the join.
        assertEquals("status 2", nextEvent("status 2"));
        room.join("agent");
        assertEquals("status 4", nextEvent("status 4"));
        // The nickname the agent joined with, "agent", comes back to the visitor as the status
        // detail.
        assertEquals("detail agent", nextEvent("detail"));
        return room;
    }

    private Message agentGets(String element, String namespace) throws InterruptedException {
        // With a null element, the first stanza that has a body is taken. Otherwise it is the
        // first stanza carrying an extension with that element name and namespace.
        return Host.next(agentInbox, message -> element == null ? message.getBody() != null : message.getExtension(element, namespace) != null);
    }

    @Test
    public void workgroupsAreListed() throws Exception {
        List<String> names = new ArrayList<String>();
        for (JXWorkgroup workgroup : JXImManager.McsUser.getInstance().getCustomerServices("shop")) {
            names.add(workgroup.getMcsId() + "=" + workgroup.getDisplayName());
        }
        // The order is the one the listing returns, sales before repairs, each written as
        // mcsId=displayName.
        assertEquals("[sales=Sales, repairs=Repairs]", names.toString());
    }

    @Test
    public void anAgentTakesTheVisitorAndTheyChat() throws Exception {
        MultiUserChat room = agentTakesTheVisitor();
        JXImManager.Message.getInstance().sendMessage(
                JXMessageUtil.createSendTextMessage(JXMessage.ChatType.CUSTOMER_SERVICE, "shop", "my order is late"));
        // The visitor's text reaches the agent as a JSON body whose nested "body" object holds the
        // text under "msg".
        assertEquals("my order is late", new JSONObject(agentGets(null, null).getBody()).getJSONObject("body").getString("msg"));
        // The agent's reply goes to the room as a groupchat. It is tagged below with the same
        // suborg id the visitor wrote to.
        Message answer = PlainClient.text(room.getRoom(), Message.Type.groupchat, "agent", "shop", "it ships today");
        SuborgIdExtension suborg = new SuborgIdExtension();
        suborg.setSuborgId("shop");
        answer.addExtension(suborg);
        room.sendMessage(answer);
        // Only received messages are in this queue, so the first one is the agent's reply and not
        // the visitor's own text.
        JXMessage message = received.poll(20, TimeUnit.SECONDS);
        assertEquals(JXMessage.ChatType.CUSTOMER_SERVICE, message.getChatType());
        assertEquals("it ships today", ((TextMessage) message).getContent());
        // The history brings back what the device no longer holds.
        JXImManager.Conversation.getInstance().getConversation("shop", JXMessage.ChatType.CUSTOMER_SERVICE).removeAllMessages();
        // Once the local copy is cleared, the history for the suborg still returns both texts: the
        // visitor's question and the agent's reply.
        assertEquals(2, JXImManager.McsUser.getInstance().getMessageHistory("shop", null, 10).size());
    }

    @Test
    public void aMessageTheAgentRevokesIsWithdrawn() throws Exception {
        MultiUserChat room = agentTakesTheVisitor();
        Message answer = PlainClient.text(room.getRoom(), Message.Type.groupchat, "agent", "shop", "wrong price");
        // The agent's message must reach the visitor first, so that the revoke can name the id the
        // visitor holds.
        room.sendMessage(answer);
        JXMessage message = received.poll(20, TimeUnit.SECONDS);
        final BlockingQueue<String> revoked = new LinkedBlockingQueue<String>();
        // This listener hears only MESSAGE_REVOKE, so the message received above does not reach
        // it. It records the id of each withdrawn message.
        JXImManager.Message.getInstance().registerEventListener(event -> revoked.add(event.getData().getMessageId()),
                new JXEventNotifier.Event[] { JXEventNotifier.Event.MESSAGE_REVOKE });
        // The revoke stanza has no body, only a RevokeExtension naming the earlier message's id.
        Message revoke = new Message(room.getRoom(), Message.Type.groupchat);
        revoke.addExtension(new com.quavenia.im.chat.common.message.RevokeExtension(message.getMessageId()));
        room.sendMessage(revoke);
        assertEquals(message.getMessageId(), revoked.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void theRobotAnswersWhenNoAgentIsOnline() throws Exception {
        // No agent connection is made in this test, so the request gets status 3 instead of the 2
        // seen when an agent is online.
        JXImManager.McsUser.getInstance().getCustomerServices("shop");
        JXImManager.McsUser.getInstance().requestCustomerService("sales");
        assertEquals("status 3", nextEvent("status 3"));
        JXImManager.Message.getInstance().sendMessage(
                JXMessageUtil.createSendTextMessage(JXMessage.ChatType.CUSTOMER_SERVICE, "shop", "return an item"));
        // The first received message is the robot's reply to the visitor's text.
        JXMessage answer = received.poll(20, TimeUnit.SECONDS);
        assertTrue(((TextMessage) answer).getContent().startsWith("Returns are free"));
        // The history tells the robot's answers from the visitor's own texts.
        for (JXMessage kept : JXImManager.McsUser.getInstance().getMessageHistory("shop", null, 20)) {
            // A kept message must be received exactly when it is a robot answer. The visitor's own
            // text comes back with isReceive false, and every robot reply with true.
            assertEquals(((TextMessage) kept).getContent().startsWith("Returns are free"), kept.isReceive());
        }
    }

    @Test
    public void withNoOneOnlineTheOfflinePromptIsGiven() throws Exception {
        JXImManager.McsUser.getInstance().getCustomerServices("shop");
        try {
            // With no one online for repairs, the request throws. fail runs only if the request
            // returns instead.
            JXImManager.McsUser.getInstance().requestCustomerService("repairs");
            fail();
        } catch (JXException e) {
            // The exception carries both an error code and the offline prompt text as its message.
            assertEquals(1832, e.getErrorCode());
            assertEquals("We are away now; leave us a message.", e.getMessage());
        }
    }

    @Test
    public void theDedicatedAgentIsAsked() throws Exception {
        agent = PlainClient.connect("acme#mcs", "agent", "desk");
        JXImManager.McsUser.getInstance().getCustomerServices("shop");
        // With an agent connected, asking for the org's dedicated agent with a null second
        // argument reaches the same status 2 as an ordinary request.
        assertTrue(JXImManager.McsUser.getInstance().requestExclusiveCustomerService("shop", null));
        assertEquals("status 2", nextEvent("status 2"));
    }

    @Test
    public void withNoDedicatedAgentTheRoutesLeadToAWorkgroup() throws Exception {
        agent = PlainClient.connect("acme#mcs", "agent", "desk");
        // No workgroup listing comes first here. The exclusive request for this org still reaches
        // status 2.
        assertTrue(JXImManager.McsUser.getInstance().requestExclusiveCustomerService("bikeshop", null));
        assertEquals("status 2", nextEvent("status 2"));
    }

    @Test
    public void waitingIsCancelledAndASessionClosed() throws Exception {
        agent = PlainClient.connect("acme#mcs", "agent", "desk");
        JXImManager.McsUser.getInstance().getCustomerServices("shop");
        JXImManager.McsUser.getInstance().requestCustomerService("sales");
        assertEquals("status 2", nextEvent("status 2"));
        // Cancelling while waiting ends the wait with code 1822. Closing a taken session later
        // ends it with 1833.
        JXImManager.McsUser.getInstance().cancelWait("sales");
        assertEquals("ended 1822", nextEvent("ended 1822"));
        // agentTakesTheVisitor puts a new connection into the same field, so the first connection
        // is closed before it is replaced.
        agent.disconnect();
        agentTakesTheVisitor();
        JXImManager.McsUser.getInstance().closeSession("sales");
        assertEquals("ended 1833", nextEvent("ended 1833"));
    }

    @Test
    public void typingReachesTheAgent() throws Exception {
        agentTakesTheVisitor();
        // The chat state and the text typed so far are sent for the suborg. The agent must get a
        // stanza carrying an sp element in the urn:xmpp:prepare namespace.
        JXImManager.McsUser.getInstance().sendChatStateMessage("shop", "composing", "my ord");
        assertNotNull(agentGets("sp", "urn:xmpp:prepare"));
    }

    @Test
    public void satisfactionQuickQuestionsAndSwitchesComeFromTheServer() throws Exception {
        JXImManager.McsUser.getInstance().getCustomerServices("shop");
        assertEquals(2, JXImManager.McsUser.getInstance().getQuickQuestions("shop").size());
        // One org has two quick questions and the other none; the one without gets an empty list,
        // not null.
        assertTrue(JXImManager.McsUser.getInstance().getQuickQuestions("bikeshop").isEmpty());
        // The satisfaction hint, the audio, video and satisfaction switches, the agent's picture
        // and the leave-message page are all read after the workgroup listing at the start.
        assertEquals("How did we do?", JXChatManager.getInstance().getSatisfaction().getHint());
        assertTrue(JXChatManager.submitSatisfication("s1", 1, "shop"));
        assertTrue(JXImManager.McsUser.getInstance().isVisitorSatisfyOpen());
        assertTrue(JXImManager.McsUser.getInstance().canSendAudio());
        assertFalse(JXImManager.McsUser.getInstance().canSendVideo());
        assertEquals("http://127.0.0.1:5280/oss/files/agent.png", JXImManager.McsUser.getInstance().getAgentHeadImg());
        // Only the start of the leave-message page address is compared.
        assertTrue(JXImManager.McsUser.getInstance().getLeaveMsgWebUrl("sales", "shop").startsWith("http://127.0.0.1:5280/"));
    }

    @Test
    public void theMessageBoxHoldsWhatAgentsLeft() throws Exception {
        agent = PlainClient.connect("acme#mcs", "agent", "desk");
        // The agent writes straight to the visitor's own JID as a normal message. Its
        // LeaveMessageExtension holds JSON naming the text and the workgroup it came from.
        Message notice = new Message(PlainClient.jid(JXImManager.Login.getInstance().getLoginUsername()), Message.Type.normal);
        notice.addExtension(new LeaveMessageExtension(
                "{\"Content\":\"we called you\",\"WorkgroupJID\":\"acme#chat_sales@workgroup.im.test\"}"));
        agent.sendStanza(notice);
        // Waits at most 50 × 100 ms = 5 s for the notice to be filed. The loop stops early once
        // the unread count turns non-zero.
        for (int i = 0; i < 50 && JXImManager.McsUser.getInstance().getMessageBoxUnReadCount("shop") == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, JXImManager.McsUser.getInstance().getMessageBoxUnReadCount("shop"));
        // The first message in the box is the notice, with its text taken from the Content field.
        assertEquals("we called you", ((TextMessage) JXImManager.McsUser.getInstance().getMessagesInBox(0, 10, "shop").get(0)).getContent());
        // Marking the suborg's box as read brings its unread count back to 0.
        JXImManager.McsUser.getInstance().setMessagesAsRead("shop");
        assertEquals(0, JXImManager.McsUser.getInstance().getMessageBoxUnReadCount("shop"));
    }

    @Test
    public void theMerchantsConfigNamesItsConversation() {
        JXTraderConfig trader = new JXTraderConfig();
        trader.setSuborgId("shop");
        trader.setName("Corner Shop");
        // The conversation for the same suborg id takes the trader's name as its subject.
        JXImManager.Config.getInstance().setTraderConfig(trader);
        assertEquals("Corner Shop", JXImManager.Conversation.getInstance().getConversation("shop", JXMessage.ChatType.CUSTOMER_SERVICE).getSubject());
    }

    @Test
    public void pushTokensAreRegisteredAndDropped() {
        JXImManager.Config.getInstance().registerPushService("device-token");
        // pushRegistered is a static field on JXConfigManager and is read directly after each
        // call.
        assertTrue(JXConfigManager.pushRegistered);
        JXImManager.Config.getInstance().unRegisterPushService();
        assertFalse(JXConfigManager.pushRegistered);
    }

    @Test
    public void bugReportsAreRefusedOutsideTheDemoOrg() throws Exception {
        final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
        // The callback turns success into 0 and an error into its code, so the one value polled
        // tells the two apart.
        JXImManager.getInstance().reportBugs("crash", "on start", true, new JXCallback() {
            public void onSuccess() { codes.add(0); }
            public void onError(int code, String message) { codes.add(code); }
        });
        // The report must be refused with 9999. A success would put 0 in the queue, and no answer
        // within 10 s gives null.
        assertEquals(Integer.valueOf(9999), codes.poll(10, TimeUnit.SECONDS));
    }
}
