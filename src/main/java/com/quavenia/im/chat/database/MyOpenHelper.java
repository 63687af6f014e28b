/*
 * Hands DAOs the current user's SQLiteOpenHelper through DatabaseHelper, so any call before
 * initialize throws IllegalStateException.
 */
package com.quavenia.im.chat.database;

import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.dao.OpenHelperProvider;

public class MyOpenHelper implements OpenHelperProvider {
    @Override
    public final SQLiteOpenHelper getOpenHelper() {
        return DatabaseHelper.getInstance().getOpenHelper();
    }
}
