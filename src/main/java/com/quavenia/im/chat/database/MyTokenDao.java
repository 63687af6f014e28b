/*
 * Stores and loads one token record per username in the token table, using the open helper
 * supplied by TokenStore. saveToken upserts the row and findToken reads it back; both log errors
 * instead of throwing.
 */
package com.quavenia.im.chat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.TokenStore;
import com.quavenia.im.chat.common.entity.Record;
import com.quavenia.im.util.log.JXLog;

/**
 * token
 *
 */
public class MyTokenDao extends TokenStore {

    /**
     * 保存token
     *
     * @param user  用户名
     * @param token 票据
     */
    @Override
    public final void saveToken(String user, Record token) {
        try {
            SQLiteOpenHelper openHelper = getOpenHelper();
            if (null == openHelper) {
                return;
            }

            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("username", user);
            // A null token record throws here and is only logged, so nothing is saved.
            cv.put("token", token.key);
            cv.put("date", token.timestamp);
            // replace removes any row with the same username primary key before inserting, so each
            // user keeps only the latest token and date.
            db.replace("token", null, cv);

        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, "token", "save", "username=" + user);
            JXLog.e(JXLog.Module.token, "token", "save", e.getMessage(), e);
        }
    }

    /**
     * 查找username对应用户的token信息
     *
     * @param user 用户名
     * @return token信息
     */
    @Override
    public final Record findToken(String user) {
        Record token = null;
        Cursor cursor = null;
        try {
            SQLiteOpenHelper openHelper = getOpenHelper();
            if (null == openHelper) {
                return token;
            }

            SQLiteDatabase db = openHelper.getReadableDatabase();
            cursor = db.query("token", null,
                    "username=?", new String[]{user}, null, null, null);

            // Null is returned on no helper or a failed query; a non-null Record with untouched
            // fields means the user has no stored row.
            if (null != cursor) {
                token = new Record();

                if (cursor.moveToFirst()) {
                    String key = cursor.getString(cursor.getColumnIndex("token"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("date"));
                    // An empty stored token leaves key at the Record's default rather than setting
                    // an empty string.
                    if (!TextUtils.isEmpty(key)) {
                        token.key = key;
                    }
                    token.timestamp = timestamp;
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, "token", "get", "username=" + user);
            JXLog.e(JXLog.Module.token, "token", "get", e.getMessage(), e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return token;
    }
}
