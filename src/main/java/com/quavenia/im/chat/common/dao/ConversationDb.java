/*
 * Keeps the rows of the SQLite "conversation" table, one per username and chat type, through
 * static helpers that each fetch the open helper from BaseDao and return -1 or 0 when it is
 * missing. Lookups run on the readable database and writes on the writable one. The get-or-create
 * paths first query without a lock and insert only after looking again under the shared lock, so
 * two callers racing through these methods insert one row, not two. Marking a conversation read
 * and clearing everything also touch the "message" table inside a single transaction. Listing,
 * full insertion and session id handling are left to subclasses.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.log.JXLog;

import java.util.List;

public abstract class ConversationDb extends BaseDao {

    /**
     * Class-wide monitor shared by insertByUsername and insertWithSubject; being static, it
     * serializes the check-then-insert step across all instances and threads in this process.
     */
    protected static final Object lock = new Object();

    /**
     * Table name for instance code; the static methods below spell out the same literal
     * themselves, so a rename must touch both.
     */
    protected final String tableName = "conversation";



    /**
     * 通过用户名获取会话id
     */
    public static long getOrCreateByUsername(String uname, JXMessage.ChatType ct) {
        // The fast path reads without the lock, and only on a miss does insertByUsername take the
        // lock and look again. The result is -1 when no helper is available or the insert fails,
        // since SQLiteDatabase.insert reports failure as -1.
        long cid = queryIdByUsername(uname, ct);
        if (cid == -1) {
            cid = insertByUsername(uname, ct);
        }

        return cid;
    }

    /**
     * Returns the _id of a row matching both username and chat type, or -1 when none matches, the
     * helper is missing or the query throws; errors are logged, not rethrown. The chat type is
     * bound as the string form of its value(), e.g. a value of 2 becomes "2".
     */
    protected static long queryIdByUsername(String uname, JXMessage.ChatType ct) {
        long cid = -1;
        Cursor c = null;


        SQLiteOpenHelper openHelper = getOpenHelper();
        if (openHelper == null) {
            return -1;
        }
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try {
            String[] cols = new String[]{"_id"};
            c = db.query(
                    "conversation",
                    cols,
                    "username=? and chat_type=?",
                    new String[]{uname, String.valueOf(ct.value())},
                    null, null, null);
            // moveToFirst is false on an empty result, leaving cid at -1; if several rows match,
            // only the first row's id is used.
            if (c != null && c.moveToFirst()) {
                cid = c.getLong(c.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "get", "get conversation " +
                    "username=" + uname  +", chatType=" + ct);

            JXLog.e(JXLog.Module.conversation, "conversation", "get", e.getMessage(), e);
        } finally {
            // Closed in finally so the cursor is released on both the success and the exception
            // path.
            if(c != null) {
                c.close();
            }
        }

        return cid;
    }

    /**
     * Double-checked insert: another thread may have created the row between the caller's unlocked
     * lookup and this lock, so the lookup is repeated inside. Only username and chat_type are
     * written, and other columns get their table defaults. getWritableDatabase and insert are not
     * wrapped in try/catch here, so their exceptions reach the caller.
     */
    private static long insertByUsername(String uname, JXMessage.ChatType ct) {
        synchronized (lock) {

            long cid = queryIdByUsername(uname, ct);
            if (-1 != cid) {
                return cid;
            }


            SQLiteOpenHelper openHelper = getOpenHelper();
            if (openHelper == null) {
                return -1;
            }
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("username", uname);
            values.put("chat_type", ct.value());
            // insert returns the new row id, or -1 on failure, which callers cannot tell apart
            // from "not found".
            cid = db.insert("conversation", null, values);

            return cid;
        }
    }

    /**
     * Same get-or-create pattern as getOrCreateByUsername, but a newly created row also stores the
     * subject. When the row already exists, its subject is left unchanged, so changing it takes
     * updateSubject. The argument order here is chat type first, unlike insertWithSubject.
     */
    public static long getOrCreateBySubject(JXMessage.ChatType chatType, String username, String subject) {
        long cid = queryIdByUsername(username, chatType);
        if (cid == -1) {
            cid = insertWithSubject(username, chatType, subject);
        }

        return cid;
    }

    /**
     * Locked re-check then insert, as in insertByUsername, with the subject column added; if the
     * row appeared meanwhile, its existing id is returned and subject is not touched.
     */
    private static long insertWithSubject(String uname, JXMessage.ChatType ct, String subject) {
        synchronized (lock) {
            long cid = queryIdByUsername(uname, ct);
            if (-1 != cid) {
                return cid;
            }


            SQLiteOpenHelper openHelper = getOpenHelper();
            if (openHelper == null) {
                return -1;
            }
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("username", uname);
            values.put("chat_type", ct.value());
            values.put("subject", subject);
            cid = db.insert("conversation", null, values);

            return cid;
        }
    }

    /**
     * Writes session_id and session_status to every conversation row with this username, whatever
     * its chat type. The result is the number of rows changed, and 0 means no match, no helper or
     * a logged exception.
     */
    public static int updateSessionStatus(String uname, String sessionId, JXConversation.SessionStatus status) {

        try {
            SQLiteOpenHelper openHelper = getOpenHelper();
            if (openHelper == null) {
                return 0;
            }
            SQLiteDatabase db = openHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("session_id", sessionId);
            values.put("session_status", status.value());

            return db.update("conversation", values, "username=?", new String[]{uname});
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "updatemcs", "update mcs session " +
                    "skillsId=" + uname + ", sessionId=" + sessionId );

            JXLog.e(JXLog.Module.conversation, "conversation", "updatemcs", e.getMessage(), e);
        }

        return 0;
    }

    /**
     * Sets subject on the row with this _id and returns the rows changed, so 0 comes back for an
     * unknown id as well as on error.
     */
    public static int updateSubject(long cid, String subject) {
        try {
            SQLiteOpenHelper openHelper = getOpenHelper();
            if (openHelper == null) {
                return 0;
            }
            SQLiteDatabase db = openHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("subject", subject);

            return db.update("conversation", values, "_id=?", new String[]{String.valueOf(cid)});
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "subject", "update subject " +
                    "id=" + cid + ", subject=" + subject);
            JXLog.e(JXLog.Module.conversation, "conversation", "subject", e.getMessage(), e);
        }

        return 0;
    }


    /**
     * Pinning stores top=1 with the current wall-clock time in milliseconds as top_time; unpinning
     * resets both columns to 0 rather than null. The result is the rows changed, or 0.
     */
    public static int setTop(long cid, boolean isTop) {
        try {
            SQLiteOpenHelper openHelper = getOpenHelper();
            if (openHelper == null) {
                return 0;
            }
            SQLiteDatabase db = openHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            if (isTop) {
                values.put("top", 1);
                values.put("top_time", System.currentTimeMillis());
            } else {
                values.put("top", 0);
                values.put("top_time", 0);
            }
            return db.update("conversation", values, "_id=?", new String[]{String.valueOf(cid)});
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "settop", "set top " +
                    "id=" + cid + ", isTop=" + isTop);
            JXLog.e(JXLog.Module.conversation, "conversation", "settop", e.getMessage(), e);
        }

        return 0;
    }

    /**
     * Resets unread_count and marks received text messages displayed in one transaction, returning
     * the number of conversation rows updated, e.g. 1 for an existing id and 0 for an unknown one.
     */
    public static int setRead(long cid) {
        int ret = 0;
        try {
            SQLiteOpenHelper openHelper = getOpenHelper();
            if (openHelper == null) {
                return 0;
            }
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                    ContentValues values = new ContentValues();
                    values.put("unread_count", 0);

                    StringBuffer where = new StringBuffer();
                    where.append("_id=?");

                    ret = db.update("conversation", values, where.toString(), new String[]{String.valueOf(cid)});
                    // setMessagesRead catches its own exceptions, so a failure there still lets
                    // the unread_count reset commit.
                    setMessagesRead(db, cid);

                    db.setTransactionSuccessful();

                    // Returning inside the try still runs finally, so endTransaction commits
                    // before the caller gets ret.
                    return ret;
            } catch (Exception e) {
                JXLog.e(JXLog.Module.conversation, "conversation", "setread", "set read transaction id=" + cid);
                JXLog.e(JXLog.Module.conversation, "conversation", "setread", e.getMessage(), e);
            }
            finally {

                // Must run on every path: it commits when the transaction was marked successful
                // and rolls back otherwise.
                db.endTransaction();

            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "setread", "set read id=" + cid);
            JXLog.e(JXLog.Module.conversation, "conversation", "setread", e.getMessage(), e);
        }

        return ret;
    }

    /**
     * Overwrites unread_count with count as given, with no clamping, and returns the rows changed
     * or 0. Unlike setRead, the message table is untouched.
     */
    public static int updateUnreadCount(long cid, int count) {
        SQLiteOpenHelper openHelper = getOpenHelper();
        if (openHelper == null) {
            return 0;
        }
        SQLiteDatabase db = openHelper.getWritableDatabase();
        try {

            ContentValues values = new ContentValues();
            values.put("unread_count", count);

            StringBuffer where = new StringBuffer();
            where.append("_id=?");

            return db.update("conversation", values, where.toString(), new String[]{String.valueOf(cid)});
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "unread",
                    "update unread id=" + cid + ",count=" + count);
            JXLog.e(JXLog.Module.conversation, "conversation", "unread", e.getMessage(), e);
        }

        return 0;
    }

    /**
     * Partial update: only fields that are non-null (or, for date, positive) are written, so a
     * sparse JXConversation cannot clear a column to null. Ids of 0 or below are rejected before
     * the database is opened.
     */
    public static int update(JXConversation conversation) {
        if (conversation == null) {
            return 0;
        }
        if (conversation.getId() <= 0) {
            return 0;
        }

        SQLiteOpenHelper openHelper = getOpenHelper();
        if (openHelper == null) {
            return 0;
        }
        SQLiteDatabase db = openHelper.getWritableDatabase();
        try {

            ContentValues values = new ContentValues();
            if (conversation.getNickname() != null) {
                values.put("nickname", conversation.getNickname());
            }
            if(conversation.getSessionId() != null) {
                values.put("session_id", conversation.getSessionId());
            }
            if(conversation.getSessionStatus() != null) {
                values.put("session_status", conversation.getSessionStatus().value());
            }
            if(conversation.getIp() != null) {
                values.put("ip",conversation.getIp());
            }
            if(conversation.getIpLocator() != null) {
                values.put("ip_locator", conversation.getIpLocator());
            }
            if(conversation.getSequence() != null) {
                values.put("sequence", conversation.getSequence());
            }

            if(conversation.getCustomerId() != null) {
                values.put("customer_id", conversation.getCustomerId());
            }

            if(conversation.getChannelString() != null) {
                values.put("channel",conversation.getChannelString());
            }

            if(conversation.getSkillsId() != null) {
                values.put("cs_skills_id",conversation.getSkillsId());
            }

            if(conversation.getSubject() != null) {
                values.put("subject", conversation.getSubject());
            }
            // Zero or negative means "not set", so a date of 0 can never be written through this
            // method.
            if(conversation.getDate() > 0) {
                values.put("date", conversation.getDate());
            }
            if(conversation.getSuborgId() != null) {
                values.put("suborg_id", conversation.getSuborgId());
            }
            if(conversation.getPid() != null) {
                values.put("pid", conversation.getPid());
            }
            if(conversation.getStoreId() != null) {
                values.put("store_id", conversation.getStoreId());
            }
            if(conversation.getLogoUrl() != null) {
                values.put("logo_url", conversation.getLogoUrl());
            }

            StringBuffer where = new StringBuffer();
            where.append("_id=?");

            // If every field was skipped, values is empty and SQLiteDatabase.update throws
            // IllegalArgumentException; it is caught below, logged, and the method returns 0.
            return db.update("conversation", values, where.toString(),
                    new String[]{String.valueOf(conversation.getId())});
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "update",
                    "update failed " + conversation);
            JXLog.e(JXLog.Module.conversation, "conversation", "update", e.getMessage(), e);
        }

        return 0;
    }


    /**
     * Marks displayed=1 only on this conversation's messages that are text, received and still at
     * displayed=0; sent messages and other types keep their flag. It uses the caller's db, so it
     * runs inside setRead's transaction. For example, with 3 unread received texts and 1 unread
     * received image it returns 3, and it returns 0 after logging an exception.
     */
    private static int setMessagesRead(SQLiteDatabase db, long cid) {
        try {
            ContentValues values = new ContentValues();
            values.put("displayed", 1);

            StringBuffer where = new StringBuffer();
            where.append("conversation_id=? and msg_type=? and displayed=? and direction=?");

            return db.update("message", values, where.toString(),
                    new String[]{String.valueOf(cid), String.valueOf(JXMessage.Type.TEXT.value()), "0",String.valueOf(JXMessage.Direction.RECEIVE.value())});
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "setread",
                    "set all read id=" + cid);
            JXLog.e(JXLog.Module.conversation, "conversation", "setread", e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Deletes only the conversation row; message rows with this conversation_id are not removed
     * here, unlike in deleteAll.
     */
    public static int deleteById(long cid) {
        try {
            SQLiteOpenHelper openHelper = getOpenHelper();
            if (openHelper == null) {
                return 0;
            }
            SQLiteDatabase db = openHelper.getWritableDatabase();
            int ret = db.delete("conversation", "_id=?", new String[]{String.valueOf(cid)});

            return ret;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "delete",
                    "delete id=" + cid);
            JXLog.e(JXLog.Module.conversation, "conversation", "delete", e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Empties conversation and message in one transaction, so neither table is cleared without the
     * other. The count returned covers conversation rows only, not messages.
     */
    public static int deleteAll() {
        int ret = 0;
        try {
            SQLiteOpenHelper openHelper = getOpenHelper();
            if (openHelper == null) {
                return 0;
            }
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ret = db.delete("conversation", null, null);
                db.delete("message", null, null);

                db.setTransactionSuccessful();

                return ret;
            } catch (Exception e) {
                // Rolled back: nothing was cleared.
                ret = 0;
                JXLog.e(JXLog.Module.conversation, "conversation", "delete", "delete all");
                JXLog.e(JXLog.Module.conversation, "conversation", "delete", e.getMessage(), e);
            }
            finally {

                db.endTransaction();

            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "delete", "delete all");
            JXLog.e(JXLog.Module.conversation, "conversation", "delete", e.getMessage(), e);
        }
        return ret;

    }

    /**
     * Implemented by subclasses; no code in this class calls it.
     */
    public abstract List<JXConversation> getConversations();

    /**
     * 根据聊天类型删除
     */
    public static int deleteByChatType(JXMessage.ChatType ct){
        // Removes the conversation rows of one chat type and returns how many; message rows are
        // left. A missing helper returns 0 early, but getWritableDatabase sits outside the try, so
        // an exception there propagates.
        int value = 0;
        SQLiteOpenHelper openHelper = getOpenHelper();
        if (null == openHelper) {
            return 0;
        }
        SQLiteDatabase db = openHelper.getWritableDatabase();
        try {
            value = db.delete("conversation", "chat_type =?",new String[]{String.valueOf(ct.value())});
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "deleteByChatType", e.getMessage(), e);
        }
        return value;
    }

    /**
     * Full insert with session, store, suborg and pid details, implemented by subclasses; none of
     * the static get-or-create paths above go through it.
     */
    public abstract long insert(String username, String subject, JXConversation.SessionStatus status, String sessionId, String store_id,
                                String suborg_id, String pid, String data);

    /**
     * Session id writes by row id and reads by chat username are left to subclasses.
     */
    public abstract int updateSessionId(long id, String sessionId);

    public abstract String getSessionId(String toChatUsername);
}
