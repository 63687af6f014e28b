/*
 * Keeps one SQLite database per logged-in user and builds its schema. initialize must run first:
 * it records the user and, when a different user logs in, closes the open helper so the next
 * getOpenHelper call builds a new one on that user's file. getOpenHelper lazily creates the inner
 * SQLiteOpenHelper. Its onCreate lays down every table and the message-to-conversation trigger,
 * while onUpgrade adds columns that older files lack. Both singletons are guarded by synchronized
 * static methods, and SQL failures are logged rather than thrown.
 */
package com.quavenia.im.chat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.util.log.JXLog;

/**
 * 数据库帮助类
 *
 */
public final class DatabaseHelper {

    /**
     * Outer singleton; it stays null until initialize runs, which getInstance relies on to reject
     * calls made before login.
     */
    private static DatabaseHelper instance = null;

    /**
     * User whose database file is opened; compared on each initialize to detect a login switch.
     */
    private String username;
    /**
     * Application context captured once, at the first initialize, and reused for every later
     * helper.
     */
    private Context context;

    private DatabaseHelper() {
    }

    /**
     * 初始化数据库.
     *
     * @param username 当前登录用户.
     */
    public static synchronized void initialize(String username) {
        if (null == instance) {
            instance = new DatabaseHelper();
            instance.context = JXApplication.getInstance().getContext();
        } else {
            // The same user logging in again keeps the open database untouched; a null stored
            // username never matches, so that case always falls through to a close.
            if (instance.username != null && instance.username.equals(username)) {
                return;
            }
            JXLog.e(JXLog.Module.config, "dbhelper", "init", "login user changed close database");
            // Closing first drops the inner helper singleton, so the next getOpenHelper opens the
            // new user's file instead of returning the old helper.
            instance.closeDatabase();
        }
        // Set only after any close, so getOpenHelper pairs the new name with a fresh helper.
        instance.username = username;
    }

    /**
     * 获取非空的数据库帮助类实例.
     *
     * @return 数据库帮助类的单例
     * @throws IllegalStateException 如果未经登录调用
     */
    public static synchronized DatabaseHelper getInstance() throws IllegalStateException {
        if (null == instance) {
            JXLog.e(JXLog.Module.config, "dbhelper", "instance", "sdk not login, please login first");
            throw new IllegalStateException("sdk not login, please login first");
        }

        return instance;
    }

    /**
     * 关闭并释放所有已打开的资源
     */
    public final synchronized void closeDatabase() {
        // Failures are logged and swallowed, so initialize always goes on to store the new
        // username.
        try {
            MySQLiteOpenHelper.closeDB();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "dbhelper", "close", e.getMessage(), e);
        }
    }

    /**
     * 获取openhelper
     */
    final SQLiteOpenHelper getOpenHelper() {
        // The username is only used when no inner helper exists yet; an existing one is returned
        // as is, which is why initialize must close it on a user change.
        return MySQLiteOpenHelper.getInstance(context, username);
    }

    /**
     * 数据库辅助类
     */
    private static class MySQLiteOpenHelper extends SQLiteOpenHelper {

        /**
         * 数据库版本
         */
        private final static int VERSION = 6;

        /**
         * Inner singleton; it is null after closeDB, which makes the next getInstance construct a
         * helper for whatever username it is given.
         */
        private static MySQLiteOpenHelper instance;

        private String username;

        public static synchronized MySQLiteOpenHelper getInstance(Context context, String username) {
            if (null == MySQLiteOpenHelper.instance) {
                MySQLiteOpenHelper.instance = new MySQLiteOpenHelper(context, username);
            }
            return MySQLiteOpenHelper.instance;
        }

        public static synchronized void closeDB() {
            if (instance != null) {
                try {
                    // Closes the database obtained from getWritableDatabase; an error here is only
                    // logged.
                    instance.getWritableDatabase().close();
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.config, "dbhelper", "close", e.getMessage(), e);
                }
                // Cleared even when closing failed, so a later getInstance never hands back this
                // helper.
                MySQLiteOpenHelper.instance = null;
            }
        }

        private MySQLiteOpenHelper(Context context, String username) {
            // The file name is the username plus a suffix, e.g. user "u1" gives u1_message.db; a
            // null username gives null_message.db through string concatenation.
            super(context, username + "_message.db", null, VERSION);
            this.username = username;
            JXLog.d(JXLog.Module.config, "dbhelper", "const", "create database for " + MySQLiteOpenHelper.this.username);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            /** 创建当前登录用户的token表 */
            StringBuffer tokenSb = new StringBuffer();
            // One token row per user; username as primary key lets a later replace overwrite the
            // earlier token.
            tokenSb.append("create table if not exists token (username TEXT PRIMARY KEY,token TEXT,date LONG)");
            try {
                db.execSQL(tokenSb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "creator", "createtoken", e.getMessage(), e);
            }

            /** 创建虚拟通信对象表 */
            DatabaseSchema.SingletonHolder.INSTANCE.createContactTable(db);

            /** 创建对话表 */
            StringBuffer conversationSb = new StringBuffer();
            // Fresh files already get the columns that onUpgrade adds to older files
            // (cs_skills_id, suborg_id, pid, store_id, logo_url), so a new database does not need
            // the upgrade path.
            conversationSb.append("create table if not exists conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,chat_type INTEGER DEFAULT '0',msg_type INTEGER DEFAULT '0',content TEXT,burn INTEGER DEFAULT '-1',date LONG,top INTEGER DEFAULT '0',top_time LONG DEFAULT '0',unread_count INTEGER DEFAULT '0',session_id TEXT,session_status INTEGER DEFAULT '1',subject TEXT,cs_skills_id TEXT,suborg_id")
                    .append(" TEXT,pid TEXT,store_id TEXT,logo_url TEXT)");
            try {
                db.execSQL(conversationSb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "creator", "createvc", e.getMessage(), e);
            }

            /** 创建消息表 */
            DatabaseSchema.SingletonHolder.INSTANCE.createMessageTable(db);

            /** 创建每条新信息到达时触发更新conversation的trigger */
            StringBuffer triggerSb = new StringBuffer();
            // Must run after the message and conversation tables exist. On each inserted message
            // it copies type, burn and date onto the conversation whose _id equals
            // conversation_id. Content is copied only when burn is -1; e.g. a message with burn 10
            // leaves the conversation content as an empty string.
            triggerSb.append("create trigger message_update_convesation_on_insert after insert on message begin update conversation set msg_type=new.msg_type,content=case when new.burn=-1 then new.content else '' end,burn=new.burn,date=new.date where conversation._id=new.conversation_id")
                    .append("; end");
            try {
                db.execSQL(triggerSb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "creator", "createtrigger", e.getMessage(), e);
            }

            /** 创建讨论组表 */
            DatabaseSchema.SingletonHolder.INSTANCE.createGroupChatTable(db);

            /** 创建群组成员表 */
            DatabaseSchema.SingletonHolder.INSTANCE.createGroupMemberTable(db);

            /** 创建聊天室表 */
            DatabaseSchema.SingletonHolder.INSTANCE.createChatroomTable(db);

            /** 创建黑名单表 */
            DatabaseSchema.SingletonHolder.INSTANCE.createBlacklistTable(db);

            /** 创建技能表 */
            DatabaseSchema.SingletonHolder.INSTANCE.createMcsTable(db);
        }


        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // The blocks are cumulative and checked in version order: a file at version 3 runs the
            // <4 and <5 blocks, and a file at version 1 runs all four. Each ALTER failure, such as
            // a column that already exists, is logged and the remaining steps still run.
            JXLog.d("sqlite onUpgrade oldVersion=" + oldVersion + ",newVersion=" + newVersion);

            if (oldVersion < 2){
                addSkillsOnConversation(sqLiteDatabase);
            }
            if (oldVersion < 3){
                StringBuffer recordSb = new StringBuffer();
                recordSb.append("alter table message add column record INTEGER");
                try {
                    sqLiteDatabase.execSQL(recordSb.toString());
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.config, "creator", "addrecord", e.getMessage(), e);
                }
            }
            if (oldVersion < 4){
                addChannelNoOnMessage(sqLiteDatabase);
            }
            if (oldVersion < 5){
                addSuborgIdOnConversation(sqLiteDatabase);
                addPidOnConversation(sqLiteDatabase);
                addLogoUrlOnConversation(sqLiteDatabase);
                addStoreIdOnConversation(sqLiteDatabase);
            }
        }

        /**
         * 增加cs_skills_id字段
         */
        private void addSkillsOnConversation(SQLiteDatabase db){
            // Each add-column helper logs and ignores errors, so one failed ALTER does not stop
            // the rest of onUpgrade.
            StringBuffer sb = new StringBuffer();
            sb.append("alter table conversation add column cs_skills_id TEXT");
            try {
                db.execSQL(sb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "dbhelper", "addcolumn", e.getMessage(), e);
            }
        }

        private void addChannelNoOnMessage(SQLiteDatabase db){
            StringBuffer buffer = new StringBuffer();
            buffer.append("alter table message add column channel_no TEXT");
            try {
                db.execSQL(buffer.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "dbhelper", "addcolumn", e.getMessage(), e);
            }
        }

        private void addSuborgIdOnConversation(SQLiteDatabase db){
            StringBuffer sb = new StringBuffer();
            sb.append("alter table conversation add column suborg_id TEXT");
            try {
                db.execSQL(sb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "dbhelper", "addcolumn", e.getMessage(), e);
            }
        }

        private void addPidOnConversation(SQLiteDatabase db){
            StringBuffer sb = new StringBuffer();
            sb.append("alter table conversation add column pid TEXT");
            try {
                db.execSQL(sb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "dbhelper", "addcolumn", e.getMessage(), e);
            }
        }

        private void addLogoUrlOnConversation(SQLiteDatabase db){
            StringBuffer sb = new StringBuffer();
            sb.append("alter table conversation add column logo_url TEXT");
            try {
                db.execSQL(sb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "dbhelper", "addcolumn", e.getMessage(), e);
            }
        }

        private void addStoreIdOnConversation(SQLiteDatabase db){
            StringBuffer sb = new StringBuffer();
            sb.append("alter table conversation add column store_id TEXT");
            try {
                db.execSQL(sb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "dbhelper", "addcolumn", e.getMessage(), e);
            }
        }
    }
}
