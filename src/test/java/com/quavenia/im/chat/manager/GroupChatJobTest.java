/*
 * Checks the group-chat manager against a running server, with a second account acting through
 * plain Smack MultiUserChat calls. Before each test the three group listeners are attached, and
 * they turn every callback into a short string on groupEvents. Every message stanza the peer
 * receives is queued on peerInbox, and tests block through Host.next on the next matching string
 * or stanza. The peer either joins rooms this user created, or creates rooms itself with chosen
 * configuration answers. This covers invitations, applications, kicks, muting, locked rooms,
 * messages, leaving, disbanding and rejoining. After each test the listeners come off, the peer
 * disconnects and the user logs out, so nothing carries over.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.example.ExampleApp;
import com.quavenia.im.example.Host;
import com.quavenia.im.example.PlainClient;
import com.quavenia.im.exception.JXException;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCInvite;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.util.XmppStringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Group chats: creating, inviting, applying, members and their policies, messages, leaving and rejoining. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class GroupChatJobTest {

    /**
     * Each event string starts with a fixed word, then the group id and sometimes a name, so tests
     * match by prefix; the peer joining group g gives "joined g " plus the peer's name.
     */
    private final BlockingQueue<String> groupEvents = new LinkedBlockingQueue<String>();
    /**
     * Filled by PlainClient.collect with every message stanza the peer's connection receives.
     */
    private final BlockingQueue<Message> peerInbox = new LinkedBlockingQueue<Message>();
    private final GroupEventListener groupListener = new GroupEventListener() {
        // Only the group id and the third parameter are kept; the decline test takes the third
        // space-separated word and passes it back to refuseInvatation.
        public void onInvitationReceived(String groupId, String a, String b, String c) { groupEvents.add("invited " + groupId + " " + b); }
        public void onDisband(String groupId, String by) { groupEvents.add("disband " + groupId); }
        public void onApplicationReceived(String groupId, String applicant, String reason) { groupEvents.add("apply " + groupId + " " + applicant); }
        public void onApplicationApproved(String groupId, String a, String b) { groupEvents.add("approved " + groupId); }
        public void onApplicationRefused(String groupId, String a, String b, String c) { groupEvents.add("refused " + groupId); }
        // Carries no group id, so it can only be matched as the plain word.
        public void onGroupAsynced() { groupEvents.add("synced"); }
    };
    private final GroupMemberEventListener memberListener = new GroupMemberEventListener() {
        public void onJoined(String groupId, String name) { groupEvents.add("joined " + groupId + " " + name); }
        public void onQuitted(String groupId, String name) { groupEvents.add("quit " + groupId + " " + name); }
        public void onBanned(String groupId, String a, String b, String c) { groupEvents.add("banned " + groupId); }
        public void onKickOut(String groupId, String name, String a, String b) { groupEvents.add("kicked " + groupId + " " + name); }
        public void onNicknameChanged(String groupId, String a, String b, String c) { groupEvents.add("nick " + groupId); }
    };
    /**
     * Records only the new subject, not the group, so the subject test matches on the subject
     * text.
     */
    private final GroupSubjectEventListener subjectListener = (groupId, subject, admin) -> groupEvents.add("subject " + subject);
    private String user;
    private String peer;
    private XMPPTCPConnection peerConnection;

    @Before
    public void loginWithAPeer() throws Exception {
        Host.startRequestedService();
        // Listeners go on before login, so group events raised while logging in are also queued.
        JXImManager.GroupChat.getInstance().addGroupEventListener(groupListener);
        JXImManager.GroupChat.getInstance().addMemberEventListener(memberListener);
        JXImManager.GroupChat.getInstance().addGroupSubjectEventListener(subjectListener);
        user = Host.newUser("gil");
        Host.register(user);
        Host.login(user);
        peer = Host.newUser("gus");
        // The peer's connection is wrapped so that its incoming message stanzas land in peerInbox;
        // the peer account is not registered through Host.
        peerConnection = PlainClient.collect(PlainClient.connect(peer), StanzaTypeFilter.MESSAGE, peerInbox);
    }

    @After
    public void logout() throws Exception {
        JXImManager.GroupChat.getInstance().removeGroupEventListener(groupListener);
        JXImManager.GroupChat.getInstance().removeMemberEventListener(memberListener);
        JXImManager.GroupChat.getInstance().removeGroupSubjectEventListener(subjectListener);
        // The peer leaves first, then the user logs out, so the session ends after every peer
        // stanza is sent.
        peerConnection.disconnect();
        Host.logout();
    }

    private String nextEvent(String prefix) throws InterruptedException {
        return Host.next(groupEvents, prefix);
    }

    /** The next message the peer gets that carries the given element. */
    private Message peerGets(String element, String namespace) throws InterruptedException {
        // Skips queued messages until one carries the named extension, for example the kick, leave
        // or destroy notices keyed by "ts" and a namespace.
        return Host.next(peerInbox, message -> message.getExtension(element, namespace) != null);
    }

    private String createPublicGroup(String subject) throws Exception {
        // The empty list means no one is invited at creation; the last argument is the member
        // limit, as the create test reads back 30.
        return JXImManager.GroupChat.getInstance().createPublicGroupChat(subject, "about " + subject,
                new ArrayList<String>(), false, true, 50);
    }

    private MultiUserChat peerJoins(String groupId) throws Exception {
        // Every room lives at the groupchat.im.test service, so a group id becomes a room JID by
        // adding that domain.
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peerConnection).getMultiUserChat(groupId + "@groupchat.im.test");
        // Joining under the peer's own name is what makes this side raise onJoined with that name.
        muc.join(peer);
        return muc;
    }

    /** A group the peer made and made this user an owner of: this side has not stored the peer as a member. */
    private MultiUserChat peersGroup() throws Exception {
        // An empty submit form accepts the room defaults so the room opens, and ownership goes to
        // this user so that it may kick and mute the peer.
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peerConnection).getMultiUserChat(Host.newUser("r") + "@groupchat.im.test");
        muc.create(peer);
        muc.sendConfigurationForm(new Form(DataForm.Type.submit));
        muc.grantOwnership(PlainClient.jid(user));
        return muc;
    }

    /** A room the peer made, with its answers to the configuration form. */
    private MultiUserChat peersRoom(String room, Consumer<Form> answers) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peerConnection).getMultiUserChat(room + "@groupchat.im.test");
        muc.create(peer);
        // The answer form starts from the server's configuration, so only the fields the test sets
        // are changed.
        Form form = muc.getConfigurationForm().createAnswerForm();
        answers.accept(form);
        muc.sendConfigurationForm(form);
        return muc;
    }

    @Test
    public void aGroupIsCreatedListedAndDescribed() throws Exception {
        // Created private with a limit of 30; the description below must show both.
        String groupId = JXImManager.GroupChat.getInstance().createPrivateGroupChat("Team", "the team",
                new ArrayList<String>(), true, true, 30);
        List<String> ids = new ArrayList<String>();
        // The new group's id has to be in the list, whatever else the account already holds.
        for (JXGroupChat group : JXImManager.GroupChat.getInstance().getGroupChatList(false)) {
            ids.add(group.getGroupId());
        }
        assertTrue(ids.contains(groupId));
        JXGroupChat details = JXImManager.GroupChat.getInstance().getGroupChatDetails(groupId, false, false);
        assertEquals("Team", details.getSubject());
        assertFalse(details.isPublic());
        assertEquals(30, details.getMaxCount());
    }

    @Test
    public void anInvitationCarriesItsKindAndTheInviteeJoins() throws Exception {
        String groupId = createPublicGroup("Club");
        JXImManager.GroupChat.getInstance().invite(groupId, Collections.singletonList(peer));
        Message invitation = peerGets(MUCInvite.ELEMENT, MUCInvite.NAMESPACE);
        // An invitation to a public group is sent with the kind "publicInvite".
        assertEquals("publicInvite", MUCInvite.from(invitation).getType());
        peerJoins(groupId);
        // The SDK reports the peer's join with the group id and the peer's nickname.
        assertEquals("joined " + groupId + " " + peer, nextEvent("joined " + groupId + " " + peer));
    }

    @Test
    public void anInvitationIsDeclinedOrAccepted() throws Exception {
        String room = Host.newUser("r");
        // A members-only room that the peer owns, so this user gets in only by invitation.
        MultiUserChat muc = peersRoom(room, form -> form.setAnswer("muc#roomconfig_membersonly", true));
        // Hand-built invitation sent to the room: the MUCUser invite names this user and the
        // MUCInvite extension gives its kind.
        Message message = new Message(muc.getRoom());
        MUCUser mucUser = new MUCUser();
        MUCUser.Invite invite = new MUCUser.Invite();
        invite.setTo(PlainClient.jid(user));
        mucUser.setInvite(invite);
        message.addExtension(mucUser);
        MUCInvite kind = new MUCInvite();
        kind.setType("privateInvite");
        message.addExtension(kind);
        peerConnection.sendStanza(message);
        String invited = nextEvent("invited " + room);
        // The third word of the invited event is passed as the target of the decline, which the
        // peer must then receive as a MUCUser decline.
        JXImManager.GroupChat.getInstance().refuseInvatation(room, invited.split(" ")[2], "busy");
        assertNotNull(Host.next(peerInbox, reply -> MUCUser.from(reply) != null && MUCUser.from(reply).getDecline() != null));
        // Accepting after refusing must still work, and this user then shows as a member of the
        // room.
        JXImManager.GroupChat.getInstance().acceptInvatation(room);
        assertNotNull(JXImManager.GroupChat.getInstance().getMember(room, user));
    }

    @Test
    public void publicGroupsAreFoundByName() throws Exception {
        String groupId = createPublicGroup("Findable");
        // Searching "findable" in lower case finds the group named "Findable"; the query starts at
        // offset 0 and asks for up to 10 groups.
        assertEquals(groupId, JXImManager.GroupChat.getInstance().queryPublicGroupChatList("findable", 0, 10).get(0).groupId);
    }

    @Test
    public void aGroupThatKeepsTheUserOutIsNotJoined() throws Exception {
        String groupId = Host.newUser("locked");
        // The peer's room requires a password, and join passes none.
        peersRoom(groupId, form -> form.setAnswer("muc#roomconfig_roomsecret", "sesame"));
        try {
            JXImManager.GroupChat.getInstance().join(groupId);
            // Reached only if join returned normally; the test expects a JXException instead.
            fail();
        } catch (JXException expected) {
        }
        // The failed join must leave the room unjoined on this side.
        assertFalse(JXGroupChatManager.getInstance().getMultiUserChat(groupId).isJoined());
    }

    @Test
    public void anApplicationReachesTheOwnerAndIsApproved() throws Exception {
        String groupId = createPublicGroup("Open");
        // The application is a chat message to this user, the owner, and not to the room; the
        // Apply element names the room and the reason.
        Message apply = new Message(PlainClient.jid(user), Message.Type.chat);
        MUCUser mucUser = new MUCUser();
        MUCUser.Apply application = new MUCUser.Apply();
        application.setTo(groupId + "@groupchat.im.test");
        application.setApplyType("apply");
        application.setReason("let me in");
        mucUser.setApply(application);
        apply.addExtension(mucUser);
        peerConnection.sendStanza(apply);
        assertEquals("apply " + groupId + " " + peer, nextEvent("apply " + groupId + " " + peer));
        JXImManager.GroupChat.getInstance().acceptApplication(groupId, peer);
        Message invitation = peerGets(MUCInvite.ELEMENT, MUCInvite.NAMESPACE);
        // Approving an application sends the peer an invitation with the kind
        // "publicInviteAccept".
        assertEquals("publicInviteAccept", MUCInvite.from(invitation).getType());
    }

    @Test
    public void membersAreKickedBannedAndRead() throws Exception {
        String groupId = createPublicGroup("Strict");
        peerJoins(groupId);
        assertEquals("joined " + groupId + " " + peer, nextEvent("joined " + groupId + " " + peer));
        List<String> names = new ArrayList<String>();
        // Both the owner and the peer who just joined appear in the member list.
        for (JXMember member : JXImManager.GroupChat.getInstance().getGroupChatMembers(groupId, false)) {
            names.add(member.getUserName());
        }
        assertTrue(names.contains(peer) && names.contains(user));
        JXImManager.GroupChat.getInstance().addToBlacklist(groupId, peer);
        // The peer is the only blacklisted user, so index 0 must be the peer; removing the peer
        // must empty the list.
        assertEquals(peer, JXImManager.GroupChat.getInstance().getBlacklist(groupId, false).get(0).getUserName());
        JXImManager.GroupChat.getInstance().removeBlacklist(groupId, peer);
        assertTrue(JXImManager.GroupChat.getInstance().getBlacklist(groupId, false).isEmpty());
    }

    @Test
    public void aKickedMemberIsTold() throws Exception {
        // The group id is the room JID's local part; the kicked peer must get a message with a
        // "ts" element in the urn:xmpp:xKick namespace.
        JXImManager.GroupChat.getInstance().kickOut(XmppStringUtils.parseLocalpart(peersGroup().getRoom()), peer);
        Message notice = peerGets("ts", "urn:xmpp:xKick");
        assertNotNull(notice);
    }

    @Test
    public void subjectAndNicknameChange() throws Exception {
        String groupId = createPublicGroup("Names");
        JXImManager.GroupChat.getInstance().setSubject(groupId, "Renamed");
        assertEquals("subject Renamed", nextEvent("subject Renamed"));
        JXImManager.GroupChat.getInstance().setNickname(groupId, "boss");
        assertEquals("boss", JXImManager.GroupChat.getInstance().getGroupChatDetails(groupId, false, false).getNickName());
        // The nickname must show in the group details and on the first member, the owner who set
        // it.
        assertEquals("boss", JXImManager.GroupChat.getInstance().getGroupChatMembers(groupId, false).get(0).getNickName());
    }

    @Test
    public void aMutedMemberCannotSpeak() throws Exception {
        MultiUserChat muc = peersGroup();
        muc.changeNickname("Walker");
        // The peer changes its nickname, and message policy 2 is then set for it; after that the
        // peer's message must come back as an error stanza.
        JXImManager.GroupChat.getInstance().setMessagePolicy(XmppStringUtils.parseLocalpart(muc.getRoom()), peer, 2);
        muc.sendMessage("may I?");
        assertNotNull(Host.next(peerInbox, reply -> reply.getType() == Message.Type.error));
    }

    @Test
    public void groupMessagesGoBothWaysAndAreAnnouncedOnce() throws Exception {
        String groupId = createPublicGroup("Talk");
        MultiUserChat muc = peerJoins(groupId);
        final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
        // Records only whether the send succeeded or failed with its code; transfer progress is
        // ignored.
        JXImManager.Message.getInstance().setMessageCallback(new JXMessageCallback() {
            public void onSuccess(JXMessage message) { results.add("sent"); }
            public void onError(JXMessage message, int code, String desc) { results.add("error " + code); }
            public void onTransfered(JXMessage message, long a, long b) { }
        });
        final BlockingQueue<String> texts = new LinkedBlockingQueue<String>();
        // Queues only text messages, as the chat type, the sender and the content, so the expected
        // strings can be compared whole.
        JXEventListner listener = event -> {
            if (event.getData().getType() == JXMessage.Type.TEXT) {
                texts.add(event.getData().getChatType() + " " + event.getData().getFrom() + " " + ((TextMessage) event.getData()).getContent());
            }
        };
        // Offline announcements are watched too, so replayed history would show here if it were
        // announced.
        JXEventNotifier.Event[] announced = { JXEventNotifier.Event.MESSAGE_NEW, JXEventNotifier.Event.MESSAGE_OFFLINE };
        JXImManager.Message.getInstance().registerEventListener(listener, announced);
        JXImManager.Message.getInstance().sendMessage(JXMessageUtil.createSendTextMessage(JXMessage.ChatType.GROUP_CHAT, groupId, "hello all"));
        // Waits up to 30 seconds for the SDK to report the outgoing text as sent.
        assertEquals("sent", results.poll(30, TimeUnit.SECONDS));
        muc.sendMessage(PlainClient.text(muc.getRoom(), Message.Type.groupchat, peer, groupId, "hi back"));
        // The first text announced must be the peer's reply.
        assertEquals("GROUP_CHAT " + peer + " hi back", texts.poll(20, TimeUnit.SECONDS));
        // Logging in again replays the room's history, which is stored here already.
        Host.logout();
        // Registered again before logging in, so any replay during login would reach the queue.
        JXImManager.Message.getInstance().registerEventListener(listener, announced);
        Host.login(user);
        muc.sendMessage(PlainClient.text(muc.getRoom(), Message.Type.groupchat, peer, groupId, "after"));
        // The next text must be "after"; any re-announced "hi back" would appear first and fail
        // this check.
        assertEquals("GROUP_CHAT " + peer + " after", texts.poll(20, TimeUnit.SECONDS));
        JXImManager.Message.getInstance().removeEventListener(listener);
    }

    @Test
    public void leavingForGoodAndDisbanding() throws Exception {
        String groupId = createPublicGroup("Short");
        peerJoins(groupId);
        assertEquals("joined " + groupId + " " + peer, nextEvent("joined " + groupId + " " + peer));
        String other = createPublicGroup("Shorter");
        peerJoins(other);
        // The peer sits in both rooms: disbanding sends it a destroy notice from the room JID,
        // while quitting the other room sends it a leave notice.
        JXImManager.GroupChat.getInstance().disband(other);
        assertEquals(other + "@groupchat.im.test", peerGets("ts", "urn:xmpp:xDestory").getFrom());
        JXImManager.GroupChat.getInstance().quit(groupId);
        // After quitting, the group id must not appear anywhere in the group list's text.
        assertFalse(JXImManager.GroupChat.getInstance().getGroupChatList(false).toString().contains(groupId));
        assertNotNull(peerGets("ts", "urn:xmpp:xLeave"));
    }

    @Test
    public void groupsAreRejoinedAfterReconnecting() throws Exception {
        String groupId = createPublicGroup("Back");
        // Drops the connection without logging out, then reconnects through the SDK.
        JXChatManager.getInstance().getXmppConnection().instantShutdown();
        JXImManager.Login.getInstance().reconnect();
        // Checks every 100 ms for up to 100 rounds, about 10 seconds, until the room shows as
        // joined again.
        for (int i = 0; i < 100 && !JXGroupChatManager.getInstance().getMultiUserChat(groupId).isJoined(); i++) {
            Thread.sleep(100);
        }
        assertTrue(JXGroupChatManager.getInstance().getMultiUserChat(groupId).isJoined());
    }
}
