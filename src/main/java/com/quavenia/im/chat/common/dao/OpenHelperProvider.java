/*
 * Single-method interface that lets the DAO layer get a database without knowing who owns it.
 */
package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteOpenHelper;

/**
 * Hands the DAOs the database of the user who is logged in.
 */
public interface OpenHelperProvider {

	SQLiteOpenHelper getOpenHelper();
}
