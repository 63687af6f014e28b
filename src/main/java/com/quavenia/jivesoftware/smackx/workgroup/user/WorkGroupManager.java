package com.quavenia.jivesoftware.smackx.workgroup.user;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.workgroup.MetaData;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import org.jivesoftware.smackx.workgroup.packet.QueueUpdate;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SessionID;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;
import org.jivesoftware.smackx.workgroup.packet.WorkgroupInformation;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One manager per connection. It routes workgroup queue messages and invitations to listeners and
 * weakly caches Workgroup objects by jid.
 */
public class WorkGroupManager extends Manager {
    /**
     * The keys are weak, so an entry can go once its connection is no longer otherwise referenced.
     * Access is guarded by the synchronized getInstanceFor.
     */
    private static final Map<XMPPConnection, WorkGroupManager> INSTANCES = new WeakHashMap<XMPPConnection, WorkGroupManager>();

    /**
     * A Map that stores workgroups for the particular user, keyed off the workgroup jid
     */
    private final Map<String, WeakReference<Workgroup>> workGroups;

    /**
     * Copy-on-write sets let listeners be added or removed while the async stanza listener is
     * iterating them.
     */
    private final CopyOnWriteArraySet<WorkgroupInvitationListener> invitationListeners;

    // Filter for all Invitation requests
    private static final StanzaFilter INVITATION_FILTER = new AndFilter(StanzaTypeFilter.MESSAGE,
            new StanzaExtensionFilter(new MUCUser()), new NotFilter(MessageTypeFilter.ERROR));

    /**
     * The Queue listeners
     */
    private CopyOnWriteArraySet<WorkGroupQueueListener> queueListeners = new CopyOnWriteArraySet<WorkGroupQueueListener>();

    /**
     * Holds all the workgroups that user joined.
     */
    private final Set<String> joinedGroups = new HashSet<String>();



    /**
     * Private so that getInstanceFor decides creation and each connection registers the stanza
     * listener only once.
     */
    private WorkGroupManager(XMPPConnection connection)
    {
        super(connection);
        workGroups = new HashMap<String,WeakReference<Workgroup>>();
        invitationListeners = new CopyOnWriteArraySet<WorkgroupInvitationListener>();

        // This is an async listener, so every callback below runs on a Smack executor thread, not
        // on the thread that added the listeners.
        connection.addAsyncStanzaListener(new StanzaListener() {
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException{
                if (packet instanceof Message)
                {
                    Message message = (Message) packet;

                    // Verify if the agent of the workgroup notified this agent
                    // that someone left the queue
                    ExtensionElement extension = message.getExtension(
                                    "depart-queue",
                                    "http://jabber.org/protocol/workgroup");

                    ExtensionElement notificationExtension = message.getExtension(
                            "queue-status",
                            "http://jabber.org/protocol/workgroup");


                    // The branches exclude each other. Depart-queue wins over queue-status, and
                    // invitations are checked only when neither is present.
                    if (extension != null)
                    {
                        // Notify listeners that the queue was left
                        for(WorkGroupQueueListener listener : queueListeners){
                            // The message sender is passed on as the workgroup jid.
                            listener.departedQueue(message.getFrom());
                        }

                        return;
                    } else if (notificationExtension != null) {
                        // Notify listeners of the event
                        QueueUpdate update = (QueueUpdate) notificationExtension;
                        // A value of -1 is treated as absent. Each field fires its own event, so
                        // one update can notify position, time, both or neither.
                        if (update.getPosition() != -1) {
                            fireQueuePositionEvent(message.getFrom(), update.getPosition());
                        }
                        if (update.getRemaingTime() != -1) {
                            fireQueueTimeEvent(message.getFrom(), update.getRemaingTime());
                        }
                        return;
                    } else {
                        // These rely on the registered providers returning these types. Any other
                        // type throws ClassCastException.
                        WorkgroupInformation workgroupInfo =
                                message.getExtension("workgroup",
                                        "http://jabber.org/protocol/workgroup");

                        MUCUser mucUser = message.getExtension("x",
                                "http://jabber.org/protocol/muc#user");
                        if (mucUser != null) {
                            MUCUser.Invite invite = mucUser.getInvite();
                            // A message needs both a MUC invite and workgroup information.
                            // Otherwise it is dropped without notifying anyone.
                            if (invite != null && workgroupInfo != null)
                            {
                                // The session, metadata and suborg extensions are optional. A
                                // missing one leaves null in the invitation.
                                String sessionID = null;
                                String chatType = null;
                                Map<String, List<String>> metaData = null;

                                ExtensionElement chatSessionExt =
                                        message.getExtension("session",
                                                "http://jivesoftware.com/protocol/workgroup");

                                if (chatSessionExt != null)
                                {
                                    sessionID = ((SessionID) chatSessionExt).getSessionID();
                                    chatType = ((SessionID) chatSessionExt).getType();
                                }

                                ExtensionElement metaDataExt =
                                        message.getExtension("metadata",
                                                "http://jivesoftware.com/protocol/workgroup");

                                if (metaDataExt != null)
                                {
                                    metaData = ((MetaData) metaDataExt).getMetaData();
                                }

                                String suborgId = null;
                                ExtensionElement suborgIdExt =
                                        message.getExtension("sp",
                                                "urn:xmpp:suborg");

                                if (suborgIdExt != null)
                                {
                                    suborgId = ((SuborgIdExtension) suborgIdExt).getSuborgId();
                                }


                                // The invitee is the local user. The inviter and the invited room
                                // are both the message sender.
                                WorkgroupInvitation workgroupInvitation =
                                        new WorkgroupInvitation(
                                                connection().getUser(), // invitee
                                                message.getFrom(), // inviter,
                                                workgroupInfo.getWorkgroupJID(),
                                                sessionID,
                                                message.getBody(), // reason
                                                message.getFrom(), // roomInvited
                                                metaData);


                                workgroupInvitation.setType(chatType);
                                workgroupInvitation.setSuborgId(suborgId);

                                for (WorkgroupInvitationListener listener: invitationListeners) {
                                    listener.invitationReceived(workgroupInvitation);
                                }

                            }

                        }
                    }



                }
            }

        },new StanzaTypeFilter(Message.class));
    }

    /**
     * Synchronized so that concurrent callers for one connection share a single manager and a
     * single stanza listener.
     */
    public static synchronized WorkGroupManager getInstanceFor(XMPPConnection connection) {
        WorkGroupManager workGroupManager = INSTANCES.get(connection);

        if (workGroupManager == null) {
            workGroupManager = new WorkGroupManager(connection);
            INSTANCES.put(connection, workGroupManager);
        }

        return workGroupManager;
    }



    /**
     * Returns a workgroup
     *
     * @param workgroupJID
     *            the jid of the workgroup.
     * @return the workgroup that represents the workgroup jid.
     */
    public synchronized Workgroup getWorkgroup(String workgroupJID) {
        // Workgroups are held weakly. If callers drop their Workgroup, a later call builds a new
        // one, and any state kept on the old object is lost.
        WeakReference<Workgroup> reference = workGroups.get(workgroupJID);
        if (reference == null)
            return createNewWorkGroupAndAddToMap(workgroupJID);

        Workgroup workgroup = reference.get();

        // The referent was collected, so the entry is replaced.
        if (workgroup == null)
            return createNewWorkGroupAndAddToMap(workgroupJID);
        return workgroup;
    }

    private Workgroup createNewWorkGroupAndAddToMap(String workgroupJID){
        Workgroup workgroup = new Workgroup(workgroupJID, connection());
        // This overwrites any cleared reference for the jid. Cleared entries for other jids stay
        // in the map until those jids are requested again.
        workGroups.put(workgroupJID, new WeakReference<Workgroup>(workgroup));
        return workgroup;
    }

    /**
     * groupName is the sender jid of the queue-status message.
     */
    private void fireQueuePositionEvent(String groupName, int position) {
        for (WorkGroupQueueListener listener: queueListeners)
            listener.queuePositionUpdated(groupName, position);
    }

    private void fireQueueTimeEvent(String groupName, int remainingTime) {
        for (WorkGroupQueueListener listener: queueListeners)
            listener.queueWaitTimeUpdated(groupName, remainingTime);
    }

    /**
     * Adds a invitation listener to this connection. An invitation
     * listener will be notified of every invite to an workgroup room. For the
     * invitation to work, the save MUC service must exist.
     *
     * @param listener
     *            a workgroup invitation listener.
     */
    public void addInvitationListener(WorkgroupInvitationListener listener) {
        invitationListeners.add(listener);
    }

    /**
     * Removes a invitation listener to this connection. An invitation listener
     * will be notified of every invite to an workgroup room. For the invitation
     * to work, the save MUC service must exist.
     *
     * @param listener
     *            a workgroup invitation listener.
     */
    public void removeInvitationListener(WorkgroupInvitationListener listener) {
        invitationListeners.remove(listener);
    }

    /**
     * Adds a queue listener to this connection. A queue listener will be
     * notified of queue departures, position updates and wait time updates.
     *
     * @param listener
     *            a workgroup queue listener.
     */
    public void addWorkGroupQueueListener(WorkGroupQueueListener listener) {
        queueListeners.add(listener);
    }

    /**
     * Removes a queue listener from this connection.
     *
     * @param listener
     *            a workgroup queue listener.
     */
    public void removeWorkGroupQueueListener(WorkGroupQueueListener listener) {
        queueListeners.remove(listener);
    }

    /**
     * Return the list of joined workgroups by jid.
     *
     * @return the list of joined workgroups..
     */
    public Set<String> getJoinedGroups() {
        // This is a read-only view, not a copy, so it reflects later adds and removes.
        return Collections.unmodifiableSet(joinedGroups);
    }

    /**
     * Add a joined workgroup's jid to the list
     * @param workgroupJid the jid of the joining workgroup
     */
    public void addJoinedGroup(String workgroupJid){
        // Adding a jid that is already present has no effect.
        joinedGroups.add(workgroupJid);
    }

    /**
     * Remove a exiting workgroup's jid from the list.
     * @param workgroupJid the jid of the exiting workgroup.
     */
    public void removeJoinedGroup(String workgroupJid){
        joinedGroups.remove(workgroupJid);
    }
}
