/*
 * Stores and reads group chat records in the SQLite table group_chat, through one lazily created
 * instance whose database helper comes from getDbHelper. Writes turn each JXGroupChat into
 * ContentValues, storing boolean flags as 1 or 0, and batch writes run inside one transaction so a
 * batch either commits whole or is rolled back when an exception is caught. Reads rebuild
 * JXGroupChat objects column by column, turning 1 into true and any other value into false. The
 * synchronized instance methods take turns on the shared instance; the static readers and the
 * delete do not take that lock. Every method returns quietly when no helper is available, and
 * exceptions thrown inside the try blocks are logged or printed rather than rethrown.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊信息相关DAO类
 */
public final class GroupChatDao extends BaseDao {

    /**
     * Used only by instance methods; the static methods cannot read an instance field, so they
     * pass the same tag as a literal.
     */
    private final String logTag = "JXGroupChatDao";

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private GroupChatDao() {

    }

    public static GroupChatDao getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class is initialized on the first getInstance call, and the JVM initializes a
     * class once and thread-safely, so every caller gets the same instance without explicit
     * locking.
     */
    private static final class InstanceHolder {
        private static final GroupChatDao instance = new GroupChatDao();
    }

    /**
     * Always inserts new rows and never checks whether a group_id is already stored, so a second
     * call for the same group adds a second row; saveGroupChats is the path that updates before
     * inserting. The list must hold non-null entries, or the NullPointerException thrown in the
     * loop rolls back the whole batch.
     */
    private synchronized void insertGroupChats(List<JXGroupChat> groupList) {
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (JXGroupChat groupInfo : groupList) {
                ContentValues values = new ContentValues();
                // A null group_id or description is left out of the row instead of being put as
                // null.
                if (groupInfo.getGroupId() != null) {
                    values.put("group_id", groupInfo.getGroupId());
                }
                // Flags are stored as integers, 1 for true and 0 for false, which is the form the
                // readers below map back to booleans.
                if (groupInfo.isCanInvite()) {
                    values.put("can_invite", 1);
                } else {
                    values.put("can_invite", 0);
                }
                if (groupInfo.isCanChangeSubject()) {
                    values.put("can_change_subject", 1);
                } else {
                    values.put("can_change_subject", 0);
                }
                values.put("date", groupInfo.getCreateDate());
                if (groupInfo.getDescription() != null) {
                    values.put("description", groupInfo.getDescription());
                }
                values.put("direction", groupInfo.getDirection());
                if (groupInfo.isPublic()) {
                    values.put("is_public", 1);
                } else {
                    values.put("is_public", 0);
                }
                if (groupInfo.isIfNeedApply()) {
                    values.put("verify_required", 1);
                } else {
                    values.put("verify_required", 0);
                }
                values.put("jid", groupInfo.getJid());
                values.put("max_count", groupInfo.getMaxCount());
                values.put("owner", groupInfo.getOwner());
                values.put("policy", groupInfo.getPolicy());
                values.put("subject", groupInfo.getSubject());
                values.put("remark", groupInfo.getRemarkName());

                // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed row
                // is only logged with rowId -1 and the rest of the batch still commits.
                long rowID = db.insert("group_chat", null, values);
                JXLog.d(JXLog.Module.groupchat, logTag, "insertGroupChats", "insertGroupChats ," + groupInfo + ", rowId:" + rowID);
            }
            // Reached only when the loop finishes; if any row throws, this is skipped and
            // endTransaction rolls back every row of the batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, logTag, "insertGroupChats", "insertGroupChats error.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Wraps the single group in a one-element list so it goes through the same transactional batch
     * path.
     */
    public final void insertGroupChat(JXGroupChat groupChat) {
        List<JXGroupChat> list = new ArrayList<JXGroupChat>();
        list.add(groupChat);
        insertGroupChats(list);
    }

    /**
     * Updates rows matched by group_id and never inserts, so a group that is not yet stored is
     * left absent with count 0. An empty list returns before a database is opened.
     */
    private synchronized void updateGroupChats(List<JXGroupChat> groupList) {
        if (groupList.isEmpty()) {
            return;
        }
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (JXGroupChat groupInfo : groupList) {
                ContentValues values = new ContentValues();
                values.put("group_id", groupInfo.getGroupId());
                if (groupInfo.isCanInvite()) {
                    values.put("can_invite", 1);
                } else {
                    values.put("can_invite", 0);
                }
                if (groupInfo.isCanChangeSubject()) {
                    values.put("can_change_subject", 1);
                } else {
                    values.put("can_change_subject", 0);
                }
                values.put("date", groupInfo.getCreateDate());
                // Description is always written, so a null description clears the stored one,
                // whereas owner, subject, remark and jid below are only written when non-null and
                // otherwise keep their stored values.
                values.put("description", groupInfo.getDescription());
                values.put("direction", groupInfo.getDirection());
                if (groupInfo.isPublic()) {
                    values.put("is_public", 1);
                } else {
                    values.put("is_public", 0);
                }
                if (groupInfo.isIfNeedApply()) {
                    values.put("verify_required", 1);
                } else {
                    values.put("verify_required", 0);
                }
                values.put("max_count", groupInfo.getMaxCount());
                if (groupInfo.getOwner() != null) {
                    values.put("owner", groupInfo.getOwner());
                }
                values.put("policy", groupInfo.getPolicy());
                if (groupInfo.getSubject() != null) {
                    values.put("subject", groupInfo.getSubject());
                }

                if (groupInfo.getRemarkName() != null) {
                    values.put("remark", groupInfo.getRemarkName());
                }

                if (groupInfo.getJid() != null) {
                    values.put("jid", groupInfo.getJid());
                }

                // The group id is bound as a parameter rather than concatenated into the where
                // clause; every matching row receives the same values.
                int rowCount = db.update("group_chat", values, "group_id = ? ",
                        new String[]{groupInfo.getGroupId()});
                JXLog.d(JXLog.Module.groupchat, logTag, "updateGroupChats", "updateGroupChats ," + groupInfo + ", count:" + rowCount);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, logTag, "updateGroupChats", "updateGroupChats error.", e);
        } finally {
            db.endTransaction();
        }
    }

    public final void updateGroupChat(JXGroupChat groupInfo) {
        List<JXGroupChat> groupList = new ArrayList<JXGroupChat>();
        groupList.add(groupInfo);
        updateGroupChats(groupList);
    }

    /**
     * Changes only the subject column in a single statement without an explicit transaction; a
     * null subject returns before the database is touched, so a subject can never be cleared
     * through this method.
     */
    public final synchronized void updateGroupSubject(String groupId, String newSubject) {
        if (newSubject == null) {
            return;
        }
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            String where = "group_id = ? ";
            String[] whereArgs = {groupId};
            ContentValues values = new ContentValues();
            values.put("subject", newSubject);
            // count is 0 when no stored group has this id; nothing is inserted in that case.
            int count = db.update("group_chat", values, where, whereArgs);
            JXLog.d(JXLog.Module.groupchat, logTag, "updateGroupSuject", "updateGroupSuject" + " groupId:" + groupId + ", newSuject:" + newSubject
                    + ", count:" + count);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, logTag, "updateGroupSuject", "updateGroupSuject" + " error, groupId:" + groupId + ", newSuject:" + newSubject, e);
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list each call, empty when no helper is available; on an exception partway
     * through, it still returns the groups read before the failure.
     */
    public static List<JXGroupChat> getAllGroupChats() {
        List<JXGroupChat> groupList = new ArrayList<JXGroupChat>();
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null) {
            return groupList;
        }
        Cursor cur = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        db.beginTransaction();
        // The null arguments select all columns and all rows with no ordering, so the list order
        // is whatever SQLite returns.
        cur = db.query("group_chat", null,null, null, null, null, null);
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    // The row key is read as a string and passed as the first constructor
                    // argument.
                    String _id = cur.getString(cur.getColumnIndex("_id"));

                    int can_invite = cur.getInt(cur.getColumnIndex("can_invite"));

                    // Any stored value other than 0 or 1 leaves the flag at its false default; for
                    // example can_invite 2 yields canInvite false.
                    boolean canInvite = false;
                    if (can_invite == 1) {
                        canInvite = true;
                    } else if (can_invite == 0) {
                        canInvite = false;
                    }

                    int can_change_subject = cur.getInt(cur.getColumnIndex("can_change_subject"));

                    boolean canBeChange = false;
                    if (can_change_subject == 1) {
                        canBeChange = true;
                    } else if (can_change_subject == 0) {
                        canBeChange = false;
                    }

                    long date = cur.getLong(cur.getColumnIndex("date"));
                    String description = cur.getString(cur.getColumnIndex("description"));
                    int direction = cur.getInt(cur.getColumnIndex("direction"));
                    String group_id = cur.getString(cur.getColumnIndex("group_id"));

                    int is_public = cur.getInt(cur.getColumnIndex("is_public"));

                    boolean isPublic = false;
                    if (is_public == 1) {
                        isPublic = true;
                    } else if (is_public == 0) {
                        isPublic = false;
                    }

                    boolean verifyRequired = false;
                    int verify = cur.getInt(cur.getColumnIndex("verify_required"));
                    if (verify == 0) {
                        verifyRequired = false;
                    } else if (verify == 1) {
                        verifyRequired = true;
                    }

                    String jid = cur.getString(cur.getColumnIndex("jid"));
                    int maxCount = cur.getInt(cur.getColumnIndex("max_count"));
                    String ownder = cur.getString(cur.getColumnIndex("owner"));
                    int policy = cur.getInt(cur.getColumnIndex("policy"));

                    String remark = cur.getString(cur.getColumnIndex("remark"));
                    String subject = cur.getString(cur.getColumnIndex("subject"));

                    // The argument order must match the JXGroupChat constructor: row key, group
                    // id, subject, description, max count, policy, the three flags, date, owner,
                    // direction, jid, remark, and verifyRequired last.
                    JXGroupChat groupInfo = new JXGroupChat(_id, group_id, subject, description,
                            maxCount, policy, isPublic, canInvite, canBeChange, date, ownder,
                            direction, jid, remark,verifyRequired);
                    groupList.add(groupInfo);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, "JXGroupChatDao", "getGroupChats", "getGroupChats error.", e);
                e.printStackTrace();
            } finally {
                // The cursor is closed and the transaction ended on both the normal and the
                // exception path.
                cur.close();
                db.endTransaction();
            }
        }
        return groupList;
    }

    /**
     * Returns the first row whose group_id matches, or null when the id is null or empty, no
     * helper exists, no row matches or reading fails.
     */
    public static JXGroupChat getGroupChat(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }

        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null) {
            return null;
        }

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cur = db.query("group_chat", null, "group_id = ? ",
                new String[]{groupId}, null, null, null);
        db.beginTransaction();
        if (cur != null) {
            // getCount reports how many rows share this group_id, though only the first one is
            // turned into an object.
            JXLog.d(JXLog.Module.groupchat, "JXGroupChatDao", "getGroupChat", "getGroupChat groupId :"
                    + groupId + " ,count:" + cur.getCount());
            try {
                if (cur.moveToNext()) {
                    String _id = cur.getString(cur.getColumnIndex("_id"));

                    int can_invite = cur.getInt(cur.getColumnIndex("can_invite"));

                    boolean canInvite = false;
                    if (can_invite == 1) {
                        canInvite = true;
                    } else if (can_invite == 0) {
                        canInvite = false;
                    }

                    int can_change_subject = cur.getInt(cur.getColumnIndex("can_change_subject"));

                    boolean canBeChange = false;
                    if (can_change_subject == 1) {
                        canBeChange = true;
                    } else if (can_change_subject == 0) {
                        canBeChange = false;
                    }

                    long date = cur.getLong(cur.getColumnIndex("date"));
                    String description = cur.getString(cur.getColumnIndex("description"));
                    int direction = cur.getInt(cur.getColumnIndex("direction"));
                    String jid = cur.getString(cur.getColumnIndex("jid"));

                    int is_public = cur.getInt(cur.getColumnIndex("is_public"));

                    boolean isPublic = false;
                    if (is_public == 1) {
                        isPublic = true;
                    } else if (is_public == 0) {
                        isPublic = false;
                    }

                    boolean verifyRequired = false;
                    int verify = cur.getInt(cur.getColumnIndex("verify_required"));
                    if (verify == 0) {
                        verifyRequired = false;
                    } else if (verify == 1) {
                        verifyRequired = true;
                    }

                    int maxCount = cur.getInt(cur.getColumnIndex("max_count"));
                    String ownder = cur.getString(cur.getColumnIndex("owner"));
                    int policy = cur.getInt(cur.getColumnIndex("policy"));

                    String remark = cur.getString(cur.getColumnIndex("remark"));
                    String subject = cur.getString(cur.getColumnIndex("subject"));

                    // Passes the groupId argument instead of reading the group_id column; the
                    // where clause makes them equal.
                    JXGroupChat groupInfo = new JXGroupChat(_id, groupId, subject, description,
                            maxCount, policy, isPublic, canInvite, canBeChange, date, ownder,
                            direction, jid, remark,verifyRequired);
                    // Returning here still runs the finally block, so the cursor is closed and the
                    // transaction ended; setTransactionSuccessful is skipped on this path, but the
                    // transaction holds only the query.
                    return groupInfo;
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cur.close();
                db.endTransaction();
            }
        }
        // Reached when no row matched or when reading threw.
        return null;
    }

    /**
     * 删除本地群组信息
     * @param groupId 群组id
     */
    public static void deleteGroupAndMembers(String groupId) {

        // Removes the group row and all its group_member rows in one transaction, so if either
        // delete throws, neither deletion is kept.
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            int groupCount = db.delete("group_chat",
                    "group_id = ? ", new String[]{groupId});
            JXLog.d(JXLog.Module.groupchat, "JXGroupChatDao", "deleteGroupAndMembers", "delete groupInfo,groupCount:" + groupCount);

            int memberCount = db.delete("group_member",
                    "group_id = ? ", new String[]{groupId});
            JXLog.d(JXLog.Module.groupchat, "JXGroupChatDao", "deleteGroupAndMembers", "delete members,memberCount:" + memberCount);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, "JXGroupChatDao", "deleteGroupAndMembers", "deleteGroupAndMembers error, groupId:" + groupId, e);
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 保存群组列表到数据库
     */
    public final synchronized void saveGroupChats(List<JXGroupChat> groupList) {
        // Saves each group as an upsert: it updates the row with that group_id and inserts only
        // when the update matched nothing. For a list holding a stored group A and a new group B,
        // A's update returns 1 and stops there, while B's returns 0 and B is inserted. groupList
        // must not be null, since isEmpty is called before any try block.
        if (groupList.isEmpty()) {
            return;
        }
        SQLiteOpenHelper helper = getDbHelper();
        if (helper == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (JXGroupChat groupInfo : groupList) {
                ContentValues values = new ContentValues();
                values.put("group_id", groupInfo.getGroupId());
                if (groupInfo.isCanInvite()) {
                    values.put("can_invite", 1);
                } else {
                    values.put("can_invite", 0);
                }
                if (groupInfo.isCanChangeSubject()) {
                    values.put("can_change_subject", 1);
                } else {
                    values.put("can_change_subject", 0);
                }
                values.put("date", groupInfo.getCreateDate());
                values.put("description", groupInfo.getDescription());
                values.put("direction", groupInfo.getDirection());
                if (groupInfo.isPublic()) {
                    values.put("is_public", 1);
                } else {
                    values.put("is_public", 0);
                }
                if (groupInfo.isIfNeedApply()) {
                    values.put("verify_required", 1);
                } else {
                    values.put("verify_required", 0);
                }
                values.put("max_count", groupInfo.getMaxCount());
                // Unlike updateGroupChats, owner, subject, remark and jid are written even when
                // null, so a null field here overwrites the stored value.
                values.put("owner", groupInfo.getOwner());
                values.put("policy", groupInfo.getPolicy());
                values.put("subject", groupInfo.getSubject());

                values.put("remark", groupInfo.getRemarkName());
                values.put("jid", groupInfo.getJid());

                // insert the row when no existing group was updated
                int rowCount = db.update("group_chat", values, "group_id = ? ",
                        new String[]{groupInfo.getGroupId()});
                // Counts of 0 mean no stored row had this id; the values already hold group_id, so
                // the inserted row carries the same id the update looked for.
                if (rowCount <= 0) {
                    values.put("group_id", groupInfo.getGroupId());
                    db.insert("group_chat", null, values);
                }
            }
            // Committed only when every group in the list was saved; an exception rolls back the
            // whole list.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 更新群组规则
     * @param groupId 群组id
     */
    public final synchronized void updateGroupPolicy(String groupId,int policy) {
        // Updates only the policy column in a single statement without a transaction, and returns
        // quietly when the database is null or closed.
        try {
            SQLiteOpenHelper helper = getDbHelper();
            if (helper == null) {
                return;
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db == null) {
                return;
            }
            if (!db.isOpen()) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("policy", policy);
            // rowCount is 0 when the group is not stored; no row is inserted for it.
            int rowCount = db.update("group_chat", values, "group_id = ? ",
                    new String[]{groupId});
            JXLog.d(JXLog.Module.groupchat, "JXGroupChatDao", "updateMessagePolicy", "updateMessagePolicy,groupId:" + groupId + ",policy:" + policy + ", count:" + rowCount);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, "JXGroupChatDao", "updateMessagePolicy", "updateMessagePolicy error,groupId:" + groupId + ",policy:" + policy, e);
            e.printStackTrace();
        }
    }

}
