/*
 * Base manager for conversations: it owns the two caches, the sortable conversationList and a
 * sessionId-to-suborgId map, while subclasses supply loading, keyed lookup, updates, packet
 * handling and customer-service lookup. Messages enter through addMessageToConversation, which
 * picks the conversation by chat type, stores the message in JXChatManager's global cache and
 * promotes the conversation into the main cache and list. Lookups create missing conversations in
 * the temporary cache under lock. Removal clears the database, the global message cache, both
 * caches and the list, in that order, while clear empties memory only.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.ChatRoomDao;
import com.quavenia.im.chat.common.dao.ConversationDb;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.factory.AgentMode;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.cache.Cache;
import com.quavenia.im.util.cache.CacheManager;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.packet.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds conversations in two caches. temporaryConversationCache takes ones created on lookup.
 * conversationCache, mirrored by conversationList, takes ones that have received a message or were
 * added through addToCache. Entries moved into the main cache are not removed from the temporary
 * one.
 */
public abstract class ConversationManager {
    /**
     * Main cache, written here by addMessageToConversation under the conversation's username and
     * by addToCache under whatever key the subclass passes.
     */
    protected Cache<String, JXConversation> conversationCache;
    /**
     * Holds conversations created by the single-chat and multi-user lookups; an entry stays here
     * after promotion until removal or clear.
     */
    protected Cache<String, JXConversation> temporaryConversationCache;
    /**
     * Kept in step with conversationCache: each add to the cache here comes with an add to the
     * list, and removal takes from both.
     */
    protected List<JXConversation> conversationList = null;
    /**
     * In this class, only clear writes this field, setting it back to false.
     */
    protected boolean loaded = false;
    /**
     * Guards the check-then-create steps in the two lookup methods. The main cache is guarded
     * instead by its own monitor in addToCache, getTotalUnreadCount and removal, and
     * afterTransfered locks the manager itself.
     */
    protected final Object lock = new Object();
    // sessionId -> suborgId
    private ConcurrentMap<String, String> sessionSuborgMap = new ConcurrentHashMap<>();

    protected ConversationManager() {
        conversationCache = CacheManager.createCache("Conversation");
        conversationCache.setLimit(-1L);
        temporaryConversationCache = CacheManager.createCache("TemporaryConversation");
        temporaryConversationCache.setLimit(-1L);
        conversationList = Collections.synchronizedList(new ArrayList<JXConversation>());
    }

    public abstract void loadConversations();

    abstract JXConversation findConversation(String key);

    abstract void updateConversation(JXConversation conversation);

    abstract boolean handleMessage(JXMessage message, Message packet);

    /**
     * Called by addMessageToConversation and afterTransfered with a suborgId; a null result makes
     * both stop without caching or updating anything.
     */
    public abstract JXConversation getCustomerServiceConversation(String suborgId);

    /**
     * Instance constant used as the tag in every log call of this class.
     */
    protected final String TAG = "JXConversationManager";

    /**
     * Linear scan of the main cache only, so a conversation held only in the temporary cache is
     * not found.
     */
    public final JXConversation getConversationById(long id) {
        for (JXConversation conversation : conversationCache.values()) {
            if (id == conversation.getId()) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * Sorts in place by JXConversation's natural order and returns the live shared list, not a
     * copy.
     */
    public final List<JXConversation> getSortedConversations() {
        Collections.sort(conversationList);
        return conversationList;
    }

    public final void sortConversations() {
        // The same in-place sort, for callers that only need the order refreshed.
        Collections.sort(conversationList);
    }

    /**
     * Counts only the main cache, so temporary conversations add nothing.
     */
    public final int getTotalUnreadCount() {
        int count = 0;
        // Sums under the cache's monitor, the same one addToCache and removal take, so they cannot
        // change the cache in the middle of the sum.
        synchronized (conversationCache) {
            for (JXConversation conversation : conversationCache.values()) {
                count += conversation.getUnreadCount();
            }
        }
        return count;
    }

    public final int removeConversation(long id) {
        return doRemoveConversation(id);
    }

    /**
     * Returns 0 only when an exception is thrown. The database deletes run and 1 is returned even
     * when no conversation has this id.
     */
    private int doRemoveConversation(long id) {
        // Stays 0 unless every step below completes.
        int result = 0;
        try {
            JXConversation conversation = null;
            synchronized (conversationCache) {
                // Matched by scanning values, since neither cache is keyed by the numeric id; each
                // scan holds that cache's monitor while it runs.
                for (JXConversation item : conversationCache.values()) {
                    if (id == item.getId()) {
                        conversation = item;
                        break;
                    }
                }
            }
            // The temporary cache is searched only when the main cache had no match.
            if (conversation == null) {
                synchronized (temporaryConversationCache) {
                    for (JXConversation item : temporaryConversationCache.values()) {
                        if (id == item.getId()) {
                            conversation = item;
                            break;
                        }
                    }
                }
            }
            JXLog.d(JXLog.Module.conversation, TAG, "remove", "remove conversation=" + conversation);
            // conversation may still be null here and is passed to the message delete as it is;
            // the row delete goes by the id alone.
            MessageDao.deleteMessagesOfConversation(conversation);
            ConversationDb.deleteById(id);
            // When neither cache held the id, all in-memory cleanup is skipped and only the
            // database was touched.
            if (conversation != null) {
                // Each message is taken out of the global message cache before the conversation's
                // own list is cleared.
                for (JXMessage message : conversation.getMessageList()) {
                    JXChatManager.getInstance().removeMessage(message.getMessageId());
                }
                conversation.getMessageList().clear();
                // The key must match the one used when caching. With the skills-key policy, a
                // customer-service conversation is keyed skillsId + "_" + key, so skills "s1" and
                // key "k" give "s1_k", and also by username once a message cached it. Everything
                // else is keyed by username.
                if (AgentMode.isAgent()) {
                    if (conversation.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE) {
                        removeFromCache(conversation.getSkillsId() + "_" + conversation.getKey());
                        removeFromCache(conversation.getUsername());
                    } else {
                        removeFromCache(conversation.getUsername());
                    }
                } else {
                    removeFromCache(conversation.getUsername());
                }
                // Removes only the first list entry with this id.
                Iterator<JXConversation> iterator = conversationList.iterator();
                while (iterator.hasNext()) {
                    if (id == iterator.next().getId()) {
                        iterator.remove();
                        break;
                    }
                }
                // Sorted again after the removal, so the list stays in the order
                // getSortedConversations hands out.
                Collections.sort(conversationList);
            }
            result = 1;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, TAG, "remove", "id=" + id + ",db=true");
            JXLog.e(JXLog.Module.conversation, TAG, "remove", e.getMessage(), e);
        }
        return result;
    }

    /**
     * A conversation can sit in either cache, so both are checked.
     */
    private void removeFromCache(String key) {
        if (conversationCache.containsKey(key)) {
            conversationCache.remove(key);
        }
        if (temporaryConversationCache.containsKey(key)) {
            temporaryConversationCache.remove(key);
        }
    }

    /**
     * Returns the list size taken before anything is deleted, or 0 when the list is null.
     */
    public final int removeAllConversations() {
        int count = 0;
        try {
            if (conversationList != null) {
                count = conversationList.size();
            }
            // Order: database, global message cache, both caches, list. An exception stops the
            // remaining steps and is logged, but the count taken earlier is still returned; for
            // example, 5 conversations give 5 even if deleteAll throws.
            ConversationDb.deleteAll();
            JXChatManager.getInstance().clearMessages();
            conversationCache.clear();
            temporaryConversationCache.clear();
            if (conversationList != null) {
                conversationList.clear();
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, TAG, "removeall", e.getMessage(), e);
        }
        return count;
    }

    /**
     * Usernames are lowercased so names differing in case share one conversation; null passes
     * through as a key. The temporary cache is re-checked under the lock so concurrent callers get
     * the same new instance.
     */
    final JXConversation getSingleChatConversation(String username) {
        if (username != null) {
            username = username.toLowerCase();
        }
        // Lock-free fast path: a conversation already promoted to the main cache is returned
        // without taking lock.
        JXConversation conversation = conversationCache.get(username);
        if (conversation != null) {
            return conversation;
        }
        synchronized (lock) {
            JXConversation temporary = temporaryConversationCache.get(username);
            if (temporary != null) {
                return temporary;
            }
            JXMessage.ChatType type = JXMessage.ChatType.SINGLE_CHAT;
            JXConversation created = new JXConversation(username, type);
            // The key is the lowercased name, which is also the new conversation's username, so a
            // later promotion in addMessageToConversation uses the same key; for example, "User1"
            // becomes "user1" in both caches.
            temporaryConversationCache.put(username, created);
            return created;
        }
    }

    /**
     * Returns null when the group chat or chatroom is unknown, or when anything throws. Types
     * other than group chat and chatroom get a null subject.
     */
    final JXConversation getMultiUserConversation(String id, JXMessage.ChatType type) {
        JXConversation conversation = null;
        try {
            // The same lock-free check of the main cache comes first, and the temporary cache is
            // checked only under lock.
            if ((conversation = conversationCache.get(id)) != null) {
                return conversation;
            }
            synchronized (lock) {
                if ((conversation = temporaryConversationCache.get(id)) != null) {
                    return conversation;
                }
                String subject = null;
                switch (type) {
                    case GROUP_CHAT: {
                        JXGroupChat chat = JXGroupChatManager.getInstance().getGroupChatFromLocal(id);
                        if (chat == null) {
                            // The group is neither loaded locally nor reported to exist, so no
                            // conversation is created and nothing is cached.
                            if (!JXGroupChatManager.getInstance().isExist(id)) {
                                JXLog.e(JXLog.Module.conversation, TAG, "getmuc",
                                        "not found group chat by id:" + id);
                                return null;
                            }
                            // The group exists but its details are not loaded, so the id stands in
                            // as the subject.
                            subject = id;
                        }
                        // A loaded group supplies its own subject.
                        if (chat != null) {
                            subject = chat.getSubject();
                        }
                        break;
                    }
                    case CHATROOM: {
                        // Chatrooms are read only from the local table, with no existence fallback
                        // as for groups, so an unknown room always gives null.
                        JXChatroom chatroom = ChatRoomDao.getChatRoom(id);
                        if (chatroom == null) {
                            JXLog.e(JXLog.Module.conversation, TAG, "getmuc",
                                    "not found chatroom by id:" + id);
                            return null;
                        }
                        subject = chatroom.getSubject();
                        break;
                    }
                    default:
                        break;
                }
                // Keyed by the id, which also becomes the conversation's username and therefore
                // its main-cache key after promotion.
                conversation = new JXConversation(id, type);
                conversation.setSubject(subject);
                temporaryConversationCache.put(id, conversation);
            }
        } catch (Exception e) {
            // Any exception is logged, and whatever conversation was assigned so far is returned:
            // null if the failure came before creation.
            JXLog.e(JXLog.Module.conversation, TAG, "getmuc", "id=" + id + ",type=" + type);
            JXLog.e(JXLog.Module.conversation, TAG, "getmuc", e.getMessage(), e);
        }
        return conversation;
    }

    /**
     * Static so that JXConversation can clear entries from the global message cache without a
     * manager instance; it forwards to JXChatManager.
     */
    public static void removeMessage(String messageId) {
        JXChatManager.getInstance().removeMessage(messageId);
    }

    /**
     * Picks the conversation key by chat type. Group chats and chatrooms use the recipient id.
     * Single chat uses the other party: sender when received, recipient when sent. Customer
     * service uses the suborgId: recipient when sent, otherwise the message's own suborgId.
     */
    final JXConversation addMessageToConversation(JXMessage message) {
        if (message == null) {
            JXLog.e(JXLog.Module.conversation, TAG, "addMessageToConversation", "message is null");
            return null;
        }
        String messageId = message.getMessageId();
        JXConversation conversation = null;
        switch (message.getChatType()) {
            case GROUP_CHAT:
            case CHATROOM:
                // Group chats and chatrooms are keyed by getTo() whichever way the message went.
                conversation = getMultiUserConversation(message.getTo(), message.getChatType());
                break;
            case SINGLE_CHAT: {
                String peer;
                if (message.isReceive()) {
                    peer = message.getFrom();
                } else {
                    peer = message.getTo();
                }
                conversation = getSingleChatConversation(peer);
                break;
            }
            case CUSTOMER_SERVICE: {
                String suborgId;
                // This branch tests isSend, whereas single chat tests isReceive.
                if (message.isSend()) {
                    suborgId = message.getTo();
                    JXLog.d(JXLog.Module.conversation, TAG, "addMessageToConversation",
                            "send message suborgId =" + suborgId);
                } else {
                    message.fromRobot();
                    suborgId = message.getSuborgId();
                }
                conversation = getCustomerServiceConversation(suborgId);
                break;
            }
            // Any other chat type leaves conversation null, so the message is neither cached nor
            // added and null is returned.
            default:
                break;
        }
        // A message id already in the global cache is not added again, but its conversation is
        // still returned. The move into the main cache is keyed by username.
        if (conversation != null && !JXChatManager.getInstance().hasMessage(messageId)) {
            JXChatManager.getInstance().cacheMessage(message);
            conversation.addMessage(message);
            // Promotion checks the main cache by username, not by the lookup key; for group chats
            // that username is the id, so group "g1" moves from the temporary cache into the main
            // cache under "g1" with its first new message.
            if (!conversationCache.containsKey(conversation.getUsername())) {
                conversationCache.put(conversation.getUsername(), conversation);
                conversationList.add(conversation);
            }
        }
        return conversation;
    }

    /**
     * Puts a message in the global cache only, attached to no conversation; null messages and ids
     * already cached are skipped.
     */
    public static void cacheMessage(JXMessage message) {
        if (message == null) {
            return;
        }
        String messageId = message.getMessageId();
        if (!JXChatManager.getInstance().hasMessage(messageId)) {
            JXChatManager.getInstance().cacheMessage(message);
        }
    }

    final void updateSubject(JXMessage.ChatType type, String id, String subject) {
        try {
            // A missing conversation is first created in the temporary cache by this lookup, with
            // the stored subject, before the new subject replaces it; for an unstored
            // conversation, the database update is keyed by id 0.
            JXConversation conversation = getMultiUserConversation(id, type);
            if (conversation != null) {
                conversation.setSubject(subject);
                ConversationDb.updateSubject(conversation.getId(), subject);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, TAG, "uptsubject",
                    "id=" + id + ",subject=" + subject + ",chatType=" + type);
            JXLog.e(JXLog.Module.conversation, TAG, "uptsubject", e.getMessage(), e);
        }
    }

    /**
     * Resets memory only: both caches and the list are emptied and loaded becomes false, while
     * database rows stay as they are.
     */
    final void clear() {
        if (conversationCache != null) {
            conversationCache.clear();
        }
        if (temporaryConversationCache != null) {
            temporaryConversationCache.clear();
        }
        if (conversationList != null) {
            conversationList.clear();
        }
        loaded = false;
    }

    /**
     * Locks the main cache so the containsKey check, put and list add happen as one step.
     */
    protected final void addToCache(String key, JXConversation conversation) {
        synchronized (conversationCache) {
            if (!conversationCache.containsKey(key)) {
                JXLog.d(JXLog.Module.conversation, TAG, "addtocache",
                        "add conversation to list, key=" + key + ",conversation=" + conversation);
                conversationCache.put(key, conversation);
                conversationList.add(conversation);
            }
        }
    }

    /**
     * Synchronized on this instance, not on lock. Does nothing unless putSuborgId has recorded the
     * session.
     */
    public final synchronized void afterTransfered(String sessionId, String skillsId) {
        JXLog.d(JXLog.Module.conversation, TAG, "afterTransfered",
                "sessionId=" + sessionId + ",skillsId=" + skillsId);
        String suborgId = getSuborgId(sessionId);
        if (TextUtils.isEmpty(suborgId)) {
            JXLog.d(JXLog.Module.conversation, TAG, "afterTransfered",
                    "can not find suborgId by sessionId=" + sessionId);
            return;
        }
        // Looked up through the subclass by suborgId; a null result ends the call after logging.
        JXConversation conversation = getCustomerServiceConversation(suborgId);
        if (conversation == null) {
            JXLog.e(JXLog.Module.conversation, TAG, "afterTransfered",
                    "can not find conversation by suborgId=" + suborgId);
            return;
        }
        // The skills id is set in memory first, then the changed object is handed to the
        // subclass's updateConversation.
        conversation.setSkillsId(skillsId);
        updateConversation(conversation);
    }

    /**
     * Returns null for a session never recorded; a null sessionId throws NullPointerException,
     * since ConcurrentHashMap rejects null keys.
     */
    public final String getSuborgId(String sessionId) {
        return sessionSuborgMap.get(sessionId);
    }

    /**
     * Returns the suborgId previously mapped to this session, or null.
     */
    public final String putSuborgId(String sessionId, String suborgId) {
        // Overwrites any earlier mapping for the same session; a null for either argument throws
        // NullPointerException from ConcurrentHashMap.
        return sessionSuborgMap.put(sessionId, suborgId);
    }
}
