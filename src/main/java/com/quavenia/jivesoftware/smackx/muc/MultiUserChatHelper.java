/*
 * Adds the SDK's own room operations on top of Smack: it wraps the SDK's status listeners in Smack
 * listeners per room, sends the custom leave and end IQs before leaving, and routes incoming apply
 * messages to listeners registered per connection. Bridges and dispatchers sit in static maps
 * keyed weakly by room and by connection, and every method touching them is static synchronized,
 * so all share one class-wide lock. A listener added here must be removed here, since only this
 * class knows the matching Smack listener.
 */
package com.quavenia.jivesoftware.smackx.muc;

import com.quavenia.im.callback.JXParticipantStatusListener;
import com.quavenia.im.callback.JXUserStatusListener;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;

import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.SimpleIQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What the SDK asks of a room beyond Smack's MultiUserChat, MultiUserChatManager and RoomInfo.
 * On the wire, leaving a group for good is &lt;leave xmlns='jx:groupchat:leave'/&gt; and ending a
 * customer-service session is &lt;end xmlns='jx:mcs:session'/&gt;, each an IQ set to the room
 * answered before this user's unavailable presence goes out.
 */
public final class MultiUserChatHelper {

	/** Per room, the Smack listener standing in for each of the SDK's listeners. */
	private static final Map<MultiUserChat, Map<Object, Object>> bridges = new WeakHashMap<MultiUserChat, Map<Object, Object>>();

	/**
	 * The SDK's apply listeners per connection; each set is the very object its connection's
	 * dispatcher iterates, so adding to or removing from it takes effect at once.
	 */
	private static final Map<XMPPConnection, Set<ApplyListenter>> applyListeners = new WeakHashMap<XMPPConnection, Set<ApplyListenter>>();

	/**
	 * The one Smack listener per connection, kept so it can be detached when the last apply
	 * listener goes.
	 */
	private static final Map<XMPPConnection, StanzaListener> applyDispatchers = new WeakHashMap<XMPPConnection, StanzaListener>();

	private MultiUserChatHelper() {
	}

	public static synchronized void addParticipantStatusListener(final MultiUserChat muc,
			final JXParticipantStatusListener listener) {
		// An SDK listener already bridged for this room is ignored, so adding it twice never
		// delivers events twice.
		if (bridgesOf(muc).containsKey(listener)) {
			return;
		}
		DefaultParticipantStatusListener bridge = new DefaultParticipantStatusListener() {
			@Override
			public void joined(String participant) {
				// The occupant's presence is looked up when the event arrives, since Smack's
				// callback passes only the occupant address.
				listener.joined(participant, muc.getOccupantPresence(participant));
			}

			@Override
			public void left(String participant) {
				listener.left(participant);
			}

			@Override
			public void kicked(String participant, String actor, String reason) {
				listener.kicked(participant, actor, reason);
			}

			@Override
			public void banned(String participant, String actor, String reason) {
				listener.banned(participant, actor, reason);
			}

			@Override
			public void nicknameChanged(String participant, String newNickname) {
				listener.nicknameChanged(participant, newNickname);
			}
		};
		// Stored so removal can find the exact Smack object to detach, as Smack matches listeners
		// by that object.
		bridgesOf(muc).put(listener, bridge);
		muc.addParticipantStatusListener(bridge);
	}

	public static synchronized void removeParticipantStatusListener(MultiUserChat muc,
			JXParticipantStatusListener listener) {
		// A listener never added gives null and leaves the room untouched.
		Object bridge = bridgesOf(muc).remove(listener);
		if (bridge != null) {
			muc.removeParticipantStatusListener((DefaultParticipantStatusListener) bridge);
		}
	}

	public static synchronized void addUserStatusListener(final MultiUserChat muc, final JXUserStatusListener listener) {
		if (bridgesOf(muc).containsKey(listener)) {
			return;
		}
		DefaultUserStatusListener bridge = new DefaultUserStatusListener() {
			@Override
			public void kicked(String actor, String reason) {
				// Smack's user callbacks carry no room, so the address comes from the captured
				// room.
				listener.kicked(muc.getRoom(), actor, reason);
			}

			@Override
			public void banned(String actor, String reason) {
				listener.banned(muc.getRoom(), actor, reason);
			}
		};
		bridgesOf(muc).put(listener, bridge);
		muc.addUserStatusListener(bridge);
	}

	public static synchronized void removeUserStatusListener(MultiUserChat muc, JXUserStatusListener listener) {
		Object bridge = bridgesOf(muc).remove(listener);
		if (bridge != null) {
			muc.removeUserStatusListener((DefaultUserStatusListener) bridge);
		}
	}

	/**
	 * Detaches every status listener the SDK put on the room, and the given presence and subject
	 * listeners.
	 */
	public static synchronized void removeListeners(MultiUserChat muc, Object... listeners) {
		// Each bridge is detached by its kind; the room's map is then dropped, so later adds start
		// from nothing.
		for (Object bridge : bridgesOf(muc).values()) {
			if (bridge instanceof DefaultUserStatusListener) {
				muc.removeUserStatusListener((DefaultUserStatusListener) bridge);
			} else {
				muc.removeParticipantStatusListener((DefaultParticipantStatusListener) bridge);
			}
		}
		bridges.remove(muc);
		// Arguments of any other type are skipped.
		for (Object listener : listeners) {
			if (listener instanceof PresenceListener) {
				muc.removeParticipantListener((PresenceListener) listener);
			} else if (listener instanceof SubjectUpdatedListener) {
				muc.removeSubjectUpdatedListener((SubjectUpdatedListener) listener);
			}
		}
	}

	/**
	 * Creates the room's map on first use; callers hold the class lock, which keeps this plain
	 * HashMap and the WeakHashMap consistent.
	 */
	private static Map<Object, Object> bridgesOf(MultiUserChat muc) {
		Map<Object, Object> map = bridges.get(muc);
		if (map == null) {
			map = new HashMap<Object, Object>();
			bridges.put(muc, map);
		}
		return map;
	}

	/** Leaves a group for good: the server takes this user's membership away. */
	public static void leaveOut(XMPPConnection connection, MultiUserChat muc)
			throws NoResponseException, XMPPErrorException, NotConnectedException {
		requestAndLeave(connection, muc, "leave", "jx:groupchat:leave");
	}

	/** Ends the customer-service session of the room for everyone in it. */
	public static void endSession(XMPPConnection connection, MultiUserChat muc)
			throws NoResponseException, XMPPErrorException, NotConnectedException {
		requestAndLeave(connection, muc, "end", "jx:mcs:session");
	}

	private static void requestAndLeave(XMPPConnection connection, MultiUserChat muc, String element, String namespace)
			throws NoResponseException, XMPPErrorException, NotConnectedException {
		// SimpleIQ is abstract, hence the empty anonymous subclass; its child element is just the
		// given name and namespace.
		IQ request = new SimpleIQ(element, namespace) {
		};
		request.setType(IQ.Type.set);
		request.setTo(muc.getRoom());
		// Waits for the room's answer; an error reply throws XMPPErrorException and a timeout
		// NoResponseException, and either way the room is not left.
		connection.createPacketCollectorAndSend(request).nextResultOrThrow();
		// When this user is not in the room only the request goes out; leave sends the unavailable
		// presence.
		if (muc.isJoined()) {
			muc.leave();
		}
	}

	/** Owners, admins and members of the room. */
	public static Collection<Affiliate> getAllWithoutOutcast(MultiUserChat muc)
			throws NoResponseException, XMPPErrorException, NotConnectedException {
		// Three admin requests in turn, owners, admins, then members; if any one fails it throws
		// and nothing is returned. Outcasts are never requested.
		List<Affiliate> affiliates = new ArrayList<Affiliate>(muc.getOwners());
		affiliates.addAll(muc.getAdmins());
		affiliates.addAll(muc.getMembers());
		return affiliates;
	}

	/** Sends the message to the room as it is; Smack's sendMessage would make it groupchat. */
	public static void sendChatStateMessage(XMPPConnection connection, MultiUserChat muc, Message message)
			throws NotConnectedException {
		// Only the recipient is set; type, body and extensions stay as the caller built them.
		message.setTo(muc.getRoom());
		connection.sendStanza(message);
	}

	/** Whether the room says it is public (disco feature muc_public). */
	public static boolean isPublic(XMPPConnection connection, String room)
			throws NoResponseException, XMPPErrorException, NotConnectedException {
		// One disco#info request per call; nothing is cached here.
		return ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(room).containsFeature("muc_public");
	}

	/**
	 * Listens for applications to join a group and their refusals: chat messages whose muc#user
	 * element holds an apply element.
	 */
	public static synchronized void addApplyListenter(final XMPPConnection connection, ApplyListenter listener) {
		Set<ApplyListenter> listeners = applyListeners.get(connection);
		if (listeners == null) {
			// Created with a connection's first listener; the copy-on-write set lets the
			// dispatcher iterate while listeners are added or removed on other threads, and it
			// drops duplicates.
			final Set<ApplyListenter> dispatchTo = new CopyOnWriteArraySet<ApplyListenter>();
			listeners = dispatchTo;
			applyListeners.put(connection, listeners);
			StanzaListener dispatcher = new StanzaListener() {
				@Override
				public void processPacket(Stanza packet) {
					Message message = (Message) packet;
					Object extension = message.getExtension(MUCUser.ELEMENT, MUCUser.NAMESPACE);
					// The filter passes any message with a muc#user element; those without an
					// apply element are ignored here.
					if (!(extension instanceof MUCUser) || ((MUCUser) extension).getApply() == null) {
						return;
					}
					MUCUser.Apply apply = ((MUCUser) extension).getApply();
					// The room comes from the apply element's to address, not from the message
					// sender.
					MultiUserChat room = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(apply.getTo());
					for (ApplyListenter applyListenter : dispatchTo) {
						applyListenter.applyReceived(connection, room, message.getFrom(), apply.getApplyType(),
								apply.getReason(), message);
					}
				}
			};
			applyDispatchers.put(connection, dispatcher);
			// Asynchronous, so listener callbacks run off Smack's reading thread.
			connection.addAsyncStanzaListener(dispatcher,
					new AndFilter(StanzaTypeFilter.MESSAGE, new StanzaExtensionFilter(MUCUser.ELEMENT, MUCUser.NAMESPACE)));
		}
		listeners.add(listener);
	}

	public static synchronized void removeApplyListenter(XMPPConnection connection, ApplyListenter listener) {
		Set<ApplyListenter> listeners = applyListeners.get(connection);
		// Returns unless the listener was present and was the last one; only then are the set and
		// the dispatcher dropped, so one removal never silences the others.
		if (listeners == null || !listeners.remove(listener) || !listeners.isEmpty()) {
			return;
		}
		// Dropping the set too means the next add creates a fresh set and a new dispatcher.
		applyListeners.remove(connection);
		connection.removeAsyncStanzaListener(applyDispatchers.remove(connection));
	}
}
