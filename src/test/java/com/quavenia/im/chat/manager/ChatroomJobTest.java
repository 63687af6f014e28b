/*
 * Exercises the SDK's chat-room manager against the service Host starts, with plain Smack clients
 * acting as other occupants and as the room owner. Listener callbacks are turned into strings on a
 * queue, and tests wait for the event they expect through Host.next. Each test logs in a freshly
 * registered user. The listener is attached before login and detached on logout, so it does not
 * carry over between tests.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quavenia.im.callback.ChatroomEventListener;
import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.example.ExampleApp;
import com.quavenia.im.example.Host;
import com.quavenia.im.example.PlainClient;
import com.quavenia.im.exception.JXException;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Chat rooms: the directory, joining, their info and members. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ChatroomJobTest {

    /**
     * The queue is thread-safe, so callbacks can add to it while the test thread waits on it.
     */
    private final BlockingQueue<String> roomEvents = new LinkedBlockingQueue<String>();
    private final ChatroomEventListener listener = new ChatroomEventListener() {
        public void onJoined(String room, String member) { roomEvents.add("joined " + room + " " + member); }
        public void onLeft(String room, String member) { roomEvents.add("left " + room + " " + member); }
        // Kicks and disbands record only the room, so tests match those events on the room alone.
        public void onKickOut(String room, String by) { roomEvents.add("kicked " + room); }
        public void onDisband(String room) { roomEvents.add("disband " + room); }
    };
    private String user;

    @Before
    public void login() throws Exception {
        Host.startRequestedService();
        JXImManager.Chatroom.getInstance().addChatroomEventListener(listener);
        user = Host.newUser("ria");
        Host.register(user);
        Host.login(user);
    }

    @After
    public void logout() throws Exception {
        JXImManager.Chatroom.getInstance().removeChatroomEventListener(listener);
        Host.logout();
    }

    private String nextEvent(String prefix) throws InterruptedException {
        return Host.next(roomEvents, prefix);
    }

    /** A plain client in the room, as the room's owner when it is the host. */
    private static MultiUserChat occupant(XMPPTCPConnection connection, String room, String nick) throws Exception {
        // The room JID is the bare room name on the chat-room domain. Joining makes the connection
        // an occupant and returns the live room for further actions.
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(room + "@chatroom.im.test");
        muc.join(nick);
        return muc;
    }

    @Test
    public void roomsAreFoundByName() throws Exception {
        // Searches with the prefix lob; the lobby must be the first room returned.
        assertEquals("lobby", JXImManager.Chatroom.getInstance().getChatroomFromServer("lob", 0, 10).get(0).chatroomId);
    }

    @Test
    public void joiningReadsTheRoomAndAFullRoomRefuses() throws Exception {
        JXImManager.Chatroom.getInstance().join("lobby");
        JXChatroom room = JXImManager.Chatroom.getInstance().getChatRoomInfo("lobby");
        assertEquals("Lobby", room.getSubject());
        assertEquals(50, room.getMaxSize());
        assertEquals("host", room.getOwner());
        JXImManager.Chatroom.getInstance().leave("lobby");
        // Two other users occupy the news room through plain clients, after which the SDK's own
        // join must fail with error code 1900.
        XMPPTCPConnection first = PlainClient.connect(Host.newUser("f"));
        XMPPTCPConnection second = PlainClient.connect(Host.newUser("s"));
        occupant(first, "news", "f");
        occupant(second, "news", "s");
        try {
            JXImManager.Chatroom.getInstance().join("news");
            fail();
        } catch (JXException e) {
            assertEquals(1900, e.getErrorCode());
        } finally {
            first.disconnect();
            second.disconnect();
        }
    }

    @Test
    public void membersComingAndGoingAndBeingKickedAreReported() throws Exception {
        JXImManager.Chatroom.getInstance().join("lobby");
        XMPPTCPConnection host = PlainClient.connect("host");
        // The host's join must produce a joined event in the SDK carrying the host's nick.
        MultiUserChat room = occupant(host, "lobby", "host");
        assertEquals("joined lobby host", nextEvent("joined lobby host"));
        // The host kicks the test user, passing the username as the nickname. The SDK must report
        // this as a kick from the lobby.
        room.kickParticipant(user, "quiet please");
        assertEquals("kicked lobby", nextEvent("kicked lobby"));
        host.disconnect();
    }

    @Test
    public void theOwnerDisbandsTheRoom() throws Exception {
        JXImManager.Chatroom.getInstance().join("party");
        XMPPTCPConnection host = PlainClient.connect("host");
        // As the SDK's own disband does, the destroy names the room itself.
        occupant(host, "party", "host").destroy("over", "party@chatroom.im.test");
        assertEquals("disband party", nextEvent("disband party"));
        host.disconnect();
    }
}
