/*
 * Keeps a local SQLite table "group_member" of group members, matched by group id plus username
 * (or by nickname in one static delete). One shared instance, created lazily by a holder class,
 * serves the writers. Those instance writers are synchronized on it, while the static readers and
 * the static delete take no lock. Each writer gets the helper from getDbHelper, checks that the
 * database is non-null and open, and applies a whole list in one transaction, so an exception
 * part-way rolls back every row of that call. Readers map each row back into a JXMember by column
 * name.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;

import java.util.ArrayList;
import java.util.List;

public final class GroupMemberDao extends BaseDao {
	/**
	 * An instance field, so the static methods below cannot read it and repeat the same literal
	 * instead.
	 */
	private final String TAG = "JXMemberDao";

	private GroupMemberDao() {
	}

	/**
	 * The instance is built when getInstance first touches this holder, and class initialization
	 * makes that creation happen once even under concurrent calls.
	 */
	private static final class InstanceHolder {
		private static final GroupMemberDao INSTANCE = new GroupMemberDao();
	}

	public static GroupMemberDao getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * The list must not be null, since isEmpty is called without a check. An empty list returns
	 * before any database work.
	 */
	private synchronized void insertMembers(List<JXMember> members) {
		if (members.isEmpty()) {
			return;
		}

		SQLiteOpenHelper baseDb = getDbHelper();
		if (baseDb == null) {
			return;
		}

		SQLiteDatabase db = baseDb.getWritableDatabase();
		if (db == null) {
			JXLog.w(Module.contact, TAG, "insertMembers", "database object is null");
			return;
		}
		if (!db.isOpen()) {
			JXLog.w(Module.contact, TAG, "insertMembers", "database has been closed.");
			return;
		}
		db.beginTransaction();
		try {

			for (JXMember member : members) {
				ContentValues values = new ContentValues();
				
				// Null strings are left out of the values rather than put, so those columns are
				// not named in the insert at all.
				if (member.getGroupId() != null) {
					values.put("group_id", member.getGroupId());
				}

				if (member.getNickName() != null) {
					values.put("nickname", member.getNickName());
				}

				if (member.getUserName() != null) {
					values.put("username", member.getUserName());
				}

				values.put("date", member.getDate());

				values.put("role", member.getRole());

				// insert reports a failed row as -1 instead of throwing, so such a row is only
				// logged and the remaining rows still commit.
				long rowId = db.insert("group_member", null, values);
				JXLog.d(Module.contact, TAG, "insertMembers", "insertMembers, rowId:" + rowId);
			}

			// endTransaction commits only if this line was reached. An exception from any member
			// rolls back every insert made earlier in the same call.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(Module.contact, TAG, "insertMembers", "insertMembers error.", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Wraps one member so it gets the same locking and transaction as a batch. A null member fails
	 * inside the try, is logged, and nothing is written.
	 */
	public final void addMember(JXMember member) {
		List<JXMember> list = new ArrayList<JXMember>();
		list.add(member);
		insertMembers(list);
	}

	
	/**
	 * Unlike the insert and update batches, this one tolerates a null list as well as an empty
	 * one.
	 */
	public final synchronized void deleteMembers(List<JXMember> members) {
		if (members == null) {
			return;
		}

		if (members.isEmpty()) {
			return;
		}
		SQLiteOpenHelper baseDb = getDbHelper();
		if (baseDb == null) {
			return;
		}
		SQLiteDatabase db = baseDb.getWritableDatabase();
		if (db == null) {
			JXLog.w(Module.contact, TAG, "deleteMembers", "database object is null");
			return;
		}
		if (!db.isOpen()) {
			JXLog.w(Module.contact, TAG, "deleteMembers", "database has been closed.");
			return;
		}
		db.beginTransaction();
		try {
			for (JXMember member : members) {
				// Rows are matched on group id and username. A null in either field is rejected as
				// a bind argument, which aborts the loop and rolls back the deletes done so far.
				// That failure is only printed, not logged through JXLog.
				int result = db.delete("group_member",
						"group_id = ? AND username = ? ", new String[] { member.getGroupId(), member.getUserName() });
				JXLog.d(Module.contact, TAG, "deleteMembers", "deleteMembers count:" + result);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}
	public final void removeMember(JXMember member) {
		List<JXMember> list = new ArrayList<JXMember>();
		list.add(member);
		deleteMembers(list);
	}
	
	/**
	 * Static and unsynchronized, with no transaction and no open check. It matches on nickname, so
	 * every row in the group carrying that nickname is removed. Any exception is printed and
	 * swallowed.
	 */
	public static void deleteMember(String groupId, String nick){
		SQLiteOpenHelper baseDb;
		try {
			baseDb = getDbHelper();
			if (baseDb == null) {
				return;
			}
			SQLiteDatabase db = baseDb.getWritableDatabase();
			int result = db.delete("group_member",
					"group_id = ? AND nickname = ? ", new String[] { groupId, nick });
			JXLog.d(Module.contact, "JXMemberDao", "deleteMember", "deleteMember count:" + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The list must be non-null. Group id and username appear only in the where clause, so members
	 * with no existing row are left out (count 0) rather than added.
	 */
	public final synchronized void updateMembers(List<JXMember> members) {
		if (members.isEmpty()) {
			return;
		}

		SQLiteOpenHelper baseDb = getDbHelper();
		if (baseDb == null) {
			return;
		}

		SQLiteDatabase db = baseDb.getWritableDatabase();
		if (db == null) {
			JXLog.w(Module.contact, TAG, "updateMembers", "database object is null");
			return;
		}
		if (!db.isOpen()) {
			JXLog.w(Module.contact, TAG, "updateMembers", "database has been closed.");
			return;
		}
		db.beginTransaction();
		try {

			for (JXMember member : members) {
				ContentValues values = new ContentValues();

				if (member.getNickName() != null) {
					values.put("nickname", member.getNickName());
				}
				// Date and role are always written. A member with a null nickname therefore keeps
				// its stored nickname but still gets new date and role values.
				values.put("date", member.getDate());

				values.put("role", member.getRole());

				int count = db.update("group_member", values, "group_id = ? AND username = ? ",
						new String[] { member.getGroupId(), member.getUserName() });
				JXLog.d(Module.contact, TAG, "updateMembers", "updateMembers, count:" + count);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(Module.contact, TAG, "updateMembers", "updateMembers error.", e);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Updates a single row outside any transaction. With a null nickName the values are empty,
	 * which update rejects. That exception is caught and logged with the group id and username.
	 */
	public final synchronized void updateMemberNickName(String groupId, String username,
            String nickName) {
        try {
            SQLiteOpenHelper baseDb = getDbHelper();
            if (baseDb == null) {
                return;
            }
            SQLiteDatabase db = baseDb.getWritableDatabase();
            if (db == null) {
                JXLog.w(Module.contact, TAG, "updateMemberNickName", "database object is null");
                return;
            }
            if (!db.isOpen()) {
                JXLog.w(Module.contact, TAG, "updateMemberNickName", "database has been closed.");
                return;
            }
            ContentValues values = new ContentValues();
            if (nickName != null) {
                values.put("nickname", nickName);
            }
    
            int count = db.update("group_member", values, "group_id = ? AND username = ? ", new String[] {
                    groupId, username });
            JXLog.d(Module.contact, TAG, "updateMemberNickName", "updateMemberNickName, count:"
                    + count);
        } catch (Exception e) {
            JXLog.e(Module.contact, TAG, "updateMemberNickName", "updateMemberNickName error, groupId:"+groupId+",username:"+username, e);
            e.printStackTrace();
        }
    }


	/**
	 * Returns null when the helper or database is unavailable or reading fails, but an empty list
	 * when the group simply has no rows, so callers can tell the two apart.
	 */
	public static List<JXMember> getMembers(String groupId) {
		SQLiteOpenHelper baseDb = getDbHelper();
		if (baseDb == null) {
			return null;
		}

		SQLiteDatabase db = baseDb.getReadableDatabase();
		if (db == null) {
			JXLog.w(Module.contact, "JXMemberDao", "getMembers", "database object is null");
			return null;
		}
		if (!db.isOpen()) {
			JXLog.w(Module.contact, "JXMemberDao", "getMembers", "database has been closed.");
			return null;
		}
		// All columns are selected, and each is then looked up by name. Row order is whatever
		// SQLite returns, since no order is given.
		Cursor cursor = db.query("group_member", null, "group_id = ?", new String[] { groupId }, null, null, null);

		if (cursor != null) {
			// The transaction is opened only after the query, and it is ended in finally together
			// with the cursor close. Both therefore happen before the caller receives the list.
			db.beginTransaction();
			List<JXMember> members = new ArrayList<JXMember>();
			try {
				while (cursor.moveToNext()) {
					JXMember member = new JXMember();

					member.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					member.setDate(cursor.getLong(cursor.getColumnIndex("date")));
					// The group id comes from the argument instead of the cursor. It equals the
					// stored value because the query filtered on it.
					member.setGroupId(groupId);
					member.setNickName(cursor.getString(cursor
							.getColumnIndex("nickname")));
					member.setUserName(cursor.getString(cursor
							.getColumnIndex("username")));
					member.setRole(cursor.getInt(cursor.getColumnIndex("role")));

					members.add(member);
				}

				db.setTransactionSuccessful();
				return members;
			} catch (Exception e) {
				e.printStackTrace();
				JXLog.e(Module.contact, "JXMemberDao", "getMembers", "getMembers error, groupId:"+groupId, e);
			} finally {
				cursor.close();
				db.endTransaction();
			}
		}
		return null;
	}
	
	/**
	 * Same mapping and the same null-versus-empty contract as getMembers, with an extra filter on
	 * role. The role is bound as the string "2".
	 */
	public static List<JXMember> getGroupBlackList(String groupId) {
		SQLiteOpenHelper baseDb = getDbHelper();
		if (baseDb == null) {
			return null;
		}

		SQLiteDatabase db = baseDb.getReadableDatabase();
		if (db == null) {
			JXLog.w(Module.contact, "JXMemberDao", "getGroupBlackList", "database object is null");
			return null;
		}
		if (!db.isOpen()) {
			JXLog.w(Module.contact, "JXMemberDao", "getGroupBlackList", "database has been closed.");
			return null;
		}
		// role 2 marks a member on the group's black list
		Cursor cursor = db.query("group_member", null, "group_id = ? AND role = ? ", new String[] { groupId,
						Integer.toString(2)}, null, null, null);

		if (cursor != null) {
			db.beginTransaction();
			List<JXMember> blackList = new ArrayList<JXMember>();
			try {
				while (cursor.moveToNext()) {
					JXMember member = new JXMember();
					member.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					member.setDate(cursor.getLong(cursor.getColumnIndex("date")));
					member.setGroupId(groupId);
					member.setNickName(cursor.getString(cursor
							.getColumnIndex("nickname")));
					member.setUserName(cursor.getString(cursor
							.getColumnIndex("username")));
					member.setRole(cursor.getInt(cursor.getColumnIndex("role")));

					blackList.add(member);
				}

				db.setTransactionSuccessful();
				return blackList;
			} catch (Exception e) {
				e.printStackTrace();
				JXLog.e(Module.contact, "JXMemberDao", "getGroupBlackList", "getMembers error, groupId:"+groupId, e);
			} finally {
				cursor.close();
				db.endTransaction();
			}
		}
		return null;
	}
	
	/**
	 * Returns the first matching row only. Any further rows for the same group and username are
	 * ignored, and no order is given. Having no match, no database or a read error all yield null,
	 * so callers cannot tell these cases apart.
	 */
	public static JXMember getMember(String groupId, String username) {
		SQLiteOpenHelper baseDb = getDbHelper();
		if (baseDb == null) {
			return null;
		}

		SQLiteDatabase db = baseDb.getReadableDatabase();
		if (db == null) {
			JXLog.w(Module.contact, "JXMemberDao", "getMember", "database object is null");
			return null;
		}
		if (!db.isOpen()) {
			JXLog.w(Module.contact, "JXMemberDao", "getMember", "database has been closed.");
			return null;
		}
		Cursor cursor = db.query("group_member", null, "group_id = ? AND username = ? ", new String[] { groupId,
						username}, null, null, null);

		if (cursor != null) {
			try {
				// The loop body returns on its first pass, so it acts as a single moveToNext
				// check. The finally clause still closes the cursor before the member is returned.
				while (cursor.moveToNext()) {
					JXMember member = new JXMember();

					member.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					member.setDate(cursor.getLong(cursor.getColumnIndex("date")));
					member.setGroupId(groupId);
					member.setNickName(cursor.getString(cursor
							.getColumnIndex("nickname")));
					member.setUserName(cursor.getString(cursor
							.getColumnIndex("username")));
					member.setRole(cursor.getInt(cursor.getColumnIndex("role")));

					return member;
				}
			} catch (Exception e) {
				e.printStackTrace();
				JXLog.e(Module.contact, "JXMemberDao", "getMember", "getMember error, groupId:"+groupId + ",username:"+username, e);
			} finally {
				cursor.close();
			}
		}
		return null;
	}
	

	/**
	 * Upserts each member inside one transaction. For example, with member a already stored and
	 * member b new, a's update returns count 1 and stops there, while b's returns 0 and b is
	 * inserted. Both rows commit together, or neither does.
	 */
	public final synchronized void addOrUpdateMembers(List<JXMember> members) {
		if (members.isEmpty()) {
			return;
		}

		SQLiteOpenHelper baseDb = getDbHelper();
		if (baseDb == null) {
			return;
		}

		SQLiteDatabase db = baseDb.getWritableDatabase();
		if (db == null) {
			JXLog.w(Module.contact, TAG, "handleMembersAddOrUpdate", "database object is null");
			return;
		}
		if (!db.isOpen()) {
			JXLog.w(Module.contact, TAG, "handleMembersAddOrUpdate", "database has been closed.");
			return;
		}
		db.beginTransaction();
		try {
			for (JXMember member : members) {
				ContentValues values = new ContentValues();
				
				if (member.getNickName() != null) {
					values.put("nickname", member.getNickName());
				}
				values.put("date", member.getDate());

				values.put("role", member.getRole());

				// Keys are left out of the values here, so the update only changes nickname, date
				// and role on a row that matches both group id and username.
				int count = db.update("group_member", values,
						"group_id = ? AND username = ? ", new String[] { member.getGroupId(),
								member.getUserName() });
				if (count > 0) {
					JXLog.d(Module.contact, TAG, "handleMembersAddOrUpdate", " Update = " + member.getUserName());
				}

				// no existing row was updated, so insert the member instead
				if (count <= 0) {
					// The keys are added only now, because an insert has no where clause to supply
					// them. The same values object is reused, so the inserted row has the same
					// nickname, date and role the update attempted.
					values.put("group_id", member.getGroupId());
					values.put("username", member.getUserName());
					db.insert("group_member", null, values);
					JXLog.d(Module.contact, TAG, "handleMembersAddOrUpdate", "insert  = " + member.getUserName());
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(Module.contact, TAG, "handleMembersAddOrUpdate", "handleMembersAddOrUpdate error.", e);
		} finally {
			db.endTransaction();
		}
	}

}
