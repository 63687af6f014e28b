package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.example.ExampleApp;
import com.quavenia.im.example.Host;
import com.quavenia.im.example.PlainClient;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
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

/** Jobs 18-25: contacts, friend requests, search, the blacklist and nicknames. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ContactJobTest {

    private final BlockingQueue<String> contactEvents = new LinkedBlockingQueue<String>();
    private final BlockingQueue<Presence> peerPresences = new LinkedBlockingQueue<Presence>();
    private final JXContactListener listener = new JXContactListener() {
        public void processContactInivited(String username) { contactEvents.add("invited " + username); }
        public void processContactAgree(String username) { contactEvents.add("agree " + username); }
        public void processContactRefused(String username) { contactEvents.add("refused " + username); }
        public void processContactAdded(List<String> usernames) { contactEvents.add("added " + usernames); }
        public void processContactDeleted(List<String> usernames) { contactEvents.add("deleted " + usernames); }
        public void processContactStatus(String username, String status, boolean online) { }
        public void processContactsLoaded() { contactEvents.add("loaded"); }
    };
    private String user;
    private String peer;
    private XMPPTCPConnection peerConnection;
    private Roster peerRoster;

    @Before
    public void loginWithAPeer() throws Exception {
        Host.startRequestedService();
        JXImManager.Contact.getInstance().addContactListener(listener);
        user = Host.newUser("cara");
        Host.register(user);
        Host.login(user);
        peer = Host.newUser("pete");
        peerConnection = PlainClient.connect(peer);
        peerRoster = Roster.getInstanceFor(peerConnection);
        peerRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        peerConnection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                peerPresences.add((Presence) packet);
            }
        }, StanzaTypeFilter.PRESENCE);
    }

    @After
    public void logout() throws Exception {
        JXImManager.Contact.getInstance().removeContactListener(listener);
        peerConnection.disconnect();
        Host.logout();
    }

    private String nextEvent(String prefix) throws InterruptedException {
        return Host.next(contactEvents, prefix);
    }

    private Presence.Type nextPeerPresence() throws InterruptedException {
        for (Presence presence = peerPresences.poll(20, TimeUnit.SECONDS); presence != null; presence = peerPresences.poll(20, TimeUnit.SECONDS)) {
            if (presence.getType() != Presence.Type.available && presence.getType() != Presence.Type.unavailable) {
                return presence.getType();
            }
        }
        return null;
    }

    /** Both follow each other. */
    private void befriend() throws Exception {
        JXImManager.Contact.getInstance().addFriend(peer);
        assertEquals("agree " + peer, nextEvent("agree " + peer));
        peerRoster.createEntry(PlainClient.jid(user), user, null);
        // The peer's request may come before this side's roster shows the peer: then it is
        // accepted as an app would.
        for (int i = 0; i < 100 && !contacts().contains(peer); i++) {
            if (("invited " + peer).equals(contactEvents.poll(100, TimeUnit.MILLISECONDS))) {
                JXImManager.Contact.getInstance().acceptFriendRequest(peer);
            }
        }
        assertTrue(contacts().contains(peer));
    }

    private static List<String> contacts() throws Exception {
        List<String> names = new ArrayList<String>();
        for (JXContact contact : JXImManager.Contact.getInstance().getContacts(false)) {
            names.add(contact.getUsername());
        }
        return names;
    }

    @Test
    public void contactsLoadFromTheRoster() throws Exception {
        befriend();
        assertTrue(contacts().contains(peer));
        assertTrue(JXImManager.Contact.getInstance().getContacts(true).size() > 0);
    }

    @Test
    public void aFriendRequestIsSent() throws Exception {
        JXImManager.Contact.getInstance().addFriend(peer);
        assertEquals(Presence.Type.subscribe, nextPeerPresence());
    }

    @Test
    public void aFriendRequestIsAcceptedOrRefused() throws Exception {
        peerRoster.createEntry(PlainClient.jid(user), user, null);
        assertEquals("invited " + peer, nextEvent("invited " + peer));
        JXImManager.Contact.getInstance().refuseFriendRequest(peer);
        assertEquals(Presence.Type.unsubscribed, nextPeerPresence());
        peerRoster.createEntry(PlainClient.jid(user), user, null);
        assertEquals("invited " + peer, nextEvent("invited " + peer));
        JXImManager.Contact.getInstance().acceptFriendRequest(peer);
        assertEquals(Presence.Type.subscribed, nextPeerPresence());
    }

    @Test
    public void aDeletedFriendIsGoneAndTold() throws Exception {
        befriend();
        JXImManager.Contact.getInstance().deleteFriend(peer);
        assertFalse(contacts().contains(peer));
    }

    @Test
    public void beingDeletedByAFriendIsReported() throws Exception {
        befriend();
        peerRoster.removeEntry(peerRoster.getEntry(PlainClient.jid(user)));
        assertEquals("refused " + peer, nextEvent("refused " + peer));
    }

    @Test
    public void usersAreFoundByName() throws Exception {
        List<String> found = JXImManager.Contact.getInstance().searchUsers(peer, true);
        assertEquals(1, found.size());
        assertEquals(peer, found.get(0));
    }

    @Test
    public void aFriendIsBlockedAndUnblocked() throws Exception {
        befriend();
        JXImManager.Contact.getInstance().addBlacklist(peer);
        assertTrue(JXImManager.Contact.getInstance().getBlacklistFromServer().contains(peer));
        assertTrue(JXImManager.Contact.getInstance().deleteBlacklist(peer));
        assertFalse(JXImManager.Contact.getInstance().getBlacklist(true).contains(peer));
    }

    @Test
    public void nicknamesComeFromVcards() throws Exception {
        JXImManager.Contact.getInstance().setCurrentUserNickname("Cara");
        assertEquals("Cara", JXImManager.Contact.getInstance().getCurrentUserNickname());
        VCard card = new VCard();
        card.setNickName("Pete");
        VCardManager.getInstanceFor(peerConnection).saveVCard(card);
        assertEquals("Pete", JXImManager.Contact.getInstance().getContactNickname(peer));
    }
}
