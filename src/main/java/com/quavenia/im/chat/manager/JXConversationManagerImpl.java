/*
 * Keeps the in-memory conversations in step with the conversation and message DAOs.
 * loadConversations fills conversationCache and conversationList from storage, after first
 * deleting chatroom data. Customer-service lookups fall back to a temporary cache when nothing is
 * stored, and they create missing entries under lock. handleMessage files each new message into
 * its conversation, gives that conversation a database id, stores the message and refreshes the
 * conversation summary. updateConversation persists a customer-service conversation once it has a
 * session and then moves it into the main cache.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.ConversationDb;
import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;
import org.jivesoftware.smack.packet.Message;

import org.json.JSONException;

import java.util.List;

/**
 * 会话管理类
 *
 */
public class JXConversationManagerImpl extends ConversationManager {

    /**
     * A second call returns at once, and because the method is synchronized, concurrent callers
     * wait for the first load. loaded is set only after the whole load finishes, so an exception
     * leaves it false and the next call tries again.
     */
    @Override
    public final synchronized void loadConversations() {
        String methodName = "loadall";
        JXLog.d(Module.conversation, "JXConversationManager", methodName, "loaded=" + loaded);
        if (loaded)
            return;
        try {
            String methodName2 = "beforeload";
            //清除聊天室会话和消息
            int crows = 0;
            int mrows = 0;
            // Chatroom conversations and messages are deleted from storage at every load, so the
            // load below reads back no chatroom conversation. A failure here is logged and loading
            // goes on, with both counts left at 0 in the log line.
            try {
                crows = JXEntityFactory.getInstance().getConversationDao().deleteByChatType(ChatType.CHATROOM);
                mrows = JXEntityFactory.getInstance().getMessageDao().deleteByChatType(ChatType.CHATROOM);
            } catch (Exception e) {
                JXLog.e(Module.conversation, "JXConversationManager", methodName2, e.getMessage(), e);
            }
            JXLog.d(Module.conversation, "JXConversationManager", methodName2, "crows=" + crows + ",mrows=" + mrows);

            //加载会话
            conversationCache.clear();
            conversationList.clear();
            synchronized (conversationCache) {
                List<JXConversation> cvsList = JXEntityFactory.getInstance().getConversationDao().getConversations();
                for (JXConversation jxConversation : cvsList) {
                    conversationCache.put(jxConversation.getUsername(), jxConversation);
                    conversationList.add(jxConversation);
                    List<JXMessage> messageList = jxConversation.getMessageList();
                    for (JXMessage jxMessage : messageList) {
                        // Caching stored messages lets the hasMessage check in handleMessage
                        // treat redelivered copies as duplicates.
                        JXChatManager.getInstance().cacheMessage(jxMessage);
                    }
                }
            }
            loaded = true;
        } catch (Exception e) {
            JXLog.e(Module.conversation, "JXConversationManager", methodName, e.getMessage(), e);
        }
    }

    /**
     * Every skills id maps to the one key "customer", so all callers share a single conversation.
     * skillsId reaches a temporary conversation only when this call creates it, and an existing
     * one keeps its old value.
     */
    @Override
    final JXConversation findConversation(String skillsId) {
        //查找正式会话
        String key = "customer";
        // Stored conversations are checked first without the lock; temporary ones are created and
        // looked up under lock so two threads cannot make two.
        JXConversation conversation = conversationCache.get(key);
        if (null != conversation) {
            return conversation;
        }

        //查找临时会话
        synchronized (lock) {
            conversation = temporaryConversationCache.get(key);
            if (null != conversation) {
                return conversation;
            }

            //创建临时会话
            conversation = new JXConversation(key, ChatType.CUSTOMER_SERVICE);
            if (!TextUtils.isEmpty(skillsId)) {
                conversation.setSkillsId(skillsId);
            }
            temporaryConversationCache.put(key, conversation);
        }
        return conversation;
    }

    /**
     * Looks up the customer-service conversation for a suborg id. A stored one is brought up to
     * date from the trader config. Otherwise a temporary one is returned, or created from that
     * config. A null config, or an empty config value, never overwrites anything.
     */
    @Override
    public final JXConversation getCustomerServiceConversation(String suborgId) {
        JXLog.d("getCustomerServiceConversationBySuborgId suborgId=" + suborgId);
        boolean needUpdate = false;
        String key = suborgId;
        JXConversation conversation = conversationCache.get(key);
        JXTraderConfig traderConfig = JXConfigManager.getInstance().getTraderConfig(suborgId);

        // Each of the four fields is copied only when the config value is non-empty and differs.
        // Subject and store id changes are also written through the DAO, while pid and logo url
        // change only on the cached object. For example, a config name "Shop A" against a subject
        // "Shop B" sets the subject to "Shop A" and calls updateSubject with the conversation id.
        if (null != conversation) {
            if (null != traderConfig && !TextUtils.isEmpty(traderConfig.getName()) && !traderConfig.getName().equals(conversation.getSubject())) {
                needUpdate = true;
                conversation.setSubject(traderConfig.getName());
                JXEntityFactory.getInstance().getConversationDao().updateSubject(conversation.getId(), traderConfig.getName());
            }

            if (null != traderConfig && !TextUtils.isEmpty(traderConfig.getPid()) && !traderConfig.getPid().equals(conversation.getPid())) {
                needUpdate = true;
                conversation.setPid(traderConfig.getPid());
            }

            if (null != traderConfig && !TextUtils.isEmpty(traderConfig.getStoreId()) && !traderConfig.getStoreId().equals(conversation.getStoreId())) {
                needUpdate = true;
                conversation.setStoreId(traderConfig.getStoreId());
                JXEntityFactory.getInstance().getConversationDao().updateSessionId(conversation.getId(), traderConfig.getStoreId());
            }

            if (null != traderConfig && !TextUtils.isEmpty(traderConfig.getLogoUrl()) && !traderConfig.getLogoUrl().equals(conversation.getLogoUrl())) {
                needUpdate = true;
                conversation.setLogoUrl(traderConfig.getLogoUrl());
            }

            if (needUpdate) {
                conversationCache.put(key, conversation);
            }
            return conversation;
        } else {
            //记录会话信息
            synchronized (lock) {
                conversation = temporaryConversationCache.get(key);
                if (null != conversation) {
                    return conversation;
                }
                conversation = new JXConversation(key, ChatType.CUSTOMER_SERVICE);
                conversation.setSuborgId(suborgId);
                if (null != traderConfig && !TextUtils.isEmpty(traderConfig.getName())) {
                    conversation.setSubject(traderConfig.getName());
                }

                if (null != traderConfig && !TextUtils.isEmpty(traderConfig.getPid())) {
                    conversation.setPid(traderConfig.getPid());
                }

                if (null != traderConfig && !TextUtils.isEmpty(traderConfig.getStoreId())) {
                    conversation.setStoreId(traderConfig.getStoreId());
                }

                if (null != traderConfig && !TextUtils.isEmpty(traderConfig.getLogoUrl())) {
                    conversation.setLogoUrl(traderConfig.getLogoUrl());
                }

                temporaryConversationCache.put(key, conversation);
            }
        }

        JXLog.d("getCustomerServiceConversationBySuborgId conversation=" + conversation);
        return conversation;
    }

    /**
     * Returns true when the message was new and found a conversation. A duplicate id, a missing
     * conversation or any exception gives false. A JSON error while building the body preview is
     * caught on its own and leaves the result true.
     */
    @Override
    final boolean handleMessage(JXMessage jxmessage, Message xmppMessage) {
        boolean save = true;
        String methodName = "savemsg";
        try {
            //过滤重复消息
            String messageId = jxmessage.getMessageId();
            if (!JXChatManager.getInstance().hasMessage(messageId)) {
                //获取并保存会话
                JXConversation conversation = addMessageToConversation(jxmessage);
                // A null conversation from addMessageToConversation skips all storage below and
                // makes the result false.
                if (null != conversation) {
                    String username = conversation.getUsername();
                    long id = -1;
                    // The database id is found by chat type. Single chats use the username,
                    // customer service inserts the full conversation row, and group chats and
                    // chatrooms use type, username and subject. Any other chat type leaves id at
                    // -1, which is still set on the conversation and the message.
                    switch (jxmessage.getChatType()) {
                        case SINGLE_CHAT:
                            id = JXEntityFactory.getInstance().getConversationDao().getOrCreateByUsername(username, jxmessage.getChatType());
                            break;

                        case CUSTOMER_SERVICE:
                            //保存会话
                            id = JXEntityFactory.getInstance().getConversationDao().insert(username, conversation.getSessionId(), conversation.getSessionStatus(),
                                    conversation.getSubject(), conversation.getPid(), conversation.getStoreId(), conversation.getSuborgId(), conversation.getLogoUrl());
                            break;

                        case GROUP_CHAT:
                        case CHATROOM:
                            id = JXEntityFactory.getInstance().getConversationDao().getOrCreateBySubject(jxmessage.getChatType(), username, conversation.getSubject());
                            break;
                    }
                    conversation.setId(id);
                    // addMessage counted the message before the conversation had its id.
                    ConversationDb.updateUnreadCount(id, conversation.getUnreadCount());
                    jxmessage.setConversationId(id);

                    ChatType chatType = jxmessage.getChatType();
                    // Customer-service messages are written to the message table only when
                    // JXConfigManager reports isEnabled; every other chat type is always written.
                    // An unsaved message keeps whatever id it already had.
                    boolean save2db = chatType != ChatType.CUSTOMER_SERVICE || JXConfigManager.getInstance().isEnabled();

                    if (save2db) {
                        jxmessage.setId(JXEntityFactory.getInstance().getMessageDao().saveMessage(jxmessage));
                    }

                    //更新会话
                    conversation.setBarCycle(jxmessage.getBarCycle());
                    conversation.setDate(jxmessage.getDate());
                    conversation.setMessageType(jxmessage.getType());
                    // The preview shows text only for text or notification messages that are not
                    // burn-after-read. Any other message clears the body to "", so burn-after-read
                    // content never reaches the conversation summary.
                    if (JXMessage.NO_BURN_AFTER_READ == jxmessage.getBarCycle() && (JXMessage.Type.TEXT == jxmessage.getType()
                            || JXMessage.Type.NOTIFICATION == jxmessage.getType())) {
                        try {
                            conversation.setBody(MessageJsonUtil.getText(MessageJsonUtil.getJson(jxmessage, false)));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        conversation.setBody("");
                    }
                } else {
                    save = false;
                    JXLog.e(Module.conversation, "JXConversationManager", methodName, "conversation not found.");
                }
            } else {
                JXLog.w(Module.conversation, "JXConversationManager", methodName, "message has exist:" + messageId);
                save = false;
            }
        } catch (Exception e) {
            save = false;
            JXLog.e(Module.conversation, "JXConversationManager", methodName, "jxmessage=" + jxmessage + ",message=" + xmppMessage);
            JXLog.e(Module.conversation, "JXConversationManager", methodName, e.getMessage(), e);
        }
        return save;
    }

    /**
     * Persists only customer-service conversations, and only once a session id exists, except that
     * a robot-service session is saved without one. The insert supplies the id. The five session
     * fields are then cleared on the object before the full update, and before addToCache places
     * it in the main cache under its username.
     */
    @Override
    final void updateConversation(JXConversation conversation) {
        String methodName = "savecvs";
        if (null == conversation) {
            return;
        }

        if (ChatType.CUSTOMER_SERVICE != conversation.getChatType()) {
            JXLog.w(Module.conversation, "JXConversationManager", methodName, "save failed chat type invalid");
            return;
        }

        if (null == conversation.getSessionId() && conversation.getSessionStatus()!= JXConversation.SessionStatus.ROBOT_Service) {
            JXLog.w(Module.conversation, "JXConversationManager", methodName, "save failed sessionId is empty");
            return;
        }
        long id = JXEntityFactory.getInstance().getConversationDao().insert(conversation.getUsername(), conversation.getSessionId(), conversation.getSessionStatus()
                , conversation.getSubject(), conversation.getPid(), conversation.getStoreId(), conversation.getSuborgId(), conversation.getLogoUrl());
        conversation.setId(id);
        conversation.setNickname(null);
        conversation.setIp(null);
        conversation.setIpLocator(null);
        conversation.setChannel(null);
        conversation.setSequence(null);

        JXEntityFactory.getInstance().getConversationDao().update(conversation);
        addToCache(conversation.getUsername(), conversation);
    }

}
