package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.dao.BlackListDao;
import com.quavenia.im.chat.common.dao.ContactDao;
import com.quavenia.im.chat.common.entity.Blacklist;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.cache.Cache;
import com.quavenia.im.util.cache.CacheManager;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.util.XmppStringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide singleton that Smack calls back as a roster listener and a roster-loaded listener,
 * so roster pushes and the initial load arrive here on Smack's threads rather than on the
 * caller's.
 */
final class ContactManager implements RosterListener, RosterLoadedListener {

    /**
     * 模块名
     */
    private final String tag = "JXContactManager";
    /**
     * Created lazily by getInstance and never replaced, so every caller shares one roster binding,
     * cache and listener list.
     */
    private static ContactManager instance;

    private Roster roster;
    private XMPPConnection connection;
    /**
     * Copy-on-write, so a dispatch loop running on a Smack thread iterates over a snapshot and
     * does not throw when a listener is added or removed during the dispatch.
     */
    private List<JXContactListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by username (the local part), not by JID. It stays null until init runs, and
     * getCachedContacts and isContactCached fall back to the DAO in that state.
     */
    private Cache<String, JXContact> contactCache;
    /**
     * Holds plain usernames as passed to addBlacklist. deleteBlacklist removes entries and reset
     * clears the list.
     */
    private List<String> blacklistJids = new ArrayList<>();
    /**
     * The presence listener adds full sender addresses and entriesAdded adds usernames. Each entry
     * is consumed by the first matching unsubscribed presence or unsubscribe chat message, which
     * then skips its refusal callback.
     */
    private List<String> unsubscribedJids = new ArrayList<>();

    //设置Presence包监听
    private final StanzaFilter presenceFilter = new OrFilter(PresenceTypeFilter.SUBSCRIBE,
            PresenceTypeFilter.SUBSCRIBED, PresenceTypeFilter.UNSUBSCRIBE,
            PresenceTypeFilter.UNSUBSCRIBED);

    /**
     * Registered in init together with presenceFilter, so it only ever receives subscribe,
     * subscribed, unsubscribe and unsubscribed presences.
     */
    private final JXPresenceListener presenceListener = new JXPresenceListener();
    private boolean started = false;
    private boolean rosterLoaded = false; //判断roster是否加载
    private boolean contactsSynced = false; //联系人信息已经同步完成

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public static synchronized ContactManager getInstance() {
        if (instance == null)
            instance = new ContactManager();
        return instance;
    }

    private ContactManager() {
    }

    /**
     * ContactManager初始化,添加各种监听器
     *
     * @param connectionManager
     */
    final void init(ConnectionManager connectionManager) {
        // Takes the connection from the connection manager. Every other method uses this field, so
        // none of them work before init.
        this.connection = connectionManager.getConnection();
        roster = Roster.getInstanceFor(connection);
        // Manual mode stops Smack from answering subscribe requests itself. They reach
        // presenceListener, and the app answers through acceptFriendRequest or
        // refuseFriendRequest.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        roster.addRosterListener(this);
        roster.addRosterLoadedListener(this);
        // Async listeners run on Smack's executor, so processPacket may run at the same time as
        // the public methods of this class.
        connection.addAsyncStanzaListener(presenceListener, presenceFilter);
        contactCache = CacheManager.getCache("contact_cache");
        contactCache.setExpireTime(-1L);
        started = true;

        //监听删除联系人时候的取消订阅消息
        connection.addAsyncStanzaListener(unsubscribeListener, unsubscribeFilter);
    }

    /**
     * 加载联系人
     *
     * @return
     */
    public final synchronized List<JXContact> loadContacts() throws JXException {
        // The flag is set only by onRosterLoaded, so calls made before the first roster load fail
        // here. onRosterLoaded calls this method itself once the flag is set.
        if (!rosterLoaded) {
            throw new JXException("contacts is not load completed!");
        }
        checkConnection();
        Collection<RosterEntry> entrys = roster.getEntries();
        final List<String> usernames = new ArrayList<>();
        List<JXContact> returnContacts = new ArrayList<>();
        // Snapshot of the DB contacts. returnContacts starts as a copy and later loses the rows
        // that the server no longer lists.
        List<JXContact> existingContacts = JXEntityFactory.getInstance().getContactDao().getContacts();
        returnContacts.addAll(existingContacts);
        try {
            List<JXContact> contacts = new ArrayList<>();
            for (RosterEntry entry : entrys) {
                // Only entries whose peer is subscribed to our presence (both or from) count as
                // contacts. Entries of type to or none, such as requests we sent that are still
                // pending, are skipped.
                if (entry.getType() == RosterPacket.ItemType.both || entry.getType() == RosterPacket.ItemType.from) {
                    String usernamePart = JIDUtil.getUsernameFromJid(entry.getUser());
                    usernames.add(usernamePart);
                    JXContact contact = new JXContact(usernamePart, entry.getUser());
                    String nick = entry.getName();
                    if (TextUtils.isEmpty(nick)) {
                        nick = usernamePart;
                    }
                    contact.setNickname(nick);
                    contactCache.put(usernamePart, contact);
                    contacts.add(contact);
                    // Matching against the DB rows depends on JXContact's equals, because the rows
                    // just built are new objects.
                    if (!existingContacts.contains(contact)) {
                        JXEntityFactory.getInstance().getContactDao().insertContact(contact);
                    }
                }
            }
            //delete local contacts not in server contact list

            if (!existingContacts.isEmpty()) {
                // Worked example: the DB holds alice and bob, and the roster holds bob and carol.
                // existingContacts becomes [alice] after removeAll, and returnContacts becomes
                // [bob]. carol is inserted into the DB above but is not in the returned list,
                // while alice is deleted below.
                existingContacts.removeAll(contacts);
                returnContacts.removeAll(existingContacts);
                if (!existingContacts.isEmpty()) {
                    JXLog.d(JXLog.Module.contact, tag, "getContactNames", "delete contacts " + existingContacts);
                    JXEntityFactory.getInstance().getContactDao().deleteContacts(existingContacts);
                    for (JXContact contact : existingContacts) {

                        if (contactCache.containsKey(contact.getUsername())) {
                            contactCache.remove(contact.getUsername());
                        }

                        // Conversations are removed only when the app setting asks for it, and the
                        // messages are cleared before the conversation itself is removed.
                        if (AppSettings.getInstance().isAutoDeleteConversation()) {
                            // 自动删除联系人后，同时删除和联系人的会话。
                            JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getSingleChatConversation(contact.getUsername());
                            if (conversation != null) {
                                conversation.removeAllMessages();
                                JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
                            }
                        }
                        JXLog.d(JXLog.Module.contact, tag, "getContactNames", "contact delete, username = " + contact.getUsername());
                    }
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "getContactNames", e.getMessage(), e);
        }
        return returnContacts;
    }

    /**
     * 获取暂存于内存的联系人信息
     */
    public final List<JXContact> getCachedContacts() {
        List<JXContact> contacts = new ArrayList<>();

        try {
            // Once init has created the cache, its values are returned even when there are none.
            // The DAO is read only while the cache field is still null, and any exception results
            // in an empty or partial list.
            if (contactCache != null) {
                Collection<JXContact> values = contactCache.values();
                if (values != null && !values.isEmpty()) {
                    for (JXContact contact : values) {
                        contacts.add(contact);
                    }
                }
            } else {
                contacts = JXEntityFactory.getInstance().getContactDao().getContacts();
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "getContactNamesFromLocal", e.getMessage(), e);
        }
        return contacts;
    }

    /**
     * 加好友
     *
     * @param username
     * @throws JXException
     */
    public final void addFriend(String username) throws JXException {
        checkConnection();
        String jid = toJid(username);
        RosterEntry entry = roster.getEntry(jid);
        // Only a mutual (both) entry is refused, with code 1200. An entry of type to, from or none
        // goes on to createEntry, which sends a fresh subscribe request.
        if (entry != null) {
            switch (entry.getType()) {
                case both:
                    throw new JXException(1200, "Don't add this user again,the user has been your friend!");
            }
        }

        try {
            // Smack's createEntry adds the roster item on the server and sends a subscribe
            // presence. The username is used as the roster display name.
            roster.createEntry(jid, username, null);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "addFriend", "addFriend error.", e);
            // Only the message is kept and the original exception is not attached as the cause.
            throw new JXException(e.getMessage());
        }
    }

    /**
     * 通过添加好友请求
     *
     * @param username
     * @throws JXException
     */
    public final void acceptFriendRequest(String username) throws JXException {
        try {
            checkConnection();
            // A subscribed presence grants the requester access to our presence. addFriend then
            // sends our own subscribe so that the relationship can become mutual.
            Presence presence = new Presence(Presence.Type.subscribed);
            String jidFrom = toJid(username);
            presence.setTo(jidFrom);
            connection.sendStanza(presence);
            // If the peer is already a both entry, addFriend throws 1200 after subscribed has been
            // sent. The catch below rethrows that JXException unchanged.
            addFriend(username);
            final List<String> addresses = new ArrayList<>();
            addresses.add(jidFrom);
            // Called directly so that the cache, the DB and the listeners are updated without
            // waiting for the server's roster push for this JID.
            entriesUpdated(addresses);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "acceptFriendRequest", "acceptFriendRequest error.", e);
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * 拒绝添加好友
     *
     * @param username
     * @throws JXException
     */
    public final void refuseFriendRequest(String username) throws JXException {
        try {
            String jidFrom = toJid(username);
            //reject the contact invitation.
            checkConnection();
            // An unsubscribed presence declines the pending request. Any roster entry for the JID
            // is then removed, whatever its type.
            Presence unsubscribed = new Presence(Presence.Type.unsubscribed);
            unsubscribed.setTo(jidFrom);
            connection.sendStanza(unsubscribed);
            RosterEntry entry = roster.getEntry(jidFrom);
            JXLog.d(JXLog.Module.contact, tag, "refuseFriendRequest", "entrys = ," + roster.getEntries());
            if (entry != null) {
                JXLog.d(JXLog.Module.contact, tag, "refuseFriendRequest", "remove entry  ,  "
                        + entry.getType() + " username = " + jidFrom);
                roster.removeEntry(entry);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "refuseFriendRequest", "refuseFriendRequest error.", e);
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * 删除好友
     *
     * @param username
     * @throws JXException
     */
    public final void deleteFriend(String username) throws JXException {
        try {
            checkConnection();
            String jid = toJid(username);
            RosterEntry entry = roster.getEntry(jid);
            if (entry != null) {
                // Removing the entry on the server makes Smack push the deletion back, which can
                // also trigger entriesDeleted.
                roster.removeEntry(entry);
            }
            if (contactCache.containsKey(username)) {
                contactCache.remove(username);
            }
            // The stub has only its JID set, and that is all the DAO delete receives for this
            // contact.
            JXContact contact = new JXContact();
            contact.setJid(toJid(username));
            List<JXContact> deleteContacts = new ArrayList<>();
            deleteContacts.add(contact);
            JXEntityFactory.getInstance().getContactDao().deleteContacts(deleteContacts);
            JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getSingleChatConversation(username);
            if (conversation != null) {
                // The conversation is removed regardless of the auto-delete setting, and
                // removeAllMessages is not called first, unlike in the roster callbacks.
                JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId()); // 同时删除该和该联系人的会话
            }
            JXLog.d(JXLog.Module.contact, tag, "deleteFriend", "delete contact, username = " + username);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "deleteFriend", "deleteFriend error.", e);
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    public final void addContactListener(JXContactListener listener) {
        if (listener == null) {
            return;
        }
        // Null is ignored, and the contains check makes a listener that is added twice receive
        // each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeContactListener(JXContactListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * 重置
     */
    final void reset() {
        // Drops the listeners, the blacklist usernames and the named cache, detaches the presence
        // and roster listeners, and clears the flags, so loadContacts throws until the roster
        // loads again.
        if (listeners != null) {
            listeners.clear();
        }
        if (blacklistJids != null) {
            blacklistJids.clear();
        }
        if (contactCache != null) {
            CacheManager.removeCache("contact_cache");
        }
        if (blacklistJids != null) {
            blacklistJids.clear();
        }
        if (connection != null) {
            connection.removeAsyncStanzaListener(presenceListener);
        }
        if (roster != null) {
            roster.removeRosterListener(this);
            roster.removeRosterLoadedListener(this);
        }
        started = false;
        rosterLoaded = false;
        contactsSynced = false;
    }

    /**
     * 获取本地黑名单
     *
     * @return 黑名单列表
     */
    public static List<String> getBlacklist() {
        // Static, and reads only the local table. A DAO failure is logged and gives an empty or
        // partial list.
        List<String> usernames = new ArrayList<String>();
        try {
            List<Blacklist> blacklists = JXEntityFactory.getInstance().getBlacklistDao().getBlacklists();
            for (Blacklist blacklist : blacklists) {
                usernames.add(blacklist.getUsername());
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, "JXContactManager", "getBlacklist", e.getMessage(), e);
        }
        return usernames;
    }

    /**
     * 获取服务器黑名单
     *
     * @return 服务器端的黑名单列表
     */
    public final List<String> getBlacklistFromServer() throws JXException {
        List<String> usernames = new ArrayList<String>();
        List<Blacklist> remoteBlacklist = new ArrayList<>();
        try {
            checkConnection();
            // Reads the server privacy list named contact_block_message, adds a local row for each
            // blocked username that is missing one, and then deletes local rows that the server
            // list lacks. For example, server [bob] and local [alice, bob] leave local [bob].
            PrivacyListManager localPrivacyListManager = PrivacyListManager.getInstanceFor(connection);
            if (null != localPrivacyListManager) {
                PrivacyList privacyList = localPrivacyListManager.getPrivacyList("contact_block_message");
                if (null != privacyList) {
                    List<PrivacyItem> items = privacyList.getItems();
                    for (PrivacyItem privacyItem : items) {
                        // Each item's value is taken as a JID and reduced to its username. The
                        // same username reduction is used when rows are compared.
                        String jid = privacyItem.getValue();
                        String username = JIDUtil.getUsernameFromJid(jid);
                        usernames.add(username);
                        Blacklist blacklist = JXEntityFactory.getInstance().getBlacklistDao().getBlacklist(username);
                        if (blacklist == null) {
                            blacklist = new Blacklist(null, username, System.currentTimeMillis());
                            JXEntityFactory.getInstance().getBlacklistDao().insertBlacklist(blacklist);
                        }
                        remoteBlacklist.add(blacklist);
                    }
                    JXLog.d(JXLog.Module.contact, tag, "getBlacklistFromServer", "remote blacklist " + remoteBlacklist);

                    List<Blacklist> blacklistToDelete = JXEntityFactory.getInstance().getBlacklistDao().getBlacklists();
                    if (!blacklistToDelete.isEmpty()) {
                        // removeAll depends on Blacklist's equals to match the DAO's rows against
                        // the rows collected in the loop.
                        blacklistToDelete.removeAll(remoteBlacklist);
                        if (!blacklistToDelete.isEmpty()) {
                            JXLog.d(JXLog.Module.contact, tag, "getBlacklistFromServer", "delete blacklist " + blacklistToDelete);
                            JXEntityFactory.getInstance().getBlacklistDao().deleteBlacklists(blacklistToDelete);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A JXException from checkConnection propagates. An item_not_found error, meaning the
            // server has no list of that name, clears the whole local blacklist and returns an
            // empty list. Any other error is wrapped.
            if (e instanceof JXException) {
                throw (JXException) e;
            }
            if (e instanceof XMPPException.XMPPErrorException) {
                if (((XMPPException.XMPPErrorException) e).getXMPPError().getCondition() == XMPPError.Condition.item_not_found) {
                    new ArrayList<Blacklist>();
                    List<Blacklist> blacklists = JXEntityFactory.getInstance().getBlacklistDao().getBlacklists();
                    JXEntityFactory.getInstance().getBlacklistDao().deleteBlacklists(blacklists);
                }
            } else {
                throw new JXException(e.getMessage());
            }
        }
        return usernames;
    }

    /**
     * 添加黑名单方法，黑名单列表名字为"contact_block_message"
     *
     * @param userName
     */
    public final void addBlacklist(String userName) throws JXException {
        String userJID = toJid(userName);
        checkConnection();
        // Only mutual friends can be blocked. Both a missing entry and a non-both entry give code
        // 1201.
        RosterEntry entry = roster.getEntry(userJID);
        if (entry == null) {
            JXLog.w(JXLog.Module.contact, tag, "addBlacklist", "addBlacklist , the userJID:" + userJID + " is not your friend!");
            throw new JXException(1201, "the user is not your friend!");
        } else if (entry.getType() != RosterPacket.ItemType.both) {
            throw new JXException(1201, "the user is not your friend!");
        }
        PrivacyListManager localPrivacyListManager = PrivacyListManager.getInstanceFor(connection);
        if (null == localPrivacyListManager) {
            JXLog.d(JXLog.Module.contact, tag, "addBlacklist", "localPrivacyListManager is null");
            throw new JXException("can't get addBlacklist caused by BlacklistManager is null!");
        }

        List<PrivacyList> arrayOfPrivacyList;
        try {
            arrayOfPrivacyList = localPrivacyListManager.getPrivacyLists();
        } catch (Exception e) {
            e.printStackTrace();
            throw new JXException("get arrayOfPrivacyList execption!", e);

        }
        // When the server has no privacy lists at all, a list with a single deny rule on this JID,
        // at order 100, is created and made both the default and the active list.
        if (arrayOfPrivacyList != null && arrayOfPrivacyList.isEmpty()) {
            //没有设置任何privacyList，直接调用updatePrivacyList(name,list)更新
            PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid, userJID, false, 100L);
            List<PrivacyItem> list = new ArrayList<PrivacyItem>();
            list.add(item);
            try {
                localPrivacyListManager.updatePrivacyList("contact_block_message", list);
                localPrivacyListManager.setDefaultListName("contact_block_message");//设置为默认列表
                localPrivacyListManager.setActiveListName("contact_block_message");
                if (!blacklistJids.contains(userName)) {
                    blacklistJids.add(userName);
                }
                Blacklist blacklist = JXEntityFactory.getInstance().getBlacklistDao().getBlacklist(userName);
                if (blacklist == null) {
                    blacklist = new Blacklist(null, userName, System.currentTimeMillis());
                    JXEntityFactory.getInstance().getBlacklistDao().insertBlacklist(blacklist);
                }
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
                throw new JXException("get arrayOfPrivacyList execption!", e1);
            }
        }

        PrivacyList privacyList;
        try {
            // Items are read from the first list the server returns, whatever its name, and the
            // result is written back under contact_block_message. A null list array throws here,
            // is caught, and leaves privacyList null, so the method returns without blocking
            // anyone.
            privacyList = arrayOfPrivacyList.get(0);//直接取第一个列表
        } catch (Exception e) {
            e.printStackTrace();
            privacyList = null;
        }

        if (privacyList != null) {
            final List<PrivacyItem> localList = privacyList.getItems();
            boolean flag = false;
            long order = 100L;

            for (PrivacyItem item : localList) {
                JXLog.d(JXLog.Module.contact, tag, "addBlacklist", "addToPrivacyList item.getValue="
                        + item.getValue());
                // The new rule takes an order one past the highest order seen, never below 100.
                // For example, items at orders 100 and 105 give 106.
                order = Math.max(order, item.getOrder() + 1);
                // JIDs are compared without regard to case. A match ends with code 1202 before
                // anything is sent.
                if (item.getValue().equalsIgnoreCase(userJID)) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                JXLog.d(JXLog.Module.contact, tag, "addBlacklist", "current user is already in black list");
                throw new JXException(1202, "current user is already in black list");
            }

            PrivacyItem newItem = new PrivacyItem(PrivacyItem.Type.jid,
                    userJID, false, order);
            //将新的选项加入,同时调用更新接口进行更新
            localList.add(newItem);
            try {
                JXLog.d(JXLog.Module.contact, tag, "addBlacklist", "addToPrivacyList update blacklist = " + localList);
                // This branch sets only the active list name. The default list name is set only in
                // the empty-server branch above.
                localPrivacyListManager.updatePrivacyList("contact_block_message", localList);
                localPrivacyListManager.setActiveListName("contact_block_message");
                if (!blacklistJids.contains(userName)) {
                    blacklistJids.add(userName);
                }
                //add user to local blacklist
                Blacklist blacklist = JXEntityFactory.getInstance().getBlacklistDao().getBlacklist(userName);
                if (blacklist == null) {
                    blacklist = new Blacklist(null, userName, System.currentTimeMillis());
                    JXEntityFactory.getInstance().getBlacklistDao().insertBlacklist(blacklist);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                throw new JXException("add blacklist failed");
            }
        }
    }

    /**
     * 删除黑名单中的好友
     *
     * @param userName 用户名
     */
    public final boolean deleteBlacklist(final String userName) {
        try {
            checkConnection();
            String userJID = toJid(userName);
            PrivacyListManager localPrivacyListManager = PrivacyListManager
                    .getInstanceFor(connection);
            //删除某个项,找到要删除的PrivacyList,先在local list中删除,然后调用updatePrivacyList来更新当前privacyList
            PrivacyList privacyList = localPrivacyListManager.getPrivacyList("contact_block_message");
            if (null != privacyList) {
                final List<PrivacyItem> localList = privacyList.getItems();
                boolean flag = false;
                for (PrivacyItem item : localList) {
                    JXLog.d(JXLog.Module.contact, tag, "deleteBlacklist", "PrivacyList item.getValue=" + item.getValue());
                    if (item.getValue().equalsIgnoreCase(userJID)) {
                        flag = true;
                        // The break right after remove stops the for-each before its iterator
                        // advances over the changed list, so no ConcurrentModificationException is
                        // thrown.
                        localList.remove(item);
                        break;
                    }
                }
                // A JID that is not on the server list returns false and leaves the local state
                // untouched.
                if (!flag) {
                    return false;
                }
                // The default is declined before the update and is set again only when items
                // remain, so an emptied list is not made default again here.
                localPrivacyListManager.declineDefaultList();
                localPrivacyListManager.updatePrivacyList("contact_block_message", localList);
                if (localList.size() > 0) {
                    // 列表不为空时重新设为默认列表并保持激活状态
                    localPrivacyListManager.setDefaultListName("contact_block_message");
                    localPrivacyListManager.setActiveListName("contact_block_message");
                }
            }
            // If the manager returns no list, this local cleanup still runs and true is returned.
            blacklistJids.remove(userName);
            //remove user from local blacklist
            Blacklist blacklist = JXEntityFactory.getInstance().getBlacklistDao().getBlacklist(userName);
            if (blacklist != null) {
                List<Blacklist> deleteBlacklists = new ArrayList<>();
                deleteBlacklists.add(blacklist);
                JXEntityFactory.getInstance().getBlacklistDao().deleteBlacklists(deleteBlacklists);
            }
            return true;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "deleteBlacklist", "deleteBlacklist error, userName:"+userName, e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 查找用户的方法
     *
     * @param username          用户名
     * @param showOwnFriends
     * @return List<String>
     */
    public final List<String> searchUsers(String username, boolean showOwnFriends) throws JXException {
        if (TextUtils.isEmpty(username.trim())) {
            throw new JXException("username is empty! can't search user");
        }
        // Accepts ASCII letters, digits, underscores and CJK ideographs in the range 4E00 to 9FA5,
        // but not a leading or trailing underscore. For example, bob_1 passes and _bob fails with
        // code 1012.
        Pattern p = Pattern.compile("^(?!_)(?!.*?_$)[a-zA-Z0-9_\u4e00-\u9fa5]+$");
        Matcher m = p.matcher(username);
        if (!m.find()) {
            throw new JXException(1012, "illegal_username");
        }

        // Server accounts carry the app key as a prefix, so app key k1 and username bob are
        // searched for as k1_bob.
        String appUsername = JXConfigManager.getInstance().getAppKey() + "_" + username;

        List<String> searchResults = new ArrayList<String>();
        try {
            checkConnection();
            UserSearchManager userSearchManager = new UserSearchManager(connection);
            //获取SearchService后面domain的匹配，此为serverName
            String searchService = "search." + connection.getServiceName();
            Form searchForm = userSearchManager.getSearchForm(searchService);
            Form answerForm = searchForm.createAnswerForm();
            //设置搜索的查询关键字
            answerForm.setAnswer("Username", true);
            answerForm.setAnswer("search", appUsername);
            ReportedData data = userSearchManager.getSearchResults(answerForm, searchService);
            //得到指定列的所有返回的字段信息
            List<ReportedData.Row> rows = data.getRows();
            for (ReportedData.Row row : rows) {
                // Only the first value of the Username column is used. It is made into a full JID
                // so that the roster lookup below and the username reduction both work.
                List<String> values = row.getValues("Username");
                if (values != null && !values.isEmpty()) {
                    String itemValues = values.get(0);
                    //将serviceName加上，得到完整的jid
                    String resultJid = itemValues + "@" + connection.getServiceName();

                    // When showOwnFriends is false, users already in a mutual friendship are
                    // left out; one-way and unknown users are kept.
                    if (showOwnFriends) {
                        searchResults.add(JIDUtil.getUsernameFromJid(resultJid));
                    } else {
                        RosterEntry entry = roster.getEntry(resultJid);
                        if (entry == null) {
                            searchResults.add(JIDUtil.getUsernameFromJid(resultJid));
                        } else if (entry.getType() != RosterPacket.ItemType.both) {
                            searchResults.add(JIDUtil.getUsernameFromJid(resultJid));
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException("search user exception, " + e.getMessage());
            }
        }
        return searchResults;
    }

    /**
     * 获取联系人昵称
     *
     * @param username
     * @throws JXException
     */
    public final String getUserNickname(String username) throws JXException {
        String jid = toJid(username);
        String nickName = "";
        try {
            checkConnection();
            // The vCard is fetched from the server on every call, and a missing nickname leaves
            // nickName null or empty.
            VCard card = VCardManager.getInstanceFor(connection).loadVCard(jid);
            nickName = card.getNickName();
            JXContact contact = JXEntityFactory.getInstance().getContactDao().getContact(jid);
            // The DB row is updated only when the contact exists locally and the server sent a
            // non-empty nickname. The in-memory cache is not touched here.
            if (contact != null && !TextUtils.isEmpty(nickName)) {
                contact.setNickname(nickName);
                List<JXContact> updateContacts = new ArrayList<>();
                updateContacts.add(contact);
                JXEntityFactory.getInstance().getContactDao().updateContacts(updateContacts);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "getUserNickname", e.getMessage(), e);
            throw new JXException(e.getMessage());
        }
        // The fallback is the argument as given, so a caller who passed a full JID gets that JID
        // back.
        return TextUtils.isEmpty(nickName) ? username : nickName;
    }

    /**
     * 更改当前用户昵称
     *
     * @param nickname 用户昵称
     * @throws JXException
     */
    public final void changeCurrentUserNickname(String nickname) throws JXException {
        checkConnection();
        // The length is counted in UTF-16 units, so 16 or more units fail with code 1018 before
        // any network call.
        if (nickname.length() > 15) {
            throw new JXException(1018, "nick name over 15 character");
        }
        if (null == connection) {
            return;
        }
        VCardManager vm = VCardManager.getInstanceFor(connection);
        try {
            // Loads the current user's own vCard and saves it back complete, so only the nickname
            // changes among the fields the vCard holds.
            VCard vcard = vm.loadVCard(toJid(JXEntityFactory.getInstance().getSession().getCurrentUsername()));
            vcard.setNickName(nickname);
            vm.saveVCard(vcard);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "changeCurrentUserNickname", e.getMessage(), e);
            throw new JXException(e.getMessage());
        }
    }

    /**
     * 同步联系人昵称
     *
     * @return 联系人列表
     * @throws JXException
     */
    public final List<JXContact> syncContactNicknames() throws JXException {
        if (!rosterLoaded) {
            throw new JXException("contacts is not load completed!");
        }
        checkConnection();
        List<JXContact> contacts = new ArrayList<>();
        try {
            List<JXContact> localContacts = JXEntityFactory.getInstance().getContactDao().getContacts();
            // Blacklisted usernames are left out of both the result and the DB update.
            List<String> blacklist = getBlacklist();
            for (JXContact contact : localContacts) {
                if (!blacklist.contains(contact.getUsername())) {
                    // One vCard request is made per contact, one after another. A failure on any
                    // contact throws and aborts the whole sync before updateContacts runs.
                    String nickname = getUserNickname(contact.getUsername());
                    if (TextUtils.isEmpty(nickname)) {
                        contact.setNickname(contact.getUsername());
                    } else {
                        contact.setNickname(nickname);
                    }
                    contacts.add(contact);
                    // Only usernames that are already cached are refreshed. Uncached contacts are
                    // not added to the cache here.
                    if (contactCache.containsKey(contact.getUsername())) {
                        contactCache.put(contact.getUsername(), contact);
                    }
                }
            }
            JXLog.d(JXLog.Module.contact, tag, "asyncContactsNicknameFromServer", "contacts nickname = " + contacts);
            JXEntityFactory.getInstance().getContactDao().updateContacts(contacts);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "asyncContactsNicknameFromServer", e.getMessage(), e);
            throw new JXException(e.getMessage());
        }
        return contacts;
    }


    //工具方法，在username和jid之间互相转化
    static String toJid(String username) {
        // A value containing @ is treated as a JID already, so bob is converted through JIDUtil
        // while bob@host is returned unchanged.
        return username.contains("@") ? username : JIDUtil.getJidFromUsername(username);
    }

    static String toUsername(String jid) {
        return JIDUtil.getUsernameFromJid(jid);
    }

    /**
     * Before init the field is null and the check passes. After init, a socket that is not
     * connected or not authenticated fails with code 1009.
     */
    private void checkConnection() throws JXException {
        if (this.connection == null) {
            return;
        }
        if (!this.connection.isConnected() || !this.connection.isAuthenticated()) {
            throw new JXException(1009, " connection is null .");
        }
    }

    @Override
    public final void entriesAdded(Collection<String> addresses) {
        JXLog.d(JXLog.Module.contact, tag, "entriesAdded", "entriesAdded");
        List<JXContact> allContacts = new ArrayList<>();
        List<JXContact> needInsertContacts = new ArrayList<>();
        try {
            // The DB snapshot is read before the rosterLoaded check, and a read failure leaves an
            // empty list so that the sync below deletes nothing.
            allContacts = JXEntityFactory.getInstance().getContactDao().getContacts();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "entriesAdded", e.getMessage(), e);
        }
        try {
            // Once the first roster load has happened, additions are not handled here and
            // listeners get no added callback. onRosterLoaded's loadContacts covers the initial
            // sync instead.
            if (rosterLoaded) {
                return;
            }

            List<JXContact> contacts = new ArrayList<>();
            for (String address : addresses) {
                RosterEntry entry = roster.getEntry(address);
                if (entry.getType() == RosterPacket.ItemType.both || entry.getType() == RosterPacket.ItemType.from) {
                    JXContact contact = new JXContact();
                    contact.setJid(address);
                    String usernamePart = JIDUtil.getUsernameFromJid(address);
                    contact.setUsername(usernamePart);
                    String nick = entry.getName();
                    if (TextUtils.isEmpty(nick)) {
                        nick = usernamePart;
                    }
                    contact.setNickname(nick);
                    contactCache.put(usernamePart, contact);
                    contacts.add(contact);
                    if (!allContacts.contains(contact)) {
                        needInsertContacts.add(contact);
                    }
                }
            }
            // New contacts are written in one batch after the loop rather than row by row as in
            // loadContacts.
            JXEntityFactory.getInstance().getContactDao().insertContacts(needInsertContacts);

            if (!allContacts.isEmpty()) {
                //delete local contacts not in server contact list
                allContacts.removeAll(contacts);
                if (!allContacts.isEmpty()) {
                    JXEntityFactory.getInstance().getContactDao().deleteContacts(allContacts);
                    for (JXContact contact : allContacts) {
                        // Deleted usernames are recorded so that the unsubscribe notice that may
                        // follow for each one does not also raise a refusal callback.
                        unsubscribedJids.add(contact.getUsername());
                        if (contactCache.containsKey(contact.getUsername())) {
                            contactCache.remove(contact.getUsername());
                        }
                        if (AppSettings.getInstance().isAutoDeleteConversation()) {
                            //删除联系人时候，同时删除和联系人的会话
                            JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getSingleChatConversation(contact.getUsername());
                            if (conversation != null) {
                                conversation.removeAllMessages();
                                JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
                            }
                        }
                        JXLog.d(JXLog.Module.contact, tag, "entriesAdded", "contact delete , username= " + contact.getUsername());
                    }
                }
                contacts.isEmpty();
            }
            // Listeners receive display names (the roster name, or the username when it is empty),
            // not JIDs.
            List<String> jids = getRosterNames(addresses);
            if (!jids.isEmpty()) {
                for (JXContactListener listener : listeners) {
                    listener.processContactAdded(jids);
                }
            }
            // Marks the initial sync as done, so onRosterLoaded skips its own loadContacts call.
            contactsSynced = true;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "entriesAdded", e.getMessage(), e);
        }
    }

    @Override
    public final void entriesUpdated(Collection<String> addresses) {
        JXLog.d(JXLog.Module.contact, tag, "entriesUpdated", "address = " + addresses);
        try {
            List<JXContact> contacts = new ArrayList<>();
            for (String address : addresses) {
                RosterEntry entry = roster.getEntry(address);
                if (entry.getType() == RosterPacket.ItemType.both || entry.getType() == RosterPacket.ItemType.from) {
                    JXContact contact = new JXContact();
                    contact.setJid(address);
                    String usernamePart = JIDUtil.getUsernameFromJid(address);
                    contact.setUsername(usernamePart);
                    String nickname = entry.getName();

                    if (TextUtils.isEmpty(nickname)) {
                        nickname = usernamePart;
                    }
                    contact.setNickname(nickname);
                    contactCache.put(usernamePart, contact);
                    contacts.add(contact);

                    //本地DB中没有该好友时保存至本地DB中
                    JXContact findContact = JXEntityFactory.getInstance().getContactDao().getContact(address);
                    if (findContact == null) {
                        JXEntityFactory.getInstance().getContactDao().insertContact(contact);
                    }
                }
            }
            // Updates are reported through processContactAdded, the same callback that
            // entriesAdded uses.
            List<String> jids = getRosterNames(addresses);
            if (!jids.isEmpty()) {
                for (JXContactListener listener : listeners) {
                    listener.processContactAdded(jids);
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "entriesUpdated", e.getMessage(), e);
        }
    }

    @Override
    public final void entriesDeleted(Collection<String> addresses) {
        JXLog.d(JXLog.Module.contact, tag, "entriesDeleted", "entriesDeleted");
        try {
            final List<String> jids = new ArrayList<>();
            for (String address : addresses) {
                RosterEntry entry = roster.getEntry(address);
                if (entry != null) {
                    // A single address that is still a both entry ends the whole call, so no
                    // address in this batch is deleted or reported.
                    if (entry.getType() == RosterPacket.ItemType.both) {
                        return;
                    }
                }
                jids.add(JIDUtil.getUsernameFromJid(address));
            }
            List<JXContact> deleteContacts = new ArrayList<>();
            for (String username : jids) {
                if (contactCache.containsKey(username)) {
                    contactCache.remove(username);
                }
                JXContact contact = new JXContact();
                contact.setJid(toJid(username));
                deleteContacts.add(contact);
                // The DAO is called once per username with the list accumulated so far. For
                // example, three usernames give calls with 1, 2 and 3 stubs.
                JXEntityFactory.getInstance().getContactDao().deleteContacts(deleteContacts);

                if (AppSettings.getInstance().isAutoDeleteConversation()) {
                    JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getSingleChatConversation(username);
                    if (conversation != null) {
                        conversation.removeAllMessages();
                        JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
                    }
                }

                JXLog.d(JXLog.Module.contact, tag, "entriesDeleted", "contact delete , username= " + username);
            }
            if (!jids.isEmpty()) {
                for (JXContactListener listener : listeners) {
                    // Listeners receive usernames here, while the added callbacks receive display
                    // names.
                    listener.processContactDeleted(jids);
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "entriesDeleted", e.getMessage(), e);
        }
    }

    @Override
    public final void presenceChanged(Presence presence) {
        if (presence != null) {
            // The sender is reduced to its username. The status text may be null, and online is
            // true only for an available presence.
            final String jid = presence.getFrom();
            final String username = JIDUtil.getUsernameFromJid(jid);
            final String status = presence.getStatus();
            final boolean online = presence.isAvailable();
            for (final JXContactListener listener : listeners) {
                listener.processContactStatus(username, status, online);
            }
        }
    }

    /**
     * Maps addresses to display names for both and from entries. Addresses with no roster entry,
     * or with another type, are left out.
     */
    private List<String> getRosterNames(Collection<String> addresses) {
        List<String> names = new ArrayList<>();
        for (String address : addresses) {
            RosterEntry entry = roster.getEntry(address);
            if (entry != null) {
                if (entry.getType() == RosterPacket.ItemType.both || entry.getType() == RosterPacket.ItemType.from) {
                    String nick = entry.getName();
                    if (TextUtils.isEmpty(nick)) {
                        nick = JIDUtil.getUsernameFromJid(address);
                    }
                    names.add(nick);
                }
            }
        }
        return names;
    }

    /**
     * Turns incoming subscription presences into listener callbacks and answers some of them
     * automatically, using the current roster entry of the sender.
     */
    private final class JXPresenceListener implements StanzaListener {

        @Override
        public final void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            if (packet instanceof Presence) {
                Presence presence = (Presence) packet;
                String userJid = presence.getFrom();
                String username = ContactManager.toUsername(userJid);
                RosterEntry entry = roster.getEntry(userJid);
                // A subscribe from a peer we already follow (type to) is granted at once and
                // reported as an agree. One from a peer of type from is ignored. A missing, none
                // or both entry is reported as an invitation.
                if (presence.getType() == Presence.Type.subscribe) {
                    if (entry != null && entry.getType() != RosterPacket.ItemType.none && entry.getType() != RosterPacket.ItemType.both) {
                        if (entry.getType() == RosterPacket.ItemType.to) {
                            Presence subscribed = new Presence(Presence.Type.subscribed);
                            subscribed.setTo(userJid);
                            connection.sendStanza(subscribed);
                            for (JXContactListener listener : listeners) {
                                listener.processContactAgree(username);
                            }
                        }
                        return;
                    }

                    for (JXContactListener listener : listeners) {
                        listener.processContactInivited(username);
                    }
                }
                // 被别人同意之后的处理
                else if (presence.getType() == Presence.Type.subscribed) {
                    // When the peer already has access to our presence (both or from), the
                    // subscribed is treated as a repeat and not reported.
                    if (entry != null && (entry.getType() == RosterPacket.ItemType.both || entry.getType() == RosterPacket.ItemType.from)) {
                        return;
                    }
                    for (JXContactListener listener : listeners) {
                        listener.processContactAgree(username);
                    }
                } else if (presence.getType() == Presence.Type.unsubscribe) {
                    String userInfo = presence.getFrom();
                    // The full sender address is stored so that the unsubscribed presence expected
                    // next is not reported as a refusal.
                    unsubscribedJids.add(userInfo);
                    return;
                } else if (presence.getType() == Presence.Type.unsubscribed) {
                    try {
                        // A null entry makes this line throw, and the catch logs it so that
                        // handling continues.
                        roster.removeEntry(entry);
                        JXLog.d(JXLog.Module.contact, tag, "JXPresenceListener", "remove roster sub type = " + entry.getType().toString());
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.contact, tag, "JXPresenceListener", "remove entry error, userJid:" + userJid + ",when unsubscribed", e);
                        e.printStackTrace();
                    }

                    for (String jid : unsubscribedJids) {
                        if (jid.equals(presence.getFrom())) {
                            // Removing during the for-each is immediately followed by return, so
                            // iteration never continues over the changed list.
                            unsubscribedJids.remove(jid);
                            return;
                        }
                    }
                    // 被拒绝时删除双方的好友关系
                    if (entry != null) {
                        try {
                            roster.removeEntry(entry);
                            JXLog.d(JXLog.Module.contact, tag, "JXPresenceListener", "refuser roster sub type = " + entry.getType().toString());
                        } catch (Exception e) {
                            JXLog.e(JXLog.Module.contact, tag, "JXPresenceListener", "remove entry error, userJid:" + userJid + ",when unsubscribed", e);
                            e.printStackTrace();
                        }
                    }
                    // Reached only when no recorded unsubscribe matched, so listeners hear of a
                    // refusal only for a declined request or an unannounced removal.
                    for (JXContactListener listener : listeners) {
                        listener.processContactRefused(username);
                    }
                }
            }
        }
    }

    @Override
    public final void onRosterLoaded(Roster roster) {
        JXLog.d(JXLog.Module.contact, tag, "getContactNames", "onRosterLoaded ");
        // Set first because loadContacts throws while the flag is false.
        rosterLoaded = true;
        if (!contactsSynced) {
            try {
                loadContacts();
                JXLog.d(JXLog.Module.contact, tag, "onRosterLoaded", "getcontact");
                contactsSynced = true;
            } catch (JXException e) {
                // On failure, contactsSynced stays false, and the exception is only printed.
                contactsSynced = false;
                e.printStackTrace();
            }
        }

        try {
            // Blacklist sync errors are printed and do not stop the loaded callback.
            getBlacklistFromServer();
        } catch (JXException e) {
            e.printStackTrace();
        }

        // Listeners are told that loading finished even when the contact or blacklist sync failed.
        for (JXContactListener listener : listeners) {
            listener.processContactsLoaded();
        }
    }

    public final boolean isContactCached(final String username) {
        if (contactCache == null) {
            // The cache is keyed by username and the DB by JID, so the username is converted only
            // for the DB lookup.
            if (JXEntityFactory.getInstance().getContactDao().getContact(toJid(username)) != null) {
                return true;
            } else {
                return false;
            }
        } else {
            if (contactCache.containsKey(username)) {
                return true;
            } else {
                return false;
            }
        }
    }

    //监听取消订阅的扩展消息，被对方删除时通知上层
    private final StanzaListener unsubscribeListener = new StanzaListener() {
        @Override
        public final void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            JXLog.e(JXLog.Module.contact, tag, "messageUnSubscribeExtensionListener", "get unsubscribe extension message");
            try {
                // Reduces the sender to a bare JID and then to a username. Recorded entries are
                // reduced the same way, so both full addresses and plain usernames match.
                String myJid = XmppStringUtils.parseBareJid(((Message) packet).getFrom());
                final String from = ContactManager.toUsername(myJid);
                for (String jid : unsubscribedJids) {
                    if (ContactManager.toUsername(jid).equals(from)) {
                        unsubscribedJids.remove(jid);
                        return;
                    }
                }
                for (JXContactListener listener : listeners) {
                    listener.processContactRefused(from);
                }
            } catch (Exception e) {
                // Only the exception's text is logged, with no stack trace.
                JXLog.e(JXLog.Module.contact, tag, "messageUnSubscribeExtensionListener", e.toString());
            }
        }
    };

    /**
     * Java runs field initializers in textual order when the instance is constructed, so both
     * filters exist before init registers unsubscribeListener with them.
     */
    private final StanzaExtensionFilter extensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xUnSubscribed");
    /**
     * Only chat-type messages that carry the ts extension in this namespace reach
     * unsubscribeListener.
     */
    private final StanzaFilter unsubscribeFilter = new AndFilter(MessageTypeFilter.CHAT, extensionFilter);
}
