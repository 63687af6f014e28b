/*
 * Builds and runs SQLite CREATE TABLE IF NOT EXISTS statements for the chat store's tables:
 * contacts, messages, group chats, group members, chat rooms, a blacklist and an mcs table. Each
 * protected method assembles its DDL in a buffer, executes it on the database it is given and logs
 * a failed statement rather than rethrowing it, so callers get no signal that a table is missing.
 * The tables declare no foreign keys, so the methods can be called in any order. Repeating a call
 * leaves an existing table, and its columns, as they are.
 */
package com.quavenia.im.chat.common.dao;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.util.log.JXLog;

public abstract class TableCreator {
	/**
	 * Log tag shared by every create method; the table label passed alongside it tells which
	 * statement failed.
	 */
	protected final String tag = "creator";

	protected void createContactTable(SQLiteDatabase db) {
		StringBuffer ddl = new StringBuffer();
		ddl.append("create table if not exists ");
		ddl.append("contact");
		ddl.append(" (");

		// key
		ddl.append("jid TEXT PRIMARY KEY");

		// jid is the primary key, so SQLite rejects a second row with the same jid unless the
		// insert asks for conflict handling.
		ddl.append(",username TEXT");
		ddl.append(",nickname TEXT");
		ddl.append(")");
		// Failures are logged and swallowed; because of IF NOT EXISTS, a later call attempts
		// creation again only if the table is still absent.
		try {
			db.execSQL(ddl.toString());
		} catch (Exception e) {
			JXLog.e(JXLog.Module.config, tag, "contact", e.getMessage(), e);
		}
	}

	protected void createMessageTable(SQLiteDatabase db) {
		StringBuffer ddl = new StringBuffer();
		ddl.append("create table if not exists ");
		ddl.append("message");
		ddl.append(" (");

		// key
		ddl.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");

		// The quoted '0' defaults are stored as the integer 0, since SQLite converts
		// integer-looking text in columns with INTEGER affinity.
		ddl.append(",conversation_id INTEGER DEFAULT '0'");
		ddl.append(",username TEXT");
		ddl.append(",direction INTEGER DEFAULT '0'");
		ddl.append(",chat_type INTEGER DEFAULT '0'");
		ddl.append(",msg_type INTEGER DEFAULT '0'");
		ddl.append(",message_id TEXT");
		ddl.append(",content TEXT");
		ddl.append(",record INTEGER DEFAULT '0'");
		ddl.append(",delivery_required INTEGER DEFAULT '0'");
		ddl.append(",display_required INTEGER DEFAULT '0'");
		ddl.append(",status INTEGER DEFAULT '0'");
		ddl.append(",displayed INTEGER DEFAULT '0'");
		ddl.append(",burned INTEGER DEFAULT '0'");
		// burn alone defaults to -1, unlike the 0 default of the other flag columns.
		ddl.append(",burn INTEGER DEFAULT '-1'");
		ddl.append(",session_id TEXT");
		ddl.append(",channel_no TEXT");
		// LONG is not one of SQLite's type names, so date gets NUMERIC affinity, which still keeps
		// whole-number values as integers.
		ddl.append(",date LONG");

		ddl.append(")");
		try {
			db.execSQL(ddl.toString());
		} catch (Exception e) {
			JXLog.e(JXLog.Module.config, tag, "message", e.getMessage(), e);
		}
	}

	protected void createGroupChatTable(SQLiteDatabase db) {
		StringBuffer ddl = new StringBuffer();
		ddl.append("create table if not exists ");
		ddl.append("group_chat");
		ddl.append(" (");

		// key
		ddl.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");

		ddl.append(",group_id TEXT");
		ddl.append(",subject TEXT");
		ddl.append(",description TEXT");
		ddl.append(",jid TEXT");
		ddl.append(",owner TEXT");
		ddl.append(",direction INTEGER DEFAULT '0'");
		ddl.append(",remark TEXT");
		ddl.append(",max_count INTEGER DEFAULT '0'");
		ddl.append(",policy INTEGER DEFAULT '0'");
		ddl.append(",is_public INTEGER DEFAULT '0'");
		ddl.append(",can_invite INTEGER DEFAULT '0'");
		ddl.append(",can_change_subject INTEGER DEFAULT '0'");
		ddl.append(",verify_required INTEGER DEFAULT '0'");
		ddl.append(",date LONG");

		ddl.append(")");
		try {
			db.execSQL(ddl.toString());
		} catch (Exception e) {
			JXLog.e(JXLog.Module.config, tag, "groupchat", e.getMessage(), e);
		}
	}

	protected void createGroupMemberTable(SQLiteDatabase db) {
		StringBuffer ddl = new StringBuffer();
		ddl.append("create table if not exists ");
		ddl.append("group_member");
		ddl.append(" (");

		// key
		ddl.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");

		ddl.append(",group_id TEXT");
		ddl.append(",username TEXT");
		ddl.append(",nickname TEXT");
		ddl.append(",role INTEGER DEFAULT '0'");
		ddl.append(",date LONG");

		ddl.append(")");
		try {
			db.execSQL(ddl.toString());
		} catch (Exception e) {
			JXLog.e(JXLog.Module.config, tag, "member", e.getMessage(), e);
		}
	}

	protected void createChatroomTable(SQLiteDatabase db) {
		StringBuffer ddl = new StringBuffer();
		ddl.append("create table if not exists ");
		ddl.append("chatroom");
		ddl.append(" (");

		// key
		ddl.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");

		ddl.append(",chatroom_id TEXT");
		ddl.append(",subject TEXT");
		ddl.append(",description TEXT");
		ddl.append(",jid TEXT");
		ddl.append(",status INTEGER DEFAULT '0'");
		ddl.append(",owner TEXT");
		ddl.append(",max_size INTEGER DEFAULT '0'");
		ddl.append(",member_size INTEGER DEFAULT '0'");
		ddl.append(",members TEXT");
		ddl.append(",date LONG");

		ddl.append(")");
		try {
			db.execSQL(ddl.toString());
		} catch (Exception e) {
			JXLog.e(JXLog.Module.config, tag, "chatroom", e.getMessage(), e);
		}
	}

	protected void createBlacklistTable(SQLiteDatabase db) {
		StringBuffer ddl = new StringBuffer();
		ddl.append("create table if not exists ");
		ddl.append("blacklist");
		ddl.append(" (");

		// key
		ddl.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");

		ddl.append(",username TEXT");
		ddl.append(",date LONG");

		ddl.append(")");
		try {
			db.execSQL(ddl.toString());
		} catch (Exception e) {
			JXLog.e(JXLog.Module.config, tag, "blacklist", e.getMessage(), e);
		}
	}

	protected void createMcsTable(SQLiteDatabase db){
		StringBuilder builder = new StringBuilder();
		builder.append("create table if not exists ");
		builder.append("mcs");
		builder.append("(");
		builder.append("workgroupJID PRIMARY KEY,");
		builder.append(" mcsId TEXT,");
		builder.append(" mucJID TEXT,");
		builder.append(" isNeedJoin INTEGER DEFAULT '0')");
		// Only android.database.SQLException is caught here, whereas the other create methods
		// catch every Exception.
		try {
			db.execSQL(builder.toString());
		} catch (SQLException e) {
			JXLog.e(JXLog.Module.config, tag, "mcs", e.getMessage(), e);
		}
	}
}
