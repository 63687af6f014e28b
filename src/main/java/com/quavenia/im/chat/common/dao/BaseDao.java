/*
 * Gives subclasses static access to the current SQLiteOpenHelper by walking the entity factory's
 * provider chain.
 */
package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.factory.JXEntityFactory;

/**
 * The DAOs' way to the database. Before login there is none, and the helper is null.
 */
public abstract class BaseDao {

	protected static SQLiteOpenHelper getOpenHelper() {
		// Any RuntimeException while walking the chain is turned into null, so every caller must
		// check for null.
		try {
			return JXEntityFactory.getInstance().getOpenHelper().getOpenHelper();
		} catch (RuntimeException e) {
			return null;
		}
	}

	protected static SQLiteOpenHelper getDbHelper() {
		return getOpenHelper();
	}
}
