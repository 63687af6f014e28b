/*
 * Abstract data access for a token table: subclasses implement saving and lookup of Record
 * entries, while the static deleteToken removes rows by username through the inherited open
 * helper.
 */
package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.Record;
import com.quavenia.im.util.log.JXLog;

public abstract class TokenStore extends BaseDao {
    protected final String tableName = "token";

    public abstract void saveToken(String type, Record record);

    public abstract Record findToken(String name);

    /**
     * Returns how many rows matched username; 0 when no open helper exists, when nothing matched,
     * or when the delete threw, since exceptions are only logged.
     */
    public static int deleteToken(String username) {
        int result = 0;
        try {
            SQLiteOpenHelper openhelper = getOpenHelper();
            if (openhelper == null) {
                return 0;
            }
            SQLiteDatabase db = openhelper.getWritableDatabase();
            String where = "username=?";
            String[] args = {username};
            result = db.delete("token", where, args);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "token", "delete", e.getMessage(), e);
        }
        return result;
    }
}
