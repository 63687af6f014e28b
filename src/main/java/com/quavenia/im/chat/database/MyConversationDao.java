/*
 * Reads and writes rows of the per-user conversation table through the open helper supplied by
 * ConversationDb. getConversations turns every row into a JXConversation and attaches the first
 * page of messages and the message count from MessageDao. insert finds or creates the
 * customer-service conversation for a user, re-checking under a shared lock so two callers do not
 * both insert. The other methods read the skills id by session and update a stored store id.
 * Failures are logged and answered with an empty, null or zero result.
 */
package com.quavenia.im.chat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.dao.ConversationDb;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话数据访问类
 *
 */
public class MyConversationDao extends ConversationDb {


    /**
     * 获取所有对话.
     *
     * @return 所有对话.
     */
    @Override
    public final List<JXConversation> getConversations() {

        // This list is returned as is when there is no helper, no row or a failure, so callers
        // always get a list, possibly partial if a later row throws.
        List<JXConversation> list = new ArrayList<>();

        SQLiteOpenHelper openHelper = getOpenHelper();
        if (null == openHelper) {
            return list;
        }

        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = null;

        // Rows are read newest first by ordering on date descending.
        try {

            /** 从会话表获取数据 */
            cursor = db.query("conversation", null, null, null, null, null, "date desc");

            /** 对话列表 */
            if (null == cursor || !cursor.moveToFirst()) {
                return list;
            }

            /** 迭代循环 */
            do {
                /** 获取数据 */
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String username = cursor.getString(cursor.getColumnIndex("username"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                int talkingType = cursor.getInt(cursor.getColumnIndex("chat_type"));
                String conversationContent = cursor.getString(cursor.getColumnIndex("content"));
                int burnCycle = cursor.getInt(cursor.getColumnIndex("burn"));
                int messageType = cursor.getInt(cursor.getColumnIndex("msg_type"));
                int top = cursor.getInt(cursor.getColumnIndex("top"));
                long topTime = cursor.getLong(cursor.getColumnIndex("top_time"));
                int unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
                String subject = cursor.getString(cursor.getColumnIndex("subject"));
                String skillsId = cursor.getString(cursor.getColumnIndex("cs_skills_id"));
                String suborgid = cursor.getString(cursor.getColumnIndex("suborg_id"));
                String pid = cursor.getString(cursor.getColumnIndex("pid"));
                String logoUrl = cursor.getString(cursor.getColumnIndex("logo_url"));
                String storeId = cursor.getString(cursor.getColumnIndex("store_id"));

                // Page size is read again for every row, so all conversations get the same number
                // of preloaded messages.
                int pageMessageNum = AppSettings.getInstance().getLoadMessageSize();

                JXConversation conversation = null;
                // Customer-service conversations get no messages and a count of 0 while the config
                // manager reports disabled.
                if (JXMessage.ChatType.CUSTOMER_SERVICE == JXMessage.ChatType.valueOf(talkingType)
                        && !JXConfigManager.getInstance().isEnabled()) {
                    conversation = new JXConversation(id, username, new ArrayList<JXMessage>(),
                            JXMessage.ChatType.valueOf(talkingType), 0);
                } else {
                    // Every other row loads up to pageMessageNum messages plus the total count, so
                    // the conversation knows whether more pages exist beyond the preloaded ones.
                    List<JXMessage> messages = MessageDao.getMessageList(id, null, pageMessageNum);
                    int messageCount = MessageDao.getMessageCount(id);
                    conversation = new JXConversation(id, username,
                            messages,
                            JXMessage.ChatType.valueOf(talkingType), messageCount);
                }

                // Values from the row replace whatever the constructor set; setBarCycle receives
                // the burn column.
                conversation.setDate(date);
                conversation.setBarCycle(burnCycle);
                conversation.setMessageType(JXMessage.Type.valueOf(messageType));
                conversation.setTop(top);
                conversation.setTopTime(topTime);
                conversation.setUnreadCount(unreadCount);

                // A preview body is kept only for non-burning (-1) text or notification messages
                // with stored content; e.g. burn 30, or any other message type, gives an empty
                // body.
                if (-1 == burnCycle &&
                        (JXMessage.Type.TEXT == conversation.getMessageType() || JXMessage.Type.NOTIFICATION == conversation.getMessageType())) {
                    if (!TextUtils.isEmpty(conversationContent)) {
                        conversation.setBody(MessageJsonUtil.getText(conversationContent));
                    } else {
                        conversation.setBody("");
                    }
                } else {
                    conversation.setBody("");
                }

                // Session columns are read only for customer-service rows; other chat types keep
                // the object's defaults.
                if (JXMessage.ChatType.CUSTOMER_SERVICE == JXMessage.ChatType.valueOf(talkingType)) {
                    String session = cursor.getString(cursor.getColumnIndex("session_id"));
                    int sessionStatus = cursor.getInt(cursor.getColumnIndex("session_status"));
                    conversation.setSessionId(session);
                    conversation.setSessionStatus(JXConversation.SessionStatus.valueOf(sessionStatus));
                }

                // Optional columns are copied only when non-null, leaving the object's own
                // defaults otherwise.
                if (null != subject) {
                    conversation.setSubject(subject);
                }

                if (null != skillsId) {
                    conversation.setSkillsId(skillsId);
                }

                if (null != suborgid) {
                    conversation.setSuborgId(suborgid);
                }

                if (null != pid) {
                    conversation.setPid(pid);
                }

                if (null != logoUrl) {
                    conversation.setLogoUrl(logoUrl);
                }
                if (null != storeId) {
                    conversation.setStoreId(storeId);
                }

                list.add(conversation);

            } while (cursor.moveToNext());
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "getall", e.getMessage(), e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * 根据sessionId获取客服对话的技能ID
     *
     * @param id 会话ID
     * @return 技能ID
     */
    @Override
    public final String getSessionId(String id) {
        // Returns cs_skills_id of a customer-service row whose session_id matches, or null when
        // there is no helper, no row or an error.
        String skillId = null;

        SQLiteOpenHelper openHelper = getOpenHelper();
        if (null == openHelper) {
            return skillId;
        }

        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(
                    "conversation",
                    new String[]{"cs_skills_id"},
                    "session_id=? and chat_type=?",
                    new String[]{id, String.valueOf(JXMessage.ChatType.CUSTOMER_SERVICE.value())}, null, null, null);

            // Only the first row is used when several rows share the session id.
            if (null != cursor && cursor.moveToFirst()) {
                skillId = cursor.getString(cursor.getColumnIndex("cs_skills_id"));
            }

        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "getsession", "sessionId=" + id);
            JXLog.e(JXLog.Module.conversation, "conversation", "getskillId", e.getMessage(), e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return skillId;
    }

    @Override
    public final long insert(String username, String session, JXConversation.SessionStatus status, String subject, String pid, String storeId, String suborgId, String logoUrl) {
        JXMessage.ChatType chatType = JXMessage.ChatType.CUSTOMER_SERVICE;
        // -1 means no customer-service row exists for this user yet.
        long id = queryIdByUsername(username, chatType);

        if (id == -1) {
            id = insertConversation(username, chatType, session, status, subject, pid, storeId, suborgId, logoUrl);
        }
        return id;
    }

    private static long insertConversation(String username, JXMessage.ChatType type, String session, JXConversation.SessionStatus status, String subject, String pid, String storeId, String suborgId, String logoUrl) {
        // Re-querying inside the lock stops two concurrent callers, who both saw -1 outside it,
        // from inserting duplicate rows for the same user.
        synchronized (lock) {
            // 查找下
            long id = queryIdByUsername(username, type);
            if (-1 != id) {
                return id;
            }
            SQLiteOpenHelper openHelper = getOpenHelper();
            if (null == openHelper) {
                return -1;
            }
            SQLiteDatabase db = openHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("username", username);
            cv.put("chat_type", type.value());
            cv.put("session_id", session);
            // Null arguments are left out so column defaults apply, e.g. session_status becomes 1
            // and subject stays null.
            if (null != status) {
                cv.put("session_status", status.value());
            }
            if (null != subject) {
                cv.put("subject", subject);
            }
            if (null != pid) {
                cv.put("pid", pid);
            }
            if (null != storeId) {
                cv.put("store_id", storeId);
            }
            if (null != suborgId) {
                cv.put("suborg_id", suborgId);
            }
            if (null != logoUrl) {
                cv.put("logo_url", logoUrl);
            }

            // SQLiteDatabase.insert returns the new row id, or -1 on failure, which callers see
            // the same as not found.
            long result = db.insert("conversation", null, cv);
            return result;
        }
    }

    @Override
    public final int updateSessionId(long id, String storeId) {
        // Only store_id is written, on the row with this _id; a missing helper or any error ends
        // in the catch and returns 0 rows updated.
        int count = 0;
        try {
            SQLiteOpenHelper openHelper = getOpenHelper();
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("store_id", storeId);
            count = db.update("conversation", cv, "_id=?", new String[]{String.valueOf(id)});

        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "MyConversationDao", "updateStoreId dao", e.getMessage(), e);
        }
        return count;
    }
}
