/*
 * Drives the SDK's contact manager against a second, plain Smack client acting as the peer. SDK
 * callbacks become strings in one queue and the peer's incoming presences are collected in
 * another, so each test waits for a specific event or subscription presence instead of sleeping.
 * The peer's roster approves every subscription on its own, which lets befriend build a mutual
 * subscription with one request from each side. Setup registers and logs in a new user per test
 * after attaching the listener; teardown detaches it and disconnects both sides.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.example.ExampleApp;
import com.quavenia.im.example.Host;
import com.quavenia.im.example.PlainClient;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Contacts, friend requests, search, the blacklist and nicknames. */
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
        // Status changes are not queued, so presence updates add nothing to the queue the tests
        // read.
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
        // collect returns the connection after routing every presence the peer receives into
        // peerPresences.
        peerConnection = PlainClient.collect(PlainClient.connect(peer), StanzaTypeFilter.PRESENCE, peerPresences);
        peerRoster = acceptingRoster(peerConnection);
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
        // Available and unavailable presences are skipped, leaving the first subscription-type
        // presence such as subscribe, subscribed or unsubscribed.
        return Host.next(peerPresences, presence -> presence.getType() != Presence.Type.available
                && presence.getType() != Presence.Type.unavailable).getType();
    }

    private static Roster acceptingRoster(XMPPTCPConnection connection) {
        Roster roster = Roster.getInstanceFor(connection);
        // accept_all makes this roster approve incoming subscription requests without asking,
        // which is what turns addFriend into an agree event.
        roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        return roster;
    }

    /** Both follow each other. */
    private void befriend(String other, Roster otherRoster) throws Exception {
        JXImManager.Contact.getInstance().addFriend(other);
        assertEquals("agree " + other, nextEvent("agree " + other));
        // The other side now requests a subscription back, which reaches the SDK as an invited
        // event.
        otherRoster.createEntry(PlainClient.jid(user), user, null);
        // The other's request may come before this side's roster shows the other: then it is
        // accepted as an app would.
        for (int i = 0; i < 100 && !contacts().contains(other); i++) {
            if (("invited " + other).equals(contactEvents.poll(100, TimeUnit.MILLISECONDS))) {
                JXImManager.Contact.getInstance().acceptFriendRequest(other);
            }
        }
        // Fails the test if the contact never appeared within the wait.
        assertTrue(contacts().contains(other));
    }

    private static List<String> contacts() throws Exception {
        List<String> names = new ArrayList<String>();
        // false is passed here, while contactsLoadFromTheRoster passes true; only the usernames
        // are kept, for contains checks.
        for (JXContact contact : JXImManager.Contact.getInstance().getContacts(false)) {
            names.add(contact.getUsername());
        }
        return names;
    }

    @Test
    public void contactsLoadFromTheRoster() throws Exception {
        befriend(peer, peerRoster);
        assertTrue(JXImManager.Contact.getInstance().getContacts(true).size() > 0);
    }

    @Test
    public void aFriendRequestIsSent() throws Exception {
        JXImManager.Contact.getInstance().addFriend(peer);
        // The peer must receive a subscribe presence for the request.
        assertEquals(Presence.Type.subscribe, nextPeerPresence());
    }

    @Test
    public void aFriendRequestIsAcceptedOrRefused() throws Exception {
        // Creating a roster entry on the peer sends a subscription request, which arrives here as
        // an invited event.
        peerRoster.createEntry(PlainClient.jid(user), user, null);
        assertEquals("invited " + peer, nextEvent("invited " + peer));
        JXImManager.Contact.getInstance().refuseFriendRequest(peer);
        // Refusal reaches the peer as unsubscribed. A second request then checks that acceptance
        // sends subscribed.
        assertEquals(Presence.Type.unsubscribed, nextPeerPresence());
        peerRoster.createEntry(PlainClient.jid(user), user, null);
        assertEquals("invited " + peer, nextEvent("invited " + peer));
        JXImManager.Contact.getInstance().acceptFriendRequest(peer);
        assertEquals(Presence.Type.subscribed, nextPeerPresence());
    }

    @Test
    public void aDeletedFriendIsGoneAndTold() throws Exception {
        befriend(peer, peerRoster);
        JXImManager.Contact.getInstance().deleteFriend(peer);
        // The list is read again right away, so deleteFriend must have removed the peer before
        // returning.
        assertFalse(contacts().contains(peer));
    }

    @Test
    public void beingDeletedByAFriendIsReported() throws Exception {
        befriend(peer, peerRoster);
        // When the peer removes its entry for this user, the SDK reports a refused event, not a
        // deleted one.
        peerRoster.removeEntry(peerRoster.getEntry(PlainClient.jid(user)));
        assertEquals("refused " + peer, nextEvent("refused " + peer));
    }

    @Test
    public void usersAreFoundByName() throws Exception {
        // The full peer name must match exactly one user, the peer itself.
        List<String> found = JXImManager.Contact.getInstance().searchUsers(peer, true);
        assertEquals(1, found.size());
        assertEquals(peer, found.get(0));
    }

    @Test
    public void friendsAreBlockedAndUnblocked() throws Exception {
        befriend(peer, peerRoster);
        String other = Host.newUser("paul");
        XMPPTCPConnection otherConnection = PlainClient.connect(other);
        // A second befriended user puts two names on the blacklist, so removing one can be checked
        // against the other.
        befriend(other, acceptingRoster(otherConnection));
        JXImManager.Contact.getInstance().addBlacklist(peer);
        JXImManager.Contact.getInstance().addBlacklist(other);
        assertTrue(JXImManager.Contact.getInstance().getBlacklistFromServer().containsAll(Arrays.asList(peer, other)));
        assertTrue(JXImManager.Contact.getInstance().deleteBlacklist(peer));
        // After the peer is removed, the server list must equal exactly the other user, with
        // nothing extra.
        assertEquals(Collections.singletonList(other), JXImManager.Contact.getInstance().getBlacklistFromServer());
        otherConnection.disconnect();
    }

    @Test
    public void nicknamesComeFromVcards() throws Exception {
        JXImManager.Contact.getInstance().setCurrentUserNickname("Cara");
        assertEquals("Cara", JXImManager.Contact.getInstance().getCurrentUserNickname());
        VCard card = new VCard();
        card.setNickName("Pete");
        // The peer saves its own vCard with a nickname, which the SDK must read back for that
        // contact.
        VCardManager.getInstanceFor(peerConnection).saveVCard(card);
        assertEquals("Pete", JXImManager.Contact.getInstance().getContactNickname(peer));
    }
}
