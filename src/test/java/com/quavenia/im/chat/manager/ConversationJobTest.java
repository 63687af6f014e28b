/*
 * Checks the conversation manager against a running server. Each test logs in a fresh user through
 * Host and has a bare XMPP client send it texts. It then checks lookups, listing, unread totals,
 * deletion, history paging, read marking and pinning. Every conversation call has to wait until
 * the helper returns, because a conversation only exists once its texts have been announced. Tests
 * that log in also log out, so the next test starts with no session. The last test opens a user's
 * database without logging in at all.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.example.ExampleApp;
import com.quavenia.im.example.Host;
import com.quavenia.im.example.PlainClient;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;

/** Conversations and the local database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ConversationJobTest {

    /** Logs in a new user and has a peer send it count texts; the peer's name. */
    private static String loginWithTextsFromAPeer(int count) throws Exception {
        Host.startRequestedService();
        String user = Host.newUser("col");
        Host.register(user);
        Host.login(user);
        // Counts down once per MESSAGE_NEW event, so awaiting it proves all count texts reached
        // the SDK before any conversation is read; for count 2, two announcements are needed.
        final CountDownLatch arrived = new CountDownLatch(count);
        JXEventListner listener = event -> arrived.countDown();
        // Registered after login but before the peer connects, so no text can be sent before the
        // listener is in place.
        JXImManager.Message.getInstance().registerEventListener(listener, new JXEventNotifier.Event[] { JXEventNotifier.Event.MESSAGE_NEW });
        String peer = Host.newUser("pal");
        // The peer is never registered through Host; it talks through a plain Smack connection, so
        // only the logged-in user goes through the SDK.
        XMPPTCPConnection connection = PlainClient.connect(peer);
        for (int i = 0; i < count; i++) {
            connection.sendStanza(PlainClient.text(peer, user, "text " + i));
        }
        Host.await(arrived);
        // Removed once the latch is open, so texts in later tests cannot count down this spent
        // latch.
        JXImManager.Message.getInstance().removeEventListener(listener);
        connection.disconnect();
        return peer;
    }

    @Test
    public void aConversationOpensForAContact() throws Exception {
        String peer = loginWithTextsFromAPeer(1);
        JXConversation conversation = JXImManager.Conversation.getInstance().getConversation(peer, JXMessage.ChatType.SINGLE_CHAT);
        assertEquals(peer, conversation.getUsername());
        // Looking up by the conversation's id must give an equal object, so the username and id
        // routes agree.
        assertEquals(conversation, JXImManager.Conversation.getInstance().getConversationById(conversation.getId()));
        // The first text of a new contact stays unread across logins.
        String user = JXImManager.Login.getInstance().getLoginUsername();
        Host.logout();
        Host.login(user);
        // After a fresh login the conversation is rebuilt from stored data, so an unread count of
        // 1 shows the unread state survived the logout.
        assertEquals(1, JXImManager.Conversation.getInstance().getConversation(peer, JXMessage.ChatType.SINGLE_CHAT).getUnreadCount());
        Host.logout();
    }

    @Test
    public void conversationsAreListedWithTheirUnreadCounts() throws Exception {
        String peer = loginWithTextsFromAPeer(2);
        // Loaded and sorted before reading index 0; the new user has talked to only this peer, so
        // the first entry must be that peer.
        JXImManager.Conversation.getInstance().loadAllConversations();
        JXImManager.Conversation.getInstance().sort();
        assertEquals(peer, JXImManager.Conversation.getInstance().getAllConversations().get(0).getUsername());
        // Two texts from one peer add up to a total unread count of 2.
        assertEquals(2, JXImManager.Conversation.getInstance().getAllUnreadCount());
        Host.logout();
    }

    @Test
    public void conversationsAreDeleted() throws Exception {
        String peer = loginWithTextsFromAPeer(1);
        JXConversation conversation = JXImManager.Conversation.getInstance().getConversation(peer, JXMessage.ChatType.SINGLE_CHAT);
        // Removing by id reports 1 for the single conversation, after which the list must be
        // empty.
        assertEquals(1, JXImManager.Conversation.getInstance().removeConversation(conversation.getId()));
        assertTrue(JXImManager.Conversation.getInstance().getAllConversations().isEmpty());
        // Clearing an already empty set must still leave the total unread count at 0.
        JXImManager.Conversation.getInstance().removeAllConversation();
        assertEquals(0, JXImManager.Conversation.getInstance().getAllUnreadCount());
        Host.logout();
    }

    @Test
    public void historyPagesAndTheConversationIsReadAndPinned() throws Exception {
        String peer = loginWithTextsFromAPeer(3);
        // Page size 1 makes loadMoreMessages return exactly one message; it is set back to 20
        // below for later tests.
        JXImManager.Config.getInstance().setLoadMessageSize(1);
        JXConversation conversation = JXImManager.Conversation.getInstance().getConversation(peer, JXMessage.ChatType.SINGLE_CHAT);
        JXMessage oldest = conversation.getMessageList().get(0);
        // Paging back from the second message's id must yield exactly one message.
        assertEquals(1, conversation.loadMoreMessages(conversation.getMessageList().get(1).getMessageId()).size());
        // The list's first entry keeps the id it had before paging.
        assertEquals(oldest.getMessageId(), conversation.getMessageList().get(0).getMessageId());
        conversation.markAllMessagesAsRead();
        conversation.setTop(true);
        // Reloading every conversation and fetching this one again checks that the read mark and
        // the pin were stored, not just held on the old object.
        JXImManager.Conversation.getInstance().loadAllConversations();
        JXConversation reloaded = JXImManager.Conversation.getInstance().getConversation(peer, JXMessage.ChatType.SINGLE_CHAT);
        assertEquals(0, reloaded.getUnreadCount());
        assertTrue(reloaded.isTop());
        JXImManager.Config.getInstance().setLoadMessageSize(20);
        Host.logout();
    }

    @Test
    public void theDatabaseOpensForAUserBeforeLogin() {
        Host.startRequestedService();
        // Confirms there is no session, so the database below opens on the username alone.
        assertFalse(JXImManager.Login.getInstance().isLogged());
        JXImManager.McsUser.getInstance().initDbWithUsername("early");
        // A non-null open helper shows initDbWithUsername opened the store for that name.
        assertNotNull(com.quavenia.im.chat.common.factory.JXEntityFactory.getInstance().getOpenHelper().getOpenHelper());
    }
}
