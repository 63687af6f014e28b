/*
 * Exposes the table builders inherited from TableCreator to this package by overriding each one as
 * final and delegating to the superclass. DatabaseHelper calls them through one shared instance
 * when a database is created.
 */
package com.quavenia.im.chat.database;

import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.chat.common.dao.TableCreator;

/**
 * 数据库表和字段建表语句实现
 *
 */
public final class DatabaseSchema extends TableCreator {

    /**
     * 构造方法
     */
    private DatabaseSchema() {
        super();
    }

    @Override
    protected final void createContactTable(SQLiteDatabase db) {
        super.createContactTable(db);
    }

    @Override
    protected final void createMessageTable(SQLiteDatabase db) {
        super.createMessageTable(db);
    }

    @Override
    protected final void createGroupChatTable(SQLiteDatabase db) {
        super.createGroupChatTable(db);
    }

    @Override
    protected final void createGroupMemberTable(SQLiteDatabase db) {
        super.createGroupMemberTable(db);
    }

    @Override
    protected final void createChatroomTable(SQLiteDatabase db) {
        super.createChatroomTable(db);
    }

    @Override
    protected final void createBlacklistTable(SQLiteDatabase db) {
        super.createBlacklistTable(db);
    }

    @Override
    protected final void createMcsTable(SQLiteDatabase db) {
        super.createMcsTable(db);
    }

    /**
     * 单例的持有者
     *
     */
    static final class SingletonHolder {
        /**
         * Created once, when the holder class is first used, since the JVM initializes a class
         * only once; the private constructor leaves this as the only instance.
         */
        static final DatabaseSchema INSTANCE = new DatabaseSchema();
    }
}
